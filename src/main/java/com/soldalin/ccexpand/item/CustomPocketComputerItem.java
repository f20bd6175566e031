/*
 * Advanced-family pocket computer that fits each running brain with a virtual GPU (front), a
 * speaker (bottom) and a modem (top). Each brain's State lives in a weak, synchronized map and is
 * reattached on every tick and on use. Using the item without sneaking turns the computer on
 * server-side and tells the client to open a screen for the stack's instance id. Players
 * subscribed in VIEWERS get the GPU's full image when they subscribe and again whenever the GPU
 * syncs. The static entry points find the stack by instance id in the player's inventory.
 */
package com.soldalin.ccexpand.item;

import com.soldalin.ccexpand.cc.CCPeripheral;
import com.soldalin.ccexpand.network.ImagePushSubscriptions;
import com.soldalin.ccexpand.network.ModNetworking;
import com.soldalin.ccexpand.network.OpenPocketComputerScreenPacket;
import com.soldalin.ccexpand.network.PocketImageDataPacket;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.pocket.core.PocketBrain;
import dan200.computercraft.shared.pocket.core.PocketHolder;
import dan200.computercraft.shared.pocket.core.PocketServerComputer;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;
import dan200.computercraft.shared.pocket.peripherals.PocketModemPeripheral;
import dan200.computercraft.shared.pocket.peripherals.PocketSpeakerPeripheral;
import dan200.computercraft.shared.util.InventoryUtil;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A pocket computer item of the advanced family with its own GPU, speaker and modem peripherals.
 */
public class CustomPocketComputerItem extends PocketComputerItem {
	/**
	 * Weak keys let an entry go once its brain is no longer referenced elsewhere. The synchronized
	 * wrapper makes computeIfAbsent in ensureState atomic.
	 */
	private final Map<PocketBrain, State> states = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Static, so subscriptions are shared by every item of this class and keyed only by instance
	 * UUID.
	 */
	private static final ImagePushSubscriptions<UUID> VIEWERS = new ImagePushSubscriptions<>();

	public CustomPocketComputerItem(Item.Properties settings) {
		super(settings, ComputerFamily.ADVANCED);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player,
			InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		if (player.m_36341_()) {
			// When sneaking, fall back to the default pocket computer behaviour.
			return super.m_7203_(world, player, hand);
		}

		// Only the server side does work; the client just gets the result.
		if (!world.f_46443_ && player instanceof ServerPlayer serverPlayer) {

			int slot = InventoryUtil.getHandSlot(player, hand);

			// A null holder means the reflective construction failed, and the use then passes with
			// no effect.
			PocketHolder holder = createPlayerHolder(serverPlayer, slot);
			if (holder == null) {
				return InteractionResultHolder.m_19100_(stack);
			}

			// The computer is switched on before ensureState attaches its peripherals.
			PocketBrain brain = getOrCreateBrain(holder, stack);
			brain.computer().turnOn();
			ensureState(brain, holder, stack);

			// A stack without an instance id opens no screen.
			UUID instanceId = getInstanceID(stack);
			if (instanceId != null) {
				ModNetworking.sendToPlayer(new OpenPocketComputerScreenPacket(instanceId), serverPlayer);
			}
		}

		return InteractionResultHolder.m_19092_(stack, world.f_46443_);
	}

	@Override
	public void tick(ItemStack stack, PocketHolder holder, PocketBrain brain) {
		super.tick(stack, holder, brain);
		// Attach peripherals every tick, not only when the screen is opened,
		// so they are present from startup.
		ensureState(brain, holder, stack);
	}

	private State ensureState(PocketBrain brain, PocketHolder holder, ItemStack stack) {
		// The State is built once per brain. The speaker and modem are bound to that brain, and
		// the GPU is wrapped with the holder's level and position from this first call only.
		State state = states.computeIfAbsent(brain, b -> {
			PocketVirtualGPUPeripheral gpu = new PocketVirtualGPUPeripheral(null);
			IPeripheral wrappedGpu = CCPeripheral.map(gpu, holder.level(), holder.blockPos());
			return new State(
					new PocketSpeakerPeripheral(b),
					new PocketModemPeripheral(true, b),
					gpu,
					wrappedGpu);
		});

		// 持续刷新 instanceId
		state.instanceId = getInstanceID(stack);
		// The sync callback is replaced on every call and reads instanceId only when it fires.
		// Each push therefore uses the latest id and the player list reached through the latest
		// holder.
		state.gpu().setOnSync(() -> {
			if (state.instanceId != null) {
				pushImageToViewers(holder.level().m_7654_().m_6846_(), state.instanceId,
						state.gpu().generateFullImage());
			}
		});

		PocketServerComputer computer = brain.computer();
		// The sides are set again on every call, and the speaker is updated once per call, which
		// means once per tick.
		computer.setPeripheral(ComputerSide.FRONT, state.wrappedGpu());
		computer.setPeripheral(ComputerSide.BOTTOM, state.speaker());
		computer.setPeripheral(ComputerSide.TOP, state.modem());
		state.speaker().update();

		return state;
	}

	@Nullable
	private State resolveState(ServerPlayer player, int slot, ItemStack stack, boolean create) {
		PocketHolder holder = createPlayerHolder(player, slot);
		if (holder == null) {
			return null;
		}

		PocketBrain brain = create ? getOrCreateBrain(holder, stack) : getBrain(holder, stack);
		if (brain == null) {
			return null;
		}

		return ensureState(brain, holder, stack);
	}

	@Nullable
	public static byte[] getImageForInstance(ServerPlayer player, UUID instanceId) {
		FoundInstance found = findInstance(player, instanceId);
		if (found == null || !(found.stack().m_41720_() instanceof CustomPocketComputerItem pocketItem)) {
			return null;
		}
		State state = pocketItem.resolveState(player, found.slot(), found.stack(), false);
		if (state == null) {
			return null;
		}
		return state.gpu().generateFullImage();
	}

	/**
	 * Events for a missing stack, holder or brain are dropped silently. No brain or State is
	 * created here.
	 */
	public static void queueEventForInstance(ServerPlayer player, UUID instanceId, String event, Object[] args) {
		FoundInstance found = findInstance(player, instanceId);
		if (found == null || !(found.stack().m_41720_() instanceof CustomPocketComputerItem pocketItem)) {
			return;
		}

		PocketHolder holder = createPlayerHolder(player, found.slot());
		if (holder == null) {
			return;
		}

		PocketBrain brain = pocketItem.getBrain(holder, found.stack());
		if (brain != null) {
			brain.computer().queueEvent(event, args);
		}
	}

	public static void onUiOpen(ServerPlayer player, UUID instanceId) {
		// Subscribing first means later syncs reach the player even when no image is available
		// right now.
		VIEWERS.subscribe(instanceId, player.m_20148_());
		byte[] data = getImageForInstance(player, instanceId);
		if (data != null) {
			ModNetworking.sendToPlayer(PocketImageDataPacket.response(instanceId, data), player);
		}
	}

	public static void onUiClose(ServerPlayer player, UUID instanceId) {
		VIEWERS.unsubscribe(instanceId, player.m_20148_());
	}

	public static void onHoldStart(ServerPlayer player, UUID instanceId) {
		// Holding the item follows the same subscribe-and-send path as opening the screen, in the
		// same VIEWERS set.
		VIEWERS.subscribe(instanceId, player.m_20148_());
		byte[] data = getImageForInstance(player, instanceId);
		if (data != null) {
			ModNetworking.sendToPlayer(PocketImageDataPacket.response(instanceId, data), player);
		}
	}

	public static void onHoldStop(ServerPlayer player, UUID instanceId) {
		VIEWERS.unsubscribe(instanceId, player.m_20148_());
	}

	private static void pushImageToViewers(PlayerList playerList, UUID instanceId,
			byte[] data) {
		// VIEWERS decides who receives; the lambda wraps each delivery in a PocketImageDataPacket
		// response.
		VIEWERS.push(playerList, instanceId, data,
				(viewer, key, bytes) -> ModNetworking.sendToPlayer(PocketImageDataPacket.response(key, bytes), viewer));
	}

	@Nullable
	private static FoundInstance findInstance(ServerPlayer player, UUID instanceId) {
		Inventory inv = player.m_150109_();
		for (int i = 0; i < inv.m_6643_(); i++) {
			ItemStack stack = inv.m_8020_(i);
			if (!stack.m_41619_()
					&& stack.m_41720_() instanceof CustomPocketComputerItem
					&& Objects.equals(getInstanceID(stack), instanceId)) {
				return new FoundInstance(i, stack);
			}
		}
		return null;
	}

	/**
	 * instanceId is the only mutable field and is refreshed by ensureState. The peripherals are
	 * fixed when the State is created.
	 */
	private static final class State {
		private final PocketSpeakerPeripheral speaker;
		private final PocketModemPeripheral modem;
		private final PocketVirtualGPUPeripheral gpu;
		private final IPeripheral wrappedGpu;
		@Nullable
		private UUID instanceId;

		private State(PocketSpeakerPeripheral speaker, PocketModemPeripheral modem,
				PocketVirtualGPUPeripheral gpu, IPeripheral wrappedGpu) {
			this.speaker = speaker;
			this.modem = modem;
			this.gpu = gpu;
			this.wrappedGpu = wrappedGpu;
		}

		private PocketSpeakerPeripheral speaker() {
			return this.speaker;
		}

		private PocketModemPeripheral modem() {
			return this.modem;
		}

		private PocketVirtualGPUPeripheral gpu() {
			return this.gpu;
		}

		private IPeripheral wrappedGpu() {
			return this.wrappedGpu;
		}
	}

	private record FoundInstance(int slot, ItemStack stack) {
	}

	@Nullable
	private static PocketHolder createPlayerHolder(ServerPlayer player, int slot) {
		try {
			Class<?> clazz = Class.forName("dan200.computercraft.shared.pocket.core.PocketHolder$PlayerHolder");
			Constructor<?> ctor = clazz.getDeclaredConstructor(ServerPlayer.class, int.class);
			ctor.setAccessible(true);
			return (PocketHolder) ctor.newInstance(player, slot);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

}
