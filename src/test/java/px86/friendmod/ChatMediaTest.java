/*
 * Checks end to end that chat links to a PNG, a GIF and an FMV1 video pack render as media on the
 * receiving client. The three files are written under the temp root's files directory, which the
 * test expects the backend started on that root to serve at /files/. Two launched clients are
 * befriended and open their conversation. The receiver's show output is then searched for
 * chat_media textures, whose centres are clicked to open the picture and to play and pause the
 * video.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import friendmod.backend.BackendServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.friendmod.GameHarness.Client;

class ChatMediaTest {
    @TempDir
    Path root;

    /**
     * Draws a 16x12 RGB picture with one pixel per column set to rgb, on a diagonal that wraps at
     * row 12 (x=13 lands on row 1), and encodes it in the given ImageIO format.
     */
    private static byte[] image(String format, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            image.setRGB(x, x % 12, rgb);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, format, output);
        return output.toByteArray();
    }

    // An FMV1 pack: 8 s at 2 frames a second with a 440 Hz tone (16-bit mono PCM at 8 kHz); longer than one 4 s chunk, so it is streamed.
    private static byte[] video() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        // The header is big-endian, as DataOutputStream writes it: magic text, one byte, then
        // width 16 and height 12 as shorts, matching the frames drawn by image.
        pack.writeBytes("FMV1");
        pack.writeByte(1);
        pack.writeShort(16);
        pack.writeShort(12);
        pack.writeShort(2);
        pack.writeInt(8000);
        pack.writeInt(16);
        pack.writeInt(8000);
        pack.writeShort(1);
        // Audio byte count: 8000 samples a second × 8 s × 2 bytes = 128000, the exact size the
        // sample loop below writes.
        pack.writeInt(8000 * 8 * 2);
        // 16 frames = 8 s × 2 frames a second, each a length-prefixed PNG whose colour steps by
        // 0x101010, so frame 0 is all black and frame 15 has 0xF0F0F0 on its diagonal.
        for (int frame = 0; frame < 16; frame++) {
            byte[] png = image("png", frame * 0x101010);
            pack.writeInt(png.length);
            pack.write(png);
        }
        for (int sample = 0; sample < 8000 * 8; sample++) {
            // reverseBytes turns writeShort's big-endian output into little-endian samples, and an
            // amplitude of 8000 stays within the short range.
            pack.writeShort(Short.reverseBytes((short) (Math.sin(sample * 2 * Math.PI * 440 / 8000) * 8000)));
        }
        return bytes.toByteArray();
    }

    /**
     * until returns the whole matched line, because its pattern has no group. The stricter pattern
     * then reads position and size and returns the centre; for example, 10,40 32x24 gives 26,52.
     */
    private static int[] textureCentre(Client client, String suffix) throws IOException {
        Matcher texture = Pattern.compile("texture friendmod:chat_media/\\w+" + suffix + " (\\d+),(\\d+) (\\d+)x(\\d+)")
            .matcher(client.until("texture friendmod:chat_media/\\w+" + suffix + " [^\\n]+"));
        assertTrue(texture.find());
        return new int[] {Integer.parseInt(texture.group(1)) + Integer.parseInt(texture.group(3)) / 2, Integer.parseInt(texture.group(2)) + Integer.parseInt(texture.group(4)) / 2};
    }


    @Test
    void imagesGifsAndVideosShowInChat() throws Exception {
        Path files = Files.createDirectories(this.root.resolve("files"));
        Files.write(files.resolve("pic.png"), image("png", 0xFF0000));
        Files.write(files.resolve("wave.gif"), image("gif", 0x00FF00));
        Files.write(files.resolve("clip.fmv"), video());
        BackendServer backend = GameHarness.backend(this.root);
        String base = "http://127.0.0.1:" + backend.port() + "/files/";
        // Both players open each other's conversation so that messages in either direction land on
        // a visible chat.
        try (Client a = new Client(this.root, "playerA", backend); Client b = new Client(this.root, "playerB", backend)) {
            GameHarness.befriend(a, "playerA", b, "playerB");
            a.run("click playerB");
            b.run("click playerA");
            a.send("look " + base + "pic.png");
            int[] picture = textureCentre(b, "_0");
            // No drawn text ends with the link, so the message shows as the picture rather than as
            // its raw address.
            assertFalse(b.run("show").contains("pic.png\""));
            // Clicking the picture's centre must open its link.
            b.run("click " + picture[0] + " " + picture[1]);
            b.until("opened " + Pattern.quote(base + "pic.png"));
            a.send(base + "wave.gif");
            // An animated GIF is marked with a "GIF" label.
            b.until("text \"GIF\"");
            a.send(base + "clip.fmv");
            int[] clip = textureCentre(b, "_video");
            // ">" is drawn while the clip is stopped and "||" while it plays, and each click on
            // its centre toggles between them.
            assertTrue(b.run("show").contains("text \">\""));
            b.run("click " + clip[0] + " " + clip[1]);
            b.until("text \"\\|\\|\"");
            b.run("click " + clip[0] + " " + clip[1]);
            assertTrue(b.run("show").contains("text \">\""));
            // Played on past the first 4 s chunk, it goes on from the next one
            b.run("click " + clip[0] + " " + clip[1]);
            b.run("wait 4.5");
            // The pack lasts 8 s, so at 4.5 s it is still playing and the pause sign must remain.
            assertTrue(b.run("show").contains("text \"||\""));
        } finally {
            // try-with-resources has already closed both clients by the time this runs, so the
            // backend outlives them.
            backend.close();
        }
    }
}
