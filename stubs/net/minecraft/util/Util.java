// Stand-in for Minecraft's Util (the game is not available here): the millisecond clock and the platform, whose openUri records the link instead of opening a browser.
package net.minecraft.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        private final List<URI> openedUris = Collections.synchronizedList(new ArrayList<>());

        private OS() {
        }

        public void openUri(URI uri) {
            this.openedUris.add(uri);
        }

        public List<URI> openedUris() {
            synchronized (this.openedUris) {
                return List.copyOf(this.openedUris);
            }
        }
    }
}
