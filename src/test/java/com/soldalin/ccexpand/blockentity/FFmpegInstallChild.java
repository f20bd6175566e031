/*
 * Boots a host world in a new temporary game directory, sets the server's Linux x64 ffmpeg
 * download URL to args[0], places an FFmpeg API block and attaches its peripheral to the top of a
 * new advanced computer. It then asks whether ffmpeg is installed and starts an install, passing
 * args[1] as proxyUrl when given. It waits up to 60 seconds for the install-done event and, on
 * success, runs one conversion through the installed binary. The outcome goes to stdout as a
 * single "RESULT ..." line for the parent process to read.
 */
package com.soldalin.ccexpand.blockentity;

import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.block.ModBlocks;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.Capabilities;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;

import example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

/** Run by FFmpegApiTest in a JVM without ffmpeg on its PATH: args are the download URL, then an optional proxy URL. */
public final class FFmpegInstallChild {
    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } finally {
            // Exits with status 0 even when run throws, and the exception is then never reported,
            // so the parent must judge the outcome by the RESULT line, which is missing on
            // failure; exiting also ends the JVM whatever threads the booted host left running.
            System.exit(0);
        }
    }

    private static void run(String[] args) throws Exception {
        Path gameDir = Files.createTempDirectory("ccexpand-install");
        ServerLevel level = (ServerLevel) ExampleHost.boot(gameDir).m_9236_();
        Config.SERVER.ffmpegDownloadUrlLinuxX64.set(args[0]);
        // Reloads the server config so the URL just set is applied before the block is placed.
        ModLoader.reloadConfig(ModConfig.Type.SERVER);
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_7731_(pos, ModBlocks.FFMPEG_API.get().m_49966_(), 3);
        IPeripheral p = level.m_7702_(pos).getCapability(Capabilities.CAPABILITY_PERIPHERAL, null).orElse(null);
        ServerComputer c = new ServerComputer(level, pos, 1, null, ComputerFamily.ADVANCED);
        c.setPeripheral(ComputerSide.TOP, p);
        StringBuilder r = new StringBuilder("RESULT installed=" + FFmpegApiTest.call(c, "isFFmpegInstalled"));
        long id = args.length > 1 ? FFmpegApiTest.call(c, "installFFmpeg", Map.of("proxyUrl", args[1])) : FFmpegApiTest.call(c, "installFFmpeg");
        Object[] ev = FFmpegApiTest.await(c, "cce_ffmpeg_install_done", 60000);
        // Index 2 of the event must equal the id installFFmpeg returned and index 3 must be true;
        // otherwise index 4 is printed as the reason, or "no event" when the 60-second wait timed
        // out and gave null.
        if (ev == null || !ev[2].equals(id) || !Boolean.TRUE.equals(ev[3])) {
            r.append(" success=false ").append(ev == null ? "no event" : ev[4]);
        } else {
            Map<?, ?> done = (Map<?, ?>) ev[5];
            // Converts the generated WAV to out.wav; the first ffmpeg_input entry is the
            // executable path, which is compared with gameDir/ffmpeg/bin/ffmpeg to show the binary
            // was installed inside the game directory.
            Map<?, ?> out = FFmpegApiTest.call(c, "execute", FFmpegApiTest.in("wav", FFmpegApiTest.wav()), FFmpegApiTest.t("out.wav"));
            String exe = ((List<?>) out.get("ffmpeg_input")).get(0).toString();
            r.append(" success=true proxy=").append(done.get("usedProxy"))
                    .append(" inGameDir=").append(exe.equals(gameDir.resolve("ffmpeg/bin/ffmpeg").toAbsolutePath().toString()))
                    .append(" exec=").append(((Map<?, ?>) ((List<?>) out.get("files")).get(0)).get("name"));
        }
        System.out.println(r);
    }
}
