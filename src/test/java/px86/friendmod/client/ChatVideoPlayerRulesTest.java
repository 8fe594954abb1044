package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ChatVideoPlayerRulesTest {
    // An FMV1 pack of 64x36 at 10 fps, 1500 ms; each frame carries 3 bytes but declares frameSize.
    private static byte[] pack(String magic, int version, int frameCount, int frameSize, int audioSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
            out.write(new byte[]{1, 2, 3});
        }
        out.write(new byte[audioSize]);
        return bytes.toByteArray();
    }

    @Test
    void onlyWellFormedVersionOnePacksParse() throws IOException {
        ChatVideoPlayer video = ChatVideoPlayer.parse(pack("FMV1", 1, 2, 3, 8));
        assertEquals(64, video.width());
        assertEquals(36, video.height());
        assertEquals(1500, video.durationMs());
        assertTrue(video.hasAudio());
        assertFalse(ChatVideoPlayer.parse(pack("FMV1", 1, 2, 3, 0)).hasAudio());
        byte[] cutAudio = pack("FMV1", 1, 2, 3, 8);
        assertFalse(ChatVideoPlayer.parse(Arrays.copyOf(cutAudio, cutAudio.length - 1)).hasAudio());

        assertNull(ChatVideoPlayer.parse(pack("FMV2", 1, 2, 3, 0)));
        assertNull(ChatVideoPlayer.parse(pack("FMV1", 2, 2, 3, 0)));
        assertNull(ChatVideoPlayer.parse(pack("FMV1", 1, 0, 3, 0)));
        assertNull(ChatVideoPlayer.parse(pack("FMV1", 1, 1, 4, 0)));
        assertNull(ChatVideoPlayer.parse(Arrays.copyOf(pack("FMV1", 1, 1, 3, 0), 28)));
        assertNull(ChatVideoPlayer.parse(new byte[]{'F', 'M'}));
        assertNull(ChatVideoPlayer.parse(null));
    }
}
