// Stand-in for the internet-radio portal: sessions, location/genre menus, paged station lists,
// text search, station details (mode7), play lists (mode14), logos and streams, served from
// the catalogue stubs/data/stations.csv on http://127.0.0.1:18080/portal.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class PortalStandIn {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/portal";
    static final String CATALOGUE = "stubs/data/stations.csv";
    static final int PAGE = 20;

    record Station(String id, String title, String locId, String loc, String genreId, String genre,
                   String codec, int bitrate, String url, boolean hasLogo) {
        String logo() { return hasLogo ? BASE + "/logo/" + id + ".png" : null; }
        String logoXml() { return hasLogo ? "<logo>" + esc(logo()) + "</logo>" : ""; }
    }

    /** Form fields of every /portal/menu request received, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** Replies that a test puts in place of the catalogue's, by "rm" (e.g. an odd play list). */
    public final Map<String, String> replies = new java.util.concurrent.ConcurrentHashMap<>();
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private final List<Station> stations = new ArrayList<>(); // sorted by title
    private final Map<String, Station> byId = new HashMap<>();
    private HttpServer server;

    public static PortalStandIn start() throws IOException {
        PortalStandIn p = new PortalStandIn();
        p.load();
        p.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        p.server.createContext("/portal/session", p::session);
        p.server.createContext("/portal/menu", p::menu);
        p.server.createContext("/portal/logo/", p::logo);
        p.server.createContext("/portal/stream/", p::stream);
        p.server.start();
        return p;
    }

    public void stop() { server.stop(0); }

    public void invalidateSessions() { sessions.clear(); }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Portal stand-in listening on " + BASE);
    }

    private void load() throws IOException {
        boolean header = true;
        for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (header) { header = false; continue; }
            String[] f = line.split(",", -1);
            Station s = new Station(f[0], f[1], f[2], f[3], f[4], f[5], f[6], Integer.parseInt(f[7]), f[8],
                    f.length < 10 || !f[9].equals("none"));
            stations.add(s);
            byId.put(s.id(), s);
        }
        stations.sort(Comparator.comparing(s -> s.title().toLowerCase(Locale.ROOT)));
    }

    // ---- handlers ----

    private void session(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String id = UUID.randomUUID().toString();
        sessions.add(id);
        send(ex, 200, "text/plain", id);
    }

    private void menu(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(q);
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "POST only"); return; }
        if (q.get("session") == null || !sessions.contains(q.get("session"))) {
            send(ex, 401, "text/plain", "invalid session"); return;
        }
        String rm = String.valueOf(q.get("rm"));
        if (replies.containsKey(rm)) { send(ex, 200, "text/plain", replies.get(rm)); return; }
        try {
            switch (rm) {
                case "stationlist" -> stationList(ex, q);
                case "search/station/text" -> {
                    String needle = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                    List<Station> hits = stations.stream()
                            .filter(s -> s.title().toLowerCase(Locale.ROOT).contains(needle)).toList();
                    send(ex, 200, "text/xml", stationListXml(filterAndPage(hits, q)));
                }
                case "mode7" -> {
                    Station s = byId.get(q.get("dmenuid"));
                    if (s == null) { send(ex, 404, "text/plain", "unknown station"); return; }
                    send(ex, 200, "text/xml", "<station>" + s.logoXml() + "<url>"
                            + esc("command=play;data=" + s.id()) + "</url></station>");
                }
                case "mode14" -> {
                    Station s = byId.get(q.get("data"));
                    if (!"play".equals(q.get("command"))) { send(ex, 400, "text/plain", "unknown command"); return; }
                    if (s == null) { send(ex, 404, "text/plain", "unknown station"); return; }
                    send(ex, 200, "text/plain", "#EXTM3U\n#EXTTITLE:" + s.title() + "\n"
                            + (s.hasLogo() ? "#EXTALBUMARTURL:" + s.logo() + "\n" : "") + s.url());
                }
                default -> send(ex, 404, "text/plain", "unknown rm");
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", "bad number");
        }
    }

    private void stationList(HttpExchange ex, Map<String, String> q) throws IOException {
        String list = String.valueOf(q.get("list"));
        if (list.equals("locations") || list.equals("genres")) {
            boolean loc = list.equals("locations");
            Map<String, List<Station>> groups = new TreeMap<>();
            Map<String, String> names = new HashMap<>();
            for (Station s : stations) {
                String id = loc ? s.locId() : s.genreId();
                names.put(id, loc ? s.loc() : s.genre());
                groups.computeIfAbsent(id, k -> new ArrayList<>()).add(s);
            }
            List<String[]> rows = new ArrayList<>(); // {title, xml}
            String prefix = loc ? "STATIONLIST_LOCATION." : "STATIONLIST_GENRE.";
            for (var g : groups.entrySet()) {
                rows.add(new String[]{names.get(g.getKey()), "<item type=\"menu\" id=\"" + esc(g.getKey())
                        + "\" token=\"" + esc(prefix + g.getKey()) + "\"><title>" + esc(names.get(g.getKey()))
                        + "</title><loadstring>Loading " + g.getValue().size() + " stations</loadstring></item>"});
            }
            if (!loc) {
                for (Station s : featured()) {
                    rows.add(new String[]{s.title(), "<item type=\"station\" id=\"" + esc(s.id()) + "\" token=\"STATION."
                            + esc(s.id()) + "\"><title>" + esc(s.title()) + "</title></item>"});
                }
            }
            rows.sort(Comparator.comparing(r -> r[0].toLowerCase(Locale.ROOT)));
            send(ex, 200, "text/xml", "<menu>" + rows.stream().map(r -> r[1]).collect(Collectors.joining()) + "</menu>");
        } else if (list.equals("stations")) {
            String loc = blankToNull(q.get("location")), genre = blankToNull(q.get("genre"));
            if ((loc != null && stations.stream().noneMatch(s -> s.locId().equals(loc)))
                    || (genre != null && stations.stream().noneMatch(s -> s.genreId().equals(genre)))) {
                send(ex, 404, "text/plain", "unknown location or genre"); return;
            }
            List<Station> picked = stations.stream()
                    .filter(s -> loc == null || s.locId().equals(loc))
                    .filter(s -> genre == null || s.genreId().equals(genre)).toList();
            send(ex, 200, "text/xml", stationListXml(filterAndPage(picked, q)));
        } else {
            send(ex, 404, "text/plain", "unknown list");
        }
    }

    /** Featured stations: the first three rows of the catalogue file (ids 1, 2, 3). */
    private List<Station> featured() {
        return List.of("1", "2", "3").stream().map(byId::get).filter(Objects::nonNull).toList();
    }

    private List<Station> filterAndPage(List<Station> in, Map<String, String> q) {
        String codec = blankToNull(q.get("codec"));
        int minBitrate = parseInt(q.get("min_bitrate"), 0);
        int start = Math.max(0, parseInt(q.get("start"), 0));
        int count = Math.max(0, Math.min(PAGE, parseInt(q.get("count"), PAGE)));
        List<Station> out = in.stream()
                .filter(s -> codec == null || (codec.startsWith("-")
                        ? !s.codec().equalsIgnoreCase(codec.substring(1)) : s.codec().equalsIgnoreCase(codec)))
                .filter(s -> s.bitrate() >= minBitrate).toList();
        return out.subList(Math.min(start, out.size()), Math.min(start + count, out.size()));
    }

    private String stationListXml(List<Station> list) {
        StringBuilder b = new StringBuilder("<station-list>");
        for (Station s : list) {
            b.append("<station id=\"").append(esc(s.id())).append("\">").append(s.logoXml())
             .append("<data><stream><title>").append(esc(s.title())).append("</title><url>")
             .append(esc(s.url())).append("</url><codec>").append(esc(s.codec())).append("</codec><bitrate>")
             .append(s.bitrate()).append("</bitrate></stream></data></station>");
        }
        return b.append("</station-list>").toString();
    }

    private void logo(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/portal/logo/".length());
        Station s = name.endsWith(".png") ? byId.get(name.substring(0, name.length() - 4)) : null;
        if (s == null) { send(ex, 404, "text/plain", "unknown logo"); return; }
        // Hue spread by the golden ratio so neighbouring ids get clearly different colours.
        float hue = (float) ((Integer.parseInt(s.id()) * 0.618033988749895) % 1.0);
        // Every logo is a flat 48 by 48 square whose colour depends only on the numeric station
        // id, not a picture of the station.
        int rgb = java.awt.Color.HSBtoRGB(hue, 0.75f, 0.9f);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private void stream(HttpExchange ex) throws IOException {
        Station s = byId.get(ex.getRequestURI().getPath().substring("/portal/stream/".length()));
        if (s == null) { send(ex, 404, "text/plain", "unknown stream"); return; }
        // An MPEG frame header followed by a little silence: enough for the url to be reachable.
        byte[] audio = new byte[64];
        audio[0] = (byte) 0xFF; audio[1] = (byte) 0xFB; audio[2] = (byte) 0x90; audio[3] = 0x64;
        // The 64 bytes go out once with a fixed length and the exchange then ends, whereas a live
        // radio stream keeps sending audio for as long as the client listens.
        send(ex, 200, "audio/mpeg", audio);
    }

    // ---- helpers ----

    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String blankToNull(String s) { return s == null || s.isEmpty() ? null : s; }

    static int parseInt(String s, int dflt) { return s == null || s.isEmpty() ? dflt : Integer.parseInt(s.trim()); }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
