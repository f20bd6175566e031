package com.soldalin.ccexpand.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.soldalin.ccexpand.container.CustomComputerMenu;
import com.soldalin.ccexpand.network.ComputerEventPacket;
import com.soldalin.ccexpand.network.ImageDataSyncPacket;
import com.soldalin.ccexpand.network.ModNetworking;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Inventory;

/**
 * Custom Computer GUI screen that renders a dynamic texture
 * Texture size adapts to the received image data
 */
public class CustomComputerScreen extends AbstractContainerScreen<CustomComputerMenu> {
    
    private static final ResourceLocation DEFAULT_TEXTURE = 
        new ResourceLocation("ccexpand_peripherals", "textures/gui/custom_computer.png");
    private static final ResourceLocation BORDER_TEXTURE =
        new ResourceLocation("ccexpand_peripherals", "textures/gui/computer_ui.png");
    private static final int BORDER = 12;
    private static final int TEX_SIZE = 36;
    
    private ResourceLocation dynamicTextureLocation = null;
    private DynamicTexture dynamicTexture = null;
    private int textureWidth = 256;  // Default width
    private int textureHeight = 256;  // Default height
    private byte[] lastImageData = null;  // Track if image data changed
    private int imageOffsetX = 0;  // X offset of the image in GUI coordinates
    private int imageOffsetY = 0;  // Y offset of the image in GUI coordinates
    private double renderScaleGui = 1.0;
    private final Set<Integer> pressedKeys = new HashSet<>();
    private int lastMouseX = -1;
    private int lastMouseY = -1;
    private boolean uiOpenSent = false;  // init runs again on resize; the UI opens once
    
    public CustomComputerScreen(CustomComputerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set initial size (will be adjusted when texture loads)
        this.f_97726_ = 256;
        this.f_97727_ = 256;
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Try to get texture size from BlockEntity
        updateTextureSize();
        
        // Request image data from server and notify that the UI opened
        if (f_97732_.getBlockEntity() != null && !uiOpenSent) {
            uiOpenSent = true;
            ModNetworking.sendToServer(
                ImageDataSyncPacket.request(f_97732_.getBlockEntity().m_58899_())
            );
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_ui_open")
            );
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        if (f_97732_.getBlockEntity() != null) {
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_ui_close")
            );
        }
        if (dynamicTexture != null) {
            dynamicTexture.close();
            dynamicTexture = null;
        }
        if (dynamicTextureLocation != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(dynamicTextureLocation);
            dynamicTextureLocation = null;
        }
        if (f_97732_.getBlockEntity() != null) {
            // Clearing the block entity's copy means a later open waits for fresh data instead of
            // showing the previous image.
            f_97732_.getBlockEntity().setImageDataClient(null);
        }
        lastImageData = null;
        // Keys still held at close would otherwise be reported as repeats on the next open.
        pressedKeys.clear();
    }
    
    /**
     * Update texture size based on actual texture file
     */
    private void updateTextureSize() {
        // Check if we have image data from BlockEntity
        if (f_97732_.getBlockEntity() != null && f_97732_.getBlockEntity().getImageData() != null) {
            try {
                byte[] imageData = f_97732_.getBlockEntity().getImageData();
                System.out.println("[CustomComputerScreen] Received image data: " + imageData.length + " bytes");
                
                // Check if this is raw pixel data (with size header)
                if (imageData.length >= 8) {
                    // Try to read dimensions from the data
                    int possibleWidth = ((imageData[0] & 0xFF) << 24) |
                                       ((imageData[1] & 0xFF) << 16) |
                                       ((imageData[2] & 0xFF) << 8) |
                                       (imageData[3] & 0xFF);
                    int possibleHeight = ((imageData[4] & 0xFF) << 24) |
                                        ((imageData[5] & 0xFF) << 16) |
                                        ((imageData[6] & 0xFF) << 8) |
                                        (imageData[7] & 0xFF);
                    
                    System.out.println("[CustomComputerScreen] Detected dimensions: " + possibleWidth + "x" + possibleHeight);
                    System.out.println("[CustomComputerScreen] Expected data length: " + (8 + possibleWidth * possibleHeight * 4));
                    
                    // Check if this looks like raw pixel data
                    if (possibleWidth > 0 && possibleHeight > 0 && 
                        possibleWidth <= 1024 && possibleHeight <= 576 &&
                        imageData.length == 8 + possibleWidth * possibleHeight * 4) {
                        
                        // This is raw pixel data - use it directly
                        System.out.println("[CustomComputerScreen] Using raw pixel format");
                        textureWidth = possibleWidth;
                        textureHeight = possibleHeight;
                        this.f_97726_ = textureWidth;
                        this.f_97727_ = textureHeight;
                        
                        NativeImage image = new NativeImage(textureWidth, textureHeight, false);
                        
                        // Set pixels one by one
                        // NativeImage uses ABGR format (0xAABBGGRR)
                        for (int i = 0; i < textureWidth * textureHeight; i++) {
                            int offset = 8 + i * 4;
                            int a = imageData[offset] & 0xFF;
                            int r = imageData[offset + 1] & 0xFF;
                            int g = imageData[offset + 2] & 0xFF;
                            int b = imageData[offset + 3] & 0xFF;
                            
                            // Convert ARGB to ABGR format for NativeImage
                            int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                            // Pixels are row-major: with width 3, index i=4 lands at x=1, y=1.
                            int x = i % textureWidth;
                            int y = i / textureWidth;
                            image.m_84988_(x, y, abgr);
                        }
                        
                        // Clean up old texture
                        if (dynamicTexture != null) {
                            // The old texture is closed before a new one is registered under the
                            // same name prefix.
                            dynamicTexture.close();
                        }
                        if (dynamicTextureLocation != null) {
                            Minecraft.m_91087_().m_91097_()
                                .m_118513_(dynamicTextureLocation);
                        }
                        
                        // Create and register new texture
                        dynamicTexture = new DynamicTexture(image);
                        dynamicTextureLocation = Minecraft.m_91087_().m_91097_()
                            .m_118490_("custom_computer_dynamic", dynamicTexture);
                        System.out.println("[CustomComputerScreen] Dynamic texture created successfully");
                        return;
                    } else {
                        System.out.println("[CustomComputerScreen] Raw pixel format validation failed");
                    }
                }
                
                // Fallback: try to decode as PNG
                ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
                NativeImage image = NativeImage.m_85058_(inputStream);
                
                // Update texture size
                textureWidth = image.m_84982_();
                textureHeight = image.m_85084_();
                this.f_97726_ = textureWidth;
                this.f_97727_ = textureHeight;
                
                // Clean up old texture
                if (dynamicTexture != null) {
                    dynamicTexture.close();
                }
                if (dynamicTextureLocation != null) {
                    Minecraft.m_91087_().m_91097_()
                        .m_118513_(dynamicTextureLocation);
                }
                
                // Create and register new texture
                dynamicTexture = new DynamicTexture(image);
                dynamicTextureLocation = Minecraft.m_91087_().m_91097_()
                    .m_118490_("custom_computer_dynamic", dynamicTexture);
                return;
                
            } catch (IOException e) {
                // Failed to load image data, fall through to default
            }
        }
        
        // Second priority: if dynamic texture already loaded, don't reset
        if (dynamicTextureLocation != null) {
            return;
        }
        
        // Third priority: use default texture location or texture path from BlockEntity
        String texturePath = DEFAULT_TEXTURE.toString();
        if (f_97732_.getBlockEntity() != null) {
            // The block entity's texture path replaces the default whenever the block entity is
            // present.
            texturePath = f_97732_.getBlockEntity().getCustomGuiTexture();
        }
        
        ResourceLocation texture = new ResourceLocation(texturePath);
        
        try {
            ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();
            Optional<Resource> resource = resourceManager.m_213713_(texture);
            if (resource.isPresent()) {
                try (InputStream stream = resource.get().m_215507_()) {
                    // Only the dimensions are needed here, so the image is closed right away. The
                    // texture is bound by location during rendering.
                    NativeImage image = NativeImage.m_85058_(stream);
                    textureWidth = image.m_84982_();
                    textureHeight = image.m_85084_();
                    image.close();
                    
                    // Update container size
                    this.f_97726_ = textureWidth;
                    this.f_97727_ = textureHeight;
                }
            }
        } catch (IOException e) {
            // Failed to load texture, use default size
            textureWidth = 256;
            textureHeight = 256;
        }
    }
    
    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Render custom GUI texture
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        
        // Use dynamic texture if available, otherwise use default or custom texture
        ResourceLocation texture;
        if (dynamicTextureLocation != null) {
            texture = dynamicTextureLocation;
        } else {
            String texturePath = DEFAULT_TEXTURE.toString();
            if (f_97732_.getBlockEntity() != null) {
                texturePath = f_97732_.getBlockEntity().getCustomGuiTexture();
            }
            texture = new ResourceLocation(texturePath);
        }
        
        renderScaleGui = getAdaptiveRenderScaleGui();
        int totalWidth = (int) Math.round((textureWidth + BORDER * 2) * renderScaleGui);
        int totalHeight = (int) Math.round((textureHeight + BORDER * 2) * renderScaleGui);
        int scaledBorder = (int) Math.round(BORDER * renderScaleGui);
        // Centers the scaled frame; the integer division floors any odd pixel.
        int left = (this.f_96543_ - totalWidth) / 2;
        int top = (this.f_96544_ - totalHeight) / 2;
        // The image origin is kept in GUI coordinates so mouse handlers can map back to pixels
        // with the same renderScaleGui.
        imageOffsetX = left + scaledBorder;
        imageOffsetY = top + scaledBorder;
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(left, top, 0.0F);
        pose.m_85841_((float) renderScaleGui, (float) renderScaleGui, 1.0f);
        renderBorder(guiGraphics, textureWidth, textureHeight);
        // The border is drawn in unscaled units after the scale, and this second level offsets the
        // image by BORDER inside it. The two m_85849_ calls below must match these two m_85836_
        // calls, inner first.
        pose.m_85836_();
        pose.m_252880_(BORDER, BORDER, 0.0F);
        // The region and the texture size are both the image size, so the whole image maps 1:1 in
        // unscaled units.
        guiGraphics.m_280163_(texture, 0, 0,
                      0, 0, textureWidth, textureHeight,
                      textureWidth, textureHeight);
        pose.m_85849_();
        pose.m_85849_();
    }
    
    private void renderBorder(GuiGraphics guiGraphics, int contentWidth, int contentHeight) {
        int totalWidth = contentWidth + BORDER * 2;
        int totalHeight = contentHeight + BORDER * 2;
        guiGraphics.m_280163_(BORDER_TEXTURE, 0, 0, 0, 0, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
        guiGraphics.m_280163_(BORDER_TEXTURE, totalWidth - BORDER, 0, BORDER * 2, 0, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
        guiGraphics.m_280163_(BORDER_TEXTURE, 0, totalHeight - BORDER, 0, BORDER * 2, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
        guiGraphics.m_280163_(BORDER_TEXTURE, totalWidth - BORDER, totalHeight - BORDER, BORDER * 2, BORDER * 2, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
        // BORDER_TEXTURE is a 36x36 sheet cut into 3x3 cells of 12: corners come from u/v 0 and
        // 24, and edges repeat the middle cell. Example: totalWidth 280 tiles x = 12..264, and the
        // last tile is clipped to 268 - 264 = 4 wide.
        for (int x = BORDER; x < totalWidth - BORDER; x += BORDER) {
            int width = Math.min(BORDER, totalWidth - BORDER - x);
            guiGraphics.m_280163_(BORDER_TEXTURE, x, 0, BORDER, 0, width, BORDER, TEX_SIZE, TEX_SIZE);
        }
        for (int x = BORDER; x < totalWidth - BORDER; x += BORDER) {
            int width = Math.min(BORDER, totalWidth - BORDER - x);
            guiGraphics.m_280163_(BORDER_TEXTURE, x, totalHeight - BORDER, BORDER, BORDER * 2, width, BORDER, TEX_SIZE, TEX_SIZE);
        }
        for (int y = BORDER; y < totalHeight - BORDER; y += BORDER) {
            int height = Math.min(BORDER, totalHeight - BORDER - y);
            guiGraphics.m_280163_(BORDER_TEXTURE, 0, y, 0, BORDER, BORDER, height, TEX_SIZE, TEX_SIZE);
        }
        for (int y = BORDER; y < totalHeight - BORDER; y += BORDER) {
            int height = Math.min(BORDER, totalHeight - BORDER - y);
            guiGraphics.m_280163_(BORDER_TEXTURE, totalWidth - BORDER, y, BORDER * 2, BORDER, BORDER, height, TEX_SIZE, TEX_SIZE);
        }
    }
    
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Check if image data has changed and update texture if needed
        if (f_97732_.getBlockEntity() != null) {
            byte[] currentImageData = f_97732_.getBlockEntity().getImageData();
            
            // If image data changed, update the texture
            if (currentImageData != null && !Arrays.equals(currentImageData, lastImageData)) {
                lastImageData = currentImageData;
                updateTextureSize();
            }
            // If it's the first time and we have image data, load it
            else if (currentImageData != null && dynamicTextureLocation == null) {
                lastImageData = currentImageData;
                updateTextureSize();
            }
        }
        
        // Render normal GUI
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);

        // Send mouse move events only when the hovered pixel changes
        if (f_97732_.getBlockEntity() != null && isMouseOverImage(mouseX, mouseY)) {
            int[] coords = getImagePixelCoords(mouseX, mouseY);
            // The -1 start values differ from any 1-indexed coordinate, so the first hover always
            // sends an event.
            if (coords[0] != lastMouseX || coords[1] != lastMouseY) {
                lastMouseX = coords[0];
                lastMouseY = coords[1];
                ModNetworking.sendToServer(
                    new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_mouse_move", coords[0], coords[1])
                );
            }
        }
    }
    
    /**
     * Override to disable default title rendering
     */
    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Disable default label rendering
    }
    
    /**
     * Convert GUI coordinates to image pixel coordinates
     * Uses the actual offset where the image is rendered (accounting for centering)
     */
    private int[] getImagePixelCoords(double mouseX, double mouseY) {
        // Convert mouse position to image pixel coordinates
        // Use the actual image offset where it's rendered
        double relativeX = mouseX - imageOffsetX;
        double relativeY = mouseY - imageOffsetY;
        // The cast truncates toward zero, and the result is shifted to 1-indexed. The top-left
        // image pixel is sent as (1, 1).
        int pixelX = (int)(relativeX / renderScaleGui);
        int pixelY = (int)(relativeY / renderScaleGui);
        // Convert to 1-indexed
        return new int[]{pixelX + 1, pixelY + 1};
    }
    
    /**
     * Check if mouse is over the image area (not border)
     */
    private boolean isMouseOverImage(double mouseX, double mouseY) {
        double relativeX = mouseX - imageOffsetX;
        double relativeY = mouseY - imageOffsetY;
        // Floor, not truncation, so a point just left of or above the image stays outside it
        int pixelX = (int) Math.floor(relativeX / renderScaleGui);
        int pixelY = (int) Math.floor(relativeY / renderScaleGui);
        return pixelX >= 0 && pixelX < textureWidth && pixelY >= 0 && pixelY < textureHeight;
    }

    /**
     * Pick a GUI scale that draws the image at 2x screen pixels if it fits, otherwise 1x
     */
    private double getAdaptiveRenderScaleGui() {
        // Example: at guiScale 3 with f_96543_ = 640, the available width is 1920. A 256-wide
        // image plus borders at 2x is (256 + 24) * 2 = 560, so it fits and 2 / 3 is returned. The
        // pose then scales by that value, so each image pixel covers 2 screen pixels.
        if (textureWidth <= 0 || textureHeight <= 0) return 1.0;
        double guiScale = this.f_96541_ != null ? this.f_96541_.m_91268_().m_85449_() : 1.0;
        if (guiScale <= 0.0) guiScale = 1.0;
        // The floor of 1.0 keeps the fit test defined when the size is zero.
        double availableScreenWidth = Math.max(1.0, this.f_96543_ * guiScale);
        double availableScreenHeight = Math.max(1.0, this.f_96544_ * guiScale);
        double totalWidthAt2x = (textureWidth + BORDER * 2) * 2.0;
        double totalHeightAt2x = (textureHeight + BORDER * 2) * 2.0;
        boolean canUse2x = totalWidthAt2x <= availableScreenWidth
            && totalHeightAt2x <= availableScreenHeight;
        double targetScreenPixelScale = canUse2x ? 2.0 : 1.0;
        return targetScreenPixelScale / guiScale;
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // ESC (256) keeps the default handling so the screen can close
        if (keyCode == 256) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        
        if (f_97732_.getBlockEntity() != null) {
            // When m_96630_ accepts the key, the clipboard is sent as one BGPU_paste event and no
            // BGPU_key event follows. A null clipboard is sent as an empty string.
            if (this.m_96630_(keyCode)) {
                String clipboard = this.f_96541_ != null ? this.f_96541_.f_91068_.m_90876_() : "";
                if (clipboard == null) clipboard = "";
                ModNetworking.sendToServer(
                    new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_paste", clipboard)
                );
                return true;
            }
            // A second press of a key with no release in between is flagged as a repeat. The set
            // is emptied only by key release or by closing.
            boolean isRepeat = pressedKeys.contains(keyCode);
            pressedKeys.add(keyCode);
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_key", keyCode, isRepeat)
            );
        }
        
        // Return true to prevent vanilla inventory behavior (like "E" to close)
        return true;
    }
    
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // ESC (256) keeps the default handling
        if (keyCode == 256) {
            return super.m_7920_(keyCode, scanCode, modifiers);
        }
        
        if (f_97732_.getBlockEntity() != null) {
            pressedKeys.remove(keyCode);
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_key_up", keyCode)
            );
        }
        return true;
    }
    
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Prevent character input from triggering vanilla inventory behavior
        if (f_97732_.getBlockEntity() != null) {
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_char", String.valueOf(codePoint))
            );
        }
        return true;
    }
    
    /**
     * Handle mouse button press - send mouse click event to server
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_97732_.getBlockEntity() != null) {
            // Only send click if mouse is over the image
            if (isMouseOverImage(mouseX, mouseY)) {
                int[] coords = getImagePixelCoords(mouseX, mouseY);
                // button: 0=left, 1=right, 2=middle
                // Convert to 1=left, 2=right, 3=middle
                ModNetworking.sendToServer(
                    new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_mouse_click", button + 1, coords[0], coords[1])
                );
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    
    /**
     * Handle mouse drag (button held while moving)
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (f_97732_.getBlockEntity() != null && isMouseOverImage(mouseX, mouseY)) {
            int[] coords = getImagePixelCoords(mouseX, mouseY);
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_mouse_drag", button + 1, coords[0], coords[1])
            );
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    
    /**
     * Handle mouse button release
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (f_97732_.getBlockEntity() != null && isMouseOverImage(mouseX, mouseY)) {
            int[] coords = getImagePixelCoords(mouseX, mouseY);
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_mouse_up", button + 1, coords[0], coords[1])
            );
        }
        return super.m_6348_(mouseX, mouseY, button);
    }
    
    /**
     * Handle mouse scroll wheel
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (f_97732_.getBlockEntity() != null && isMouseOverImage(mouseX, mouseY)) {
            int[] coords = getImagePixelCoords(mouseX, mouseY);
            // delta > 0 gives direction 1, otherwise -1
            int direction = delta > 0 ? 1 : -1;
            ModNetworking.sendToServer(
                new ComputerEventPacket(f_97732_.getBlockEntity().m_58899_(), "BGPU_mouse_scroll", direction, coords[0], coords[1])
            );
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
