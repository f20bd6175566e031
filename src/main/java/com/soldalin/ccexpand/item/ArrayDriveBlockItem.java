/*
 * Item form of the array drive block. The block is fetched from ModBlocks.ARRAY_DRIVE when this
 * item is constructed, so that entry must resolve by then.
 */
package com.soldalin.ccexpand.item;

import com.soldalin.ccexpand.block.ModBlocks;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class ArrayDriveBlockItem extends BlockItem {

    public ArrayDriveBlockItem(Item.Properties properties) {
        super(ModBlocks.ARRAY_DRIVE.get(), properties);
    }
}
