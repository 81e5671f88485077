// Stand-in for Instagram's web site and API (www. and i.instagram.com), the third-party post API
// (igcrab.com), the announcement server and the media host: one HTTPS server on 127.0.0.1:443
// that computes every answer from its data file, stubs/server/instagram.json. The JVM's hosts file
// (stubs/server/hosts) sends the app's fixed host names here; its certificate is made at build time.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike the real services, all of these hosts are one process on one loopback port, and the Host
 * header alone picks which one answers.
 */
public class StandInServer {
    public static final String LOGIN_PAGE = "<html><head><title>Login \u2022 Instagram</title></head>"
            + "<body><form action=\"/accounts/login/ajax/\"></form></body></html>";
    private static final String CHALLENGE_PAGE = "<html><head><title>Instagram</title></head>"
            + "<body><form action=\"/challenge/action/\">Help us confirm it's you</form></body></html>";
    private static final Pattern SESSION = Pattern.compile("sessionid=([^;\\s]+)");

    /** The data every answer is computed from; a test may change it. */
    public static final JsonObject data = read();
    /** Host and path of every request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // Unlike the real hosts' public certificates, the key comes from the JVM's own trust
        // store, so only a JVM given that store accepts it.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static JsonObject read() {
        try (Reader reader = new FileReader("stubs/server/instagram.json", StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String[] path = Arrays.stream(exchange.getRequestURI().getPath().split("/"))
                .filter(part -> !part.isEmpty()).toArray(String[]::new);
        requests.add(host + exchange.getRequestURI().getPath());
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
        JsonObject account = session.find() ? find("accounts", "sessionid", session.group(1)) : null;
        String first = path.length > 0 ? path[0] : "";
        String second = path.length > 1 ? path[1] : "";
        JsonObject post;
        switch (host) {
            case "media-host.example":
                // Any name gets generated bytes, with the type taken from the extension alone; the
                // real media host serves stored files.
                send(exchange, 200, second.endsWith(".mp4") ? "video/mp4" : "image/jpeg", media(second));
                return;
            case "announcement-host.example":
                JsonElement announcement = data.get("announcement");
                if (announcement == null) {
                    break;
                }
                send(exchange, 200, "text/plain", Base64.getEncoder().encode(announcement.toString().getBytes(StandardCharsets.UTF_8)));
                return;
            case "igcrab.com":
                post = find("posts", "shortcode", path[path.length - 1]);
                if (post == null || post.has("third_party")) {
                    break;
                }
                sendJson(exchange, "data", apiPost(post));
                return;
            case "i.instagram.com":
                if (account == null) {
                    send(exchange, 200, "text/html", LOGIN_PAGE);
                } else if (path[path.length - 1].equals("info") && (post = find("posts", "media_id", path[path.length - 2])) != null) {
                    sendJson(exchange, "items", apiPost(post));
                } else if (path[path.length - 1].equals("reels_media")) {
                    String reelId = exchange.getRequestURI().getQuery().replaceFirst("^reel_ids=", "");
                    JsonObject reel = reelId.startsWith("highlight:")
                            ? find("highlights", "id", reelId.substring("highlight:".length()))
                            : find("stories", "reel_id", reelId);
                    if (reel == null) {
                        break;
                    }
                    JsonObject reelMedia = new JsonObject();
                    reelMedia.add("items", apiMedia(reel.getAsJsonArray("items")));
                    sendJson(exchange, "reels_media", reelMedia);
                } else {
                    break;
                }
                return;
            default:
                if (first.equals("p") || first.equals("reel") || first.equals("tv")) {
                    post = find("posts", "shortcode", second);
                    if (post == null) {
                        break;
                    }
                    send(exchange, 200, "text/html", embedPage(post));
                } else if (account == null || !first.equals("s") && !first.equals("stories")) {
                    send(exchange, 200, "text/html", LOGIN_PAGE);
                } else if (account.has("challenge")) {
                    send(exchange, 200, "text/html", CHALLENGE_PAGE);
                } else if (first.equals("s")) {
                    JsonObject highlight = find("highlights", "share", second);
                    if (highlight == null) {
                        break;
                    }
                    exchange.getResponseHeaders().set("Location",
                            "https://www.instagram.com/stories/highlights/" + highlight.get("id").getAsString() + "/");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                } else if (second.equals("highlights")) {
                    send(exchange, 200, "text/html", "<html><head><title>Highlights</title></head><body></body></html>");
                } else {
                    JsonObject story = find("stories", "user", second);
                    if (story == null) {
                        break;
                    }
                    send(exchange, 200, "text/html", "<html><head><title>Stories</title></head><body>"
                            + "<script type=\"application/json\">{\"reel\":{\"id\":\"" + story.get("reel_id").getAsString()
                            + "\"}}</script></body></html>");
                }
                return;
        }
        send(exchange, 404, "text/plain", "not found");
    }

    private static JsonObject find(String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject object = element.getAsJsonObject();
            if (object.get(key).getAsString().equals(value)) {
                return object;
            }
        }
        return null;
    }

    private static String url(JsonElement name) {
        return "https://media-host.example/media/" + name.getAsString();
    }

    private static boolean isVideo(JsonElement name) {
        return name.getAsString().endsWith(".mp4");
    }

    /**
     * The embed page of a post, in the form its "embed" names.
     */
    private static String embedPage(JsonObject post) {
        // Builds only the few page forms the data names, where a real embed page carries much more
        // markup.
        JsonArray items = post.getAsJsonArray("items");
        JsonObject media = new JsonObject();
        if (items.size() == 1 && isVideo(items.get(0))) {
            media.addProperty("is_video", true);
            media.addProperty("video_url", url(items.get(0)));
        } else {
            media.addProperty("is_video", false);
            JsonArray edges = new JsonArray();
            for (JsonElement item : items) {
                JsonObject node = new JsonObject();
                node.addProperty("is_video", isVideo(item));
                node.addProperty(isVideo(item) ? "video_url" : "display_url", url(item));
                JsonObject edge = new JsonObject();
                edge.add("node", node);
                edges.add(edge);
            }
            JsonObject children = new JsonObject();
            children.add("edges", edges);
            media.add("edge_sidecar_to_children", children);
        }
        String body;
        switch (post.get("embed").getAsString()) {
            case "extra":
                JsonObject extra = new JsonObject();
                extra.add("shortcode_media", media);
                body = "<script>window.__additionalDataLoaded('extra'," + extra + ");</script>";
                break;
            case "null":
                body = "<script>window.__additionalDataLoaded('extra',null);</script>";
                break;
            case "id":
                body = "<script>window.__additionalDataLoaded('extra'," + post.get("media_id").getAsString() + ");</script>";
                break;
            case "context":
                JsonObject context = new JsonObject();
                context.add("media", media);
                JsonObject contextJson = new JsonObject();
                contextJson.add("context", context);
                body = "<script>requireLazy([[\"EmbedSimple\",{\"contextJSON\":" + new Gson().toJson(contextJson.toString())
                        + "}]],[]);</script>";
                break;
            default:
                body = "<img class=\"EmbeddedMediaImage\" src=\"" + url(items.get(0)) + "\">";
        }
        return "<html><head><title>Instagram</title></head><body>" + body + "</body></html>";
    }

    /**
     * A post in the form of the media API: one item, or a carousel (media_type 8).
     */
    private static JsonObject apiPost(JsonObject post) {
        JsonArray items = post.getAsJsonArray("items");
        if (items.size() == 1) {
            return apiMedia(items).get(0).getAsJsonObject();
        }
        JsonObject carousel = new JsonObject();
        carousel.addProperty("media_type", 8);
        carousel.add("carousel_media", apiMedia(items));
        return carousel;
    }

    private static JsonArray apiMedia(JsonArray items) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            JsonObject version = new JsonObject();
            version.addProperty("url", url(item));
            JsonArray versions = new JsonArray();
            versions.add(version);
            JsonObject media = new JsonObject();
            media.addProperty("media_type", isVideo(item) ? 2 : 1);
            if (isVideo(item)) {
                media.add("video_versions", versions);
            } else {
                JsonObject candidates = new JsonObject();
                candidates.add("candidates", versions);
                media.add("image_versions2", candidates);
            }
            result.add(media);
        }
        return result;
    }

    /**
     * A photo is a small real JPEG coloured after its name; a video is 48 KB of stand-in bytes.
     */
    private static byte[] media(String name) throws IOException {
        if (name.endsWith(".mp4")) {
            byte[] video = new byte[48 * 1024];
            byte[] header = "\0\0\0\u0018ftypmp42".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(header, 0, video, 0, header.length);
            return video;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The colour depends only on the name's hash, so a name always gives the same bytes,
        // unlike real photos.
        Color colour = new Color(name.hashCode() & 0xffffff);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String key, JsonObject value) throws IOException {
        JsonArray array = new JsonArray();
        array.add(value);
        JsonObject answer = new JsonObject();
        answer.add(key, array);
        send(exchange, 200, "application/json", answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // a video arrives at the pace of a slow connection, about one second
            for (int offset = 0; offset < body.length; offset += 4096) {
                out.write(body, offset, Math.min(4096, body.length - offset));
                out.flush();
                if (type.startsWith("video/")) {
                    Thread.sleep(80);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
