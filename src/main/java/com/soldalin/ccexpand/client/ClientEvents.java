/*
 * Client-only setup on the mod event bus. It binds menu types to their screens, attaches the
 * monitor renderer, and exposes pocket computer state and dye to item models. It also tints the
 * pocket computer and gives the FFmpeg turtle upgrade its side models.
 */
package com.soldalin.ccexpand.client;

import com.soldalin.ccexpand.blockentity.ModBlockEntities;
import com.soldalin.ccexpand.client.screen.ArrayDriveScreen;
import com.soldalin.ccexpand.client.screen.CustomComputerScreen;
import com.soldalin.ccexpand.container.ModMenuTypes;
import com.soldalin.ccexpand.item.ModItems;
import com.soldalin.ccexpand.upgrade.ModUpgrades;

import dan200.computercraft.api.client.turtle.RegisterTurtleModellersEvent;
import dan200.computercraft.api.client.turtle.TurtleUpgradeModeller;
import dan200.computercraft.client.pocket.ClientPocketComputers;
import dan200.computercraft.client.pocket.PocketComputerData;
import dan200.computercraft.core.util.Colour;
import dan200.computercraft.shared.common.IColouredItem;
import dan200.computercraft.shared.computer.core.ComputerState;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "ccexpand_peripherals", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {
    
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registrations run through enqueueWork so they happen on the main thread rather than on
        // the parallel setup thread.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                ModMenuTypes.ARRAY_DRIVE.get(),
                (menu, inventory, title) -> new ArrayDriveScreen(menu, inventory, title)
            );
            
            MenuScreens.m_96206_(
                ModMenuTypes.CUSTOM_COMPUTER.get(),
                (menu, inventory, title) -> new CustomComputerScreen(menu, inventory, title)
            );

            BlockEntityRenderers.m_173590_(
                ModBlockEntities.MONITOR.get(),
                MonitorBlockEntityRenderer::new
            );
            
            // Reuses the computercraft:state property name so model overrides can select a model
            // by computer state; with no client data the value is the ordinal of OFF.
            net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.CUSTOM_POCKET_COMPUTER.get(),
                STATE_PROPERTY,
                (stack, level, entity, seed) -> {
                    PocketComputerData computer = ClientPocketComputers.get(stack);
                    return (computer == null ? ComputerState.OFF : computer.getState()).ordinal();
                }
            );
            
            // Yields 1 when the stack carries a dye colour and 0 when getColourBasic returns -1.
            net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.CUSTOM_POCKET_COMPUTER.get(),
                COLOURED_PROPERTY,
                (stack, level, entity, seed) -> IColouredItem.getColourBasic(stack) != -1 ? 1 : 0
            );
        });
    }
    
    /**
     * Static fields are set at class initialisation, before the enqueued lambdas run, so declaring
     * them after onClientSetup does not leave them null there.
     */
    private static final net.minecraft.resources.ResourceLocation STATE_PROPERTY = 
        new net.minecraft.resources.ResourceLocation("computercraft", "state");
    private static final net.minecraft.resources.ResourceLocation COLOURED_PROPERTY = 
        new net.minecraft.resources.ResourceLocation("computercraft", "coloured");


    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(ClientEvents::getPocketColour,
            ModItems.CUSTOM_POCKET_COMPUTER.get());
    }

    @SubscribeEvent
    public static void onRegisterTurtleModellers(RegisterTurtleModellersEvent event) {
        // sided picks the left or right model depending on which side of the turtle the upgrade
        // sits.
        event.register(ModUpgrades.FFMPEG_TURTLE.get(), TurtleUpgradeModeller.sided(
            new net.minecraft.resources.ResourceLocation("ccexpand_peripherals", "block/turtle_ffmpeg_left"),
            new net.minecraft.resources.ResourceLocation("ccexpand_peripherals", "block/turtle_ffmpeg_right")
        ));
    }
    
    /**
     * Layer 1 is the dye colour and layer 2 the light colour; any other layer gets white
     * (0xFFFFFF), which leaves it untinted.
     */
    private static int getPocketColour(ItemStack stack, int layer) {
        return switch (layer) {
            case 1 -> IColouredItem.getColourBasic(stack);
            case 2 -> {
                PocketComputerData computer = ClientPocketComputers.get(stack);
                // With no client data, or a light state of -1, the light shows Colour.BLACK's hex
                // instead.
                yield computer != null && computer.getLightState() != -1 ? computer.getLightState() : Colour.BLACK.getHex();
            }
            default -> 0xFFFFFF;
        };
    }
}
