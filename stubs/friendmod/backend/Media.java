// Stand-in for the FriendMod backend (the real one isn't available here): chat media, i.e. fetching
// the first link of a message, keeping images, GIFs and FMV1 video packs, and cutting videos into chunks.
package friendmod.backend;

import com.google.gson.JsonObject;

import friendmod.backend.BackendServer.ApiError;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Media {
    static final String VIDEO_TYPE = "application/x-friendmod-video";
    static final int CHUNK_MS = 4000;
    private static final Pattern LINK = Pattern.compile("(https?://\\S+|www\\.\\S+)");
    private static final long FETCH_TIMEOUT_MS = 3000;
    private static final int HEADER_SIZE = 29;

    /** A response body with its content type and extra headers. */
    record Blob(byte[] body, String type, Map<String, String> headers) {}

    private record Item(byte[] bytes, String type, String kind, Video video) {}

    private record Video(int width, int height, int fps, int durationMs, int sampleRate, int channels,
                         int[] frameOffsets, int[] frameSizes, int audioOffset, int audioSize) {
    }

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(FETCH_TIMEOUT_MS))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final Map<String, Item> items = new ConcurrentHashMap<>();

    /** Fetches the message's first link; the media object for the message, or null. */
    JsonObject attach(String message) {
        Matcher matcher = LINK.matcher(message);
        if (!matcher.find()) return null;
        String url = matcher.group(1).startsWith("www.") ? "https://" + matcher.group(1) : matcher.group(1);
        Item item;
        try {
            item = fetch(url);
        } catch (Exception exception) { // an unreachable or bad link is just text
            item = null;
        }
        if (item == null) return null;
        String id = UUID.randomUUID().toString().replace("-", "");
        items.put(id, item);
        JsonObject media = new JsonObject();
        media.addProperty("original_url", url);
        media.addProperty("proxy_path", "/chat/media/" + id);
        media.addProperty("animated", !item.kind().equals("image"));
        media.addProperty("kind", item.kind());
        return media;
    }

    private Item fetch(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(FETCH_TIMEOUT_MS)).GET().build();
        CompletableFuture<HttpResponse<byte[]>> future = client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray());
        HttpResponse<byte[]> response;
        try {
            response = future.get(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } finally {
            future.cancel(true);
        }
        byte[] bytes = response.body();
        if (response.statusCode() / 100 != 2 || bytes == null || bytes.length == 0) return null;
        String type = response.headers().firstValue("Content-Type").orElse("").split(";")[0].trim().toLowerCase();
        if (startsWith(bytes, "FMV1")) {
            Video video = parse(bytes);
            return video == null ? null : new Item(bytes, VIDEO_TYPE, "video", video);
        }
        if (startsWith(bytes, "GIF87a") || startsWith(bytes, "GIF89a")) return new Item(bytes, "image/gif", "gif", null);
        if (startsWith(bytes, "\u0089PNG")) return new Item(bytes, "image/png", "image", null);
        if (startsWith(bytes, "\u00ff\u00d8\u00ff")) return new Item(bytes, "image/jpeg", "image", null);
        return type.startsWith("image/") ? new Item(bytes, type, "image", null) : null;
    }

    private static boolean startsWith(byte[] bytes, String magic) {
        byte[] prefix = magic.getBytes(StandardCharsets.ISO_8859_1);
        return bytes.length >= prefix.length && Arrays.equals(bytes, 0, prefix.length, prefix, 0, prefix.length);
    }

    /** GET /chat/media/ID: the bytes, or for a video over one chunk long the first chunk as a stream. */
    Blob serve(String id) {
        Item item = item(id);
        if (item.video() != null && item.video().durationMs() > CHUNK_MS) {
            return new Blob(chunk(item, 0), VIDEO_TYPE, Map.of(
                    "X-FriendMod-Video-Stream", "1",
                    "X-FriendMod-Duration-Ms", Integer.toString(item.video().durationMs()),
                    "X-FriendMod-Chunk-Ms", Integer.toString(CHUNK_MS)));
        }
        return new Blob(item.bytes(), item.type(), Map.of());
    }

    /** GET /chat/media/ID/chunk?start_ms=N. */
    Blob serveChunk(String id, String startMs) {
        Item item = item(id);
        if (item.video() == null) throw new ApiError(404, "not a video");
        int start;
        try {
            start = Integer.parseInt(startMs == null ? "" : startMs.trim());
        } catch (NumberFormatException exception) {
            throw new ApiError(400, "start_ms required");
        }
        if (start < 0 || start >= item.video().durationMs()) throw new ApiError(404, "start_ms out of range");
        return new Blob(chunk(item, start), VIDEO_TYPE, Map.of());
    }

    private Item item(String id) {
        Item item = items.get(id);
        if (item == null) throw new ApiError(404, "unknown media");
        return item;
    }

    private static Video parse(byte[] pack) {
        if (pack.length < HEADER_SIZE) return null;
        ByteBuffer buffer = ByteBuffer.wrap(pack);
        buffer.position(4);
        if (Byte.toUnsignedInt(buffer.get()) != 1) return null;
        int width = Short.toUnsignedInt(buffer.getShort());
        int height = Short.toUnsignedInt(buffer.getShort());
        int fps = Short.toUnsignedInt(buffer.getShort());
        int durationMs = buffer.getInt();
        int frameCount = buffer.getInt();
        int sampleRate = buffer.getInt();
        int channels = Short.toUnsignedInt(buffer.getShort());
        int audioSize = buffer.getInt();
        if (width <= 0 || height <= 0 || fps <= 0 || frameCount <= 0 || frameCount > 20000 || durationMs <= 0) return null;
        int[] offsets = new int[frameCount];
        int[] sizes = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            if (buffer.remaining() < 4) return null;
            sizes[i] = buffer.getInt();
            if (sizes[i] <= 0 || sizes[i] > buffer.remaining()) return null;
            offsets[i] = buffer.position();
            buffer.position(offsets[i] + sizes[i]);
        }
        int audio = audioSize > 0 && buffer.remaining() >= audioSize ? audioSize : 0;
        return new Video(width, height, fps, durationMs, sampleRate, channels, offsets, sizes, buffer.position(), audio);
    }

    /** A new FMV1 pack with the frames and PCM of [start, start + CHUNK_MS). */
    private static byte[] chunk(Item item, int start) {
        Video v = item.video();
        int end = (int) Math.min((long) start + CHUNK_MS, v.durationMs());
        int frameCount = v.frameSizes().length;
        int first = (int) Math.min((long) start * v.fps() / 1000, frameCount - 1);
        int last = end == v.durationMs() ? frameCount : (int) Math.min((long) end * v.fps() / 1000, frameCount);
        last = Math.max(last, first + 1);
        long sampleFrame = (long) v.channels() * 2;
        long audioStart = 0;
        long audioEnd = 0;
        if (sampleFrame > 0 && v.sampleRate() > 0) {
            long available = v.audioSize() / sampleFrame * sampleFrame;
            audioStart = Math.min(available, (long) start * v.sampleRate() / 1000 * sampleFrame);
            audioEnd = Math.min(available, (long) end * v.sampleRate() / 1000 * sampleFrame);
        }
        int frameBytes = 0;
        for (int i = first; i < last; i++) {
            frameBytes += 4 + v.frameSizes()[i];
        }
        ByteBuffer out = ByteBuffer.allocate(HEADER_SIZE + frameBytes + (int) (audioEnd - audioStart));
        out.put("FMV1".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
        out.putShort((short) v.width()).putShort((short) v.height()).putShort((short) v.fps());
        out.putInt(end - start).putInt(last - first).putInt(v.sampleRate()).putShort((short) v.channels());
        out.putInt((int) (audioEnd - audioStart));
        for (int i = first; i < last; i++) {
            out.putInt(v.frameSizes()[i]).put(item.bytes(), v.frameOffsets()[i], v.frameSizes()[i]);
        }
        out.put(item.bytes(), v.audioOffset() + (int) audioStart, (int) (audioEnd - audioStart));
        return out.array();
    }
}
