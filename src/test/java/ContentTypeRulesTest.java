import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The content-type rules that name the stored uploads, in both storing servlets.
 */
public class ContentTypeRulesTest {

    /**
     * Image, video and audio types get their prefix and suffix; any other type gets none.
     */
    @Test
    void mediaTypesGetPrefixAndSuffixOthersNone() {
        // Each row holds a content type, its prefix and suffix; null means neither, and image/png
        // still gets ".jpg".
        String[][] rules = {
            { "image/png", "image", ".jpg" },
            { "video/webm", "video", ".mp4" },
            { "audio/mpeg", "audio", ".mp4" },
            { "text/plain", null, null },
        };
        for (String[] rule : rules) {
            assertEquals(rule[1], UploadServletOne.getAppropriatePrefix(rule[0]), rule[0]);
            assertEquals(rule[2], UploadServletOne.getAppropriateSuffix(rule[0]), rule[0]);
            // Both servlets must map every type alike.
            assertEquals(rule[1], UploadServletTwo.getAppropriatePrefix(rule[0]), rule[0]);
            assertEquals(rule[2], UploadServletTwo.getAppropriateSuffix(rule[0]), rule[0]);
        }
    }
}
