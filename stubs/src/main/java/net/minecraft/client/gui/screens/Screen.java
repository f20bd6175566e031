/** Stand-in for Minecraft's Screen (not the real program): a screen's size, its client and its input hooks. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_V = 86;
    private static final int KEY_LEFT_CONTROL = 341;
    private static final int KEY_RIGHT_CONTROL = 345;

    protected Minecraft f_96541_;
    protected int f_96543_;
    protected int f_96544_;

    protected Screen(Component title) {
    }

    /** Init: takes the client and the gui-scaled size, then runs the screen's own init. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    protected void m_7856_() {
    }

    /** Called when the client replaces or closes this screen. */
    public void m_7861_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** Is this key the paste shortcut (V with control held)? */
    public static boolean m_96630_(int keyCode) {
        return keyCode == KEY_V && m_96637_();
    }

    public static boolean m_96637_() {
        var window = Minecraft.m_91087_().m_91268_();
        return window.isKeyDown(KEY_LEFT_CONTROL) || window.isKeyDown(KEY_RIGHT_CONTROL);
    }
}
