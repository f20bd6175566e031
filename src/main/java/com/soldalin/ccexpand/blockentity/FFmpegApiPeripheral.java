/*
 * Exposes FFmpeg and FFprobe to ComputerCraft computers as an "ffmpeg_api" peripheral. Lua can run
 * ffmpeg on byte strings it passes in, read media or image info, or download and unpack the tools
 * into the game directory. Direct calls run on the caller's thread. The submit and install calls
 * record a TaskInfo in the per-instance task map, run it on the shared EXECUTOR, and queue a done
 * event on every attached computer; results are then fetched with getTaskOut. Each job writes its
 * inputs into a fresh folder under ffmpeg/tmp-jobs, checks the user arguments token by token and
 * rewrites bare output names into that folder's out directory before ffmpeg starts. A static
 * registry lets one timer thread expire unfetched outputs for all instances.
 */
package com.soldalin.ccexpand.blockentity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.soldalin.ccexpand.Config;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.Util;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FFmpegApiPeripheral implements IPeripheral {
    /**
     * Queued on each attached computer when an execute or info task ends. The event arguments are
     * the attachment name, task id, action, success flag and a message cut to 512 characters.
     */
    private static final String EVENT_TASK_DONE = "cce_ffmpeg_done";
    /**
     * Sent when an install task ends. In place of the action it carries the install result map,
     * which is null when the install failed.
     */
    private static final String EVENT_INSTALL_DONE = "cce_ffmpeg_install_done";
    /**
     * 10 * 60 * 1000 = 600000 ms. A completed task's output lives this long before a sweep marks
     * the task "expired".
     */
    private static final long TASK_RESULT_TTL_MS = 10 * 60 * 1000L;
    /**
     * Static, so task ids are unique across every peripheral instance and start at 1. Lua passes
     * an id back as a double, and the lookups cast it to long.
     */
    private static final AtomicLong NEXT_TASK_ID = new AtomicLong(1L);
    /**
     * Lets code deep inside a task, such as executeRaw and probeData, find the TaskInfo on its
     * worker thread and register the running process so cancelTask can kill it. Each async body
     * sets it before the work and removes it in finally.
     */
    private static final ThreadLocal<TaskInfo> CURRENT_TASK = new ThreadLocal<>();
    /**
     * Checked with a case-insensitive contains against option values and output names only, never
     * against option tokens. A match anywhere in the text rejects it, so the prefix also hits
     * inside a longer word.
     */
    private static final Set<String> DANGEROUS_HINTS = Set.of(
            "file:", "http:", "https:", "ftp:", "sftp:", "tcp:", "udp:", "concat:", "subfile:", "pipe:"
    );
    /**
     * Inputs may only arrive through input_data. The command builders add their own "-i" pairs
     * before the user tokens, so a user "-i" is refused even when the blacklist in Config is
     * empty.
     */
    private static final Set<String> EXECUTE_ALWAYS_BLOCKED_ARGS = Set.of("-i");
    // An absolute path after a filter key, an option separator or a quote, e.g. movie=/x or f='C:/x'
    private static final Pattern PATH_AFTER_KEY = Pattern.compile("[=:'\"]\\s*(?:[/\\\\]|[A-Za-z]\\\\?:[/\\\\])");
    /**
     * Static because one cleaner thread serves every peripheral. The constructor adds each
     * instance, and the timer walks this set every 30 seconds.
     */
    private static final ConcurrentHashMap.KeySetView<FFmpegApiPeripheral, Boolean> INSTANCES = ConcurrentHashMap.newKeySet();
    /**
     * The pool is shared by all instances and holds half the processor count, with a minimum of 2.
     * For example, 8 processors give 4 threads and 2 processors give 2. Every submitted install,
     * info and execute task queues here, so long ffmpeg runs delay the tasks behind them.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), new ThreadFactory() {
        private final AtomicLong i = new AtomicLong(1L);

        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r, "cce-ffmpeg-" + i.getAndIncrement());
            // Daemon threads keep neither a running task nor an idle pool from holding the JVM
            // open at shutdown.
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * This single thread runs only the periodic expiry sweep, apart from the task workers.
     */
    private static final ScheduledExecutorService CLEANUP_EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r, "cce-ffmpeg-cleaner");
            t.setDaemon(true);
            return t;
        }
    });

    static {
        // Periodically drop task outputs that were never fetched
        CLEANUP_EXECUTOR.scheduleAtFixedRate(() -> {
            // The first sweep runs 30 seconds after class load and then every 30 seconds. Without
            // a Lua call that sweeps earlier, an output can outlive its deadline by up to about 30
            // seconds.
            for (FFmpegApiPeripheral p : INSTANCES) {
                p.sweepExpiredExecuteTasks();
            }
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Tasks owned by this peripheral, keyed by the global id. Entries remain after they finish or
     * expire; only clearFinishedTasks removes them.
     */
    private final ConcurrentMap<Long, TaskInfo> tasks = new ConcurrentHashMap<>();
    /**
     * Only the computers currently attached receive done events. A computer that detaches before a
     * task ends gets no event.
     */
    private final ConcurrentHashMap.KeySetView<IComputerAccess, Boolean> computers = ConcurrentHashMap.newKeySet();
    /**
     * Serializes installFFmpegSync on this peripheral, so two install tasks never share the
     * tmp-install folder at the same time.
     */
    private final Object installLock = new Object();

    /**
     * Either an absolute path or a bare name that the OS resolves via PATH. The field is volatile
     * because the installer and isInstalledInternal replace it from worker threads while Lua calls
     * read it.
     */
    private volatile String ffmpegCommand;
    private volatile String ffprobeCommand;

    public FFmpegApiPeripheral() {
        // Resolved eagerly. findFFprobe derives the ffprobe path from this result, so ffmpeg must
        // be found first.
        this.ffmpegCommand = findFFmpeg();
        this.ffprobeCommand = findFFprobe(this.ffmpegCommand);
        // Registering the instance makes its tasks visible to the static cleaner sweep.
        INSTANCES.add(this);
    }

    @NotNull
    @Override
    public String getType() {
        return "ffmpeg_api";
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        // Identity comparison, so two peripheral objects never count as the same peripheral, even
        // if they wrap the same tool paths.
        return this == other;
    }

    @Override
    public void attach(@NotNull IComputerAccess computer) {
        computers.add(computer);
    }

    @Override
    public void detach(@NotNull IComputerAccess computer) {
        computers.remove(computer);
    }

    @LuaFunction
    public final boolean isFFmpegInstalled() {
        // Each call starts an "ffmpeg -version" process. On failure, the call may also re-resolve
        // both tool paths as a side effect.
        return isInstalledInternal();
    }

    @LuaFunction
    public final Map<String, Object> getFFmpegVersion() {
        // A version line of "not_installed" appears only when the probe printed nothing at all. A
        // command that cannot start puts its exception message in stderr, so the result is
        // installed false with "unknown".
        VersionInfo ffmpeg = resolveVersionInfo(ffmpegCommand, "ffmpeg version");
        VersionInfo ffprobe = resolveVersionInfo(ffprobeCommand, "ffprobe version");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ffmpegInstalled", ffmpeg.installed());
        out.put("ffprobeInstalled", ffprobe.installed());
        out.put("ffmpegVersion", ffmpeg.versionLine());
        out.put("ffprobeVersion", ffprobe.versionLine());
        return out;
    }

    @LuaFunction
    public final long installFFmpeg(@Nullable Map<?, ?> options) throws LuaException {
        VersionInfo beforeFfmpeg = resolveVersionInfo(ffmpegCommand, "ffmpeg version");
        VersionInfo beforeFfprobe = resolveVersionInfo(ffprobeCommand, "ffprobe version");
        if (beforeFfmpeg.installed() && beforeFfprobe.installed()) {
            throw new LuaException("FFmpeg and FFprobe are already installed. installFFmpeg is disabled.");
        }

        long id = NEXT_TASK_ID.getAndIncrement();
        TaskInfo t = new TaskInfo(id, "install_ffmpeg");
        t.status = "queued";
        t.createdAt = System.currentTimeMillis();
        tasks.put(id, t);
        // The body wraps checked exceptions in RuntimeException, and supplyAsync wraps that again
        // in a CompletionException. So e.getCause() below is the RuntimeException, and its message
        // is the original exception's class name followed by its text.
        CompletableFuture.<Map<String, Object>>supplyAsync(() -> {
            t.status = "running";
            t.startedAt = System.currentTimeMillis();
            // Removed in finally, so a pooled thread never carries this task into the next job it
            // runs.
            CURRENT_TASK.set(t);
            try {
                return installFFmpegSync(options);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CURRENT_TASK.remove();
            }
        }, EXECUTOR).whenComplete((v, e) -> {
            if (e != null) {
                t.status = "failed";
                t.success = false;
                t.error = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            } else {
                // The cancelled flag is read only here. Cancelling an install does not stop the
                // download, so the install still finishes and stores its result, but the status
                // ends as "cancelled".
                t.status = t.cancelled ? "cancelled" : "completed";
                t.success = !t.cancelled;
                t.result = v;
                // Install and info results start their expiry clock on completion. Execute tasks
                // set their own deadline inside executeCacheTask.
                t.resultExpiresAt = System.currentTimeMillis() + TASK_RESULT_TTL_MS;
            }
            t.finishedAt = System.currentTimeMillis();
            // On success t.error stays null, so the event message is "ok" and the result map is
            // included.
            queueInstallDone(t, t.success, t.error == null ? "ok" : t.error, t.result);
        });
        return id;
    }

    @LuaFunction
    public final long installFFmpeg() throws LuaException {
        return installFFmpeg(null);
    }

    private Map<String, Object> installFFmpegSync(@Nullable Map<?, ?> options) throws LuaException {
        // The lock is held across download, extraction, copy and validation, so a second install
        // on this peripheral waits and then fails the "already installed" check.
        synchronized (installLock) {
            VersionInfo beforeFfmpeg = resolveVersionInfo(ffmpegCommand, "ffmpeg version");
            VersionInfo beforeFfprobe = resolveVersionInfo(ffprobeCommand, "ffprobe version");
            boolean needFfmpeg = !beforeFfmpeg.installed();
            boolean needFfprobe = !beforeFfprobe.installed();
            if (!needFfmpeg && !needFfprobe) {
                throw new LuaException("FFmpeg and FFprobe are already installed. installFFmpeg is disabled.");
            }

            try {
                Path gameDir = FMLPaths.GAMEDIR.get();
                // The tools go into <gameDir>/ffmpeg/bin, which is the first place findFFmpeg
                // checks on Windows.
                Path installBin = gameDir.resolve("ffmpeg").resolve("bin");
                Files.createDirectories(installBin);

                Path tmp = gameDir.resolve("ffmpeg").resolve("tmp-install");
                // A tmp-install left by an earlier failed run is removed first, so stale binaries
                // cannot be picked up by findExecutable.
                if (Files.exists(tmp)) {
                    deleteRecursively(tmp);
                }
                Files.createDirectories(tmp);

                InstallerConfig c = installerConfig();
                // The proxy is parsed before any network access, so a bad proxy option fails the
                // task before anything is downloaded.
                ProxyConfig proxy = ProxyConfig.fromOptions(options);
                Path archive = tmp.resolve(c.archiveName);
                download(c.url, archive, proxy);

                Path extract = tmp.resolve("extract");
                Files.createDirectories(extract);
                // ZIP archives are unpacked in Java. TAR_XZ archives are passed to an external tar
                // command.
                extractArchive(archive, extract, c.type);

                // findExecutable returns the first file in the extracted tree whose name matches
                // case-insensitively, or null when none matches.
                Path ffmpeg = findExecutable(extract, exeName("ffmpeg"));
                Path ffprobe = findExecutable(extract, exeName("ffprobe"));

                // macOS builds ship ffprobe as a separate archive
                if (ffprobe == null && Util.m_137581_() == Util.OS.OSX) {
                    // The second archive unpacks into the same extract folder, and the search is
                    // repeated over the whole tree.
                    Path p = tmp.resolve("ffprobe.zip");
                    download(defaultIfBlank(Config.ffprobeDownloadUrlMacos, "https://builds-mac.example/ffprobe/getrelease/zip"), p, proxy);
                    unzip(p, extract);
                    ffprobe = findExecutable(extract, exeName("ffprobe"));
                }

                // Only a tool that was missing must be in the archive. For example, if ffprobe
                // already ran, an archive without it is accepted.
                if (needFfmpeg && ffmpeg == null) {
                    throw new LuaException("Cannot find ffmpeg in archive");
                }
                if (needFfprobe && ffprobe == null) {
                    throw new LuaException("Cannot find ffprobe in archive");
                }

                Path ffmpegOut = installBin.resolve(exeName("ffmpeg"));
                Path ffprobeOut = installBin.resolve(exeName("ffprobe"));
                if (needFfmpeg && ffmpeg != null) {
                    Files.copy(ffmpeg, ffmpegOut, StandardCopyOption.REPLACE_EXISTING);
                    // ownerOnly false grants execute permission to every user. The boolean result
                    // is ignored, so a failure to set the bit only shows up later in validation.
                    ffmpegOut.toFile().setExecutable(true, false);
                }
                if (needFfprobe && ffprobe != null) {
                    Files.copy(ffprobe, ffprobeOut, StandardCopyOption.REPLACE_EXISTING);
                    ffprobeOut.toFile().setExecutable(true, false);
                }

                // A tool that was already found elsewhere keeps its command; only copied ones point here
                if (needFfmpeg) {
                    this.ffmpegCommand = ffmpegOut.toAbsolutePath().toString();
                }
                if (needFfprobe) {
                    this.ffprobeCommand = ffprobeOut.toAbsolutePath().toString();
                }

                // Validation runs the new binaries. When it throws, tmp is not deleted here, and
                // the next install removes it at its start.
                VersionInfo afterFfmpeg = resolveVersionInfo(ffmpegCommand, "ffmpeg version");
                VersionInfo afterFfprobe = resolveVersionInfo(ffprobeCommand, "ffprobe version");
                if (!afterFfmpeg.installed() || !afterFfprobe.installed()) {
                    throw new LuaException("Install completed but ffmpeg/ffprobe validation failed");
                }

                deleteRecursively(tmp);

                Map<String, Object> out = new LinkedHashMap<>();
                out.put("installed", true);
                out.put("installedFFmpeg", needFfmpeg);
                out.put("installedFFprobe", needFfprobe);
                out.put("ffmpegVersion", afterFfmpeg.versionLine());
                out.put("ffprobeVersion", afterFfprobe.versionLine());
                // The platform name is the lower-cased Util.OS constant name.
                out.put("platform", Util.m_137581_().name().toLowerCase(Locale.ROOT));
                out.put("usedProxy", proxy.enabled());
                return out;
            } catch (IOException e) {
                // Only IOException is converted here. LuaExceptions thrown inside the try, such as
                // a missing tool in the archive, pass through with their own message.
                throw new LuaException("Install failed: " + e.getMessage());
            }
        }
    }

    /**
     * Decodes with ImageIO only, to get width, height and alpha; ffmpeg is not run. Even so, the
     * install check still runs first, like the other info calls.
     */
    private Map<String, Object> parseImageInfoData(String data) throws LuaException {
        requireInstalled();
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(toBinary(data)));
            // ImageIO.read returns null when no registered reader accepts the bytes, which turns
            // into an unsupported-data error.
            if (image == null) {
                throw new LuaException("Unsupported image data");
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("width", image.getWidth());
            out.put("height", image.getHeight());
            out.put("hasAlpha", image.getColorModel().hasAlpha());
            return out;
        } catch (IOException e) {
            throw new LuaException("Cannot parse image data: " + e.getMessage());
        }
    }

    private static Map<String, Object> enrichInfoResult(Map<String, Object> raw, String kind) {
        // Copies the raw map so the probe result is not changed. The fallback parser's format map
        // never has format_name, so fallback results always report detectedFormat "unknown".
        Map<String, Object> out = new LinkedHashMap<>(raw);
        String detected = detectFormatFromProbeResult(raw);
        out.put("action", kind + "_info");
        out.put("detectedFormat", detected == null ? "unknown" : detected);
        return out;
    }

    private static Map<String, Object> enrichImageInfoResult(Map<String, Object> raw, byte[] data) {
        Map<String, Object> out = new LinkedHashMap<>(raw);
        // Detection reads the bytes again with ImageIO, separately from the decode that produced
        // raw.
        String detected = detectImageFormat(data);
        out.put("action", "image_info");
        out.put("detectedFormat", detected == null ? "unknown" : detected);
        return out;
    }

    @Nullable
    private static String detectFormatFromProbeResult(Map<String, Object> raw) {
        // The probe JSON passes through asMap, so "format" is a Map when ffprobe produced one. A
        // blank or missing format_name yields null.
        Object fObj = raw.get("format");
        if (fObj instanceof Map<?, ?> fm) {
            Object name = fm.get("format_name");
            if (name != null) {
                String s = name.toString().trim();
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return null;
    }

    @Nullable
    private static String detectImageFormat(byte[] data) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            // createImageInputStream returns null when no stream provider accepts the input; that
            // case and an empty reader list both give null.
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            // Only the first matching reader counts, and its lower-cased format name (for example
            // "png") is the answer. dispose releases the reader even when getFormatName throws.
            ImageReader r = readers.next();
            try {
                return r.getFormatName().toLowerCase(Locale.ROOT);
            } finally {
                r.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @LuaFunction
    public final Map<String, Object> execute(Object inputData, Object args, @Nullable Map<?, ?> options) throws LuaException {
        requireInstalled();
        return executeRaw(inputData, args, options);
    }

    @LuaFunction
    public final Map<String, Object> execute(Object inputData, Object args) throws LuaException {
        return execute(inputData, args, null);
    }

    @LuaFunction
    public final long submitExecuteTask(Object inputData, Object args, @Nullable Map<?, ?> options) throws LuaException {
        requireInstalled();
        long id = NEXT_TASK_ID.getAndIncrement();
        TaskInfo t = new TaskInfo(id, "execute");
        t.status = "queued";
        t.createdAt = System.currentTimeMillis();
        tasks.put(id, t);
        CompletableFuture.<Map<String, Object>>supplyAsync(() -> {
            t.status = "running";
            t.startedAt = System.currentTimeMillis();
            CURRENT_TASK.set(t);
            try {
                return executeCacheTask(t, inputData, args, options);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CURRENT_TASK.remove();
            }
        }, EXECUTOR).whenComplete((v, e) -> {
            // A failed execute drops any cached folder. cleanupExecuteTaskCache does nothing when
            // executeCacheDir is still null, which is the case when executeCacheTask deleted its
            // own folder.
            if (e != null) {
                t.status = "failed";
                t.success = false;
                t.error = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                cleanupExecuteTaskCache(t);
            } else {
                t.status = t.cancelled ? "cancelled" : "completed";
                t.success = !t.cancelled;
                t.result = v;
                // The sweep only expires completed tasks, so a cancelled one drops its output now
                if (t.cancelled) {
                    cleanupExecuteTaskCache(t);
                }
                // executeCacheTask already set the deadline on success. This line restores a
                // deadline only when cleanup reset it to 0 but a result is still held, as after
                // cancellation.
                if (t.resultExpiresAt <= 0 && hasPendingOutput(t)) {
                    t.resultExpiresAt = System.currentTimeMillis() + TASK_RESULT_TTL_MS;
                }
            }
            t.finishedAt = System.currentTimeMillis();
            // The event fires after the status is final, so a handler that calls getTask sees
            // "completed", "failed" or "cancelled".
            queueDone(t, t.success, t.error == null ? "ok" : t.error);
        });
        return id;
    }

    @LuaFunction
    public final long submitExecuteTask(Object inputData, Object args) throws LuaException {
        return submitExecuteTask(inputData, args, null);
    }

    @LuaFunction
    public final Map<String, Object> getTask(double taskId) throws LuaException {
        requireInstalled();
        sweepExpiredExecuteTasks();
        TaskInfo t = tasks.get((long) taskId);
        if (t == null) {
            throw new LuaException("Task not found");
        }
        // toMap puts the stored result map itself into the reply, so for an execute task the
        // caller sees the file count, logs and expiresAt.
        return t.toMap();
    }

    @LuaFunction
    public final List<Map<String, Object>> listTasks() {
        // Returns an empty list instead of an error when ffmpeg cannot be run, so a listing never
        // fails.
        if (!isInstalledInternal()) {
            return List.of();
        }
        sweepExpiredExecuteTasks();
        // Sorting by id gives submission order, because ids come from one increasing counter.
        return tasks.values().stream()
                .sorted(Comparator.comparingLong(x -> x.id))
                .map(TaskInfo::toMap)
                .collect(Collectors.toList());
    }

    @LuaFunction
    public final Map<String, Object> getTaskOut(double taskId) throws LuaException {
        requireInstalled();
        sweepExpiredExecuteTasks();
        TaskInfo t = tasks.get((long) taskId);
        if (t == null) {
            throw new LuaException("Task not found");
        }
        // Expiry is checked before completion because an expired task is no longer "completed",
        // and the caller should get the specific message.
        if ("expired".equals(t.status)) {
            throw new LuaException("Task output expired");
        }
        if (!"completed".equals(t.status)) {
            throw new LuaException("Task not completed");
        }
        if ("execute".equals(t.action)) {
            if (t.executeCacheDir != null) {
                Map<String, Object> out = readExecuteTaskResult(t);
                cleanupExecuteTaskCache(t);
                t.result = null;
                return out;
            }
            if (t.result != null) {
                return cloneMap(t.result);
            }
            throw new LuaException("No output data");
        }

        if (t.result != null) {
            Map<String, Object> out = cloneMap(t.result);
            t.result = null;
            t.resultExpiresAt = 0L;
            return out;
        }
        throw new LuaException("No task output");
    }

    @LuaFunction
    public final boolean cancelTask(double taskId) {
        if (!isInstalledInternal()) {
            return false;
        }
        TaskInfo t = tasks.get((long) taskId);
        if (t == null) {
            return false;
        }
        t.cancelled = true;
        if (t.process != null && t.process.isAlive()) {
            t.process.destroyForcibly();
        }
        return true;
    }

    @LuaFunction
    public final boolean clearFinishedTasks() {
        if (!isInstalledInternal()) {
            return false;
        }
        // Queued and running tasks stay in the map. Execute tasks in a final state have their
        // cached folder deleted before the entry is dropped.
        tasks.entrySet().removeIf(e -> {
            String s = e.getValue().status;
            boolean done = "completed".equals(s) || "failed".equals(s) || "cancelled".equals(s) || "expired".equals(s);
            if (done && "execute".equals(e.getValue().action)) {
                cleanupExecuteTaskCache(e.getValue());
            }
            return done;
        });
        return true;
    }

    private Map<String, Object> executeRaw(Object inputData, Object args, @Nullable Map<?, ?> options) throws LuaException {
        // Inputs and args are parsed before any folder is created, so bad tables fail without
        // touching the disk.
        List<NamedMediaInput> inputs = parseExecuteInputs(inputData);
        if (inputs.isEmpty()) {
            throw new LuaException("input_data is empty");
        }
        List<String> userArgs = parseExecuteArgs(args);
        if (userArgs.isEmpty()) {
            throw new LuaException("args is required");
        }

        Path work = null;
        try {
            // Each run gets its own unique job folder with in/ for inputs and out/ for outputs.
            // The finally block deletes the whole folder.
            work = createTempWorkDir();
            Path inDir = work.resolve("in");
            Path outDir = work.resolve("out");
            Files.createDirectories(inDir);
            Files.createDirectories(outDir);

            List<String> cmd = new ArrayList<>();
            cmd.add(ffmpegCommand);
            // The fixed prefix keeps ffmpeg quiet: no banner, only errors on stderr, and -nostdin
            // so it never waits on console input.
            cmd.add("-hide_banner");
            cmd.add("-loglevel");
            cmd.add("error");
            cmd.add("-nostdin");

            for (NamedMediaInput in : inputs) {
                // Each input gets a file named from its table key. For example, list item 1 with
                // format "mp4" becomes in/1.mp4 and adds "-i <job>/in/1.mp4". Every user token
                // follows these pairs, so ffmpeg reads user options as output or global options.
                Path inputFile = inDir.resolve(in.fileName());
                Files.write(inputFile, in.data());
                cmd.add("-i");
                cmd.add(inputFile.toAbsolutePath().toString());
            }

            // Validation runs on the raw user tokens. The rewrite after it repeats the output-name
            // check before turning each name into an absolute path under out/.
            validateExecuteArgs(userArgs, options);
            cmd.addAll(rewriteExecuteOutputsToSandbox(userArgs, outDir));

            // Clamped to at least 1, so a zero or negative config value still allows one output
            // file.
            int maxOutputFiles = Math.max(1, Config.ffmpegExecuteMaxOutputFiles);
            ExecuteProcessResult r = runExecuteProcessWithOutputLimit(cmd, CURRENT_TASK.get(), outDir, maxOutputFiles);

            List<Map<String, Object>> files = new ArrayList<>();
            // Files are read only after ffmpeg exits. They are sorted by path, so a pattern such
            // as frame%03d.png comes back as frame001.png, frame002.png and so on. Names are
            // relative to out/ with forward slashes.
            try (Stream<Path> stream = Files.walk(outDir)) {
                List<Path> generated = stream.filter(Files::isRegularFile)
                        .sorted()
                        .collect(Collectors.toList());
                for (Path p : generated) {
                    String rel = outDir.relativize(p).toString().replace('\\', '/');
                    Map<String, Object> f = new LinkedHashMap<>();
                    f.put("name", rel);
                    // fromBinary maps each byte to one char, so the Lua string holds the file's
                    // exact bytes.
                    f.put("data", fromBinary(Files.readAllBytes(p)));
                    files.add(f);
                }
            }

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("files", files);
            out.put("ffmpeg_out", r.stdoutText);
            out.put("ffmpeg_log", r.stderrText);
            // The command list includes the absolute job paths produced by the rewrite, not the
            // names the caller passed.
            out.put("ffmpeg_input", cmd);
            // Sent as a double to match Lua numbers. It is -1 when waiting was interrupted, and
            // otherwise the exit status, including after a limit kill.
            out.put("code", (double) r.exitCode);
            // When the limit is hit, the files written before the kill are still returned
            // alongside the error.
            if (r.stoppedByOutputLimit) {
                out.put("error", "Exceeded maximum output file count limit: " + maxOutputFiles);
            }
            return out;
        } catch (IOException e) {
            throw new LuaException("execute failed: " + e.getMessage());
        } finally {
            if (work != null) {
                try {
                    // Deletion failures are swallowed so the result or the original exception
                    // still reaches the caller.
                    deleteRecursively(work);
                } catch (IOException ignored) {
                }
            }
        }
    }

    @LuaFunction
    public final Map<String, Object> getInfoData(String action, String data) throws LuaException {
        requireInstalled();
        if (action == null || action.isBlank()) {
            throw new LuaException("action is required");
        }
        String act = action.trim().toLowerCase(Locale.ROOT);
        byte[] bin = toBinary(data);
        return switch (act) {
            // The format is passed as null, so ffprobe detects the container from content and the
            // temp file gets the .bin extension.
            case "video_info" -> enrichInfoResult(probeData(bin, null), "video");
            case "audio_info" -> enrichInfoResult(probeData(bin, null), "audio");
            case "image_info" -> enrichImageInfoResult(parseImageInfoData(data), bin);
            default -> throw new LuaException("Unsupported action. Allowed: video_info, audio_info, image_info");
        };
    }

    @LuaFunction
    public final Map<String, Object> infoData(String action, String data) throws LuaException {
        return getInfoData(action, data);
    }

    @LuaFunction
    public final long submitInfoTask(String action, String data) throws LuaException {
        requireInstalled();
        if (action == null || action.isBlank()) {
            throw new LuaException("action is required");
        }
        String act = action.trim().toLowerCase(Locale.ROOT);
        if (!Set.of("video_info", "audio_info", "image_info").contains(act)) {
            throw new LuaException("Unsupported action. Allowed: video_info, audio_info, image_info");
        }
        long id = NEXT_TASK_ID.getAndIncrement();
        TaskInfo t = new TaskInfo(id, act);
        t.status = "queued";
        t.createdAt = System.currentTimeMillis();
        tasks.put(id, t);
        CompletableFuture.<Map<String, Object>>supplyAsync(() -> {
            t.status = "running";
            t.startedAt = System.currentTimeMillis();
            CURRENT_TASK.set(t);
            try {
                return getInfoData(act, data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CURRENT_TASK.remove();
            }
        }, EXECUTOR).whenComplete((v, e) -> {
            if (e != null) {
                t.status = "failed";
                t.success = false;
                t.error = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            } else {
                t.status = t.cancelled ? "cancelled" : "completed";
                t.success = !t.cancelled;
                t.result = v;
                // Info results expire after the TTL unless getTaskOut fetches them first.
                t.resultExpiresAt = System.currentTimeMillis() + TASK_RESULT_TTL_MS;
            }
            t.finishedAt = System.currentTimeMillis();
            queueDone(t, t.success, t.error == null ? "ok" : t.error);
        });
        return id;
    }

    /**
     * Same steps as executeRaw, but the job folder is handed to the task instead of being deleted.
     * The caller gets a file count, and the files are read later by readExecuteTaskResult.
     */
    private Map<String, Object> executeCacheTask(TaskInfo task, Object inputData, Object args, @Nullable Map<?, ?> options) throws LuaException {
        List<NamedMediaInput> inputs = parseExecuteInputs(inputData);
        if (inputs.isEmpty()) {
            throw new LuaException("input_data is empty");
        }
        List<String> userArgs = parseExecuteArgs(args);
        if (userArgs.isEmpty()) {
            throw new LuaException("args is required");
        }

        Path work = null;
        try {
            work = createTempWorkDir();
            Path inDir = work.resolve("in");
            Path outDir = work.resolve("out");
            Files.createDirectories(inDir);
            Files.createDirectories(outDir);

            List<String> cmd = new ArrayList<>();
            cmd.add(ffmpegCommand);
            cmd.add("-hide_banner");
            cmd.add("-loglevel");
            cmd.add("error");
            cmd.add("-nostdin");

            for (NamedMediaInput in : inputs) {
                Path inputFile = inDir.resolve(in.fileName());
                Files.write(inputFile, in.data());
                cmd.add("-i");
                cmd.add(inputFile.toAbsolutePath().toString());
            }

            validateExecuteArgs(userArgs, options);
            cmd.addAll(rewriteExecuteOutputsToSandbox(userArgs, outDir));

            int maxOutputFiles = Math.max(1, Config.ffmpegExecuteMaxOutputFiles);
            // The task is passed in directly; it is the same object CURRENT_TASK holds on this
            // thread, so cancelTask can kill the process.
            ExecuteProcessResult r = runExecuteProcessWithOutputLimit(cmd, task, outDir, maxOutputFiles);

            // Output files stay on disk until fetched with getTaskOut or expired
            task.executeCacheDir = work;
            // expiresAt in the result is this same epoch-millisecond deadline, so Lua can see how
            // long it has to fetch the output.
            task.resultExpiresAt = System.currentTimeMillis() + TASK_RESULT_TTL_MS;

            Map<String, Object> out = new LinkedHashMap<>();
            // Only the count is stored now. The file list replaces it when the output is read.
            out.put("files", (double) countRegularFiles(outDir));
            out.put("ffmpeg_out", r.stdoutText);
            out.put("ffmpeg_log", r.stderrText);
            out.put("ffmpeg_input", cmd);
            out.put("code", (double) r.exitCode);
            if (r.stoppedByOutputLimit) {
                out.put("error", "Exceeded maximum output file count limit: " + maxOutputFiles);
            }
            out.put("expiresAt", (double) task.resultExpiresAt);
            return out;
        } catch (Exception e) {
            if (work != null) {
                try {
                    deleteRecursively(work);
                } catch (IOException ignored) {
                }
            }
            if (e instanceof LuaException le) {
                throw le;
            }
            throw new LuaException("execute failed: " + e.getMessage());
        }
    }

    private Map<String, Object> readExecuteTaskResult(TaskInfo t) throws LuaException {
        Path work = t.executeCacheDir;
        if (work == null) {
            throw new LuaException("No cached execute result");
        }
        Path outDir = work.resolve("out");
        // The stored result is copied, so the task's own map keeps the count. The "files" entry is
        // overwritten with a list of {name, data} tables, and a missing out folder yields an empty
        // list.
        Map<String, Object> out = t.result == null ? new LinkedHashMap<>() : new LinkedHashMap<>(t.result);
        List<Map<String, Object>> files = new ArrayList<>();
        try {
            if (Files.exists(outDir)) {
                try (Stream<Path> stream = Files.walk(outDir)) {
                    List<Path> generated = stream.filter(Files::isRegularFile)
                            .sorted()
                            .collect(Collectors.toList());
                    for (Path p : generated) {
                        String rel = outDir.relativize(p).toString().replace('\\', '/');
                        Map<String, Object> f = new LinkedHashMap<>();
                        f.put("name", rel);
                        f.put("data", fromBinary(Files.readAllBytes(p)));
                        files.add(f);
                    }
                }
            }
        } catch (IOException e) {
            throw new LuaException("Failed to read task result: " + e.getMessage());
        }
        out.put("files", files);
        return out;
    }

    private void sweepExpiredExecuteTasks() {
        // The sweep can run from the cleaner thread and from Lua calls at the same time; the
        // volatile fields keep each write visible to the other threads.
        long now = System.currentTimeMillis();
        for (TaskInfo t : tasks.values()) {
            // Only completed tasks with a positive deadline that has passed are expired. For
            // example, a task finished at T with deadline T+600000 is expired by the first sweep
            // at or after that time.
            if (!"completed".equals(t.status) || t.resultExpiresAt <= 0 || now < t.resultExpiresAt) {
                continue;
            }
            if (!hasPendingOutput(t)) {
                continue;
            }
            if ("execute".equals(t.action)) {
                // For execute tasks the cached folder is deleted, and cleanup also zeroes
                // resultExpiresAt. Other tasks have only their in-memory result dropped.
                cleanupExecuteTaskCache(t);
                t.result = null;
            } else {
                t.result = null;
                t.resultExpiresAt = 0L;
            }
            t.status = "expired";
            t.success = false;
            // The text hard-codes ten minutes, matching TASK_RESULT_TTL_MS; changing the TTL
            // leaves this message unchanged.
            t.error = "Task output expired after 10 minutes without extraction";
            t.finishedAt = now;
        }
    }

    private static boolean hasPendingOutput(TaskInfo t) {
        // Output is pending while either the result map or the execute folder remains; it ends
        // once getTaskOut or a sweep clears them.
        return t.result != null || t.executeCacheDir != null;
    }

    private static Map<String, Object> cloneMap(Map<String, Object> in) {
        // A shallow copy, so nested maps and lists are shared with the stored result.
        return new LinkedHashMap<>(in);
    }

    private VersionInfo resolveVersionInfo(String command, String markerLower) {
        ProcessResult r = runProcess(List.of(command, "-version"), new byte[0], null);
        // stderr comes first because the first non-blank line of the combined text is taken as the
        // version line.
        String text = (r.stderr == null || r.stderr.isBlank())
                ? new String(r.stdout, StandardCharsets.UTF_8)
                : (r.stderr + "\n" + new String(r.stdout, StandardCharsets.UTF_8));
        String line = firstNonBlankLine(text);
        if (line == null) {
            return new VersionInfo(false, "not_installed");
        }
        // Both conditions are required: exit code 0, and the marker appearing case-insensitively
        // in that first line. Otherwise versionLine is "unknown".
        boolean ok = r.exitCode == 0 && line.toLowerCase(Locale.ROOT).contains(markerLower);
        return new VersionInfo(ok, ok ? line.trim() : "unknown");
    }

    @Nullable
    private static String firstNonBlankLine(String text) {
        if (text == null || text.isBlank()) return null;
        // \R splits on any line break, including \r\n, so Windows output also yields clean lines.
        String[] lines = text.split("\\R");
        for (String l : lines) {
            if (l != null && !l.isBlank()) {
                return l;
            }
        }
        return null;
    }

    private void cleanupExecuteTaskCache(TaskInfo t) {
        Path work = t.executeCacheDir;
        // The fields are cleared before deletion, so other threads stop seeing a cache even when
        // deleting fails and the error is ignored.
        t.executeCacheDir = null;
        t.resultExpiresAt = 0L;
        if (work != null) {
            try {
                deleteRecursively(work);
            } catch (IOException ignored) {
            }
        }
    }

    private List<NamedMediaInput> parseExecuteInputs(Object inputData) throws LuaException {
        List<NamedMediaInput> out = new ArrayList<>();
        // List items are named by position from 1, so the first becomes "1" and its file gets the
        // format as its extension.
        if (inputData instanceof List<?> list) {
            int i = 0;
            for (Object v : list) {
                i++;
                out.add(parseExecuteInputEntry(v, String.valueOf(i)));
            }
            return out;
        }
        if (inputData instanceof Map<?, ?> map) {
            // Map entries are sorted with InputOrderKey. For example, keys {b, a2, 1} give the
            // order 1, a2, b, which fixes the order of the -i pairs.
            List<Map.Entry<InputOrderKey, Object>> entries = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // The original key travels with its value, so the file name can be built after
                // sorting.
                entries.add(Map.entry(InputOrderKey.of(e.getKey()), Map.entry(e.getKey(), e.getValue())));
            }
            entries.sort(Comparator.comparing(Map.Entry::getKey));
            for (Map.Entry<InputOrderKey, Object> e : entries) {
                @SuppressWarnings("unchecked")
                Map.Entry<Object, Object> raw = (Map.Entry<Object, Object>) e.getValue();
                Object rawKey = raw.getKey();
                String keyName;
                if (rawKey instanceof Number n) {
                    // Lua numbers arrive as Number, so the key 1.0 becomes "1", not "1.0".
                    keyName = String.valueOf(n.longValue());
                } else {
                    keyName = String.valueOf(rawKey);
                }
                out.add(parseExecuteInputEntry(raw.getValue(), keyName));
            }
            return out;
        }
        throw new LuaException("input_data must be table");
    }

    private NamedMediaInput parseExecuteInputEntry(Object value, String keyName) throws LuaException {
        // Each entry must be a table with a string field data and a format field, for example
        // {format="mp4", data=bytes}.
        if (!(value instanceof Map<?, ?> m)) {
            throw new LuaException("input_data item must be object: {format, data}");
        }
        Object fmtObj = m.get("format");
        Object dataObj = m.get("data");
        if (!(dataObj instanceof String dataStr)) {
            throw new LuaException("input_data item requires string field 'data'");
        }
        if (fmtObj == null) {
            throw new LuaException("input_data item requires field 'format'");
        }
        // normalizeFormat returns null when nothing is left after trimming, which becomes this
        // error. It throws its own error for bad characters.
        String fmt = normalizeFormat(fmtObj.toString());
        if (fmt == null) {
            throw new LuaException("Bad input format in input_data");
        }
        String fileName = sanitizeInputFileName(keyName, fmt);
        return new NamedMediaInput(fileName, fmt, toBinary(dataStr));
    }

    private static String sanitizeInputFileName(String keyName, String format) throws LuaException {
        String base = keyName == null ? "" : keyName.trim();
        // An empty or blank key becomes "input".
        if (base.isEmpty()) {
            base = "input";
        }
        base = stripQuotes(base);
        // One outer pair of quotes is removed first. Then separators, "..", a leading dot and
        // colons are rejected, so the name cannot leave in/.
        if (base.contains("/") || base.contains("\\") || base.contains("..") || base.startsWith(".") || base.contains(":")) {
            throw new LuaException("Invalid input file name: " + keyName);
        }
        if (!base.matches("[A-Za-z0-9._%+\\-]+")) {
            throw new LuaException("Invalid input file name: " + keyName);
        }
        // The format is appended only when the name has no dot. For example, key "clip" with
        // format "mp4" gives "clip.mp4", while "clip.mov" stays as it is.
        if (!base.contains(".")) {
            base = base + "." + format;
        }
        return base;
    }

    private List<String> parseExecuteArgs(Object argsObj) throws LuaException {
        if (argsObj == null) {
            throw new LuaException("args is required");
        }
        if (argsObj instanceof List<?> list) {
            return sanitizeExecuteArgs(list);
        }
        // Args given as a keyed table are ordered the same way as inputs: numeric keys first, then
        // keys ending in digits, then the rest.
        if (argsObj instanceof Map<?, ?> map) {
            List<Map.Entry<InputOrderKey, Object>> entries = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                entries.add(Map.entry(InputOrderKey.of(e.getKey()), e.getValue()));
            }
            entries.sort(Comparator.comparing(Map.Entry::getKey));
            List<Object> ordered = new ArrayList<>(entries.size());
            for (Map.Entry<InputOrderKey, Object> e : entries) {
                ordered.add(e.getValue());
            }
            return sanitizeExecuteArgs(ordered);
        }
        throw new LuaException("args must be table");
    }

    private static List<String> sanitizeExecuteArgs(List<?> args) throws LuaException {
        List<String> out = new ArrayList<>(args.size());
        for (Object a : args) {
            if (a == null) {
                throw new LuaException("args contains null");
            }
            // Each value becomes text through String.valueOf, so a Double 23.0 becomes the token
            // "23.0". One pair of outer quotes is removed.
            String s = stripQuotes(String.valueOf(a));
            if (s.isBlank()) {
                throw new LuaException("args contains blank token");
            }
            out.add(s);
        }
        return out;
    }

    private static String stripQuotes(String s) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        // Exactly one matching pair of outer quotes is removed after trimming. For example, 'a b'
        // becomes a b, while "x' and a lone quote character stay unchanged.
        if (t.length() >= 2) {
            char first = t.charAt(0);
            char last = t.charAt(t.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return t.substring(1, t.length() - 1);
            }
        }
        return t;
    }

    private void validateExecuteArgs(List<String> args, @Nullable Map<?, ?> options) throws LuaException {
        // Blacklist entries from Config are trimmed and lower-cased, and options are lower-cased
        // before comparison, so the match is case-insensitive.
        Set<String> blacklist = new HashSet<>();
        for (String s : Config.ffmpegExecuteArgBlacklist) {
            if (s != null && !s.isBlank()) {
                blacklist.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }

        // Tokens following a known option are its values; other bare tokens are output names
        Map<String, Integer> arity = optionArityMap();
        // expectValue counts the tokens still owed to the last option. For example, in
        // ["-c:v","libx264","out.mp4"], -c:v has arity 1, so libx264 is checked as a value and
        // out.mp4 as an output name. An option missing from optionArityMap takes no value, so the
        // token after it is treated as an output name.
        int expectValue = 0;
        for (String token : args) {
            if (expectValue > 0) {
                validateExecuteValueToken(token);
                expectValue--;
                continue;
            }
            // Any token starting with "-" outside a value position is treated as an option, and
            // both the always-blocked set and the blacklist are checked.
            if (token.startsWith("-")) {
                String lower = token.toLowerCase(Locale.ROOT);
                if (EXECUTE_ALWAYS_BLOCKED_ARGS.contains(lower)) {
                    throw new LuaException("Argument blocked: " + token);
                }
                if (blacklist.contains(lower)) {
                    throw new LuaException("Argument blocked by blacklist: " + token);
                }
                expectValue = arity.getOrDefault(lower, 0);
                continue;
            }
            validateExecuteOutputName(token);
        }
    }

    private static void validateExecuteValueToken(String token) throws LuaException {
        // Values such as "scale=320:240" pass. "../a", "/x", "movie=/x", and any value that starts
        // with a letter followed by a colon (such as "C:x" or "a:0") are rejected.
        String t = token.trim();
        String lower = t.toLowerCase(Locale.ROOT);
        for (String d : DANGEROUS_HINTS) {
            if (lower.contains(d)) {
                throw new LuaException("Dangerous parameter blocked");
            }
        }
        if (t.contains("../") || t.contains("..\\") || t.startsWith("/") || t.startsWith("\\") || t.matches("^[A-Za-z]:.*")
                || PATH_AFTER_KEY.matcher(t).find()) {
            throw new LuaException("Dangerous path parameter blocked");
        }
    }

    private static List<String> rewriteExecuteOutputsToSandbox(List<String> args, Path outDir) throws LuaException {
        List<String> out = new ArrayList<>(args.size());
        Map<String, Integer> arity = optionArityMap();
        int expectValue = 0;
        // Walks the tokens with the same arity table as validateExecuteArgs, so both agree on
        // which tokens are output names.
        for (String token : args) {
            if (expectValue > 0) {
                out.add(token);
                expectValue--;
                continue;
            }
            if (token.startsWith("-")) {
                out.add(token);
                expectValue = arity.getOrDefault(token.toLowerCase(Locale.ROOT), 0);
                continue;
            }
            validateExecuteOutputName(token);
            // Each output name becomes an absolute path in the job's out folder. For example,
            // "out.mp4" becomes <job>/out/out.mp4. The normalize and startsWith check is a second
            // guard after the name rules.
            Path outputPath = outDir.resolve(token).normalize();
            if (!outputPath.startsWith(outDir)) {
                throw new LuaException("Output path escapes sandbox");
            }
            out.add(outputPath.toAbsolutePath().toString());
        }
        return out;
    }

    private static void validateExecuteOutputName(String token) throws LuaException {
        if (token == null || token.isBlank()) {
            throw new LuaException("Empty output target");
        }
        String t = token.trim();
        String lower = t.toLowerCase(Locale.ROOT);
        for (String d : DANGEROUS_HINTS) {
            if (lower.contains(d)) {
                throw new LuaException("Dangerous output target blocked");
            }
        }
        // Outputs must be plain names. A slash, backslash, "..", a leading dot or a drive prefix
        // is refused before the character whitelist runs.
        if (t.contains("/") || t.contains("\\") || t.contains("..") || t.startsWith(".") || t.matches("^[A-Za-z]:.*")) {
            throw new LuaException("Output path must stay in sandbox root");
        }
        // "%" is allowed so numbered patterns such as frame%03d.png work.
        if (!t.matches("[A-Za-z0-9._%+\\-]+")) {
            throw new LuaException("Invalid output file name: " + t);
        }
    }

    private static Map<String, Integer> optionArityMap() {
        Map<String, Integer> map = new HashMap<>();
        // Every listed option takes exactly one value. Options not listed, such as "-y", take
        // none. The map is rebuilt on every call.
        String[] one = {
                "-f", "-c", "-c:v", "-c:a", "-b:v", "-b:a", "-r", "-ar", "-ac", "-af", "-vf", "-filter_complex", "-lavfi",
                "-map", "-map_channel", "-ss", "-to", "-t", "-frames:v", "-frames:a", "-q:v", "-q:a", "-pix_fmt",
                "-preset", "-crf", "-profile:v", "-level:v", "-segment_time", "-segment_format", "-vsync",
                "-start_number", "-disposition", "-metadata", "-metadata:s:a:0", "-metadata:s:v:0",
                "-s", "-aspect", "-codec", "-codec:v", "-codec:a", "-c:s", "-vcodec", "-acodec", "-scodec", "-b", "-ab",
                "-vb", "-q", "-qscale", "-qscale:v", "-qscale:a", "-frames", "-vframes", "-aframes", "-filter",
                "-filter:v", "-filter:a", "-sample_fmt", "-channel_layout", "-g", "-tune", "-movflags", "-threads",
                "-maxrate", "-minrate", "-bufsize", "-fs", "-loop", "-strict", "-map_metadata", "-sseof"
        };
        for (String s : one) {
            map.put(s, 1);
        }
        return map;
    }

    private ExecuteProcessResult runExecuteProcessWithOutputLimit(List<String> command, @Nullable TaskInfo task, Path outDir, int maxOutputFiles) throws IOException {
        // Both output streams are drained on their own threads, so ffmpeg never blocks on a full
        // pipe while this thread polls the folder.
        ProcessBuilder pb = new ProcessBuilder(command);
        // Relative paths in option values resolve inside the job folder
        pb.directory(outDir.getParent().toFile());
        Map<String, String> env = pb.environment();
        // The C locale keeps ffmpeg's messages free of locale-specific wording.
        env.put("LANG", "C");
        env.put("LC_ALL", "C");
        env.put("LANGUAGE", "C");

        Process process = null;
        boolean stoppedByLimit = false;
        try {
            process = pb.start();
            if (task != null) {
                // Registering the process lets cancelTask kill it; finally clears the field again.
                task.process = process;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Process p = process;
            Thread tOut = new Thread(() -> copy(p.getInputStream(), out), "ffmpeg-exec-out");
            Thread tErr = new Thread(() -> copy(p.getErrorStream(), err), "ffmpeg-exec-err");
            tOut.start();
            tErr.start();

            // Nothing is written; closing stdin right away gives ffmpeg end of input.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.flush();
            }

            // Poll the output directory and kill ffmpeg once it writes too many files
            while (process.isAlive()) {
                int currentFiles = countRegularFiles(outDir);
                // Polls every 50 ms. The limit triggers when the count exceeds the maximum, so a
                // maximum of 10 kills ffmpeg when an 11th file appears. Files written between
                // polls can push the count past 11.
                if (currentFiles > maxOutputFiles) {
                    stoppedByLimit = true;
                    process.destroyForcibly();
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                    // After an interrupt the flag stays set, so waitFor below throws at once. The
                    // code becomes -1, and finally kills the process.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                code = -1;
            }
            try {
                // The readers are joined after exit, so the buffers hold the complete output
                // before they are converted to text.
                tOut.join();
                tErr.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new ExecuteProcessResult(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8), stoppedByLimit);
        } finally {
            if (task != null) {
                task.process = null;
            }
            // Also runs when start or a later step throws, so no ffmpeg process outlives this
            // call.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private static int countRegularFiles(Path dir) {
        // The walk includes subfolders. An IOException, such as a file vanishing mid-walk, counts
        // as 0, so that poll never triggers the limit.
        try (Stream<Path> stream = Files.walk(dir)) {
            return (int) stream.filter(Files::isRegularFile).count();
        } catch (IOException ignored) {
            return 0;
        }
    }

    private Map<String, Object> probeData(byte[] input, @Nullable String inputFormat) throws LuaException {
        // ffprobe's JSON is preferred. The ffmpeg text parser is the fallback when ffprobe cannot
        // run, exits non-zero, or prints JSON that does not parse.
        if (!isFfprobeAvailable()) {
            return probeDataWithFfmpeg(input, inputFormat);
        }
        Path work = null;
        try {
            work = createTempWorkDir();
            // With no format given, as getInfoData does, the temp file gets .bin and no -f is
            // added, so ffprobe detects the container itself.
            String ext = (inputFormat == null || inputFormat.isBlank()) ? "bin" : inputFormat;
            Path in = writeTempInput(work, input, ext);

            List<String> cmd = new ArrayList<>();
            cmd.add(ffprobeCommand);
            cmd.add("-v");
            cmd.add("quiet");
            cmd.add("-print_format");
            cmd.add("json");
            cmd.add("-show_format");
            cmd.add("-show_streams");
            if (inputFormat != null) {
                cmd.add("-f");
                cmd.add(inputFormat);
            }
            cmd.add("-i");
            cmd.add(in.toAbsolutePath().toString());

            // The task from CURRENT_TASK is passed so cancelTask can kill a probe started by
            // submitInfoTask.
            ProcessResult r = runProcess(cmd, new byte[0], CURRENT_TASK.get());
            if (r.exitCode == 0) {
                try {
                    // asMap turns JSON numbers into doubles and nested objects into maps, the
                    // shapes Lua receives as numbers and tables.
                    return asMap(JsonParser.parseString(new String(r.stdout, StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (Exception ignored) {
                }
            }
            return probeDataWithFfmpeg(input, inputFormat);
        } finally {
            if (work != null) {
                try {
                    deleteRecursively(work);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean isFfprobeAvailable() {
        // Only the exit code is checked, not the output text. On failure, the path is derived
        // again from the current ffmpegCommand and tried once more.
        ProcessResult r = runProcess(List.of(ffprobeCommand, "-version"), new byte[0], null);
        if (r.exitCode == 0) {
            return true;
        }
        this.ffprobeCommand = findFFprobe(this.ffmpegCommand);
        ProcessResult r2 = runProcess(List.of(ffprobeCommand, "-version"), new byte[0], null);
        return r2.exitCode == 0;
    }

    private Map<String, Object> probeDataWithFfmpeg(byte[] input, @Nullable String inputFormat) throws LuaException {
        // ffmpeg decodes the whole input to the null muxer at info level and prints the stream
        // summary on stderr. No task is passed, so cancelTask cannot kill this run.
        Path work = null;
        try {
            work = createTempWorkDir();
            String ext = (inputFormat == null || inputFormat.isBlank()) ? "bin" : inputFormat;
            Path in = writeTempInput(work, input, ext);

            List<String> cmd = new ArrayList<>();
            cmd.add(ffmpegCommand);
            cmd.add("-hide_banner");
            cmd.add("-loglevel");
            cmd.add("info");
            cmd.add("-i");
            cmd.add(in.toAbsolutePath().toString());
            cmd.add("-f");
            cmd.add("null");
            cmd.add("-");

            ProcessResult r = runProcess(cmd, new byte[0], null);
            // stderr comes first, since that is where the stream summary appears.
            String text = (r.stderr == null ? "" : r.stderr) + "\n" + new String(r.stdout, StandardCharsets.UTF_8);
            return parseFfmpegProbeText(text);
        } finally {
            if (work != null) {
                try {
                    deleteRecursively(work);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private Map<String, Object> parseFfmpegProbeText(String text) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> format = new LinkedHashMap<>();
        List<Object> streams = new ArrayList<>();

        // Only the first Duration is used. For example, "Duration: 00:01:02.50" gives
        // duration_text "00:01:02.50" and duration 62.5. Text such as N/A does not match at that
        // position.
        Matcher dur = Pattern.compile("Duration: ([0-9:.]+)").matcher(text);
        if (dur.find()) {
            format.put("duration_text", dur.group(1));
            Double d = parseDurationToSeconds(dur.group(1));
            if (d != null) {
                format.put("duration", d);
            }
        }
        Matcher bitrate = Pattern.compile("bitrate: ([0-9]+) kb/s").matcher(text);
        if (bitrate.find()) {
            // For example, "bitrate: 128 kb/s" gives bit_rate_kbps 128.0.
            format.put("bit_rate_kbps", Double.valueOf(bitrate.group(1)));
        }

        String[] lines = text.split("\n");
        // For example, "Stream #0:0: Video: h264 (High), yuv420p, 1920x1080, 30 fps" gives codec
        // "h264 (High)", 1920, 1080 and 30. A video line without an fps figure also fails the
        // audio pattern and is not recorded.
        Pattern videoPattern = Pattern.compile("Stream #\\d+:\\d+.*Video: ([^,]+),.*?(\\d{2,5})x(\\d{2,5}).*?(\\d+(?:\\.\\d+)?) fps");
        // For example, "Audio: aac (LC), 48000 Hz, stereo, fltp" gives codec "aac (LC)", 48000 and
        // channel_layout "stereo". The optional group tries to match the text right after "Hz".
        Pattern audioPattern = Pattern.compile("Stream #\\d+:\\d+.*Audio: ([^,]+),\\s*(\\d+) Hz.*?(?:,\\s*([^,]+))?");
        for (String line : lines) {
            Matcher vm = videoPattern.matcher(line);
            if (vm.find()) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("codec_type", "video");
                s.put("codec_name", vm.group(1).trim());
                s.put("width", Double.valueOf(vm.group(2)));
                s.put("height", Double.valueOf(vm.group(3)));
                s.put("fps", Double.valueOf(vm.group(4)));
                streams.add(s);
                continue;
            }
            Matcher am = audioPattern.matcher(line);
            if (am.find()) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("codec_type", "audio");
                s.put("codec_name", am.group(1).trim());
                s.put("sample_rate", Double.valueOf(am.group(2)));
                if (am.group(3) != null) {
                    s.put("channel_layout", am.group(3).trim());
                }
                streams.add(s);
            }
        }
        out.put("format", format);
        out.put("streams", streams);
        // Marks the map so callers can tell the text parser produced it and not ffprobe's JSON.
        out.put("probe_backend", "ffmpeg_fallback");
        return out;
    }

    @Nullable
    private static Double parseDurationToSeconds(String hms) {
        try {
            // Exactly three parts are required. For example, "01:02:03.5" gives 3600 + 120 + 3.5 =
            // 3723.5. Other shapes or unparsable numbers give null.
            String[] p = hms.split(":");
            if (p.length != 3) return null;
            double h = Double.parseDouble(p[0]);
            double m = Double.parseDouble(p[1]);
            double s = Double.parseDouble(p[2]);
            return h * 3600.0 + m * 60.0 + s;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Never throws. A failure to start, an interrupt or an I/O error becomes exit code -1 with the
     * exception text as stderr, which callers read as "not working".
     */
    private ProcessResult runProcess(List<String> command, byte[] input, @Nullable TaskInfo task) {
        ProcessBuilder pb = new ProcessBuilder(command);
        Map<String, String> env = pb.environment();
        env.put("LANG", "C");
        env.put("LC_ALL", "C");
        env.put("LANGUAGE", "C");

        Process process = null;
        try {
            process = pb.start();
            if (task != null) {
                task.process = process;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Process p = process;
            Thread tOut = new Thread(() -> copy(p.getInputStream(), out), "ffmpeg-out");
            Thread tErr = new Thread(() -> copy(p.getErrorStream(), err), "ffmpeg-err");
            tOut.start();
            tErr.start();

            try (OutputStream stdin = process.getOutputStream()) {
                // The whole input is written before waiting, and the stream closes at the end of
                // the try; callers here pass empty arrays.
                stdin.write(input);
            }

            int code = process.waitFor();
            tOut.join();
            tErr.join();
            return new ProcessResult(code, out.toByteArray(), err.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new ProcessResult(-1, new byte[0], e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            if (task != null) {
                task.process = null;
            }
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (InputStream is = in) {
            byte[] buf = new byte[8192];
            int n;
            // Reads until end of stream, then closes it. An I/O error ends the copy silently and
            // keeps the bytes already collected.
            while ((n = is.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException ignored) {
        }
    }

    private void queueDone(TaskInfo task, boolean success, String message) {
        String msg = message == null ? "" : message;
        // Messages longer than 512 characters are cut to their first 512.
        if (msg.length() > 512) {
            msg = msg.substring(0, 512);
        }
        for (IComputerAccess c : computers) {
            // The attachment name comes first, so a computer with several of these peripherals can
            // tell which one sent the event.
            c.queueEvent(EVENT_TASK_DONE, new Object[]{c.getAttachmentName(), task.id, task.action, success, msg});
        }
    }

    private void queueInstallDone(TaskInfo task, boolean success, String message, @Nullable Map<String, Object> result) {
        String msg = message == null ? "" : message;
        if (msg.length() > 512) {
            msg = msg.substring(0, 512);
        }
        for (IComputerAccess c : computers) {
            c.queueEvent(EVENT_INSTALL_DONE, new Object[]{c.getAttachmentName(), task.id, success, msg, result});
        }
    }

    private void requireInstalled() throws LuaException {
        // Every Lua call guarded by this starts at least one -version process before doing its
        // work.
        if (!isInstalledInternal()) {
            throw new LuaException("FFmpeg is not installed. Use installFFmpeg()");
        }
    }

    private boolean isInstalledInternal() {
        ProcessResult r = runProcess(List.of(ffmpegCommand, "-version"), new byte[0], null);
        // Both streams are searched for the marker, unlike resolveVersionInfo, which looks only at
        // the first line.
        String text = r.stderr + "\n" + new String(r.stdout, StandardCharsets.UTF_8);
        if (r.exitCode == 0 && text.toLowerCase(Locale.ROOT).contains("ffmpeg version")) {
            return true;
        }
        // On failure both commands are re-resolved and written back, so this check can replace the
        // paths the installer set.
        this.ffmpegCommand = findFFmpeg();
        this.ffprobeCommand = findFFprobe(this.ffmpegCommand);
        ProcessResult r2 = runProcess(List.of(ffmpegCommand, "-version"), new byte[0], null);
        String text2 = r2.stderr + "\n" + new String(r2.stdout, StandardCharsets.UTF_8);
        return r2.exitCode == 0 && text2.toLowerCase(Locale.ROOT).contains("ffmpeg version");
    }

    @Nullable
    private static String normalizeFormat(@Nullable String fmt) throws LuaException {
        if (fmt == null || fmt.isBlank()) return null;
        // For example, ".MP4" and "/mp4/" both give "mp4". All leading dots and slashes are
        // removed, but only one trailing one, so "mp4//" keeps a slash and fails the character
        // check.
        String f = stripQuotes(fmt).trim().toLowerCase(Locale.ROOT);
        while (f.startsWith(".") || f.startsWith("/") || f.startsWith("\\")) {
            f = f.substring(1);
        }
        if (f.endsWith(".") || f.endsWith("/") || f.endsWith("\\")) {
            f = f.substring(0, f.length() - 1);
        }
        if (f.isBlank()) {
            return null;
        }
        if (!f.matches("[a-z0-9_\\-]+")) {
            throw new LuaException("Bad format name");
        }
        return f;
    }

    // Lua strings carry raw bytes; ISO-8859-1 maps them one to one
    private static byte[] toBinary(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String fromBinary(byte[] data) {
        // Inverse of toBinary: each byte 0 to 255 becomes one char, so the bytes go back to Lua
        // exactly.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    private static String exeName(String base) {
        // Only Windows gets the .exe suffix; names are otherwise used as they are.
        return Util.m_137581_() == Util.OS.WINDOWS ? base + ".exe" : base;
    }

    private static Path writeTempInput(Path workDir, byte[] data, String inputFormat) throws LuaException {
        try {
            String ext = (inputFormat == null || inputFormat.isBlank()) ? "bin" : inputFormat;
            // A random UUID names the file, for example in-<uuid>.bin, so probes never collide
            // inside a job folder.
            Path file = workDir.resolve("in-" + UUID.randomUUID() + "." + ext);
            Files.write(file, data);
            return file;
        } catch (IOException e) {
            throw new LuaException("Failed to create temporary input file: " + e.getMessage());
        }
    }

    private static Path createTempWorkDir() throws LuaException {
        try {
            Path base = FMLPaths.GAMEDIR.get().resolve("ffmpeg").resolve("tmp-jobs");
            Files.createDirectories(base);
            // createTempDirectory gives each job a unique folder starting with "job-", so
            // concurrent jobs never share input or output files.
            return Files.createTempDirectory(base, "job-");
        } catch (IOException e) {
            throw new LuaException("Failed to create temporary working directory: " + e.getMessage());
        }
    }

    private InstallerConfig installerConfig() throws LuaException {
        // A Config URL replaces the built-in one when it is non-blank after trimming. On Linux,
        // only an os.arch containing "amd64" or "x86_64" is accepted, and any other Util.OS value
        // throws.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return switch (Util.m_137581_()) {
            case WINDOWS -> new InstallerConfig(
                    defaultIfBlank(Config.ffmpegDownloadUrlWindows, "https://builds-win.example/ffmpeg/builds/ffmpeg-release-essentials.zip"),
                    "ffmpeg-win.zip",
                    ArchiveType.ZIP
            );
            case OSX -> new InstallerConfig(
                    defaultIfBlank(Config.ffmpegDownloadUrlMacos, "https://builds-mac.example/ffmpeg/getrelease/zip"),
                    "ffmpeg-macos.zip",
                    ArchiveType.ZIP
            );
            case LINUX -> {
                if (!(arch.contains("amd64") || arch.contains("x86_64"))) {
                    throw new LuaException("Auto install supports Linux x86_64 only");
                }
                yield new InstallerConfig(
                        defaultIfBlank(Config.ffmpegDownloadUrlLinuxX64, "https://builds-linux.example/ffmpeg/releases/ffmpeg-release-amd64-static.tar.xz"),
                        "ffmpeg-linux.tar.xz",
                        ArchiveType.TAR_XZ
                );
            }
            default -> throw new LuaException("Auto install is not supported on this platform");
        };
    }

    private static String findFFmpeg() {
        Path gameDir = FMLPaths.GAMEDIR.get();
        return switch (Util.m_137581_()) {
            case WINDOWS -> {
                // The installer's target path is checked first and returned without any directory
                // walk.
                Path standard = gameDir.resolve("ffmpeg").resolve("bin").resolve("ffmpeg.exe");
                if (Files.exists(standard)) {
                    yield standard.toAbsolutePath().toString();
                }
                try {
                    Path[] found = new Path[1];
                    // Only the install folder is searched, without the job folders that hold players' files
                    Path installDir = gameDir.resolve("ffmpeg");
                    Files.walkFileTree(installDir, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            return dir.equals(installDir.resolve("tmp-jobs")) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            // The first file named ffmpeg.exe in any case ends the walk. When
                            // nothing is found, or the ffmpeg folder is missing and the walk
                            // throws, the bare name is left to PATH.
                            if ("ffmpeg.exe".equalsIgnoreCase(file.getFileName().toString())) {
                                found[0] = file;
                                return FileVisitResult.TERMINATE;
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
                    yield found[0] == null ? "ffmpeg.exe" : found[0].toAbsolutePath().toString();
                } catch (IOException e) {
                    yield "ffmpeg.exe";
                }
            }
            case OSX -> {
                // Two fixed locations are tried in order before the bare name.
                if (Files.exists(Paths.get("/usr/local/bin/ffmpeg"))) yield "/usr/local/bin/ffmpeg";
                if (Files.exists(Paths.get("/usr/bin/ffmpeg"))) yield "/usr/bin/ffmpeg";
                yield "ffmpeg";
            }
            default -> "ffmpeg";
        };
    }

    private static String findFFprobe(String ffmpegExecutable) {
        try {
            Path ffmpegPath = Paths.get(ffmpegExecutable);
            if (ffmpegPath.isAbsolute()) {
                // Only an absolute ffmpeg path is used. Every "ffmpeg" in its file name is
                // replaced, so /x/bin/ffmpeg.exe leads to /x/bin/ffprobe.exe when that file
                // exists; otherwise the platform's bare name is returned.
                String probeName = ffmpegPath.getFileName().toString().replace("ffmpeg", "ffprobe");
                Path probe = ffmpegPath.resolveSibling(probeName);
                if (Files.exists(probe)) {
                    return probe.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return Util.m_137581_() == Util.OS.WINDOWS ? "ffprobe.exe" : "ffprobe";
    }

    private static void download(String url, Path target, ProxyConfig proxyConfig) throws IOException {
        URLConnection conn = proxyConfig.enabled()
                ? new URL(url).openConnection(proxyConfig.proxy())
                : new URL(url).openConnection();
        // 20 s to connect and 120 s per read. A slow but steady download is not cut off by the
        // read timeout.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(120000);
        if (proxyConfig.authHeader() != null) {
            // The header is set only for an HTTP proxy. SOCKS credentials go through the
            // Authenticator in ProxyConfig.
            conn.setRequestProperty("Proxy-Authorization", proxyConfig.authHeader());
        }
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String defaultIfBlank(String value, String def) {
        if (value == null) {
            return def;
        }
        String trimmed = value.trim();
        // A null, empty or blank value gives def; any other value comes back trimmed.
        return trimmed.isEmpty() ? def : trimmed;
    }

    private static void extractArchive(Path archive, Path toDir, ArchiveType type) throws IOException, LuaException {
        if (type == ArchiveType.ZIP) {
            unzip(archive, toDir);
            return;
        }
        try {
            // tar is run through PATH. Only its exit code is checked, and a start failure is
            // reported as tar being unavailable.
            Process p = new ProcessBuilder("tar", "-xf", archive.toString(), "-C", toDir.toString()).start();
            int code = p.waitFor();
            if (code != 0) {
                throw new LuaException("Failed to extract archive with tar");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LuaException("Extract interrupted");
        } catch (IOException e) {
            throw new LuaException("tar command not available: " + e.getMessage());
        }
    }

    private static void unzip(Path zipPath, Path toDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry is normalized and must stay under toDir. An entry such as "../x"
                // aborts the whole extraction with an IOException.
                Path out = toDir.resolve(entry.getName()).normalize();
                if (!out.startsWith(toDir)) {
                    throw new IOException("Bad zip entry path");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // closeEntry moves to the next entry. Files.copy has read only the current entry's
                // bytes from the stream.
                zis.closeEntry();
            }
        }
    }

    private static Path findExecutable(Path root, String name) throws IOException {
        Path[] found = new Path[1];
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // The match ignores case and the walk stops at the first hit. Null comes back when
                // no file matches.
                if (file.getFileName().toString().equalsIgnoreCase(name)) {
                    found[0] = file;
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return found[0];
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        // Files are deleted during the visit and folders after their contents, so each folder is
        // empty when it is removed. A missing path returns early.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static Map<String, Object> asMap(JsonObject object) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            out.put(e.getKey(), asJava(e.getValue()));
        }
        return out;
    }

    private static Object asJava(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            // Every JSON number becomes a double, matching Lua's number type.
            if (p.isNumber()) return p.getAsDouble();
            return p.getAsString();
        }
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            List<Object> list = new ArrayList<>();
            for (JsonElement x : arr) {
                list.add(asJava(x));
            }
            return list;
        }
        // Anything that is neither null, a primitive nor an array is an object and recurses
        // through asMap.
        return asMap(value.getAsJsonObject());
    }

    private record InstallerConfig(String url, String archiveName, ArchiveType type) {
    }

    /**
     * Chooses between in-process unzipping and the external tar command in extractArchive.
     */
    private enum ArchiveType {
        ZIP,
        TAR_XZ
    }

    private static class ProcessResult {
        final int exitCode;
        final byte[] stdout;
        final String stderr;

        ProcessResult(int exitCode, byte[] stdout, String stderr) {
            this.exitCode = exitCode;
            // Null streams become empty values, so callers can build text without null checks.
            this.stdout = stdout == null ? new byte[0] : stdout;
            this.stderr = stderr == null ? "" : stderr;
        }
    }

    private record ExecuteProcessResult(int exitCode, String stdoutText, String stderrText, boolean stoppedByOutputLimit) {
    }

    private record VersionInfo(boolean installed, String versionLine) {
    }

    private record NamedMediaInput(String fileName, String format, byte[] data) {
    }

    // Orders table keys: numeric keys first, then keys ending in digits by that number, then the rest by text
    private record InputOrderKey(long group, long number, String text) implements Comparable<InputOrderKey> {
        static InputOrderKey of(Object key) {
            if (key instanceof Number n) {
                // Numbers go in group 0, ordered by their long value. For example, the key 3.0
                // becomes (0, 3, "").
                return new InputOrderKey(0, n.longValue(), "");
            }
            String s = String.valueOf(key);
            // Letters or underscores followed only by digits go in group 1, ordered by that
            // number. For example, "in12" becomes (1, 12, "in12"). "a1b2", or a number too long
            // for a long, falls to group 2.
            Matcher m = Pattern.compile("^(?:[a-zA-Z_]*)(\\d+)$").matcher(s);
            if (m.find()) {
                try {
                    return new InputOrderKey(1, Long.parseLong(m.group(1)), s);
                } catch (Exception ignored) {
                }
            }
            return new InputOrderKey(2, Long.MAX_VALUE, s);
        }

        @Override
        public int compareTo(@NotNull InputOrderKey o) {
            // Compared by group first, then by number, then by text. Group 2 keys all share
            // Long.MAX_VALUE, so they sort by text alone.
            int g = Long.compare(group, o.group);
            if (g != 0) return g;
            int n = Long.compare(number, o.number);
            if (n != 0) return n;
            return text.compareTo(o.text);
        }
    }

    private static class TaskInfo {
        final long id;
        final String action;
        /**
         * Status moves from queued to running, then to completed, failed or cancelled, and the
         * sweep can turn completed into expired. The fields are volatile because workers, the
         * cleaner thread and Lua calls all read and write them.
         */
        volatile String status;
        volatile boolean success;
        volatile boolean cancelled;
        volatile String error;
        volatile Map<String, Object> result;
        volatile long createdAt;
        volatile long startedAt;
        volatile long finishedAt;
        /**
         * Set only while a process runs, so cancelTask can kill it.
         */
        volatile Process process;
        /**
         * The job folder of an execute task, kept from a successful run until getTaskOut, the
         * sweep or clearFinishedTasks deletes it.
         */
        volatile Path executeCacheDir;
        volatile long resultExpiresAt;

        TaskInfo(long id, String action) {
            this.id = id;
            this.action = action;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            // Times are epoch milliseconds, and 0 means the step has not happened. "cached" tells
            // whether an execute folder still holds files.
            map.put("id", id);
            map.put("action", action);
            map.put("status", status);
            map.put("success", success);
            map.put("cancelled", cancelled);
            map.put("error", error);
            map.put("createdAt", createdAt);
            map.put("startedAt", startedAt);
            map.put("finishedAt", finishedAt);
            map.put("result", result);
            map.put("resultExpiresAt", resultExpiresAt);
            map.put("cached", executeCacheDir != null);
            return map;
        }
    }

    private record ProxyConfig(boolean enabled, Proxy proxy, String authHeader) {
        /**
         * proxyUrl takes priority over proxyHost and proxyPort. With neither set, or with no
         * options at all, the download goes out without a proxy.
         */
        static ProxyConfig fromOptions(@Nullable Map<?, ?> options) throws LuaException {
            if (options == null || options.isEmpty()) {
                return disabled();
            }
            String proxyUrl = str(options.get("proxyUrl"));
            String proxyHost = str(options.get("proxyHost"));
            Number proxyPortNum = num(options.get("proxyPort"));
            String proxyType = str(options.get("proxyType"));
            String proxyUser = str(options.get("proxyUsername"));
            String proxyPass = str(options.get("proxyPassword"));
            if ((proxyUrl == null || proxyUrl.isBlank()) && (proxyHost == null || proxyHost.isBlank())) {
                return disabled();
            }
            String host;
            int port;
            Proxy.Type type;
            String userFromUrl = null;
            String passFromUrl = null;
            if (proxyUrl != null && !proxyUrl.isBlank()) {
                URI uri;
                try {
                    uri = URI.create(proxyUrl.trim());
                } catch (Exception e) {
                    throw new LuaException("Invalid proxyUrl");
                }
                host = uri.getHost();
                port = uri.getPort();
                String scheme = uri.getScheme() == null ? "http" : uri.getScheme().toLowerCase(Locale.ROOT);
                type = "socks".equals(scheme) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                if (uri.getUserInfo() != null && uri.getUserInfo().contains(":")) {
                    String[] up = uri.getUserInfo().split(":", 2);
                    userFromUrl = up[0];
                    passFromUrl = up[1];
                }
                // A URL without an explicit port gives -1 from getPort and is rejected.
                if (host == null || port <= 0) {
                    throw new LuaException("proxyUrl must contain host and port");
                }
            } else {
                host = proxyHost.trim();
                // intValue drops any fraction, so 8080.9 becomes 8080. A missing or non-number
                // port becomes 0 and fails the range check.
                port = proxyPortNum == null ? 0 : proxyPortNum.intValue();
                if (port <= 0 || port > 65535) {
                    throw new LuaException("proxyPort must be 1..65535");
                }
                String t = proxyType == null ? "http" : proxyType.trim().toLowerCase(Locale.ROOT);
                type = "socks".equals(t) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            }
            Proxy proxy = new Proxy(type, new InetSocketAddress(host, port));
            // An explicit proxyUsername or proxyPassword overrides the matching part taken from
            // the URL.
            String user = proxyUser != null ? proxyUser : userFromUrl;
            String pass = proxyPass != null ? proxyPass : passFromUrl;
            String authHeader = null;
            if (user != null && pass != null && type == Proxy.Type.HTTP) {
                // The Basic value is the Base64 of "user:pass" in UTF-8.
                String token = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
                authHeader = "Basic " + token;
            }
            // SOCKS credentials can only be supplied through the global authenticator
            if (user != null && pass != null && type == Proxy.Type.SOCKS) {
                char[] password = pass.toCharArray();
                // Authenticator.setDefault is JVM-wide, so these credentials answer every later
                // credential request in the process, and the next SOCKS install replaces them.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                });
            }
            return new ProxyConfig(true, proxy, authHeader);
        }

        static ProxyConfig disabled() {
            return new ProxyConfig(false, Proxy.NO_PROXY, null);
        }

        @Nullable
        private static String str(Object v) {
            if (v == null) return null;
            String s = v.toString().trim();
            // Blank strings count as absent, so proxyHost "  " is treated as unset.
            return s.isEmpty() ? null : s;
        }

        @Nullable
        private static Number num(Object v) {
            // Only real numbers are accepted. A string such as "8080" gives null, which then fails
            // the port check.
            return (v instanceof Number n) ? n : null;
        }
    }
}
