/*
 * Displays a pocket computer's image inside a tiled border and forwards keyboard and mouse input
 * to the server as event packets tagged with the instance UUID. Each frame, the render method
 * pulls the latest bytes from PocketImageCache and rebuilds a DynamicTexture only when those bytes
 * differ from the last upload. It then lays the image out at an adaptive scale and stores the
 * image offset and scale, which the mouse handlers later use to turn screen positions into 1-based
 * pixel coordinates. Opening sends an image request and a ui_open event once; closing sends
 * ui_close and releases the texture.
 */
package com.soldalin.ccexpand.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.soldalin.ccexpand.client.PocketImageCache;
import com.soldalin.ccexpand.network.ModNetworking;
import com.soldalin.ccexpand.network.PocketComputerEventPacket;
import com.soldalin.ccexpand.network.PocketImageDataPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CustomPocketComputerScreen extends Screen {
	private static final ResourceLocation DEFAULT_TEXTURE = new ResourceLocation("ccexpand_peripherals", "textures/gui/custom_computer.png");
	private static final ResourceLocation BORDER_TEXTURE = new ResourceLocation("ccexpand_peripherals", "textures/gui/computer_ui.png");
	/**
	 * Border thickness in unscaled pixels. The border sheet is a 3x3 grid of BORDER-sized cells,
	 * so TEX_SIZE is 3 * 12 = 36.
	 */
	private static final int BORDER = 12;
	private static final int TEX_SIZE = 36;

	private final UUID instanceId;
	private ResourceLocation dynamicTextureLocation;
	private DynamicTexture dynamicTexture;
	/**
	 * Size of the current image, starting at 256 so that layout and hit testing work on the
	 * default texture before any data arrives.
	 */
	private int textureWidth = 256;
	private int textureHeight = 256;
	/**
	 * Bytes last turned into a texture, compared by content so that an unchanged cache entry is
	 * not uploaded again every frame.
	 */
	private byte[] lastImageData = null;

	/**
	 * Written by renderBg on each frame and read by the hit-test and coordinate methods, so mouse
	 * mapping follows the most recent layout.
	 */
	private int imageOffsetX = 0;
	private int imageOffsetY = 0;
	private double renderScaleGui = 1.0D;

	/**
	 * Last reported pixel, so a move event goes out only when the pointer enters a different
	 * pixel.
	 */
	private int lastMouseX = -1;
	private int lastMouseY = -1;
	// init runs again on resize; the UI opens once
	private boolean uiOpenSent = false;

	/**
	 * Keys currently held down, used to flag repeats; it is cleared on close so a key held while
	 * closing is not treated as a repeat later.
	 */
	private final Set<Integer> pressedKeys = new HashSet<>();

	public CustomPocketComputerScreen(UUID instanceId) {
		super(Component.m_237115_("item.ccexpand_peripherals.custom_pocket_computer"));
		this.instanceId = instanceId;
	}

	@Override
	protected void m_7856_() {
		if (uiOpenSent) {
			return;
		}
		uiOpenSent = true;
		ModNetworking.sendToServer(PocketImageDataPacket.request(instanceId));
		ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_ui_open"));
	}

	@Override
	public void m_7861_() {
		ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_ui_close"));
		// Closes the texture and unregisters its location so its resources are released with the
		// screen.
		if (dynamicTexture != null) {
			dynamicTexture.close();
			dynamicTexture = null;
		}
		if (dynamicTextureLocation != null) {
			Minecraft.m_91087_().m_91097_().m_118513_(dynamicTextureLocation);
			dynamicTextureLocation = null;
		}
		pressedKeys.clear();
		super.m_7861_();
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private void updateTexture() {
		byte[] imageData = PocketImageCache.get(instanceId);
		// Returns early when the cache is empty or the bytes match the last upload. lastImageData
		// is set before decoding, so data that fails to decode is not retried until it changes.
		if (imageData == null || Arrays.equals(imageData, lastImageData)) return;

		lastImageData = imageData;
		try {
			NativeImage image;
			if (imageData.length >= 8) {
				// Width and height are big-endian 32-bit ints in the first 8 bytes. Example: a
				// header of 00 00 01 40 00 00 00 B4 gives 320 x 180, which is read as raw only if
				// the length is 8 + 320*180*4 = 230408.
				int w = ((imageData[0] & 0xFF) << 24) | ((imageData[1] & 0xFF) << 16) |
						((imageData[2] & 0xFF) << 8) | (imageData[3] & 0xFF);
				int h = ((imageData[4] & 0xFF) << 24) | ((imageData[5] & 0xFF) << 16) |
						((imageData[6] & 0xFF) << 8) | (imageData[7] & 0xFF);

				// Raw ARGB payload with an 8-byte width/height header; anything else is decoded as an encoded image
				if (w > 0 && h > 0 && w <= 1024 && h <= 576 && imageData.length == 8 + w * h * 4) {
					textureWidth = w;
					textureHeight = h;
					image = new NativeImage(w, h, false);

					for (int i = 0; i < w * h; i++) {
						int off = 8 + i * 4;
						int a = imageData[off] & 0xFF;
						int r = imageData[off + 1] & 0xFF;
						int g = imageData[off + 2] & 0xFF;
						int b = imageData[off + 3] & 0xFF;
						// Source pixels are stored A,R,G,B and are repacked as ABGR with red in
						// the low byte. Pixel i lands at column i % w, row i / w, so the data is
						// row-major.
						int abgr = (a << 24) | (b << 16) | (g << 8) | r;
						image.m_84988_(i % w, i / w, abgr);
					}
				} else {
					// A payload that fails the raw check goes through the standard image decoder,
					// and its reported size replaces textureWidth and textureHeight.
					image = NativeImage.m_85058_(new ByteArrayInputStream(imageData));
					textureWidth = image.m_84982_();
					textureHeight = image.m_85084_();
				}
			} else {
				image = NativeImage.m_85058_(new ByteArrayInputStream(imageData));
				textureWidth = image.m_84982_();
				textureHeight = image.m_85084_();
			}

			// The old texture is released only after the new image has decoded, so an IOException
			// leaves the previous texture on screen.
			if (dynamicTexture != null) dynamicTexture.close();
			if (dynamicTextureLocation != null) {
				Minecraft.m_91087_().m_91097_().m_118513_(dynamicTextureLocation);
			}

			dynamicTexture = new DynamicTexture(image);
			dynamicTextureLocation = Minecraft.m_91087_().m_91097_()
					.m_118490_("custom_pocket_dynamic_" + instanceId, dynamicTexture);
		} catch (IOException ignored) {
		}
	}

	@Override
	public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
		// The texture is updated first so layout uses the new size, and renderBg runs before the
		// hover check so the offsets are current.
		updateTexture();
		this.m_280273_(gg);
		renderBg(gg);
		super.m_88315_(gg, mouseX, mouseY, partialTick);

		if (isMouseOverImage(mouseX, mouseY)) {
			int[] coords = getImagePixelCoords(mouseX, mouseY);
			if (coords[0] != lastMouseX || coords[1] != lastMouseY) {
				lastMouseX = coords[0];
				lastMouseY = coords[1];
				ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_mouse_move",
						coords[0], coords[1]));
			}
		}
	}

	private void renderBg(GuiGraphics gg) {
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

		ResourceLocation texture = dynamicTextureLocation != null ? dynamicTextureLocation : DEFAULT_TEXTURE;
		renderScaleGui = getAdaptiveRenderScaleGui();
		// Example: a 320x180 image at scale 0.5 occupies (320+24)*0.5 = 172 by (180+24)*0.5 = 102
		// units and is centred at (width - 172) / 2.
		int totalWidth = (int) Math.round((textureWidth + BORDER * 2) * renderScaleGui);
		int totalHeight = (int) Math.round((textureHeight + BORDER * 2) * renderScaleGui);
		int scaledBorder = (int) Math.round(BORDER * renderScaleGui);
		int left = (this.f_96543_ - totalWidth) / 2;
		int top = (this.f_96544_ - totalHeight) / 2;

		imageOffsetX = left + scaledBorder;
		imageOffsetY = top + scaledBorder;

		PoseStack pose = gg.m_280168_();
		pose.m_85836_();
		// Translating and then scaling lets the border and image below be drawn in unscaled image
		// pixels, with the image shifted in by BORDER.
		pose.m_252880_(left, top, 0.0F);
		pose.m_85841_((float) renderScaleGui, (float) renderScaleGui, 1.0F);

		renderBorder(gg, textureWidth, textureHeight);

		pose.m_85836_();
		pose.m_252880_(BORDER, BORDER, 0.0F);
		gg.m_280163_(texture, 0, 0, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
		pose.m_85849_();

		pose.m_85849_();
	}

	/**
	 * Draws the four corner cells from the sheet's corners, then tiles the edges in BORDER steps
	 * with the last tile clipped. Example: content width 20 gives a total of 44, and the top edge
	 * tiles at x=12 (width 12) and x=24 (width 8).
	 */
	private void renderBorder(GuiGraphics gg, int contentWidth, int contentHeight) {
		int totalWidth = contentWidth + BORDER * 2;
		int totalHeight = contentHeight + BORDER * 2;

		gg.m_280163_(BORDER_TEXTURE, 0, 0, 0.0F, 0.0F, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
		gg.m_280163_(BORDER_TEXTURE, totalWidth - BORDER, 0, BORDER * 2, 0.0F, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
		gg.m_280163_(BORDER_TEXTURE, 0, totalHeight - BORDER, 0.0F, BORDER * 2, BORDER, BORDER, TEX_SIZE, TEX_SIZE);
		gg.m_280163_(BORDER_TEXTURE, totalWidth - BORDER, totalHeight - BORDER, BORDER * 2, BORDER * 2, BORDER, BORDER, TEX_SIZE, TEX_SIZE);

		for (int x = BORDER; x < totalWidth - BORDER; x += BORDER) {
			int w = Math.min(BORDER, totalWidth - BORDER - x);
			gg.m_280163_(BORDER_TEXTURE, x, 0, BORDER, 0.0F, w, BORDER, TEX_SIZE, TEX_SIZE);
			gg.m_280163_(BORDER_TEXTURE, x, totalHeight - BORDER, BORDER, BORDER * 2, w, BORDER, TEX_SIZE, TEX_SIZE);
		}

		for (int y = BORDER; y < totalHeight - BORDER; y += BORDER) {
			int h = Math.min(BORDER, totalHeight - BORDER - y);
			gg.m_280163_(BORDER_TEXTURE, 0, y, 0.0F, BORDER, BORDER, h, TEX_SIZE, TEX_SIZE);
			gg.m_280163_(BORDER_TEXTURE, totalWidth - BORDER, y, BORDER * 2, BORDER, BORDER, h, TEX_SIZE, TEX_SIZE);
		}
	}

	private int[] getImagePixelCoords(double mouseX, double mouseY) {
		// Truncates and adds 1 to give 1-based coordinates, and callers check isMouseOverImage
		// first. Example: mouse 105 with offset 100 at scale 0.5 gives 5 / 0.5 = 10, reported as
		// 11.
		int pixelX = (int) ((mouseX - imageOffsetX) / renderScaleGui);
		int pixelY = (int) ((mouseY - imageOffsetY) / renderScaleGui);
		return new int[]{pixelX + 1, pixelY + 1};
	}

	private boolean isMouseOverImage(double mouseX, double mouseY) {
		// Floor, not truncation, so a point just left of or above the image stays outside it
		int pixelX = (int) Math.floor((mouseX - imageOffsetX) / renderScaleGui);
		int pixelY = (int) Math.floor((mouseY - imageOffsetY) / renderScaleGui);
		return pixelX >= 0 && pixelX < textureWidth && pixelY >= 0 && pixelY < textureHeight;
	}

	/**
	 * Picks 2 device pixels per image pixel when the bordered image fits the screen size times the
	 * GUI scale, otherwise 1, then divides by the GUI scale. Example: GUI scale 3 on 640x360 gives
	 * 1920x1080, a 320x180 image needs 688x408 at 2x, so the scale is 2/3.
	 */
	private double getAdaptiveRenderScaleGui() {
		if (textureWidth <= 0 || textureHeight <= 0) return 1.0D;
		double guiScale = this.f_96541_ != null ? this.f_96541_.m_91268_().m_85449_() : 1.0D;
		if (guiScale <= 0.0D) guiScale = 1.0D;
		double availableScreenWidth = Math.max(1.0D, this.f_96543_ * guiScale);
		double availableScreenHeight = Math.max(1.0D, this.f_96544_ * guiScale);
		double totalWidthAt2x = (textureWidth + BORDER * 2) * 2.0D;
		double totalHeightAt2x = (textureHeight + BORDER * 2) * 2.0D;
		boolean canUse2x = totalWidthAt2x <= availableScreenWidth && totalHeightAt2x <= availableScreenHeight;
		return (canUse2x ? 2.0D : 1.0D) / guiScale;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Key code 256 goes to the superclass and is not forwarded; every other key is consumed
		// and sent to the server.
		if (keyCode == 256) {
			return super.m_7933_(keyCode, scanCode, modifiers);
		}
		// A press for a key already recorded as held is reported as a repeat.
		boolean isRepeat = pressedKeys.contains(keyCode);
		pressedKeys.add(keyCode);
		ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_key", keyCode, isRepeat));
		return true;
	}

	@Override
	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256) {
			return super.m_7920_(keyCode, scanCode, modifiers);
		}
		pressedKeys.remove(keyCode);
		ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_key_up", keyCode));
		return true;
	}

	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		// Each typed character is sent as a one-character string.
		ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_char", String.valueOf(codePoint)));
		return true;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (isMouseOverImage(mouseX, mouseY)) {
			int[] c = getImagePixelCoords(mouseX, mouseY);
			// Button numbers are sent 1-based, so button 0 becomes 1; the superclass still
			// receives the click afterwards.
			ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_mouse_click",
					button + 1, c[0], c[1]));
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (isMouseOverImage(mouseX, mouseY)) {
			int[] c = getImagePixelCoords(mouseX, mouseY);
			ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_mouse_drag",
					button + 1, c[0], c[1]));
		}
		return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (isMouseOverImage(mouseX, mouseY)) {
			int[] c = getImagePixelCoords(mouseX, mouseY);
			ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_mouse_up",
					button + 1, c[0], c[1]));
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (isMouseOverImage(mouseX, mouseY)) {
			int[] c = getImagePixelCoords(mouseX, mouseY);
			// Only the sign of delta is sent, and a delta of zero is reported as -1.
			ModNetworking.sendToServer(new PocketComputerEventPacket(instanceId, "BGPU_mouse_scroll",
					delta > 0 ? 1 : -1, c[0], c[1]));
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}
}
