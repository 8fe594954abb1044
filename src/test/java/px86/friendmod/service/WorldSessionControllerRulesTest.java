/*
 * Calls WorldSessionController's private formatError by reflection to check the message players
 * see: the action becomes a phrase, and only a three-digit HTTP status is kept from the error.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

class WorldSessionControllerRulesTest {
    private static String formatError(String action, Throwable throwable) throws Exception {
        Method method = WorldSessionController.class.getDeclaredMethod("formatError", String.class, Throwable.class);
        method.setAccessible(true);
        try {
            return (String) method.invoke(null, action, throwable);
        } catch (InvocationTargetException exception) {
            // Unwraps the reflection wrapper so the test sees formatError's own exception.
            throw (Exception) exception.getCause();
        }
    }

    @Test
    void errorsNameTheActionAndShowOnlyAThreeDigitStatus() throws Exception {
        IOException notFound = new IOException("Backend request failed with HTTP 404: unknown session");
        // Known actions map to fixed phrases: look up session reads as joining world, and both
        // create session and keep your world open as hosting world.
        assertEquals("Error joining world: Error 404", formatError("look up session", notFound));
        assertEquals("Error hosting world: Error 404", formatError("create session", notFound));
        assertEquals("Error hosting world: Error 404", formatError("keep your world open", notFound));
        assertEquals("Error joining friend: Error 404", formatError("join friend", notFound));
        // An action with no mapping is shown as given.
        assertEquals("Error ping relay: Error 404", formatError("ping relay", notFound));

        // A CompletionException is unwrapped to its cause; other wrappers are not.
        assertEquals("Error joining friend: Error", formatError("join friend",
            new CompletionException("HTTP 500", new IOException("Connection refused"))));
        assertEquals("Error joining friend: Error 502", formatError("join friend",
            new RuntimeException("HTTP 502", new IOException("Connection refused"))));

        // No status (numbers of other lengths, no message at all): just "Error".
        assertEquals("Error hosting world: Error", formatError("create session", new IOException("timed out after 5000 ms, code 12")));
        assertEquals("Error hosting world: Error", formatError("create session", new IOException()));
    }
}
