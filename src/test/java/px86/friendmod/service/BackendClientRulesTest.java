/*
 * Checks how a raw news response becomes a NewsResult: missing fields are filled in, blank lines
 * removed, and posts with nothing to show or nothing to identify them rejected.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackendClientRulesTest {
    /**
     * toNewsResult is private and takes a nested response type, so that type is found by its
     * binary name and Gson builds it from the JSON first.
     */
    private static BackendClient.NewsResult news(String json) throws Exception {
        Class<?> responseType = Class.forName("px86.friendmod.service.BackendClient$NewsResponse");
        Method method = BackendClient.class.getDeclaredMethod("toNewsResult", responseType);
        method.setAccessible(true);
        return (BackendClient.NewsResult) method.invoke(null, new Gson().fromJson(json, responseType));
    }

    @Test
    void newsPostsFillInIdVersionAndTitleAndDropBlankLines() throws Exception {
        BackendClient.NewsResult byId = news("{\"id\":\"n1\",\"lines\":[\"First\",\" \",null,\"Second\"]}");
        assertEquals("n1", byId.id());
        // Id and version fill each other in; since defaults to empty and title to the fixed
        // heading.
        assertEquals("n1", byId.version());
        assertEquals("", byId.since());
        assertEquals("What's New in FriendMod", byId.title());
        assertEquals(List.of("First", "Second"), byId.lines());

        BackendClient.NewsResult byVersion = news("{\"version\":\"1.2.0\",\"since\":\"1.1.0\",\"title\":\"Hello\",\"lines\":[\"x\"]}");
        assertEquals("1.2.0", byVersion.id());
        assertEquals("1.2.0", byVersion.version());
        assertEquals("1.1.0", byVersion.since());
        assertEquals("Hello", byVersion.title());

        // A post is dropped when no non-blank line remains or it has neither id nor version.
        assertNull(news("{\"id\":\"n2\",\"lines\":[\" \",\"\"]}"));
        assertNull(news("{\"id\":\"n3\",\"lines\":[]}"));
        assertNull(news("{\"id\":\"n4\"}"));
        assertNull(news("{\"title\":\"No id\",\"lines\":[\"x\"]}"));
    }
}
