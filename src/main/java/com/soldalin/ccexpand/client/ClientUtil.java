package com.soldalin.ccexpand.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Helpers for client-side text.
 */
public class ClientUtil {

    /**
     * Adds the translated line "tooltip.ccexpand_peripherals.<key>".
     */
    public static void tooltip(String key, List<Component> tooltip) {
        tooltip.add(Component.m_237115_("tooltip.ccexpand_peripherals." + key));
    }
}
