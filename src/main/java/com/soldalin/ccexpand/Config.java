/*
 * Declares the mod's Forge config schema and mirrors the server values into plain static fields.
 * The static initializer builds two specs, common and server, each paired with its holder object.
 * CCTAddon registers both specs and forwards every ModConfigEvent to load, which copies the server
 * values into the statics. Until a server config loads, the screen and GPU int fields stay 0,
 * while the FFmpeg fields keep their hard-coded defaults.
 */
package com.soldalin.ccexpand;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @noinspection ResultOfMethodCallIgnored
 */
public class Config {
    /**
     * Default installer download locations, used both as spec defaults and as the static field
     * values before any config loads.
     */
    public static final String DEF_FFMPEG_URL_WINDOWS = "https://downloads-win.example/ffmpeg/builds/ffmpeg-release-essentials.zip";
    public static final String DEF_FFMPEG_URL_MACOS = "https://downloads-mac.example/ffmpeg/getrelease/zip";
    public static final String DEF_FFPROBE_URL_MACOS = "https://downloads-mac.example/ffprobe/getrelease/zip";
    public static final String DEF_FFMPEG_URL_LINUX_X64 = "https://downloads-linux.example/ffmpeg/releases/ffmpeg-release-amd64-static.tar.xz";

    static final ForgeConfigSpec commonSpec;
    public static final Common COMMON;
    static final ForgeConfigSpec serverSpec;
    public static final Server SERVER;

    static {
        // configure calls the constructor with the builder, then returns the holder on the left
        // and the built spec on the right. The holder's value handles can only be read once the
        // spec has been loaded.
        Pair<Common, ForgeConfigSpec> commonSpecPair = new ForgeConfigSpec.Builder().configure(Common::new);
        commonSpec = commonSpecPair.getRight();
        COMMON = commonSpecPair.getLeft();

        Pair<Server, ForgeConfigSpec> serverSpecPair = new ForgeConfigSpec.Builder().configure(Server::new);
        serverSpec = serverSpecPair.getRight();
        SERVER = serverSpecPair.getLeft();
    }

    /**
     * Server-side config. Each field is a handle whose get() reads the currently loaded file
     * value.
     */
    public static class Server {
        public ForgeConfigSpec.IntValue maxScreenSize;
        public ForgeConfigSpec.IntValue maxVRAMSize;
        public ForgeConfigSpec.IntValue gpuMaxWidth;
        public ForgeConfigSpec.IntValue gpuMaxHeight;
        public ForgeConfigSpec.IntValue gpuVRAMSize;
        public ForgeConfigSpec.ConfigValue<String> ffmpegDownloadUrlWindows;
        public ForgeConfigSpec.ConfigValue<String> ffmpegDownloadUrlMacos;
        public ForgeConfigSpec.ConfigValue<String> ffprobeDownloadUrlMacos;
        public ForgeConfigSpec.ConfigValue<String> ffmpegDownloadUrlLinuxX64;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> ffmpegExecuteArgBlacklist;
        public ForgeConfigSpec.IntValue ffmpegExecuteMaxOutputFiles;

        private Server(ForgeConfigSpec.Builder builder) {
            maxScreenSize = builder
                    .comment("Max Screen Size")
                    .translation("config.toms_peripherals.maxScreenSize")
                    .defineInRange("maxScreenSize", 16, 1, 64);
            // The default is 16384 * 1024 = 16,777,216, and the accepted range runs from 16384 to
            // Integer.MAX_VALUE.
            maxVRAMSize = builder
                    .comment("Maximum VRAM Size in GPU peripherals")
                    .translation("config.toms_peripherals.maxVRAMSize")
                    .defineInRange("maxVRAMSize", 16384 * 1024, 16384, Integer.MAX_VALUE);
            // The bounds 3840 and 2160 for width and height allow at most a 3840x2160 virtual
            // resolution; both default to 512.
            gpuMaxWidth = builder
                    .comment("Maximum width for Virtual GPU resolution")
                    .translation("config.ccexpand_peripherals.gpuMaxWidth")
                    .defineInRange("gpuMaxWidth", 512, 16, 3840);
            gpuMaxHeight = builder
                    .comment("Maximum height for Virtual GPU resolution")
                    .translation("config.ccexpand_peripherals.gpuMaxHeight")
                    .defineInRange("gpuMaxHeight", 512, 16, 2160);
            // The default is 16 * 1024 * 1024 = 16,777,216 bytes, allowed from 1 MiB to 128 MiB.
            // It has the same default as maxVRAMSize but is a separate key with a larger minimum.
            gpuVRAMSize = builder
                    .comment("VRAM size for Virtual GPU (in bytes)")
                    .translation("config.ccexpand_peripherals.gpuVRAMSize")
                    .defineInRange("gpuVRAMSize", 16 * 1024 * 1024, 1024 * 1024, 128 * 1024 * 1024);
            ffmpegDownloadUrlWindows = builder
                    .comment("FFmpeg download URL for Windows auto installer")
                    .translation("config.ccexpand_peripherals.ffmpegDownloadUrlWindows")
                    .define("ffmpegDownloadUrlWindows", DEF_FFMPEG_URL_WINDOWS);
            ffmpegDownloadUrlMacos = builder
                    .comment("FFmpeg download URL for macOS auto installer")
                    .translation("config.ccexpand_peripherals.ffmpegDownloadUrlMacos")
                    .define("ffmpegDownloadUrlMacos", DEF_FFMPEG_URL_MACOS);
            ffprobeDownloadUrlMacos = builder
                    .comment("FFprobe download URL for macOS auto installer")
                    .translation("config.ccexpand_peripherals.ffprobeDownloadUrlMacos")
                    .define("ffprobeDownloadUrlMacos", DEF_FFPROBE_URL_MACOS);
            ffmpegDownloadUrlLinuxX64 = builder
                    .comment("FFmpeg download URL for Linux x86_64 auto installer")
                    .translation("config.ccexpand_peripherals.ffmpegDownloadUrlLinuxX64")
                    .define("ffmpegDownloadUrlLinuxX64", DEF_FFMPEG_URL_LINUX_X64);
            // The path is passed as a one-element list so the key name is taken literally. The
            // default comes from a supplier, the validator admits only String entries, and an
            // empty list is valid.
            ffmpegExecuteArgBlacklist = builder
                    .comment("Blacklisted ffmpeg args for ffmpeg_api.execute (case-insensitive, include '-' prefix)")
                    .translation("config.ccexpand_peripherals.ffmpegExecuteArgBlacklist")
                    .defineListAllowEmpty(
                            List.of("ffmpegExecuteArgBlacklist"),
                            Config::defaultFfmpegExecuteArgBlacklist,
                            o -> o instanceof String);
            // Defaults to 80, the same value as the static field below, within the range 1 to
            // 10000.
            ffmpegExecuteMaxOutputFiles = builder
                    .comment("Maximum output file count for ffmpeg_api.execute. Process is terminated when exceeded.")
                    .translation("config.ccexpand_peripherals.ffmpegExecuteMaxOutputFiles")
                    .defineInRange("ffmpegExecuteMaxOutputFiles", 80, 1, 10000);
        }
    }

    /**
     * Cached copies written only by load, so they read 0 until a server config has loaded.
     */
    public static int maxScreenSize;
    public static int maxVRAMSize;
    public static int gpuMaxWidth;
    public static int gpuMaxHeight;
    public static int gpuVRAMSize;
    public static String ffmpegDownloadUrlWindows = DEF_FFMPEG_URL_WINDOWS;
    public static String ffmpegDownloadUrlMacos = DEF_FFMPEG_URL_MACOS;
    public static String ffprobeDownloadUrlMacos = DEF_FFPROBE_URL_MACOS;
    public static String ffmpegDownloadUrlLinuxX64 = DEF_FFMPEG_URL_LINUX_X64;
    /**
     * Starts as an immutable default list. load replaces it with a new ArrayList, so code holding
     * the old reference keeps the old contents.
     */
    public static List<String> ffmpegExecuteArgBlacklist = defaultFfmpegExecuteArgBlacklist();
    public static int ffmpegExecuteMaxOutputFiles = 80;

    /**
     * Holds only a notice: the boolean importantInfo exists so the comment block is written into
     * the common file, and Config.load never reads it.
     */
    public static class Common {
        public Common(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "IMPORTANT NOTICE:",
                    "THIS IS ONLY THE COMMON CONFIG. It does not contain all the values adjustable for Tom's Peripherals",
                    "The settings have been moved to toms-peripherals-server.toml",
                    "That file is PER WORLD, meaning you have to go into 'saves/<world name>/serverconfig' to adjust it. Those changes will then only apply for THAT WORLD.",
                    "You can then take that config file and put it in the 'defaultconfigs' folder to make it apply automatically to all NEW worlds you generate FROM THERE ON.",
                    "This may appear confusing to many of you, but it is a new sensible way to handle configuration, because the server configuration is synced when playing multiplayer."
            ).define("importantInfo", true);
        }
    }

    /**
     * Called for every config event, on first load and on reload, so the cached values follow
     * edits to the file. Only the SERVER type is copied, which makes the common config event a
     * no-op here.
     */
    public static void load(ModConfig modConfig) {
        if (modConfig.getType() == ModConfig.Type.SERVER) {
            maxScreenSize = SERVER.maxScreenSize.get();
            maxVRAMSize = SERVER.maxVRAMSize.get();
            gpuMaxWidth = SERVER.gpuMaxWidth.get();
            gpuMaxHeight = SERVER.gpuMaxHeight.get();
            gpuVRAMSize = SERVER.gpuVRAMSize.get();
            ffmpegDownloadUrlWindows = SERVER.ffmpegDownloadUrlWindows.get();
            ffmpegDownloadUrlMacos = SERVER.ffmpegDownloadUrlMacos.get();
            ffprobeDownloadUrlMacos = SERVER.ffprobeDownloadUrlMacos.get();
            ffmpegDownloadUrlLinuxX64 = SERVER.ffmpegDownloadUrlLinuxX64.get();
            // Copied entry by entry into a fresh list, which turns the config's List<? extends
            // String> into a List<String>.
            ffmpegExecuteArgBlacklist = new ArrayList<>();
            for (String k : SERVER.ffmpegExecuteArgBlacklist.get()) {
                ffmpegExecuteArgBlacklist.add(k);
            }
            ffmpegExecuteMaxOutputFiles = SERVER.ffmpegExecuteMaxOutputFiles.get();
        }
    }

    /**
     * Entries keep their leading '-' to match the prefix-included, case-insensitive form the
     * config comment describes.
     */
    private static List<String> defaultFfmpegExecuteArgBlacklist() {
        return List.of(
                "-i",
                "-stdin",
                "-progress",
                "-report",
                "-filter_script",
                "-filter_complex_script",
                "-attach",
                "-dump_attachment",
                "-protocol_whitelist",
                "-safe");
    }
}
