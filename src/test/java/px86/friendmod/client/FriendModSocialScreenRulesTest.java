/*
 * Tests private static helpers of FriendModSocialScreen through reflection: decoding an animated
 * GIF into separate frames with their delays, removing an embedded media link from chat text, and
 * tidying and checking URLs. Test GIFs come from the JDK's ImageIO GIF writer, so each frame's
 * delay and disposal are set exactly.
 */
package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

import px86.friendmod.service.BackendClient.ChatMediaResult;

class FriendModSocialScreenRulesTest {
    /**
     * Takes the first declared method with this name and argument count, with no type check; a
     * Class target means a static call, any other target an instance method of its runtime class,
     * such as the object decodeGif returns.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class<?> ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object screen(String name, Object... args) throws Exception {
        return call(FriendModSocialScreen.class, name, args);
    }

    /**
     * Each frame is a black 40x30 image with one coloured pixel at (index, index), so frames can
     * be told apart.
     */
    private static byte[] gif(int[] colors, int[] delays) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(output);
            writer.prepareWriteSequence(null);
            for (int index = 0; index < colors.length; index++) {
                BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                image.setRGB(index, index, colors[index]);
                IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // Disposal none keeps earlier frames on the canvas, the case where frames sharing
                // one image would show.
                control.setAttribute("disposalMethod", "none");
                // GIF delays are counted in hundredths of a second.
                control.setAttribute("delayTime", Integer.toString(delays[index]));
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    @Test
    void gifFramesKeepTheirDelaysWithAFloorOf50Ms() throws Exception {
        byte[] gif = gif(new int[]{0xFF0000, 0x00FF00, 0x0000FF}, new int[]{20, 1, 7});
        Object decoded = screen("decodeGif", (Object) gif);
        List<?> frames = (List<?>) call(decoded, "frames");
        assertEquals(3, frames.size());
        // Each frame keeps its own picture, not the last one drawn
        assertEquals(0xFF00FF00, ((BufferedImage) frames.get(1)).getRGB(1, 1));
        // Delays of 20, 1 and 7 hundredths become 200, 10 and 70 ms, and the 10 ms is raised to
        // the 50 ms floor.
        assertEquals(List.of(200, 50, 70), call(decoded, "frameDurationsMs"));
        assertEquals(40, call(decoded, "width"));
        assertEquals(30, call(decoded, "height"));
        // Ten bytes is less than the 6-byte signature plus 7-byte screen descriptor every GIF
        // starts with, so decoding must give null rather than throw.
        assertNull(screen("decodeGif", (Object) Arrays.copyOf(gif, 10)));
        assertNull(screen("decodeGif", (Object) "not an image".getBytes()));
    }

    @Test
    void chatTextDropsTheEmbeddedMediaLinkAndKeepsOthers() throws Exception {
        ChatMediaResult media = new ChatMediaResult("https://www.example.com/cat.gif", "http://127.0.0.1:8787/chat/media/7", true, "gif");
        assertEquals("look so cute", screen("stripEmbeddedMediaLink", "look https://www.example.com/cat.gif so cute", media));
        // A scheme-less, differently cased www form of the same link matches too, and the spaces
        // and tab around it collapse to one space.
        assertEquals("look so cute", screen("stripEmbeddedMediaLink", "look  WWW.Example.com/cat.gif \t so cute", media));
        assertEquals("see https://other.org/x and", screen("stripEmbeddedMediaLink",
            "see https://other.org/x and https://www.example.com/cat.gif", media));
        // With no media, a link on the same chat/media path with another id is still removed.
        assertEquals("got here", screen("stripEmbeddedMediaLink", "got http://127.0.0.1:8787/chat/media/42 here", null));
        // Four newlines shrink to one blank line, and the space the link leaves at the end is
        // trimmed.
        assertEquals("a\n\nb", screen("stripEmbeddedMediaLink", "a\n\n\n\nb https://www.example.com/cat.gif", media));
        assertNull(screen("stripEmbeddedMediaLink", null, media));

        assertEquals("https://example.com/a", screen("cleanUrl", "https://example.com/a).,"));
        assertEquals("https://www.example.com/b", screen("cleanUrl", " www.example.com/b\"'>] "));
        assertEquals(URI.create("https://www.x.org/p"), screen("safeUri", screen("cleanUrl", "www.x.org/p.")));
        // safeUri answers null, not an exception, for a missing host, a mailto link, a space in
        // the host and an empty string.
        assertNull(screen("safeUri", "https:///no-host"));
        assertNull(screen("safeUri", "mailto:someone@example.com"));
        assertNull(screen("safeUri", "https://bad host/"));
        assertNull(screen("safeUri", ""));
    }
}
