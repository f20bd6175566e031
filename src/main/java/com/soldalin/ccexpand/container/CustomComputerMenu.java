/*
 * Slotless menu for a custom computer block entity. A missing block entity, or one of another
 * type, leaves the field null. The menu then reports itself invalid instead of failing at
 * construction.
 */
package com.soldalin.ccexpand.container;

import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class CustomComputerMenu extends AbstractContainerMenu {

	private final CustomComputerBlockEntity blockEntity;

	public CustomComputerMenu(int id, Inventory playerInventory, FriendlyByteBuf extraData) {
		// Looks up the block entity at the position read from the buffer and passes the result on
		// unchecked; the other constructor sorts out its type.
		this(id, playerInventory, playerInventory.f_35978_.m_9236_().m_7702_(extraData.m_130135_()));
	}

	public CustomComputerMenu(int id, Inventory playerInventory, @Nullable BlockEntity entity) {
		super(ModMenuTypes.CUSTOM_COMPUTER.get(), id);
		this.blockEntity = entity instanceof CustomComputerBlockEntity customComputer ? customComputer : null;
	}

	@Override
	public boolean m_6875_(Player player) {
		return this.blockEntity != null && this.blockEntity.isUsable(player);
	}

	@Override
	public ItemStack m_7648_(Player player, int index) {
		// The menu has no slots, so a shift-click always moves nothing.
		return ItemStack.f_41583_;
	}

	/**
	 * May return null when the looked-up block entity was of another type.
	 */
	public CustomComputerBlockEntity getBlockEntity() {
		return this.blockEntity;
	}
}
