/*
 * Draws the array drive's container screen from one 176 by 166 background texture. The constructor
 * sizes the screen to that texture. render paints in three layers, and the background pass copies
 * the whole texture at the screen's corner.
 */
package com.soldalin.ccexpand.client.screen;

import com.soldalin.ccexpand.container.ArrayDriveMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen of the array drive: the four drive slots above the player's inventory, laid
 * out by ArrayDriveMenu.
 */
public class ArrayDriveScreen extends AbstractContainerScreen<ArrayDriveMenu> {

    /**
     * Texture in the ccexpand_peripherals namespace.
     */
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("ccexpand_peripherals", "textures/gui/array_drive.png");

    public ArrayDriveScreen(ArrayDriveMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The size of the background texture.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: m_280273_ first, then the container's own rendering, then m_280072_ with
        // the mouse position. Each later step paints over the earlier ones.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Copies the whole 176 by 166 texture at f_97735_, f_97736_. The texture size passed
        // matches the size set in the constructor.
        guiGraphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_, 176, 166);
    }
}
