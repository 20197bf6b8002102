// Stand-in for the app's servers (server info, login and subscriptions, version and channel lists,
// messages, TV guide, channel logos, help page, and the live/DVR stream servers), which cannot be
// had here. A JDK-only program of its own, serving HTTPS on this machine:
//   java stubs/server/StandInServer.java [data-dir] [keystore.p12] [port]
// (defaults: stubs/server/data, target/stub-server/server.p12, 18443). The key pair is made by the
// build (tools/android-resources.sh). Every answer is computed from the request, the clock and the
// data files; the licence answers always refuse.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** Segment length in seconds, and how far back the DVR window reaches. */
    static final int TD = 6;
    static final int WINDOW_SECONDS = 3 * 60 * 60;
    static final int SEGMENT_PACKETS = 100;

    final Path data;
    final String host;

    StandInServer(Path data, String host) {
        this.data = data;
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        String keystore = args.length > 1 ? args[1] : "target/stub-server/server.p12";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 18443;

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer app = new StandInServer(data, "127.0.0.1:" + port);
        server.createContext("/", exchange -> {
            try {
                app.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                app.send(exchange, 500, "text/plain", new byte[0]);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in server on https://" + app.host + " serving " + data.toAbsolutePath());
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/serverinfo")) {
            json(ex, read("serverinfo.json").trim().replace("{host}", host).replace("{time}", String.valueOf(now())));
        } else if (path.equals("/login")) {
            String action = field(body, "action");
            if (action.equals("query_subs")) {
                // Not subscribed: the licence server never grants anything.
                json(ex, "{\"action\":\"query_subs\",\"status\":0,\"expired\":1,\"expirydate\":\"0\",\"pexpirydate\":\"0\","
                        + "\"did\":\"" + md5(field(body, "uid")).substring(0, 8).toUpperCase() + "\",\"agent\":0,\"mainroomuid\":\"\"}");
            } else {
                json(ex, refusal(action));
            }
        } else if (path.equals("/subscription")) {
            json(ex, refusal(field(body, "action")));
        } else if (path.equals("/version")) {
            String xml = read("version.xml").replace("{host}", host).replace("{version}", channelsVersion());
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/channels.xml") || path.equals("/message") || path.equals("/help")) {
            String file = path.equals("/message") ? "message.xml" : path.equals("/help") ? "help.html" : "channels.xml";
            String text = read(file).replace("{info}", escape(q.getOrDefault("info", "")));
            send(ex, 200, (file.endsWith("html") ? "text/html" : "text/xml") + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/images/") || path.startsWith("/conf/images/")) {
            Path file = data.resolve(path.replaceFirst("^/(conf/)?", "")).normalize();
            if (file.startsWith(data) && Files.isRegularFile(file))
                send(ex, 200, "image/png", Files.readAllBytes(file));
            else
                send(ex, 404, "text/plain", new byte[0]);
        } else if (path.startsWith("/app/") && path.endsWith(".apk")) {
            // An update archive, unsigned: whether the device installs it is the device's part.
            send(ex, 200, "application/vnd.android.package-archive",
                    zip("AndroidManifest.xml", ("<manifest package=\"tv.euroturk.uyaniktvbox\" />").getBytes(StandardCharsets.UTF_8)));
        } else if (path.equals("/tvguide")) {
            send(ex, 200, "application/zip", zip("tvguide.xml", guide().getBytes(StandardCharsets.UTF_8)));
        } else if (path.equals("/play")) {
            json(ex, play(q));
        } else if (path.equals("/playlist")) {
            json(ex, playlist(q.getOrDefault("stream", "")));
        } else if (path.startsWith("/dvr/") && path.endsWith(".ts")) {
            segment(ex, path);
        } else if (path.equals("/sc")) {
            // Always names a server: this one, as server 0.
            json(ex, "{\"sip\":\"" + host + "\",\"si\":0,\"sleeptime\":60}");
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    static String refusal(String action) {
        return "{\"action\":\"" + action + "\",\"status\":-5,\"expired\":1,\"expirydate\":\"0\",\"pexpirydate\":\"0\"}";
    }

    /** The channels of channels.xml as [Name, ChName, Subs]. */
    List<String[]> channels() throws IOException {
        List<String[]> list = new ArrayList<>();
        Matcher m = Pattern.compile("<Channel>(.*?)</Channel>", Pattern.DOTALL).matcher(read("channels.xml"));
        while (m.find())
            list.add(new String[]{element(m.group(1), "Name"), element(m.group(1), "ChName"), element(m.group(1), "Subs")});
        return list;
    }

    String channelsVersion() throws IOException {
        return element(read("channels.xml"), "Version");
    }

    String play(Map<String, String> q) throws Exception {
        String channel = q.getOrDefault("channel", "");
        String uid = q.containsKey("mainroomuid") ? q.get("mainroomuid") : q.getOrDefault("uid", "");
        String t = q.getOrDefault("t", "");
        if (!md5("uid" + uid + "ch" + channel + "t" + t).equals(q.get("token")))
            return "{\"status\":-2,\"message\":\"Geçersiz istek.\"}";
        for (String[] ch : channels()) {
            if (!ch[1].equals(channel))
                continue;
            if (ch[2].equalsIgnoreCase("YES") && !q.containsKey("subs"))
                return "{\"status\":-1,\"message\":\"" + ch[1] + " yalnızca abonelere açıktır.\"}";
            String sid = md5(uid + channel + now()).substring(0, 12);
            return "{\"status\":0,\"message\":\"\",\"url\":\"/playlist?stream=" + channel + "&sid=" + sid + "\",\"server\":\""
                    + host.substring(0, host.indexOf('.')) + "\",\"sid\":\"" + sid + "\",\"si\":0,\"external\":0,\"dvr\":0,"
                    + "\"playlist\":" + playlist(channel) + "}";
        }
        return "{\"status\":-3,\"message\":\"Kanal bulunamadı.\"}";
    }

    /** The stream's window: segment n holds seconds [n*TD, (n+1)*TD) of the epoch. */
    static String playlist(String stream) {
        long now = now();
        long end = now / TD;
        long start = end - WINDOW_SECONDS / TD;
        return "{\"time\":" + now + ",\"td\":" + TD + ",\"start\":" + start + ",\"end\":" + end + ",\"stream\":\"" + stream
                + "\",\"totalDuration\":" + (end - start) * TD + "}";
    }

    /** A segment is MPEG-TS packets whose payload names the stream and the segment number. */
    void segment(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        long n = Long.parseLong(parts[3].substring(0, parts[3].length() - 3));
        long end = now() / TD;
        if (n > end || n < end - WINDOW_SECONDS / TD) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] label = (parts[2] + "/" + n).getBytes(StandardCharsets.UTF_8);
        // Each 188-byte packet holds only the 0x47 sync byte and, from byte 4, the stream/segment
        // label; every other byte stays zero. So these segments carry no audio or video, unlike a
        // live stream server's segments, which hold encoded media.
        byte[] out = new byte[188 * SEGMENT_PACKETS];
        for (int p = 0; p < SEGMENT_PACKETS; p++) {
            out[p * 188] = 0x47;
            System.arraycopy(label, 0, out, p * 188 + 4, Math.min(label.length, 184));
        }
        send(ex, 200, "video/mp2t", out);
    }

    /**
     * Programs of each channel from programs.txt, one an hour, from six hours before the current
     * hour to a day after it.
     */
    String guide() throws IOException {
        List<String> names = Files.readAllLines(data.resolve("programs.txt"), StandardCharsets.UTF_8);
        long hour = now() / 3600 * 3600;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<TVGuide>\n");
        int c = 0;
        for (String[] ch : channels()) {
            xml.append("<Channel><Name>").append(escape(ch[0])).append("</Name>\n");
            for (int h = -6; h <= 24; h++) {
                String name = names.get(Math.floorMod(c + (int) ((hour / 3600) + h), names.size()));
                xml.append("<Program><unixtime>").append(hour + h * 3600L).append("</unixtime><ProgramName>")
                        .append(escape(name)).append("</ProgramName></Program>\n");
            }
            xml.append("</Channel>\n");
            c++;
        }
        return xml.append("</TVGuide>\n").toString();
    }

    static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    String read(String file) throws IOException {
        return Files.readString(data.resolve(file), StandardCharsets.UTF_8);
    }

    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** A string field of a flat JSON request. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
