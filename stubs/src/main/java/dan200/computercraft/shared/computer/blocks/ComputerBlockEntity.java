/** Stand-in for CC: Tweaked's ComputerBlockEntity (not the real program): a computer block's entity, which makes its ServerComputer once, ticks, saves and loads. */
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a computer's id and label, makes its ServerComputer once on the server, and saves and
 * syncs only those two values.
 */
public class ComputerBlockEntity extends BlockEntity {
    private static final String NBT_ID = "ComputerId";
    private static final String NBT_LABEL = "Label";

    private final ComputerFamily family;
    private int computerID = -1;
    @Nullable
    private String label;
    @Nullable
    private ServerComputer computer;

    public ComputerBlockEntity(BlockEntityType<? extends ComputerBlockEntity> type, BlockPos pos, BlockState state,
            ComputerFamily family) {
        super(type, pos, state);
        this.family = family;
    }

    protected ServerComputer createComputer(int id) {
        return new ServerComputer((ServerLevel) f_58857_, f_58858_, id, label, family);
    }

    /** Makes the computer the first time (numbering it when no id was saved) and returns it after. */
    public ServerComputer createServerComputer() {
        if (computer == null) {
            if (computerID < 0) {
                computerID = ComputerCraftAPI.createUniqueNumberedSaveDir(f_58857_.m_7654_(), "computer");
                m_6596_();
            }
            computer = createComputer(computerID);
        }
        return computer;
    }

    @Nullable
    public ServerComputer getServerComputer() {
        return computer;
    }

    /**
     * This only makes the computer on its first server tick, while CC: Tweaked's tick also starts,
     * updates and syncs the computer.
     */
    public void serverTick() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        createServerComputer();
    }

    /** Within 8 blocks of the block's centre. */
    public boolean isUsable(Player player) {
        return player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5,
                f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    public int getComputerID() {
        return computerID;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    public Component m_7755_() {
        return m_8077_() ? Component.m_237113_(label)
                : Component.m_237115_("block.computercraft.computer_" + family.name().toLowerCase(Locale.ROOT));
    }

    public boolean m_8077_() {
        return label != null && !label.isEmpty();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        loadServer(nbt);
    }

    /**
     * Only the id and label are read here, and writeIdAndLabel writes no more. Whether the
     * computer was on is therefore not saved, unlike CC: Tweaked, which stores it and turns the
     * computer back on after loading.
     */
    protected void loadServer(CompoundTag nbt) {
        computerID = nbt.m_128441_(NBT_ID) ? nbt.m_128451_(NBT_ID) : -1;
        label = nbt.m_128441_(NBT_LABEL) ? nbt.m_128461_(NBT_LABEL) : null;
    }

    @Override
    public void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        writeIdAndLabel(nbt);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        writeIdAndLabel(tag);
        return tag;
    }

    private void writeIdAndLabel(CompoundTag tag) {
        if (computerID >= 0) {
            tag.m_128405_(NBT_ID, computerID);
        }
        if (label != null) {
            tag.m_128359_(NBT_LABEL, label);
        }
    }

    /** The client keeps the id and label the server sent. */
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        computerID = tag.m_128441_(NBT_ID) ? tag.m_128451_(NBT_ID) : -1;
        label = tag.m_128441_(NBT_LABEL) ? tag.m_128461_(NBT_LABEL) : null;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
