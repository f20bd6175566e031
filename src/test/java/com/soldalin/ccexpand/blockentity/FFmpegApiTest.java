/*
 * Runs the FFmpeg API peripheral against ffmpeg and ffprobe installed on the host. It checks that
 * the block, pocket and turtle forms all expose the same peripheral, and it tests synchronous
 * execute with its argument and file-name checks. It also covers background tasks reported through
 * cce_ffmpeg_done events, media probing, and installing FFmpeg from a local HTTP server. Binary
 * media goes in and out of Lua as strings in which each byte maps to one ISO-8859-1 character.
 * Tests that change server config restore it in finally blocks, and the install test runs
 * FFmpegInstallChild in a separate JVM with a restricted PATH.
 */
package com.soldalin.ccexpand.blockentity;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.TestWorld;
import com.soldalin.ccexpand.block.ModBlocks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.IPocketAccess;
import dan200.computercraft.api.pocket.PocketUpgradeSerialiser;
import dan200.computercraft.api.turtle.ITurtleAccess;
import dan200.computercraft.api.turtle.TurtleSide;
import dan200.computercraft.api.turtle.TurtleUpgradeSerialiser;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.Capabilities;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FFmpegApiTest {
    private static final ComputerSide SIDE = ComputerSide.TOP;

    /**
     * Builds a Lua-style list: keys are doubles counting from 1, and the LinkedHashMap keeps
     * argument order. For example, t("-ar", "16000") gives {1.0: "-ar", 2.0: "16000"}.
     */
    static Map<Object, Object> t(Object... values) {
        Map<Object, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) m.put((double) (i + 1), values[i]);
        return m;
    }

    /**
     * Wraps one input file as a single-element list of {format, data}. ISO-8859-1 keeps each byte
     * as one char so no data is lost.
     */
    static Map<Object, Object> in(String format, byte[] data) {
        return t(Map.of("format", format, "data", new String(data, ISO_8859_1)));
    }

    /**
     * A 44-byte WAV header followed by 1600 bytes of 16-bit mono PCM at 8000 Hz. The byte rate is
     * 8000 × 2 = 16000 and the block align is 2. There are 800 sine samples of amplitude 8000,
     * which is 0.1 seconds of sound.
     */
    static byte[] wav() {
        ByteBuffer b = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 1600).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(ISO_8859_1)).putInt(1600);
        for (int i = 0; i < 800; i++) b.putShort((short) (Math.sin(i * 0.3) * 8000));
        return b.array();
    }

    /**
     * Encodes a blank 16×8 ARGB image as PNG. Its alpha channel is what image_info reports as
     * hasAlpha.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Drains the computer's event queue every 20 ms and discards events with other names. It
     * returns the first matching event, or null once ms milliseconds pass.
     */
    static Object[] await(ServerComputer c, String event, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Object[] ev; (ev = c.pollEvent()) != null; ) if (ev[0].equals(event)) return ev;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T call(ServerComputer c, String method, Object... args) throws LuaException {
        return (T) c.callPeripheral(SIDE, method, args)[0];
    }

    private static ServerComputer computer(IPeripheral p, ComputerSide side) {
        // Computer ids are 9000 plus the side's ordinal, so computers made for different sides get
        // different ids. The computer is turned on before the peripheral is attached.
        ServerComputer c = new ServerComputer(TestWorld.level(), new BlockPos(0, 0, 0), 9000 + side.ordinal(), null, ComputerFamily.ADVANCED);
        c.turnOn();
        c.setPeripheral(side, p);
        return c;
    }

    private static ServerComputer blockComputer() {
        FFmpegApiBlockEntity be = TestWorld.place(TestWorld.freshPos(), ModBlocks.FFMPEG_API.get());
        return computer(be.getCapability(Capabilities.CAPABILITY_PERIPHERAL, null).orElse(null), SIDE);
    }

    private static void fails(String part, Executable call) {
        // Asserts the Lua error contains part and shows the whole message if it does not.
        String msg = assertThrows(LuaException.class, call).getMessage();
        assertTrue(msg.contains(part), msg);
    }

    /**
     * Reads the pocket or turtle upgrade definition from the mod's data resources on the test
     * classpath.
     */
    private static JsonObject upgradeJson(String kind) {
        return JsonParser.parseReader(new InputStreamReader(FFmpegApiTest.class.getResourceAsStream(
                "/data/ccexpand_peripherals/computercraft/" + kind + "_upgrades/ffmpeg_api.json"))).getAsJsonObject();
    }

    /**
     * Builds the pocket and turtle peripherals through the serialiser named by each JSON's type
     * field, then runs the same checks on each on its own computer side. Removing the block must
     * invalidate its capability.
     */
    @Test
    void blockPocketAndTurtleGiveTheFFmpegPeripheral() throws Exception {
        BlockPos pos = TestWorld.freshPos();
        FFmpegApiBlockEntity be = TestWorld.place(pos, ModBlocks.FFMPEG_API.get());
        LazyOptional<IPeripheral> cap = be.getCapability(Capabilities.CAPABILITY_PERIPHERAL, null);
        ResourceLocation id = new ResourceLocation("ccexpand_peripherals", "ffmpeg_api");
        JsonObject pj = upgradeJson("pocket"), tj = upgradeJson("turtle");
        IPeripheral pocket = RegistryManager.getRegistry(PocketUpgradeSerialiser.registryId())
                .getValue(new ResourceLocation(pj.get("type").getAsString())).fromJson(id, pj).createPeripheral(new IPocketAccess() { });
        IPeripheral turtle = RegistryManager.getRegistry(TurtleUpgradeSerialiser.registryId())
                .getValue(new ResourceLocation(tj.get("type").getAsString())).fromJson(id, tj).createPeripheral(new ITurtleAccess() { }, TurtleSide.LEFT);
        Map<IPeripheral, ComputerSide> all = Map.of(cap.orElse(null), ComputerSide.TOP, pocket, ComputerSide.BACK, turtle, ComputerSide.LEFT);
        for (var e : all.entrySet()) {
            ServerComputer c = computer(e.getKey(), e.getValue());
            assertEquals("ffmpeg_api", e.getKey().getType());
            assertEquals(true, c.callPeripheral(e.getValue(), "isFFmpegInstalled")[0]);
            Map<?, ?> v = (Map<?, ?>) c.callPeripheral(e.getValue(), "getFFmpegVersion")[0];
            assertEquals(true, v.get("ffmpegInstalled"));
            assertEquals(true, v.get("ffprobeInstalled"));
            assertTrue(v.get("ffmpegVersion").toString().startsWith("ffmpeg version"), v.toString());
        }
        TestWorld.level().m_7471_(pos, false);
        assertFalse(cap.isPresent());
    }

    @Test
    void executeConvertsInputsAndEnforcesItsChecks() throws Exception {
        ServerComputer c = blockComputer();
        // Resamples the 8000 Hz WAV to 16000 Hz. Exit code 0.0 and the decoded sample rate of the
        // returned out.wav confirm the conversion.
        Map<?, ?> r = call(c, "execute", in("wav", wav()), t("-ar", "16000", "out.wav"));
        assertEquals(0.0, r.get("code"), r.toString());
        Map<?, ?> f = (Map<?, ?>) ((List<?>) r.get("files")).get(0);
        assertEquals("out.wav", f.get("name"));
        byte[] out = ((String) f.get("data")).getBytes(ISO_8859_1);
        assertEquals(16000f, AudioSystem.getAudioInputStream(new ByteArrayInputStream(out)).getFormat().getSampleRate());
        // Scaling the 16×8 PNG with -s 8x4 must give an 8-pixel-wide image.
        Map<?, ?> small = call(c, "execute", in("png", png()), t("-s", "8x4", "small.png"));
        byte[] smallPng = ((String) ((Map<?, ?>) ((List<?>) small.get("files")).get(0)).get("data")).getBytes(ISO_8859_1);
        assertEquals(8, ImageIO.read(new ByteArrayInputStream(smallPng)).getWidth(), small.toString());

        Map<Object, Object> w = in("wav", wav());
        // -i is refused by the default checks. Adding -vn to the blacklist then blocks -VN, so
        // blacklist matching ignores case while the message keeps the caller's spelling.
        fails("Argument blocked: -i", () -> call(c, "execute", w, t("-i", "x.wav", "out.wav")));
        List<? extends String> blacklist = Config.SERVER.ffmpegExecuteArgBlacklist.get();
        List<String> more = new ArrayList<>(blacklist);
        more.add("-vn");
        Config.SERVER.ffmpegExecuteArgBlacklist.set(more);
        ModLoader.reloadConfig(ModConfig.Type.SERVER);
        try {
            fails("blocked by blacklist: -VN", () -> call(c, "execute", w, t("-VN", "out.wav")));
        } finally {
            Config.SERVER.ffmpegExecuteArgBlacklist.set(blacklist);
            ModLoader.reloadConfig(ModConfig.Type.SERVER);
        }
        // File-protocol formats and absolute paths are refused, both as option values and inside
        // filter arguments. Output names must stay inside the working directory and contain no
        // spaces.
        fails("Dangerous parameter", () -> call(c, "execute", w, t("-f", "file:x", "out.wav")));
        fails("Dangerous path parameter", () -> call(c, "execute", w, t("-metadata", "/tmp/x", "out.wav")));
        fails("Dangerous path parameter", () -> call(c, "execute", w, t("-af", "amovie=/tmp/x.wav", "out.wav")));
        fails("stay in sandbox", () -> call(c, "execute", w, t("../x")));
        fails("stay in sandbox", () -> call(c, "execute", w, t("/tmp/x")));
        fails("Invalid output file name", () -> call(c, "execute", w, t("a b.wav")));
        // Here input_data is a map keyed by file name, and the name ..x is rejected as an input
        // file name.
        fails("Invalid input file name", () -> call(c, "execute", Map.of("..x", Map.of("format", "wav", "data", "")), t("o.wav")));
        fails("input_data is empty", () -> call(c, "execute", t(), t("out.wav")));
        fails("input_data must be table", () -> call(c, "execute", "x", t("out.wav")));
        fails("requires string field 'data'", () -> call(c, "execute", t(Map.of("format", "wav")), t("out.wav")));
        fails("args is required", () -> call(c, "execute", w, t()));
        fails("args is required", () -> call(c, "execute", w, null));

        // With the output-file limit at 2, the looped and realtime-paced PNG sequence must end in
        // under three seconds with the limit error. The partial file list is still returned, and
        // the limit is set back to 80 afterward.
        Config.SERVER.ffmpegExecuteMaxOutputFiles.set(2);
        ModLoader.reloadConfig(ModConfig.Type.SERVER);
        try {
            long start = System.currentTimeMillis();
            Map<?, ?> seq = call(c, "execute", in("png", png()), t("-vf", "loop=loop=99:size=1,realtime", "out%03d.png"));
            assertEquals("Exceeded maximum output file count limit: 2", seq.get("error"));
            assertTrue(((List<?>) seq.get("files")).size() > 2 && System.currentTimeMillis() - start < 3000, seq.toString());
        } finally {
            Config.SERVER.ffmpegExecuteMaxOutputFiles.set(80);
            ModLoader.reloadConfig(ModConfig.Type.SERVER);
        }
    }

    @Test
    void executeTasksReportDoneAndGiveTheirOutputOnce() throws Exception {
        ServerComputer c = blockComputer();
        long id = call(c, "submitExecuteTask", in("wav", wav()), t("out.wav"));
        Object[] ev = await(c, "cce_ffmpeg_done", 20000);
        assertArrayEquals(new Object[] {"cce_ffmpeg_done", "top", id, "execute", true, "ok"}, ev);
        Map<?, ?> task = call(c, "getTask", (double) id);
        assertEquals("completed", task.get("status"));
        assertEquals(true, task.get("cached"));
        assertEquals(List.of(id), ((List<Map<?, ?>>) call(c, "listTasks")).stream().map(m -> m.get("id")).toList());
        Map<?, ?> out = call(c, "getTaskOut", (double) id);
        Map<?, ?> file = (Map<?, ?>) ((List<?>) out.get("files")).get(0);
        assertEquals("out.wav", file.get("name"));
        assertTrue(((String) file.get("data")).startsWith("RIFF"));
        fails("No output data", () -> call(c, "getTaskOut", (double) id));

        // Blocked arguments do not make the submit call fail. The task fails later, with
        // success=false and the reason in the event message.
        long bad = call(c, "submitExecuteTask", in("wav", wav()), t("-i", "out.wav"));
        ev = await(c, "cce_ffmpeg_done", 20000);
        assertEquals(List.of(bad, false), List.of(ev[2], ev[4]));
        assertTrue(ev[5].toString().contains("Argument blocked"), ev[5].toString());
        assertEquals("failed", ((Map<?, ?>) call(c, "getTask", (double) bad)).get("status"));

        // aloop with arealtime makes the task last long enough to cancel. cancelTask is called
        // again every 100 ms, returning true each time, until the done event arrives, which must
        // happen within 8 seconds.
        long start = System.currentTimeMillis();
        long slow = call(c, "submitExecuteTask", in("wav", wav()), t("-af", "aloop=loop=99:size=800,arealtime", "slow.wav"));
        for (ev = null; ev == null && System.currentTimeMillis() - start < 15000; ev = await(c, "cce_ffmpeg_done", 100)) {
            assertEquals(true, call(c, "cancelTask", (double) slow));
        }
        assertEquals(List.of(slow, false), List.of(ev[2], ev[4]));
        assertTrue(System.currentTimeMillis() - start < 8000);
        assertEquals("cancelled", ((Map<?, ?>) call(c, "getTask", (double) slow)).get("status"));
        fails("Task not completed", () -> call(c, "getTaskOut", (double) slow));
        // Cancelling an unknown id returns false, not an error.
        assertEquals(false, call(c, "cancelTask", 123456.0));

        // Clearing finished tasks removes all three tasks, so the first id can no longer be looked
        // up.
        assertEquals(true, call(c, "clearFinishedTasks"));
        assertEquals(List.of(), call(c, "listTasks"));
        fails("Task not found", () -> call(c, "getTask", (double) id));
    }

    @Test
    void infoActionsProbeVideoAudioAndImages() throws Exception {
        // Uses the host ffmpeg to make a 5-frame MPEG-4 clip from the test PNG, which gives the
        // video probe real input.
        Path dir = Files.createTempDirectory("ffmpeg-info");
        Files.write(dir.resolve("f.png"), png());
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-nostdin", "-loop", "1", "-i", "f.png",
                "-frames:v", "5", "-c:v", "mpeg4", "v.mp4").directory(dir.toFile()).inheritIO().start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0);
        String video = new String(Files.readAllBytes(dir.resolve("v.mp4")), ISO_8859_1);
        ServerComputer c = blockComputer();

        Map<?, ?> v = call(c, "getInfoData", "video_info", video);
        assertEquals("video_info", v.get("action"));
        assertTrue(v.get("detectedFormat").toString().contains("mp4"), v.toString());
        // Stream widths come from the probe as doubles (16.0), while image_info gives integer
        // sizes.
        var vs = (Map<?, ?>) ((List<?>) v.get("streams")).get(0);
        assertEquals(List.of("video", 16.0), List.of(vs.get("codec_type"), vs.get("width")));
        // infoData with " AUDIO_INFO " shows that the action is trimmed and lowercased, and that
        // infoData works the same as getInfoData.
        Map<?, ?> a = call(c, "infoData", " AUDIO_INFO ", new String(wav(), ISO_8859_1));
        assertEquals(List.of("audio_info", "wav"), List.of(a.get("action"), a.get("detectedFormat")));
        assertEquals("audio", ((Map<?, ?>) ((List<?>) a.get("streams")).get(0)).get("codec_type"));
        Map<?, ?> img = call(c, "getInfoData", "image_info", new String(png(), ISO_8859_1));
        assertEquals(List.of(16, 8, true, "png"), List.of(img.get("width"), img.get("height"), img.get("hasAlpha"), img.get("detectedFormat")));
        // Text that is not an image fails, and an unknown action fails in both the direct and task
        // forms. A blank action is treated as missing.
        fails("Unsupported image data", () -> call(c, "getInfoData", "image_info", "not an image"));
        fails("Unsupported action", () -> call(c, "getInfoData", "gif_info", video));
        fails("Unsupported action", () -> call(c, "submitInfoTask", "gif_info", video));
        fails("action is required", () -> call(c, "infoData", " ", video));

        // Info tasks report their action as the event kind. Their output can be read once, and a
        // second read fails with "No task output".
        long id = call(c, "submitInfoTask", "image_info", new String(png(), ISO_8859_1));
        Object[] ev = await(c, "cce_ffmpeg_done", 20000);
        assertArrayEquals(new Object[] {"cce_ffmpeg_done", "top", id, "image_info", true, "ok"}, ev);
        assertEquals(16, ((Map<?, ?>) call(c, "getTaskOut", (double) id)).get("width"));
        fails("No task output", () -> call(c, "getTaskOut", (double) id));
    }

    private static HttpServer serve(byte[] body, Predicate<HttpExchange> accept) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            boolean ok = accept.test(ex);
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            if (ok) ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    /**
     * Runs FFmpegInstallChild in a new JVM with this test's classpath and PATH set to just the
     * given folder, logging to a temp file. It force-kills the child after 120 seconds and returns
     * the first "RESULT " line, or the whole log if none was printed.
     */
    private static String child(Path path, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), FFmpegInstallChild.class.getName()));
        cmd.addAll(List.of(args));
        Path log = Files.createTempFile("ffmpeg-child", ".log");
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile());
        pb.environment().put("PATH", path.toString());
        Process p = pb.start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        String text = Files.readString(log);
        return text.lines().filter(l -> l.startsWith("RESULT ")).findFirst().orElse(text);
    }

    @Test
    void installFFmpegDownloadsExtractsAndInstallsIntoTheGameFolder() throws Exception {
        // The host already has FFmpeg, so installing in this JVM fails with "already installed".
        ServerComputer c = blockComputer();
        fails("already installed", () -> call(c, "installFFmpeg"));

        Path dir = Files.createTempDirectory("ffmpeg-install");
        // The archive packs copies of the host binaries in a folder named like a static build. bin
        // holds only tar and xz, so the child can unpack the archive but finds no ffmpeg on its
        // PATH.
        Path pkg = Files.createDirectories(dir.resolve("pkg/ffmpeg-5-amd64-static"));
        Path bin = Files.createDirectories(dir.resolve("bin"));
        for (String exe : List.of("ffmpeg", "ffprobe")) Files.copy(Path.of("/usr/bin", exe), pkg.resolve(exe));
        for (String tool : List.of("tar", "xz")) Files.createSymbolicLink(bin.resolve(tool), Path.of("/usr/bin", tool));
        Path archive = dir.resolve("ffmpeg.tar.xz");
        Process tar = new ProcessBuilder("tar", "-cJf", archive.toString(), "-C", dir.resolve("pkg").toString(), "ffmpeg-5-amd64-static").inheritIO().start();
        assertTrue(tar.waitFor(60, TimeUnit.SECONDS) && tar.exitValue() == 0);
        byte[] body = Files.readAllBytes(archive);
        AtomicInteger originHits = new AtomicInteger();
        List<String> proxied = new CopyOnWriteArrayList<>();
        // The origin counts every request but serves only /ffmpeg.tar.xz. The proxy records each
        // request URI with its Proxy-Authorization header, and because add returns true it always
        // serves the archive.
        HttpServer origin = serve(body, ex -> originHits.incrementAndGet() > 0 && ex.getRequestURI().getPath().equals("/ffmpeg.tar.xz"));
        HttpServer proxy = serve(body, ex -> proxied.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization")));
        try {
            String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/ffmpeg.tar.xz";
            String arch = System.getProperty("os.arch");
            // On hosts that are not x86_64, the child must refuse with the "Linux x86_64 only"
            // message without contacting the origin.
            if (!arch.equals("amd64") && !arch.equals("x86_64")) {
                String r = child(bin, url);
                assertTrue(r.startsWith("RESULT installed=false success=false") && r.contains("Linux x86_64 only"), r);
                assertEquals(0, originHits.get());
                return;
            }
            // A direct install downloads once from the origin. The child's RESULT line is compared
            // field for field.
            assertEquals("RESULT installed=false success=true proxy=false inGameDir=true exec=out.wav", child(bin, url));
            assertEquals(1, originHits.get());
            String viaProxy = "http://u:p@127.0.0.1:" + proxy.getAddress().getPort();
            // Through the proxy URL, the download goes only to the proxy. The origin count stays
            // at 1, and the proxy sees the full origin URL with Basic credentials taken from the
            // proxy URL.
            assertEquals("RESULT installed=false success=true proxy=true inGameDir=true exec=out.wav", child(bin, url, viaProxy));
            assertEquals(1, originHits.get());
            assertEquals(List.of(url + " Basic dTpw"), proxied);
        } finally {
            origin.stop(0);
            proxy.stop(0);
        }
    }
}
