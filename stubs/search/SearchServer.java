/*
 * Stand-in for the gone search services the app queries (the Google AJAX image, video and news
 * search, Bing's JSON API and Baidu's image pages): a small working replacement that searches the
 * corpus beside it and answers in each service's format, with images, thumbnails and pages it makes
 * itself. JDK only. Run from the project's root as root (ports 80 and 443):
 *     java stubs/search/SearchServer.java
 * The hosts file beside it maps the services' names to this machine; the TLS key and the trust
 * store the tests use are made with keytool in .search-tls/ when missing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SearchServer {
    static final String PASSWORD = "changeit";
    static final String NAMES = "dns:ajax.googleapis.com,dns:api.bing.net,dns:image.baidu.com,dns:localhost,ip:127.0.0.1";
    static final int BAIDU_PAGE = 30;

    record Item(int id, String kind, String title, Set<String> words, int width, int height,
                String publisher, String location, String date, String content) {
        boolean hasImage() { return width > 0; }
        /** Google's size classes, by the longer side. */
        String sizeClass() {
            int side = Math.max(width, height);
            // No item is ever classed icon here, so imgsz=icon matches nothing, unlike Google's
            // API, which had an icon class below small.
            return side < 300 ? "small" : side < 640 ? "medium" : side < 1024 ? "large"
                    : side < 1600 ? "xlarge" : side < 2400 ? "xxlarge" : "huge";
        }
    }

    static final List<Item> corpus = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/search");
        Path tls = Path.of(args.length > 1 ? args[1] : ".search-tls");
        int http = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        int https = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        for (String line : Files.readAllLines(dir.resolve("corpus.tsv"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = Arrays.copyOf(line.split("\t"), 8);
            int w = 0, h = 0;
            if (!"-".equals(f[3])) {
                String[] wh = f[3].split("x");
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
            }
            corpus.add(new Item(corpus.size() + 1, f[0], f[1], new HashSet<>(Arrays.asList(f[2].split(" "))),
                    w, h, f[4], f[5], f[6], f[7]));
        }
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", http), 50);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", https), 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext(tls)));
        for (HttpServer server : new HttpServer[] {plain, secure}) {
            server.createContext("/", SearchServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
        System.out.println("search server ready on 127.0.0.1:" + http + " and :" + https + " with " + corpus.size() + " items");
    }

    /** The server's key, made with keytool when missing, and the trust store holding its certificate. */
    static SSLContext sslContext(Path tls) throws Exception {
        Files.createDirectories(tls);
        File key = tls.resolve("server.p12").toFile();
        if (!key.exists()) {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Files.deleteIfExists(tls.resolve("trust.p12"));
            run(keytool, "-genkeypair", "-alias", "search", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=" + NAMES, "-storetype", "PKCS12",
                    "-keystore", key.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", "search", "-keystore", key.getPath(), "-storepass", PASSWORD,
                    "-file", tls.resolve("server.crt").toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "search", "-file", tls.resolve("server.crt").toString(),
                    "-storetype", "PKCS12", "-keystore", tls.resolve("trust.p12").toString(), "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(key)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String base = (ex instanceof HttpsExchange ? "https://" : "http://")
                    + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/ajax/services/search/")) {
                Map<String, String> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                reply(ex, 200, "application/json", google(path.substring(22), q, base), StandardCharsets.UTF_8);
            } else if (path.equals("/json.aspx")) {
                Map<String, String> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                reply(ex, 200, "application/json", bing(q, base), StandardCharsets.UTF_8);
            } else if (path.equals("/i")) {
                Map<String, String> q = params(ex.getRequestURI().getRawQuery(), Charset.forName("GBK"));
                reply(ex, 200, "text/html; charset=GBK", baidu(q, base), Charset.forName("GBK"));
            } else if (path.matches("/(img|tb)/\\d+\\.jpg")) {
                Item item = item(path.replaceAll("\\D", ""));
                if (item == null || !item.hasImage()) { reply(ex, 404, "text/plain", "not found", StandardCharsets.UTF_8); return; }
                byte[] body = jpeg(item, path.startsWith("/tb/"));
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            } else if (path.matches("/(news/\\d+\\.html|watch)")) {
                Map<String, String> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                Item item = item(path.startsWith("/news/") ? path.replaceAll("\\D", "") : q.getOrDefault("v", ""));
                if (item == null) { reply(ex, 404, "text/plain", "not found", StandardCharsets.UTF_8); return; }
                String html = "<html><head><title>" + item.title + "</title></head><body><h1>" + item.title + "</h1><p>"
                        + (item.content == null ? item.title : item.content) + "</p></body></html>";
                reply(ex, 200, "text/html; charset=UTF-8", html, StandardCharsets.UTF_8);
            } else {
                reply(ex, 404, "text/plain", "not found", StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e), StandardCharsets.UTF_8);
        }
    }

    static Item item(String id) {
        int n = id.isEmpty() ? 0 : Integer.parseInt(id);
        return n >= 1 && n <= corpus.size() ? corpus.get(n - 1) : null;
    }

    static Map<String, String> params(String raw, Charset charset) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return map;
    }

    static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Items of the kind that share a word with the query, the most shared words first. */
    static List<Item> search(String kind, String query, Set<String> sizes) {
        Set<String> words = new HashSet<>(Arrays.asList(query.toLowerCase().split("[\\s+]+")));
        List<Item> found = new ArrayList<>();
        Map<Item, Integer> score = new HashMap<>();
        for (Item item : corpus) {
            if (!item.kind.equals(kind) || (sizes != null && !sizes.contains(item.sizeClass()))) continue;
            int shared = 0;
            for (String word : words) if (item.words.contains(word)) shared++;
            if (shared > 0) { found.add(item); score.put(item, shared); }
        }
        found.sort(Comparator.comparing((Item item) -> -score.get(item)).thenComparing(Item::id));
        return found;
    }

    static Instant published(Item item) {
        return item.date == null || item.date.isEmpty() ? null
                : ZonedDateTime.parse(item.date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
    }

    static List<Item> page(List<Item> found, int offset, int count) {
        return found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()));
    }

    static String google(String service, Map<String, String> q, String base) {
        String kind = service.equals("images") ? "image" : service;
        Set<String> sizes = q.containsKey("imgsz") ? new HashSet<>(Arrays.asList(q.get("imgsz").split("\\|"))) : null;
        List<Item> matches = search(kind, q.getOrDefault("q", ""), sizes);
        if ("d".equals(q.get("scoring"))) // newest first, items without a date after the dated ones
            matches.sort(Comparator.comparing(SearchServer::published, Comparator.nullsLast(Comparator.reverseOrder())));
        // Google's API capped rsz at 8 and also took the words small and large; here any number
        // passes, and a word falls back to 4.
        List<Item> found = page(matches, number(q.get("start"), 0), number(q.get("rsz"), 4));
        StringBuilder json = new StringBuilder("{\"responseData\":{\"results\":[");
        for (Item item : found) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"title\":").append(quote(item.title));
            if (kind.equals("image")) {
                json.append(",\"url\":").append(quote(base + "/img/" + item.id + ".jpg"))
                    .append(",\"tbUrl\":").append(quote(base + "/tb/" + item.id + ".jpg"))
                    .append(",\"width\":\"").append(item.width).append("\",\"height\":\"").append(item.height).append('"');
            } else if (kind.equals("video")) {
                json.append(",\"tbUrl\":").append(quote(base + "/tb/" + item.id + ".jpg"))
                    .append(",\"playUrl\":").append(quote(base + "/watch?v=" + item.id + "&feature=search&autoplay=1"));
            } else {
                json.append(",\"content\":").append(quote(item.content))
                    .append(",\"location\":").append(quote(item.location))
                    .append(",\"publisher\":").append(quote(item.publisher))
                    .append(",\"publishedDate\":").append(quote(item.date))
                    .append(",\"signedRedirectUrl\":").append(quote(base + "/news/" + item.id + ".html"));
                if (item.hasImage())
                    json.append(",\"image\":{\"tbUrl\":").append(quote(base + "/tb/" + item.id + ".jpg")).append('}');
            }
            json.append('}');
        }
        // Google's API also sent a cursor with the page list and estimated result count inside
        // responseData; this reply has only the results.
        return json.append("]},\"responseDetails\":null,\"responseStatus\":200}").toString();
    }

    static String bing(Map<String, String> q, String base) {
        String size = q.getOrDefault("Image.Filters", "").replace("Size:", "");
        Set<String> sizes = size.equals("Small") ? Set.of("small") : size.equals("Medium") ? Set.of("medium")
                : size.equals("Large") ? Set.of("large", "xlarge", "xxlarge", "huge") : null;
        List<Item> found = page(search("image", q.getOrDefault("Query", ""), sizes),
                number(q.get("Image.Offset"), 0), number(q.get("Image.Count"), 10));
        // Bing's replies also gave Total and Offset, and each result the source page Url, file
        // size and thumbnail dimensions; here there are only the title, media URL, size and
        // thumbnail URL.
        StringBuilder json = new StringBuilder("{\"SearchResponse\":{\"Version\":\"2.0\",\"Image\":{\"Results\":[");
        for (Item item : found) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"Title\":").append(quote(item.title))
                .append(",\"MediaUrl\":").append(quote(base + "/img/" + item.id + ".jpg"))
                .append(",\"Width\":").append(item.width).append(",\"Height\":").append(item.height)
                .append(",\"Thumbnail\":{\"Url\":").append(quote(base + "/tb/" + item.id + ".jpg")).append("}}");
        }
        return json.append("]}}}").toString();
    }

    static String baidu(Map<String, String> q, String base) {
        String word = q.getOrDefault("word", "");
        List<Item> found = page(search("image", word, null), number(q.get("pn"), 0), number(q.get("rn"), BAIDU_PAGE));
        StringBuilder html = new StringBuilder("<html><head><title>").append(word).append("</title></head><body>")
                .append("<script>var imgdata = {\"queryEnc\":").append(quote(URLEncoder.encode(word, Charset.forName("GBK")))).append(",\"data\":[");
        for (Item item : found) {
            if (html.charAt(html.length() - 1) == '}') html.append(',');
            html.append("{\"objURL\":").append(quote(base + "/img/" + item.id + ".jpg"))
                .append(",\"fromURL\":").append(quote(base + "/news/" + item.id + ".html"))
                .append(",\"width\":").append(item.width).append(",\"height\":").append(item.height)
                .append(",\"fromPageTitle\":").append(quote(item.title)).append('}');
        }
        return html.append("]};</script></body></html>").toString();
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** A plain JPEG in the item's own colour, at its size or as a thumbnail. */
    static byte[] jpeg(Item item, boolean thumbnail) throws IOException {
        int w = item.width, h = item.height;
        if (thumbnail) {
            double scale = 160.0 / Math.max(w, h);
            w = Math.max(1, (int) Math.round(w * scale));
            h = Math.max(1, (int) Math.round(h * scale));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((item.id * 0.137f) % 1f, 0.6f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String type, String body, Charset charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
