/*
 * Checks the FMV1 video pack reader and its player against real OpenAL sound: which packs parse,
 * how a resumed loop keeps time, and how sound lines up after a seek into a chunk that arrives
 * late. The two pack helpers build byte-exact packs by hand, and the seek test serves them from a
 * loopback HTTP server whose answers it can hold back. Sound state is read from the player's
 * private alSource field and queried from OpenAL itself, which needs the device and context that
 * openSound sets up once for the class.
 */
package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.Configuration;

import px86.friendmod.service.BackendClient;

class ChatVideoPlayerRulesTest {
    @TempDir
    static Path gameDir;

    // The game's sound engine: the default OpenAL device with a current context.
    @BeforeAll
    static void openSound() {
        FabricLoader.init(gameDir, List.of());
        Configuration.SHARED_LIBRARY_EXTRACT_PATH.set(gameDir.resolve("natives").toString());
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        ALCCapabilities deviceCapabilities = ALC.createCapabilities(device);
        // AL.createCapabilities queries the current context, so the context must be made current
        // first, and the ALC capabilities come from the same device.
        ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, (IntBuffer) null));
        AL.createCapabilities(deviceCapabilities);
    }

    /**
     * Reads the private OpenAL source handle so the tests can ask OpenAL whether sound is playing
     * and where, rather than trusting the player's own clock.
     */
    private static int audioSource(ChatVideoPlayer video) throws ReflectiveOperationException {
        Field source = ChatVideoPlayer.class.getDeclaredField("alSource");
        source.setAccessible(true);
        return source.getInt(video);
    }

    /**
     * The frame is always the three bytes 1, 2, 3, so a frameSize of 3 is honest and any other
     * value makes the declared size lie.
     */
    private static byte[] pack(String magic, int version, int frameCount, int frameSize, int audioSize) throws IOException {
        return pack(magic, version, frameCount, frameSize, new byte[]{1, 2, 3}, audioSize);
    }

    // An FMV1 pack of 64x36 at 10 fps, 1500 ms, 22050 Hz mono; each frame carries the given bytes but declares frameSize.
    private static byte[] pack(String magic, int version, int frameCount, int frameSize, byte[] frame, int audioSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBytes keeps the low byte of each char, so a four-letter magic takes four bytes;
        // with the fields below the header is 29 bytes before the first frame's 4-byte length.
        out.writeBytes(magic);
        out.writeByte(version);
        out.writeShort(64);
        out.writeShort(36);
        out.writeShort(10);
        out.writeInt(1500);
        out.writeInt(frameCount);
        out.writeInt(22050);
        out.writeShort(1);
        out.writeInt(audioSize);
        for (int index = 0; index < frameCount; index++) {
            out.writeInt(frameSize);
            out.write(frame);
        }
        out.write(new byte[audioSize]);
        return bytes.toByteArray();
    }

    @Test
    void onlyWellFormedVersionOnePacksParse() throws IOException {
        // Two frames of 4 + 3 bytes and 8 audio bytes make 29 + 14 + 8 = 51 bytes, all consistent.
        ChatVideoPlayer video = ChatVideoPlayer.parse(pack("FMV1", 1, 2, 3, 8));
        assertEquals(64, video.width());
        assertEquals(36, video.height());
        assertEquals(1500, video.durationMs());
        assertTrue(video.hasAudio());
        assertFalse(ChatVideoPlayer.parse(pack("FMV1", 1, 2, 3, 0)).hasAudio());
        byte[] cutAudio = pack("FMV1", 1, 2, 3, 8);
        // Dropping the last audio byte still gives a parsed pack, just one treated as silent
        // rather than rejected.
        assertFalse(ChatVideoPlayer.parse(Arrays.copyOf(cutAudio, cutAudio.length - 1)).hasAudio());

        // Each bad pack from here on must give null rather than an exception: wrong magic, version
        // 2, zero frames, an overrunning frame, a cut header, two bytes, and null.
        assertNull(ChatVideoPlayer.parse(pack("FMV2", 1, 2, 3, 0)));
        assertNull(ChatVideoPlayer.parse(pack("FMV1", 2, 2, 3, 0)));
        assertNull(ChatVideoPlayer.parse(pack("FMV1", 1, 0, 3, 0)));
        // One frame declared as 4 bytes but only 3 written: the pack is 36 bytes and the frame
        // would need a 37th.
        assertNull(ChatVideoPlayer.parse(pack("FMV1", 1, 1, 4, 0)));
        // Cutting the 36-byte one-frame pack to 28 bytes stops one byte short of the 29-byte
        // header.
        assertNull(ChatVideoPlayer.parse(Arrays.copyOf(pack("FMV1", 1, 1, 3, 0), 28)));
        assertNull(ChatVideoPlayer.parse(new byte[]{'F', 'M'}));
        assertNull(ChatVideoPlayer.parse(null));
    }

    @Test
    void aPausedClipPlayedAgainAsALoopGoesOn() throws Exception {
        ChatVideoPlayer video = ChatVideoPlayer.parse(pack("FMV1", 1, 2, 3, 66150));
        video.play(null);
        Thread.sleep(200);
        video.pause();
        video.setLooping(true);
        // Resuming a paused clip after looping is switched on must carry on from the paused
        // position.
        video.play(null);
        int resumedAt = video.positionMs();
        Thread.sleep(300);
        // After 300 ms of sleep at least 200 ms must have played; the 100 ms slack covers
        // scheduling and audio start-up, while a position that stalls after the second play fails.
        assertTrue(video.positionMs() >= resumedAt + 200);
    }

    @Test
    void aSeekWhilePlayingToAChunkStillOnItsWayStartsTheSoundAtTheTarget() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // One chunk serves every request: one real frame declared at the PNG's exact size, plus
        // 66150 bytes of audio.
        byte[] chunk = pack("FMV1", 1, 1, png.size(), png.toByteArray(), 66150);
        // Chunks of 1500 ms of a 7500 ms video; the one from 4500 ms is held back until released.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 on loopback takes any free port; the cached pool lets the blocked 4500 ms request
        // wait without holding up requests for other chunks.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/clip/chunk", exchange -> {
            if (exchange.getRequestURI().getQuery().equals("start_ms=4500")) {
                try {
                    release.await();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, chunk.length);
            exchange.getResponseBody().write(chunk);
            exchange.close();
        });
        server.start();
        try {
            Minecraft minecraft = new Minecraft(new User("playerA", UUID.randomUUID(), "token"), List.of());
            String proxyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip";
            ChatVideoPlayer video = ChatVideoPlayer.parseStream(chunk, 7500, 1500, proxyUrl, new BackendClient());
            video.attachTexture(minecraft, Identifier.fromNamespaceAndPath("friendmod", "chat_media/clip_video"), "clip");
            video.play(minecraft);
            // 0.72 × 7500 = 5400 ms, inside the chunk that starts at 4500 ms and is still held
            // back by the latch.
            video.seekToRatio(minecraft, 0.72);
            video.currentFrameTexture(minecraft);
            release.countDown();
            // Polls at most 100 times, 20 ms apart, about two seconds, and calls
            // currentFrameTexture each round so the player can take up the chunk that has just
            // arrived.
            for (int attempt = 0; attempt < 100 && AL10.alGetSourcei(audioSource(video), AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING; attempt++) {
                Thread.sleep(20);
                video.currentFrameTexture(minecraft);
            }
            float soundMs = AL11.alGetSourcef(audioSource(video), AL11.AL_SEC_OFFSET) * 1000.0F;
            // The chunk's sound begins at 4500 ms, so at a video position of 5400 ms the sound
            // should be about 900 ms in; sound started from the chunk's beginning would sit near 0
            // and miss the 250 ms tolerance.
            assertEquals(video.positionMs() - 4500, soundMs, 250.0F);
        } finally {
            // stop(0) does not wait for open exchanges, so a handler still blocked after an early
            // failure cannot hold the test.
            server.stop(0);
        }
    }
}
