/** Stand-in for CC: Tweaked's PocketComputerItem (not the real program): the pocket computer item, with one brain per instance id in its tag. */
package dan200.computercraft.shared.pocket.items;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.common.IColouredItem;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.network.container.ComputerContainerData;
import dan200.computercraft.shared.platform.PlatformHelper;
import dan200.computercraft.shared.pocket.core.PocketBrain;
import dan200.computercraft.shared.pocket.core.PocketHolder;
import dan200.computercraft.shared.pocket.core.PocketServerComputer;
import dan200.computercraft.shared.util.InventoryUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Gives each pocket computer stack an instance id and a computer id in its tag, and keeps one
 * brain per instance. On use, it turns that computer on and opens its terminal.
 */
public class PocketComputerItem extends Item implements IColouredItem {
    private static final String NBT_INSTANCE = "InstanceId";
    private static final String NBT_ID = "ComputerId";

    private final ComputerFamily family;

    public PocketComputerItem(Item.Properties settings, ComputerFamily family) {
        super(settings);
        this.family = family;
    }

    @Nullable
    public static UUID getInstanceID(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(NBT_INSTANCE) ? UUID.fromString(tag.m_128461_(NBT_INSTANCE)) : null;
    }

    /** Gives the stack an instance id if it has none, and that instance a brain if it has none. */
    public PocketBrain getOrCreateBrain(PocketHolder holder, ItemStack stack) {
        UUID instance = getInstanceID(stack);
        if (instance == null) {
            instance = UUID.randomUUID();
            stack.m_41784_().m_128359_(NBT_INSTANCE, instance.toString());
        }
        PocketBrain brain = PocketBrain.getOrCreate(instance, () -> new PocketBrain(holder,
                new PocketServerComputer(holder.level(), holder.blockPos(), computerId(holder, stack),
                        stack.m_41788_() ? stack.m_41786_().getString() : null, family)));
        brain.updateHolder(holder);
        return brain;
    }

    private static int computerId(PocketHolder holder, ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(NBT_ID)) {
            tag.m_128405_(NBT_ID, ComputerCraftAPI.createUniqueNumberedSaveDir(holder.level().m_7654_(), "computer"));
        }
        return tag.m_128451_(NBT_ID);
    }

    @Nullable
    public PocketBrain getBrain(PocketHolder holder, ItemStack stack) {
        UUID instance = getInstanceID(stack);
        PocketBrain brain = instance == null ? null : PocketBrain.get(instance);
        if (brain != null) {
            brain.updateHolder(holder);
        }
        return brain;
    }

    /** The server-side tick of a held pocket computer: its brain follows the holder. */
    public void tick(ItemStack stack, PocketHolder holder, PocketBrain brain) {
        brain.updateHolder(holder);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            PocketHolder holder = PocketHolder.of(player, slot);
            tick(stack, holder, getOrCreateBrain(holder, stack));
        }
    }

    /** Turns the computer on and opens its terminal menu. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            PocketHolder holder = PocketHolder.of(serverPlayer, InventoryUtil.getHandSlot(player, hand));
            PocketServerComputer computer = getOrCreateBrain(holder, stack).computer();
            computer.turnOn();
            PlatformHelper.get().openMenu(player, stack.m_41786_(),
                    (id, inventory, owner) -> new ComputerMenuWithoutInventory(ModRegistry.Menus.COMPUTER.get(), id,
                            inventory, user -> user == serverPlayer, computer),
                    new ComputerContainerData(computer, stack));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
