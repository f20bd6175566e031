/*
 * Callbacks for a monitor: mouse click, release and scroll by code, leaving the screen, and an
 * info text component.
 */
package com.soldalin.ccexpand.client;

import net.minecraft.network.chat.Component;

public interface MonitorHandler {

    void mouseClick(int code);

    void mouseRelease(int code);

    void mouseScroll(int code);

    void onOffScreen();

    Component infoComponent();
}
