import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Deploys the packaged war in Jetty, as mvn jetty:run-war does, and speaks HTTP to it on loopback.
 */
public class UploadWebappIT {

    static final String BOUNDARY = "upload-test-boundary";
    static final String PNG = "\u0089PNG\r\n\u001a\n\u0000\u00ff";
    static final String SOUND = "ID3\u0000\u00fasound";
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    static PrintStream console;
    static Server server;
    static String base;

    /**
     * Starts Jetty on a free loopback port with the war, annotations scanned, and catches what the servlets print.
     */
    @BeforeAll
    static void start() throws Exception {
        console = System.out;
        System.setOut(new PrintStream(LOG, true));
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        Configuration.ClassList.setServerDefault(server).addBefore(
            JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext();
        webapp.setWar(System.getProperty("war"));
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops Jetty and gives the console back.
     */
    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.setOut(console);
    }

    /**
     * Forgets what the previous test printed.
     */
    @BeforeEach
    void clearLog() {
        LOG.reset();
    }

    /**
     * Job 1: /upload/* answers hello to any request and prints each multipart part.
     */
    @Test
    void uploadTestAnswersHelloAndPrintsParts() throws Exception {
        assertTrue(get("/upload/x?q=1").contains("hello"));
        String page = post("/upload/", part("photo", "a.png", "image/png", PNG), part("note", null, null, "hi"));
        assertTrue(page.contains("hello"), page);
        assertTrue(LOG.toString().contains("Part photo image/png"), LOG.toString());
        assertTrue(LOG.toString().contains("Part note null"), LOG.toString());
    }

    /**
     * Job 2: /uploadtwo/* stores an image part and serves it back; other parts store nothing, and other requests show the placeholder.
     */
    @Test
    void uploadTwoStoresImageParts() throws Exception {
        HttpResponse<byte[]> placeholder = fetch("/image.jpg");
        assertEquals(200, placeholder.statusCode());
        assertEquals("image/jpeg", placeholder.headers().firstValue("Content-Type").orElse(null));

        String stored = src(post("/uploadtwo/", part("photo", "a.png", "image/png", PNG),
            part("doc", "a.txt", "text/plain", "text"), part("note", null, null, "hi")));
        assertTrue(stored.matches("/image\\d+\\.jpg"), stored);
        assertEquals(PNG, get(stored));
        assertEquals("/image.jpg", src(get("/uploadtwo/")));
    }

    /**
     * Job 3: /uploadone/* prints the parameters, stores video and audio parts and names the last one stored in that request.
     */
    @Test
    void uploadOneStoresMediaParts() throws Exception {
        String stored = src(post("/uploadone/?from=test", part("clip", "a.webm", "video/webm", "video"),
            part("voice", "a.mp3", "audio/mpeg", SOUND), part("doc", "a.txt", "text/plain", "text")));
        assertTrue(stored.matches("/audio\\d+\\.mp4"), stored);
        assertEquals(SOUND, get(stored));
        assertEquals("/image.jpg", src(get("/uploadone/")));
        assertTrue(LOG.toString().contains("service parameters {from="), LOG.toString());
        assertTrue(LOG.toString().contains("Part clip video/webm\nwrote part to"), LOG.toString());
    }

    /**
     * Returns one multipart part: its name, file name or null, content type or null, and content.
     */
    static String part(String name, String fileName, String contentType, String content) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
            + (fileName == null ? "" : "; filename=\"" + fileName + "\"")
            + (contentType == null ? "" : "\r\nContent-Type: " + contentType)
            + "\r\n\r\n" + content + "\r\n";
    }

    /**
     * Posts the parts as multipart/form-data and returns the page.
     */
    static String post(String path, String... parts) throws Exception {
        String body = String.join("", parts) + "--" + BOUNDARY + "--\r\n";
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.getBytes(ISO_8859_1))).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Returns the body of a GET as text.
     */
    static String get(String path) throws Exception {
        return new String(fetch(path).body(), ISO_8859_1);
    }

    /**
     * Sends a GET and returns the response as bytes.
     */
    static HttpResponse<byte[]> fetch(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Returns the src of the page's image.
     */
    static String src(String page) {
        Matcher matcher = Pattern.compile("<img src='([^']*)'>").matcher(page);
        assertTrue(matcher.find(), page);
        return matcher.group(1);
    }
}
