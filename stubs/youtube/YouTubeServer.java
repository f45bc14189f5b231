/*
 * Each video's bytes are pseudo-random, seeded from the hash of id and format, with a length of
 * 200000 to 399999, unlike YouTube, which serves the actual encoded video. The watch page holds
 * only the one script line with video_id, t and fmt_map=18, and each feed entry only an id, a
 * title and a link, far less than YouTube's real pages and feeds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/*
 * Stand-in for YouTube, which can't be reached from here. The emulator's JVM uses it as its
 * HTTP proxy (http.proxyHost/http.proxyPort), so the program's URLs stay as they are.
 * It searches the catalogue beside it (video id and title a line), hands out a token on
 * each video's watch page, and serves the video's bytes for that token, with Range resume.
 * Start it from the project's root: java stubs/youtube/YouTubeServer.java PORT
 */
public class YouTubeServer {

    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("YouTube stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/youtube/catalogue.txt"), StandardCharsets.UTF_8)) {
            if (line.indexOf(' ') > 0) {
                catalogue.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", YouTubeServer::handle);
        server.start();
        return server;
    }

    /* The bytes of a video in a format: made from its id and the format */
    public static byte[] video(String id, String fmt) {
        Random random = new Random((id + "/" + fmt).hashCode());
        byte[] data = new byte[200000 + random.nextInt(200000)];
        random.nextBytes(data);
        return data;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/feeds/api/videos")) {
            search(ex, query.getOrDefault("vq", ""), Integer.parseInt(query.getOrDefault("max-results", "25")));
        } else if (path.equals("/watch")) {
            watch(ex, query.getOrDefault("v", ""));
        } else if (path.equals("/get_video")) {
            video(ex, query.getOrDefault("video_id", ""), query.getOrDefault("fmt", ""), query.getOrDefault("t", ""));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void search(HttpExchange ex, String vq, int max) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom'>\n");
        int count = 0;
        for (Map.Entry<String, String> video : catalogue.entrySet()) {
            boolean matches = true;
            for (String word : vq.trim().toLowerCase().split("\\s+")) {
                matches &= video.getValue().toLowerCase().contains(word);
            }
            if (matches && count++ < max) {
                String title = video.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
                feed.append("<entry><id>http://gdata.youtube.com/feeds/api/videos/").append(video.getKey()).append("</id>")
                        .append("<title type='text'>").append(title).append("</title>")
                        .append("<link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=").append(video.getKey()).append("'/></entry>\n");
            }
        }
        send(ex, 200, "application/atom+xml; charset=UTF-8", feed.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void watch(HttpExchange ex, String id) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><title>YouTube</title></head><body><script>\n");
        if (catalogue.containsKey(id)) {
            String token = tokens.computeIfAbsent(id, k -> Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36) + "=");
            page.append("var swfHTML = '<embed src=\"/player.swf\" flashvars=\"video_id=").append(id)
                    .append("&t=").append(URLEncoder.encode(token, "UTF-8")).append("&fmt_map=18\">';\n")
                    .append("document.write(swfHTML);\n");
        }
        send(ex, 200, "text/html; charset=UTF-8", page.append("</script></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void video(HttpExchange ex, String id, String fmt, String token) throws IOException {
        if (!token.equals(tokens.get(id))) {
            send(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = video(id, fmt);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(ex, 206, "video/mp4", rest);
        } else {
            send(ex, 200, "video/mp4", data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
