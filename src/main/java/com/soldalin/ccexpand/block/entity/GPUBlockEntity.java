package com.soldalin.ccexpand.block.entity;

import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.api.IComputer;
import com.soldalin.ccexpand.api.ITMPeripheral;
import com.soldalin.ccexpand.api.LuaException;
import com.soldalin.ccexpand.cc.CCPeripheral;
import com.soldalin.ccexpand.gpu.BaseGPU;
import com.soldalin.ccexpand.gpu.GPUImpl;
import com.soldalin.ccexpand.gpu.VRAM;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.Capabilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GPU block. Its screen is the monitors joined to it: a monitor touching the GPU and the monitors
 * connected to that one in its plane with the same facing, at most Config.maxScreenSize blocks a
 * side. The screen is looked up again at the start of every Lua call.
 */
public class GPUBlockEntity extends BlockEntity {

    private final GPUPeripheral gpu = new GPUPeripheral();
    private final LazyOptional<IPeripheral> lazyPeripheral = LazyOptional.of(() -> CCPeripheral.map(gpu, f_58857_, f_58858_));

    public GPUBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Queues monitor_touch with the 1-based pixel on the whole screen to the attached computers. */
    public void onMonitorTouch(int x, int y) {
        for (IComputer computer : gpu.computers) {
            computer.queueEvent("monitor_touch", new Object[] { computer.getAttachmentName(), x, y });
        }
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == Capabilities.CAPABILITY_PERIPHERAL) {
            return lazyPeripheral.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        lazyPeripheral.invalidate();
    }

    /** One monitor of the screen and its pixel offset on it. */
    private record Part(MonitorBlockEntity monitor, int x, int y) {
    }

    /**
     * The monitors joined to this GPU with their offsets, empty when no monitor touches it. Monitor
     * positions are counted in blocks along the first monitor's right and down directions.
     */
    private List<Part> findScreen() {
        MonitorBlockEntity start = null;
        if (f_58857_ != null) {
            for (Direction dir : Direction.values()) {
                if (f_58857_.m_7702_(f_58858_.m_121945_(dir)) instanceof MonitorBlockEntity monitor) {
                    start = monitor;
                    break;
                }
            }
        }
        if (start == null) {
            return List.of();
        }

        // A configured size of zero or less falls back to the default 16.
        int max = Config.maxScreenSize > 0 ? Config.maxScreenSize : 16;
        Direction right = start.getRightDirection();
        Direction down = start.getDownDirection();
        Map<BlockPos, int[]> cells = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        cells.put(start.m_58899_(), new int[] { 0, 0 });
        queue.add(start.m_58899_());
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            int[] cell = cells.get(pos);
            for (Direction dir : new Direction[] { right, right.m_122424_(), down, down.m_122424_() }) {
                BlockPos next = pos.m_121945_(dir);
                int col = cell[0] + (dir == right ? 1 : dir == right.m_122424_() ? -1 : 0);
                int row = cell[1] + (dir == down ? 1 : dir == down.m_122424_() ? -1 : 0);
                // Searching no further than max blocks from the start bounds the search.
                if (Math.abs(col) >= max || Math.abs(row) >= max || cells.containsKey(next)) {
                    continue;
                }
                if (f_58857_.m_7702_(next) instanceof MonitorBlockEntity monitor
                        && monitor.getDirection() == start.getDirection()
                        && monitor.getRotationDirection() == start.getRotationDirection()) {
                    cells.put(next, new int[] { col, row });
                    queue.add(next);
                }
            }
        }

        // The screen starts at the top-left monitor and is cut to max blocks a side from there, which
        // always keeps the first monitor.
        int minCol = cells.values().stream().mapToInt(c -> c[0]).min().orElse(0);
        int minRow = cells.values().stream().mapToInt(c -> c[1]).min().orElse(0);
        List<Part> parts = new ArrayList<>();
        for (Map.Entry<BlockPos, int[]> entry : cells.entrySet()) {
            int col = entry.getValue()[0] - minCol;
            int row = entry.getValue()[1] - minRow;
            if (col < max && row < max) {
                parts.add(new Part((MonitorBlockEntity) f_58857_.m_7702_(entry.getKey()),
                        col * MonitorBlockEntity.SIZE, row * MonitorBlockEntity.SIZE));
            }
        }
        return parts;
    }

    /**
     * The peripheral of type "gpu", drawing into one ARGB buffer (row-major) over the whole screen.
     */
    private class GPUPeripheral implements ITMPeripheral, BaseGPU.GPUContext, VRAM.VRAMObject {

        private final List<IComputer> computers = new CopyOnWriteArrayList<>();
        private final GPUImpl impl = new GPUImpl(this);
        // A configured size of zero or less falls back to the default 16 MiB.
        private final VRAM vram = new VRAM(Config.maxVRAMSize > 0 ? Config.maxVRAMSize : 16384L * 1024);
        private List<Part> parts = List.of();
        private int width = 0;
        private int height = 0;
        private int[] pixels = new int[0];

        GPUPeripheral() {
            vram.alloc(this);
        }

        @Override
        public String getType() {
            return "gpu";
        }

        @Override
        public String[] getMethodNames() {
            return impl.getMethodNames();
        }

        @Override
        public Object[] call(IComputer computer, String method, Object[] arguments) throws LuaException {
            updateScreen();
            try {
                return impl.callInt(computer, method, arguments);
            } catch (NoSuchMethodException e) {
                throw new LuaException("No such method");
            }
        }

        /**
         * Joins the monitors again. A new size needs VRAM first (4 bytes a pixel); when that fails
         * the Lua error comes from reallocEx and the old screen stays. A new size starts black.
         */
        private void updateScreen() throws LuaException {
            List<Part> found = findScreen();
            int newWidth = 0;
            int newHeight = 0;
            for (Part part : found) {
                newWidth = Math.max(newWidth, part.x() + MonitorBlockEntity.SIZE);
                newHeight = Math.max(newHeight, part.y() + MonitorBlockEntity.SIZE);
            }
            if (newWidth != width || newHeight != height) {
                vram.reallocEx(this, (long) newWidth * newHeight * 4L);
                width = newWidth;
                height = newHeight;
                pixels = new int[newWidth * newHeight];
                Arrays.fill(pixels, 0xFF000000);
            }
            parts = found;
        }

        @Override
        public void attach(IComputer computer) {
            computers.add(computer);
        }

        @Override
        public void detach(IComputer computer) {
            computers.remove(computer);
        }

        @Override
        public void set(int x, int y, int color) {
            if (x < 0 || x >= width || y < 0 || y >= height) {
                return;
            }
            // Same alpha rules as the virtual GPU: 0 is opaque, 255 replaces, between blends.
            int alpha = (color >> 24) & 0xFF;
            int i = y * width + x;
            if (alpha == 0) {
                pixels[i] = color | 0xFF000000;
            } else if (alpha == 255) {
                pixels[i] = color;
            } else {
                int old = pixels[i];
                float ratio = alpha / 255.0f;
                int r = (int) (((color >> 16) & 0xFF) * ratio + ((old >> 16) & 0xFF) * (1 - ratio));
                int g = (int) (((color >> 8) & 0xFF) * ratio + ((old >> 8) & 0xFF) * (1 - ratio));
                int b = (int) ((color & 0xFF) * ratio + (old & 0xFF) * (1 - ratio));
                pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }

        /** Gives each monitor its SIZE x SIZE part of the buffer. */
        @Override
        public void sync() {
            int size = MonitorBlockEntity.SIZE;
            for (Part part : parts) {
                int[] screen = new int[size * size];
                for (int y = 0; y < size; y++) {
                    System.arraycopy(pixels, (part.y() + y) * width + part.x(), screen, y * size, size);
                }
                part.monitor().setScreen(screen, f_58858_, part.x(), part.y());
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public boolean isBuiltInGPU() {
            return false;
        }

        @Override
        public VRAM getVRam() {
            return vram;
        }

        @Override
        public long getSize() {
            return (long) width * height * 4L;
        }
    }
}
