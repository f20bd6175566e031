package com.soldalin.ccexpand.block.entity;

import com.soldalin.ccexpand.api.IComputer;
import com.soldalin.ccexpand.api.LuaException;
import com.soldalin.ccexpand.cc.CCPeripheral;
import com.soldalin.ccexpand.container.CustomComputerMenu;
import com.soldalin.ccexpand.network.ChunkedImageDataPacket;
import com.soldalin.ccexpand.network.ImagePushSubscriptions;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Custom Computer Block Entity Extends ComputerBlockEntity to support custom GUI
 * textures and virtual GPU.
 */
public class CustomComputerBlockEntity extends ComputerBlockEntity implements MenuProvider {

    // -- Players that have a computer's UI open, keyed by level and block position

    private static final ImagePushSubscriptions<Map.Entry<Level, BlockPos>> VIEWERS = new ImagePushSubscriptions<>();

    // ==================== Fields ====================

    /** Custom GUI texture path */
    private String customGuiTexture = "ccexpand_peripherals:textures/gui/custom_computer.png";

    /** Image data for the virtual GPU */
    private byte[] imageData = null;

    /** Virtual GPU peripheral */
    private VirtualGPUPeripheral virtualGPU = null;

    /** The computer the GPU's attach callback last ran for */
    private ServerComputer attachedComputer = null;

    // ==================== Constructor ====================

    public CustomComputerBlockEntity(BlockEntityType<? extends ComputerBlockEntity> type, BlockPos pos,
            BlockState state) {
        // Every instance of this block entity runs as an ADVANCED-family computer, whichever block
        // type created it.
        super(type, pos, state, ComputerFamily.ADVANCED);
    }

    // ==================== Custom Properties ====================

    /** Get custom GUI texture path */
    public String getCustomGuiTexture() {
        return customGuiTexture;
    }

    /** Set custom GUI texture path */
    public void setCustomGuiTexture(String texture) {
        this.customGuiTexture = texture;
        m_6596_();
    }

    /** Get image data for the GPU */
    public byte[] getImageData() {
        return imageData;
    }

    /** Set image data for the GPU and mark the block entity as changed */
    public void setImageData(byte[] data) {
        this.imageData = data;
        m_6596_();
    }
    
    /** Set image data for the GPU (client-side only, does not mark the block entity as changed) */
    public void setImageDataClient(byte[] data) {
        this.imageData = data;
    }

    // ==================== Save/Load ====================

    @Override
    public void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128359_("CustomGuiTexture", customGuiTexture);
        // Note: imageData is stored in memory only, not in NBT
    }

    @Override
    protected void loadServer(CompoundTag nbt) {
        super.loadServer(nbt);
        // Tags saved without the key keep the default texture path instead of being set to an
        // empty string.
        if (nbt.m_128441_("CustomGuiTexture")) {
            customGuiTexture = nbt.m_128461_("CustomGuiTexture");
        }
        // Note: imageData is not restored from NBT
    }

    // Client-server sync
    @Override
    public CompoundTag m_5995_() {
        // The texture path goes in the update tag so clients render the custom GUI; image bytes
        // travel separately in chunked packets.
        CompoundTag tag = super.m_5995_();
        tag.m_128359_("CustomGuiTexture", customGuiTexture);
        // Don't sync imageData via NBT - it's sent via custom packets
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        if (tag.m_128441_("CustomGuiTexture")) {
            customGuiTexture = tag.m_128461_("CustomGuiTexture");
        }
    }

    // ==================== Computer Creation ====================

    @Override
    protected ServerComputer createComputer(int id) {
        // The GPU is attached as soon as the computer exists, so it is present from the first
        // boot.
        ServerComputer computer = super.createComputer(id);
        // Inject virtual GPU
        injectPeripheral(computer);
        return computer;
    }

    @Override
    public void serverTick() {
        // This runs every server tick, so the FRONT side is reassigned to the GPU each tick and
        // anything else placed on that side is replaced.
        super.serverTick();
        // Ensure peripheral is still attached
        ServerComputer computer = getServerComputer();
        if (computer != null) {
            injectPeripheral(computer);
        }
    }

    /** Inject virtual GPU peripheral */
    private void injectPeripheral(ServerComputer computer) {
        // Create virtual GPU
        if (virtualGPU == null) {
            // Created once and reused on every later call, so the screen buffer and size survive
            // re-injection.
            virtualGPU = new VirtualGPUPeripheral(this);
        }

        // Wrap the virtual GPU as a ComputerCraft peripheral
        // VirtualGPUPeripheral implements ITMPeripheral and BaseGPU.GPUContext
        IPeripheral wrappedPeripheral = CCPeripheral.map(virtualGPU, f_58857_, f_58858_);

        // Attach to the front side
        computer.setPeripheral(ComputerSide.FRONT, wrappedPeripheral);

        // Simulate the attach lifecycle: Tell the peripheral (GPU) that the computer
        // has attached
        IComputer iComputer = new IComputer() {
            // Minimal adapter handed to the GPU's attach callback: events go straight to the
            // server computer, and values pass through unmapped.
            @Override
            public void queueEvent(String event, Object[] args) {
                computer.queueEvent(event, args);
            }

            @Override
            public String getAttachmentName() {
                // Matches the peripheral type reported by VirtualGPUPeripheral.getType.
                return "cce_gpu";
            }

            @Override
            public Object[] mapTo(Object[] values) {
                return values;
            }

            @Override
            public Object[] mapFrom(Object[] values) {
                return values;
            }

            @Override
            public Object[] pullEvent(String event) throws LuaException {
                // Returns at once with no values; it never waits for the named event.
                return new Object[0];
            }
        };

        // Trigger GPU's attach callback, once for each computer
        if (attachedComputer != computer) {
            attachedComputer = computer;
            virtualGPU.attach(iComputer);
        }
    }

    // ==================== GUI ====================

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // Send full image when player opens the GUI
        if (player instanceof ServerPlayer serverPlayer && virtualGPU != null) {
            // Only a ServerPlayer gets the image, and only once the GPU exists, so a computer that
            // has not ticked yet sends nothing.
            sendFullImageToPlayer(serverPlayer);
        }
        return new CustomComputerMenu(containerId, playerInventory, this);
    }

    @Override
    public Component m_5446_() {
        return m_8077_() ? Component.m_237113_(getLabel())
                : Component.m_237115_("block.ccexpand_peripherals.custom_computer");
    }

    // ==================== Virtual GPU ====================

    /** Get virtual GPU peripheral */
    public VirtualGPUPeripheral getVirtualGPU() {
        return virtualGPU;
    }

    /** Send the full image to all players viewing this computer */
    public void sendImageUpdate() {
        // Nothing is sent before the GPU exists or when the checks on f_58857_ fail.
        if (f_58857_ == null || f_58857_.f_46443_ || virtualGPU == null) {
            return;
        }

        // Send full image
        final byte[] fullImage = virtualGPU.generateFullImage();
        // Kept so an image request gets the image that was last synced.
        setImageData(fullImage);
        // VIEWERS is shared by all computers and keyed by level and block position, so only players
        // subscribed at this position in this level receive the image.
        VIEWERS.push(f_58857_.m_7654_().m_6846_(),
                Map.entry(f_58857_, f_58858_),
                fullImage,
                (player, key, data) -> {
                    ChunkedImageDataPacket.sendChunked(key.getValue(), data, player);
                });
    }

    /** Send full image to a specific player */
    public void sendFullImageToPlayer(ServerPlayer player) {
        byte[] fullImage = virtualGPU.generateFullImage();
        // A failed PNG encode yields null, and then nothing is sent.
        if (fullImage != null) {
            // Send as chunked packet
            ChunkedImageDataPacket.sendChunked(f_58858_, fullImage, player);
        }
    }

    public void onUiOpen(ServerPlayer player) {
        // Subscribes before the first send, so later syncs also reach this player; subscriptions
        // are keyed by player UUID.
        VIEWERS.subscribe(Map.entry(f_58857_, f_58858_), player.m_20148_());

        // Send full image immediately
        sendFullImageToPlayer(player);
    }

    public void onUiClose(ServerPlayer player) {
        // After this call, later pushes from this position skip the player.
        VIEWERS.unsubscribe(Map.entry(f_58857_, f_58858_), player.m_20148_());
    }

    @Override
    public Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        return super.m_58483_();
    }

}
