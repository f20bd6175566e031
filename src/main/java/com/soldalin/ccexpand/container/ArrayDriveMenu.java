/*
 * Container menu for an array drive block entity. It builds a row of drive slots backed by the
 * block entity's item handler, then the player's 27 main-inventory slots and 9 hotbar slots. The
 * buffer constructor reads a position off the network, resolves the block entity there and hands
 * it to the main constructor. Shift-clicks move stacks between the drive row and the player part.
 * The menu stays valid only while the same block entity is still at its position and the player is
 * close to it.
 */
package com.soldalin.ccexpand.container;

import com.soldalin.ccexpand.blockentity.ArrayDriveBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;

public class ArrayDriveMenu extends AbstractContainerMenu {

    private final ArrayDriveBlockEntity blockEntity;

    public ArrayDriveMenu(int containerId, Inventory playerInventory, ArrayDriveBlockEntity blockEntity) {
        super(ModMenuTypes.ARRAY_DRIVE.get(), containerId);
        this.blockEntity = blockEntity;

        // 4槽硬盘
        for (int i = 0; i < ArrayDriveBlockEntity.SLOT_COUNT; i++) {
            // Drive slot i sits at x = 44 + 22i, y = 35, so slot 2 lands at x = 88. Menu indices 0
            // to SLOT_COUNT - 1 are these drive slots, and m_7648_ relies on that order.
            this.m_38897_(new SlotItemHandler(blockEntity.getItemHandler(), i, 44 + i * 22, 35));
        }

        // 玩家背包
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 fill three rows of nine. For example, row 1, col 2 is
                // index 1*9 + 2 + 9 = 20, placed at (8 + 36, 84 + 18) = (44, 102).
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // 快捷栏
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 are added last, so the final 9 menu entries are the hotbar.
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    public ArrayDriveMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, getBlockEntity(playerInventory, extraData));
    }

    private static ArrayDriveBlockEntity getBlockEntity(Inventory playerInventory, FriendlyByteBuf extraData) {
        // The buffer must hold the block position as its next value. A block entity of any other
        // type fails with IllegalStateException rather than producing a menu with a null field.
        BlockEntity blockEntity = playerInventory.f_35978_.m_9236_().m_7702_(extraData.m_130135_());
        if (blockEntity instanceof ArrayDriveBlockEntity arrayDrive) {
            return arrayDrive;
        }
        throw new IllegalStateException("Invalid block entity type");
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            itemstack = slotStack.m_41777_();
            // A click on a drive slot targets every slot after the drive row, with the last flag
            // true. A click on a player slot targets only the drive row.
            if (index < ArrayDriveBlockEntity.SLOT_COUNT) {
                if (!this.m_38903_(slotStack, ArrayDriveBlockEntity.SLOT_COUNT, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else {
                if (!this.m_38903_(slotStack, 0, ArrayDriveBlockEntity.SLOT_COUNT, false)) {
                    return ItemStack.f_41583_;
                }
            }
            // The copy taken before the move is what gets returned. A source stack left empty is
            // replaced by f_41583_; otherwise m_6654_ is called on the slot.
            if (slotStack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return itemstack;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Valid only when the block entity has a level, that level still holds this exact object
        // at its position (so a replaced or removed block ends the menu), and m_20275_ to the
        // block centre is at most 64.0.
        return this.blockEntity.m_58904_() != null
            && this.blockEntity.m_58904_().m_7702_(this.blockEntity.m_58899_()) == this.blockEntity
            && player.m_20275_(this.blockEntity.m_58899_().m_123341_() + 0.5,
                               this.blockEntity.m_58899_().m_123342_() + 0.5,
                               this.blockEntity.m_58899_().m_123343_() + 0.5) <= 64.0;
    }

    public ArrayDriveBlockEntity getBlockEntity() {
        return blockEntity;
    }
}
