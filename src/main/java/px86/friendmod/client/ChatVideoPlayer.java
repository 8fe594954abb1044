/*
 * Plays a custom chat video pack: a header starting with "FMV1", length-prefixed encoded image
 * frames, and optional 16-bit PCM audio. Frames are uploaded to a registered dynamic texture and
 * audio plays through OpenAL. parse builds a player from one pack. parseStream builds a streaming
 * player that keeps one chunk's frames loaded and fetches neighbouring chunks in the background
 * from a "chunk" endpoint. Playback time follows the wall clock, or the OpenAL offset for
 * non-streamed audio. Callers must call attachTexture first, then call currentFrameTexture on
 * every render to advance chunks and re-upload changed frames.
 */
package px86.friendmod.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.SkinCompat;
import px86.friendmod.service.BackendClient;

final class ChatVideoPlayer {
    static final String CONTENT_TYPE = "application/x-friendmod-video";
    /**
     * Every pack must begin with these four bytes, as checked by isVideoBytes.
     */
    private static final byte[] MAGIC = new byte[]{'F', 'M', 'V', '1'};
    private static final Duration CHUNK_REQUEST_TIMEOUT = Duration.ofSeconds(35);

    /**
     * Shared by all instances: the non-looping player that is playing now. play pauses any earlier
     * one, and pauseAt and close clear it.
     */
    private static ChatVideoPlayer activePlayer;

    /**
     * When streaming, this holds only the frames of the chunk at loadedChunkStart and is replaced
     * by applyChunk; readFrameImage may overwrite entries with PNG re-encodes.
     */
    private List<byte[]> jpegFrames;
    private int width;
    private int height;
    private int fps;
    /**
     * When streaming, this is the total length of all chunks, not of the loaded chunk.
     */
    private int durationMs;
    private int sampleRate;
    private int channels;
    private byte[] pcm;
    private final BackendClient backendClient;
    private final String chunkUrlPrefix;
    private final int chunkMs;
    /**
     * Downloaded packs keyed by chunk start in ms; background download tasks write to it, so it is
     * a concurrent map.
     */
    private final Map<Integer, byte[]> chunkPacks = new ConcurrentHashMap<>();
    /**
     * Chunk starts whose download is in flight; a failed add means a fetch is already running, so
     * each start has at most one download at a time.
     */
    private final Set<Integer> chunkFetches = ConcurrentHashMap.newKeySet();
    /**
     * Start in ms of the chunk whose frames and PCM are loaded; frame indexes and audio offsets
     * are relative to it.
     */
    private int loadedChunkStart = 0;
    /**
     * -1 means no seek is waiting; otherwise it is a target whose chunk has not arrived yet,
     * resolved by tickStream.
     */
    private int pendingSeekMs = -1;

    private Identifier textureId;
    private String textureLabel;
    private DynamicTexture texture;
    /**
     * -1 forces the next currentFrameTexture call to upload, as applyChunk does after swapping
     * frames.
     */
    private int uploadedFrameIndex = -1;

    private boolean playing;
    private boolean looping;
    /**
     * Used as the position only while paused; while playing, position is derived as now minus
     * startedAtMillis.
     */
    private int positionMs;
    private long startedAtMillis;

    /**
     * 0 means no OpenAL source or buffer exists; ensureAudioBuffer builds both lazily.
     */
    private int alSource;
    private int alBuffer;
    private boolean closed;

    /**
     * fps and durationMs are clamped to at least 1, so a zero header value can't make progress
     * divide by zero; a negative chunkMs becomes 0, which turns streaming off.
     */
    private ChatVideoPlayer(List<byte[]> jpegFrames,
                            int width,
                            int height,
                            int fps,
                            int durationMs,
                            int sampleRate,
                            int channels,
                            byte[] pcm,
                            BackendClient backendClient,
                            String chunkUrlPrefix,
                            int chunkMs) {
        this.jpegFrames = jpegFrames;
        this.width = width;
        this.height = height;
        this.fps = Math.max(1, fps);
        this.durationMs = Math.max(1, durationMs);
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pcm = pcm;
        this.backendClient = backendClient;
        this.chunkUrlPrefix = chunkUrlPrefix;
        this.chunkMs = Math.max(0, chunkMs);
    }

    static boolean isVideoBytes(byte[] bytes) {
        return bytes != null
            && bytes.length >= 4
            && bytes[0] == MAGIC[0]
            && bytes[1] == MAGIC[1]
            && bytes[2] == MAGIC[2]
            && bytes[3] == MAGIC[3];
    }

    /**
     * The header is magic(4), version(1), width, height and fps as unsigned shorts, then duration,
     * frame count and sample rate as ints, channels as an unsigned short and audio size as an int:
     * 29 bytes in total, matching the minimum length. Any inconsistency returns null, but audio
     * that is truncated or has a size of 0 or less is just dropped.
     */
    static ChatVideoPlayer parse(byte[] pack) {
        if (!isVideoBytes(pack) || pack.length < 29) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(pack).order(ByteOrder.BIG_ENDIAN);
        buffer.position(4);
        int version = Byte.toUnsignedInt(buffer.get());
        if (version != 1) {
            return null;
        }
        int width = Short.toUnsignedInt(buffer.getShort());
        int height = Short.toUnsignedInt(buffer.getShort());
        int fps = Short.toUnsignedInt(buffer.getShort());
        int durationMs = buffer.getInt();
        int frameCount = buffer.getInt();
        int sampleRate = buffer.getInt();
        int channels = Short.toUnsignedInt(buffer.getShort());
        int audioSize = buffer.getInt();

        // The cap of 20000 bounds the list allocation a corrupt frame count could ask for.
        if (width <= 0 || height <= 0 || fps <= 0 || frameCount <= 0 || frameCount > 20000) {
            return null;
        }

        List<byte[]> frames = new ArrayList<>(frameCount);
        for (int index = 0; index < frameCount; index++) {
            if (buffer.remaining() < 4) {
                return null;
            }
            int frameSize = buffer.getInt();
            // Checking against remaining keeps buffer.get from underflowing on a truncated pack.
            if (frameSize <= 0 || frameSize > buffer.remaining()) {
                return null;
            }
            byte[] frame = new byte[frameSize];
            buffer.get(frame);
            frames.add(frame);
        }

        byte[] pcm = new byte[0];
        if (audioSize > 0 && buffer.remaining() >= audioSize) {
            pcm = new byte[audioSize];
            buffer.get(pcm);
        }
        // The player is non-streaming because the backend and chunk prefix are null.
        return new ChatVideoPlayer(frames, width, height, fps, durationMs, sampleRate, channels, pcm, null, null, 0);
    }

    /**
     * Falls back to the plain player for the first pack when any streaming input is missing or
     * chunkMs is 0 or less. The total duration is the larger of the pack's own and the declared
     * one, e.g. a 5000 ms first pack with 60000 declared gives 60000.
     */
    static ChatVideoPlayer parseStream(byte[] firstPack,
                                       int durationMs,
                                       int chunkMs,
                                       String proxyUrl,
                                       BackendClient backendClient) {
        ChatVideoPlayer first = parse(firstPack);
        if (first == null || backendClient == null || proxyUrl == null || proxyUrl.isBlank() || chunkMs <= 0) {
            return first;
        }
        int totalDuration = Math.max(first.durationMs, durationMs);
        ChatVideoPlayer player = new ChatVideoPlayer(
            first.jpegFrames,
            first.width,
            first.height,
            first.fps,
            totalDuration,
            first.sampleRate,
            first.channels,
            first.pcm,
            backendClient,
            chunkUrl(proxyUrl),
            chunkMs
        );
        // Seeding chunk 0 with the first pack stops it being downloaded again, and
        // loadedChunkStart 0 matches the frames copied from it.
        player.chunkPacks.put(0, firstPack);
        player.loadedChunkStart = 0;
        player.prefetchAround(0);
        return player;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    int durationMs() {
        return durationMs;
    }

    boolean playing() {
        return playing && !closed;
    }

    boolean looping() {
        return looping && !closed;
    }

    void setLooping(boolean looping) {
        this.looping = looping;
    }

    boolean hasAudio() {
        return pcm != null && pcm.length > 0;
    }

    /**
     * While paused this returns the stored position. While playing it also changes state: it may
     * pull the clock back to the end of the buffered range, loop to 0 or pause at the end. This
     * applies to progress and currentFrameIndex, which call it.
     */
    int positionMs() {
        if (!playing) {
            return positionMs;
        }
        int elapsed = (int) Math.min(durationMs, Math.max(0L, Util.getMillis() - startedAtMillis));
        // For non-streamed audio, the OpenAL playback offset replaces the clock, so the video
        // follows the sound.
        if (!streaming() && alSource != 0) {
            try {
                int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
                if (state == AL10.AL_PLAYING) {
                    float seconds = AL11.alGetSourcef(alSource, AL11.AL_SEC_OFFSET);
                    if (seconds >= 0.0F && Float.isFinite(seconds)) {
                        elapsed = Math.min(durationMs, Math.max(0, Math.round(seconds * 1000.0F)));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (streaming()) {
            int availableEnd = availablePlaybackEndMs();
            // When streaming, the clock may not pass the contiguous downloaded range, so playback
            // stalls at its edge until more chunks arrive.
            if (elapsed > availableEnd && availableEnd < durationMs) {
                startedAtMillis = Util.getMillis() - availableEnd;
                elapsed = availableEnd;
            }
        }
        // At the end, a looping player restarts from 0 and re-anchors its clock; otherwise it
        // pauses exactly at the duration.
        if (elapsed >= durationMs) {
            if (looping) {
                positionMs = 0;
                startedAtMillis = Util.getMillis();
                if (streaming()) {
                    applyChunk(0, true);
                } else if (!looping) {
                    startAudio(0);
                }
                return 0;
            }
            pauseAt(durationMs);
            return durationMs;
        }
        return elapsed;
    }

    float progress() {
        return durationMs <= 0 ? 0.0F : Math.min(1.0F, (float) positionMs() / durationMs);
    }

    /**
     * This must be called before frames can be uploaded; frame 0 is always registered as a new
     * texture, and a frame that can't be decoded throws.
     */
    void attachTexture(Minecraft minecraft, Identifier textureId, String cacheKey) {
        this.textureId = textureId;
        this.textureLabel = "friendmod-chat-video-" + cacheKey;
        if (!uploadFrame(minecraft, 0, true)) {
            throw new IllegalStateException("Unable to decode video frame");
        }
    }

    /**
     * Per-render entry point: it advances streaming, then re-uploads only when the frame index has
     * changed since the last upload.
     */
    Identifier currentFrameTexture(Minecraft minecraft) {
        if (textureId == null || closed) {
            return textureId;
        }
        if (streaming()) {
            tickStream(minecraft);
        }
        int frameIndex = currentFrameIndex();
        if (frameIndex != uploadedFrameIndex) {
            uploadFrame(minecraft, frameIndex, false);
        }
        return textureId;
    }

    void toggle(Minecraft minecraft) {
        if (playing) {
            pause();
        } else {
            play(minecraft);
        }
    }

    /**
     * Playback at the end restarts from 0. Only non-looping playback claims activePlayer and
     * pauses the other player, and play itself starts audio only when not looping.
     */
    void play(Minecraft minecraft) {
        if (closed) {
            return;
        }
        if (positionMs >= durationMs) {
            positionMs = 0;
        }
        if (!looping) {
            if (activePlayer != null && activePlayer != this) {
                activePlayer.pause();
            }
            activePlayer = this;
        }
        playing = true;
        // Back-dating the start lets positionMs resume from the stored position.
        startedAtMillis = Util.getMillis() - positionMs;
        if (streaming()) {
            int chunkStart = alignedChunkStart(positionMs);
            applyChunk(chunkStart, false);
            // When the wanted chunk is loaded, audio starts at the offset within it, e.g. position
            // 12500 with the chunk at 10000 gives 2500 ms; otherwise the seek waits in
            // pendingSeekMs for tickStream.
            if (loadedChunkStart == chunkStart && !looping) {
                startAudio(Math.max(0, positionMs - loadedChunkStart));
            } else {
                pendingSeekMs = positionMs;
                prefetchChunk(chunkStart);
            }
            prefetchAround(loadedChunkStart);
        } else if (!looping) {
            startAudio(positionMs);
        }
        // Uploading at once keeps the texture from showing a stale frame until the next render.
        if (minecraft != null) {
            uploadFrame(minecraft, currentFrameIndex(), false);
        }
    }

    void pause() {
        pauseAt(positionMs());
    }

    /**
     * The ratio is clamped to 0..1, e.g. 0.25 of 60000 ms gives 15000. The player pauses, moves
     * and resumes if it was playing. When streaming, the target chunk is applied now if
     * downloaded, or deferred through pendingSeekMs.
     */
    void seekToRatio(Minecraft minecraft, double ratio) {
        int target = (int) Math.round(Math.max(0.0, Math.min(1.0, ratio)) * durationMs);
        boolean wasPlaying = playing;
        pauseAt(target);
        if (streaming()) {
            int chunkStart = alignedChunkStart(target);
            if (chunkPacks.containsKey(chunkStart)) {
                pendingSeekMs = -1;
                applyChunk(chunkStart, true);
            } else {
                pendingSeekMs = target;
                prefetchChunk(chunkStart);
            }
            prefetchAround(chunkStart);
        }
        if (minecraft != null) {
            uploadFrame(minecraft, currentFrameIndex(), false);
        }
        if (wasPlaying) {
            play(minecraft);
        }
    }

    /**
     * Pausing first stores the final position. Setting closed makes pending downloads discard
     * their results and stops applyChunk and prefetchChunk; texture release failures are ignored.
     */
    void close(Minecraft minecraft) {
        pause();
        closed = true;
        destroyAudio();
        if (activePlayer == this) {
            activePlayer = null;
        }
        if (minecraft != null && textureId != null) {
            try {
                minecraft.getTextureManager().release(textureId);
            } catch (Exception ignored) {
            }
        }
    }

    static void pauseActive() {
        if (activePlayer != null) {
            activePlayer.pause();
        }
    }

    /**
     * Clamps the position into 0..durationMs and pauses rather than stops the source; the next
     * startAudio sets the offset again anyway.
     */
    private void pauseAt(int positionMs) {
        playing = false;
        this.positionMs = Math.max(0, Math.min(durationMs, positionMs));
        if (alSource != 0) {
            try {
                AL10.alSourcePause(alSource);
            } catch (Exception ignored) {
            }
        }
        if (activePlayer == this && !playing) {
            activePlayer = null;
        }
    }

    /**
     * Milliseconds into the loaded chunk times fps, e.g. 2500 ms at 24 fps gives frame 60, clamped
     * so a short chunk holds its last frame.
     */
    private int currentFrameIndex() {
        int localMs = streaming() ? Math.max(0, positionMs() - loadedChunkStart) : positionMs();
        int index = (int) ((localMs / 1000.0D) * fps);
        if (jpegFrames.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(jpegFrames.size() - 1, index));
    }

    private boolean streaming() {
        return backendClient != null && chunkUrlPrefix != null && chunkMs > 0;
    }

    /**
     * Rounds down to a chunk boundary, e.g. 23456 ms with 10000 ms chunks gives 20000.
     */
    private int alignedChunkStart(int positionMs) {
        if (chunkMs <= 0) {
            return 0;
        }
        return Math.max(0, positionMs / chunkMs) * chunkMs;
    }

    /**
     * A pending seek is resolved first: if its chunk isn't downloaded, it keeps requesting it and
     * returns; otherwise it re-anchors the clock when playing and loads that chunk. Then it swaps
     * in the chunk for the current position and prefetches around it.
     */
    private void tickStream(Minecraft minecraft) {
        if (pendingSeekMs >= 0) {
            int seekChunk = alignedChunkStart(pendingSeekMs);
            if (!chunkPacks.containsKey(seekChunk)) {
                prefetchChunk(seekChunk);
                prefetchAround(seekChunk);
                return;
            }
            int seekTo = pendingSeekMs;
            pendingSeekMs = -1;
            if (playing) {
                startedAtMillis = Util.getMillis() - seekTo;
            }
            applyChunk(seekChunk, playing);
        }
        int position = positionMs();
        int chunkStart = alignedChunkStart(position);
        if (chunkStart != loadedChunkStart) {
            applyChunk(chunkStart, playing);
        }
        prefetchAround(chunkStart);
    }

    /**
     * Requests the next two chunks and the previous one; prefetchChunk drops starts outside
     * 0..durationMs.
     */
    private void prefetchAround(int chunkStart) {
        prefetchChunk(chunkStart + chunkMs);
        prefetchChunk(chunkStart + chunkMs * 2);
        if (chunkStart > 0) {
            prefetchChunk(Math.max(0, chunkStart - chunkMs));
        }
    }

    /**
     * Walks consecutive downloaded chunks from the loaded one, e.g. chunks 0 and 10000 present
     * with 10000 ms chunks gives 20000; if the loaded chunk itself is missing, it returns its
     * start.
     */
    private int availablePlaybackEndMs() {
        if (!streaming() || chunkMs <= 0) {
            return durationMs;
        }
        int cursor = loadedChunkStart;
        if (!chunkPacks.containsKey(cursor)) {
            return cursor;
        }
        while (cursor < durationMs && chunkPacks.containsKey(cursor)) {
            cursor += chunkMs;
        }
        return Math.min(durationMs, cursor);
    }

    /**
     * A missing pack triggers a fetch, and an unparseable or frameless pack leaves the current
     * chunk in place. Re-applying the loaded chunk does nothing. Otherwise frames, size, audio
     * format and PCM are all replaced, and a new size makes uploadFrame build a new texture.
     */
    private void applyChunk(int chunkStart, boolean restartAudio) {
        if (!streaming() || closed) {
            return;
        }
        byte[] pack = chunkPacks.get(chunkStart);
        if (pack == null) {
            prefetchChunk(chunkStart);
            return;
        }
        ChatVideoPlayer parsed = parse(pack);
        if (parsed == null || parsed.jpegFrames.isEmpty()) {
            return;
        }
        if (chunkStart == loadedChunkStart) {
            return;
        }
        // ensureAudioBuffer builds only while alSource is 0, so the old source must go or the
        // previous chunk's audio would keep playing.
        destroyAudio();
        jpegFrames = parsed.jpegFrames;
        width = parsed.width;
        height = parsed.height;
        fps = parsed.fps;
        sampleRate = parsed.sampleRate;
        channels = parsed.channels;
        pcm = parsed.pcm;
        loadedChunkStart = chunkStart;
        uploadedFrameIndex = -1;
        if (restartAudio && playing) {
            startAudio(Math.max(0, positionMs() - loadedChunkStart));
        }
    }

    /**
     * Starts, already downloaded chunks and in-flight chunks outside the range are ignored. The
     * download runs on the common pool, and only a body with the magic is stored. The in-flight
     * mark is removed in finally, so a failed chunk can be requested again.
     */
    private void prefetchChunk(int chunkStart) {
        if (!streaming() || closed || chunkStart < 0 || chunkStart >= durationMs) {
            return;
        }
        if (chunkPacks.containsKey(chunkStart) || !chunkFetches.add(chunkStart)) {
            return;
        }
        // The chunk start is sent as the start_ms query parameter.
        String url = chunkUrlPrefix + "?start_ms=" + chunkStart;
        CompletableFuture.runAsync(() -> {
            try {
                BackendClient.MediaDownload download = backendClient.downloadMedia(url, CHUNK_REQUEST_TIMEOUT);
                if (closed) {
                    return;
                }
                if (download != null && isVideoBytes(download.body())) {
                    chunkPacks.put(chunkStart, download.body());
                }
            } catch (Exception exception) {
                FriendMod.LOGGER.warn("Failed to download video chunk {}", url, exception);
            } finally {
                chunkFetches.remove(chunkStart);
            }
        });
    }

    /**
     * The endpoint ends in "/chunk" whether or not the proxy URL has a trailing slash.
     */
    private static String chunkUrl(String proxyUrl) {
        if (proxyUrl.endsWith("/")) {
            return proxyUrl + "chunk";
        }
        return proxyUrl + "/chunk";
    }

    /**
     * A new texture is registered on the first upload, when forced, or when the frame size
     * changes; otherwise pixels are swapped in place and uploaded. It returns false on a bad
     * index, a missing texture id, a decode failure or any exception.
     */
    private boolean uploadFrame(Minecraft minecraft, int frameIndex, boolean forceRegister) {
        if (minecraft == null || textureId == null || frameIndex < 0 || frameIndex >= jpegFrames.size()) {
            return false;
        }
        try {
            NativeImage nativeImage = readFrameImage(jpegFrames, frameIndex);
            if (nativeImage == null) {
                return false;
            }
            NativeImage previous = texture == null ? null : texture.getPixels();
            boolean replaceTexture = texture == null
                || forceRegister
                || previous == null
                || previous.getWidth() != nativeImage.getWidth()
                || previous.getHeight() != nativeImage.getHeight();
            if (replaceTexture) {
                texture = SkinCompat.dynamicTexture(textureLabel, nativeImage);
                minecraft.getTextureManager().register(textureId, texture);
            } else {
                texture.setPixels(nativeImage);
                texture.upload();
                // This closes the replaced NativeImage, which holds native memory; the identity
                // check keeps the image now in use from being closed.
                if (previous != nativeImage) {
                    previous.close();
                }
            }
            uploadedFrameIndex = frameIndex;
            return true;
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to upload video frame {}", frameIndex, exception);
            return false;
        }
    }

    /**
     * The first attempt reads the bytes directly with NativeImage. If that fails, ImageIO decodes
     * them and they are re-encoded as PNG and stored back in the list, so later uploads of that
     * frame read directly. Empty or undecodable frames give null.
     */
    private static NativeImage readFrameImage(List<byte[]> frames, int frameIndex) {
        byte[] frame = frames.get(frameIndex);
        if (frame == null || frame.length == 0) {
            return null;
        }
        try {
            return NativeImage.read(frame);
        } catch (Exception ignored) {
            try {
                BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(frame));
                if (buffered == null) {
                    return null;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!ImageIO.write(buffered, "png", output)) {
                    return null;
                }
                byte[] png = output.toByteArray();
                frames.set(frameIndex, png);
                return NativeImage.read(png);
            } catch (Exception exception) {
                return null;
            }
        }
    }

    private void startAudio(int positionMs) {
        if (!hasAudio()) {
            return;
        }
        try {
            ensureAudioBuffer();
            if (alSource == 0) {
                return;
            }
            // Milliseconds become seconds for AL_SEC_OFFSET, e.g. 2500 becomes 2.5.
            float seconds = Math.max(0.0F, positionMs / 1000.0F);
            AL11.alSourcef(alSource, AL11.AL_SEC_OFFSET, seconds);
            AL10.alSourcePlay(alSource);
        } catch (Exception ignored) {
        }
    }

    /**
     * PCM is copied into native memory because OpenAL takes a direct buffer. Two or more channels
     * use stereo, others mono, and the rate is at least 8000. The looping flag is read only when
     * the source is created.
     */
    private void ensureAudioBuffer() {
        if (alSource != 0 || !hasAudio()) {
            return;
        }
        ByteBuffer data = MemoryUtil.memAlloc(pcm.length);
        try {
            data.put(pcm).flip();
            alBuffer = AL10.alGenBuffers();
            int format = channels >= 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
            AL10.alBufferData(alBuffer, format, data, Math.max(8000, sampleRate));
            alSource = AL10.alGenSources();
            AL10.alSourcei(alSource, AL10.AL_BUFFER, alBuffer);
            AL10.alSourcef(alSource, AL10.AL_GAIN, 1.0F);
            AL10.alSourcei(alSource, AL10.AL_LOOPING, looping ? AL10.AL_TRUE : AL10.AL_FALSE);
        } catch (Exception exception) {
            destroyAudio();
        } finally {
            // The native copy can be freed at once because alBufferData copies the samples into
            // the OpenAL buffer.
            MemoryUtil.memFree(data);
        }
    }

    private void destroyAudio() {
        try {
            if (alSource != 0) {
                AL10.alSourceStop(alSource);
                AL10.alDeleteSources(alSource);
            }
            if (alBuffer != 0) {
                AL10.alDeleteBuffers(alBuffer);
            }
        } catch (Exception ignored) {
        }
        // Fields are zeroed even if an OpenAL call threw, so the next startAudio builds a fresh
        // source.
        alSource = 0;
        alBuffer = 0;
    }
}
