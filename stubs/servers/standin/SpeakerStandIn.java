// Stand-in for the network speaker: a TCP server on 127.0.0.2:43000 speaking the app's framed
// command protocol (see MCCommunicationManager), announced over mDNS as _raop._tcp with am=AMS1.
// Identity, initial state and presets come from stubs/data/speaker-presets.txt.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class SpeakerStandIn {
    static final String DATA_FILE = "stubs/data/speaker-presets.txt";
    static final String HOST = "127.0.0.2";
    static final int PORT = 43000;
    static final String TYPE = "_raop._tcp.local.";
    static final byte[] NONE = new byte[0];
    static final int NAME = 0, URI = 1, ART = 2;
    // commands come in get/set pairs ordered uri, name, artwork (0x08.. for presets, 0x12.. for the station)
    static final int[] FIELD = {URI, NAME, ART};

    public final String name, mac;
    public volatile int volume, bass, currentPreset, source, apdTimeout, modeIndex, mimeType, playing;
    public volatile String stationName, stationUri, stationArtwork;
    public final String[] presetNames = new String[11], presetUris = new String[11], presetArtworks = new String[11];
    public final List<byte[]> eqRows = new CopyOnWriteArrayList<>();
    // When set, each reply leaves in two TCP segments, the second 200 ms after the first.
    public volatile boolean splitReplies;

    // The exact bytes the app sent; the public String fields above mirror them.
    private final byte[][][] presets = new byte[11][][];
    private byte[][] station = {NONE, NONE, NONE};

    private ServerSocket server;
    private JmDNS jmdns;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private SpeakerStandIn() throws IOException {
        Map<String, String> keys = load();
        name = keys.getOrDefault("name", "Speaker");
        mac = keys.getOrDefault("mac", "000000000000");
        applyKeys(keys);
    }

    public static SpeakerStandIn start() throws IOException {
        SpeakerStandIn s = new SpeakerStandIn();
        s.server = new ServerSocket();
        s.server.setReuseAddress(true);
        s.server.bind(new InetSocketAddress(HOST, PORT));
        Thread t = new Thread(s::acceptLoop, "speaker-accept");
        t.setDaemon(true);
        t.start();
        s.jmdns = JmDNS.create(InetAddress.getByName(HOST), "speaker-" + s.mac.toLowerCase());
        s.announce();
        return s;
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket c : connections) {
            try { c.close(); } catch (IOException ignored) { }
        }
        unannounce();
        // JmDNS needs about 8 s in all to send its goodbyes and close; a later start() relies on that.
        try { jmdns.close(); } catch (IOException ignored) { }
    }

    public synchronized void reset() {
        try {
            applyKeys(load());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void announce() throws IOException {
        jmdns.registerService(ServiceInfo.create(TYPE, mac + "@" + name, PORT, 0, 0, Map.of("am", "AMS1")));
    }

    public void unannounce() {
        jmdns.unregisterAllServices();
    }

    public static void main(String[] args) throws Exception {
        SpeakerStandIn s = start();
        System.out.println("Speaker stand-in \"" + s.name + "\" (" + s.mac + ") listening on " + HOST + ":" + PORT
                + ", announced as " + s.mac + "@" + s.name + "." + TYPE);
        Thread.sleep(Long.MAX_VALUE);
    }

    // Reads the data file: key=value lines are returned, '|' lines fill presets 0..10 in order.
    private Map<String, String> load() throws IOException {
        Map<String, String> keys = new HashMap<>();
        int n = 0;
        for (String line : Files.readAllLines(Path.of(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.contains("|")) {
                if (n > 10) continue;
                String[] p = line.split("\\|", -1);
                presets[n++] = new byte[][] {bytes(p[0]), bytes(p.length > 1 ? p[1] : ""), bytes(p.length > 2 ? p[2] : "")};
            } else if (line.contains("=")) {
                keys.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        while (n <= 10) presets[n++] = new byte[][] {NONE, NONE, NONE};
        return keys;
    }

    private synchronized void applyKeys(Map<String, String> k) {
        volume = num(k, "volume");
        bass = num(k, "bass");
        source = num(k, "source");
        apdTimeout = num(k, "apd");
        modeIndex = num(k, "mode");
        mimeType = num(k, "mime");
        playing = num(k, "playing");
        currentPreset = num(k, "preset");
        station = presets[Math.min(Math.max(currentPreset, 0), 10)].clone();
        eqRows.clear();
        splitReplies = false;
        mirror();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                connections.add(c);
                Thread t = new Thread(() -> serve(c), "speaker-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // One request frame in (2-byte big-endian length, command, data), one reply out per frame.
    private void serve(Socket c) {
        try (c) {
            c.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] payload = handle(frame);
                int len = 2 + payload.length;
                byte[] reply = new byte[2 + len];
                reply[0] = (byte) (len >> 8);
                reply[1] = (byte) len;
                reply[2] = (byte) 0xff;
                reply[3] = 0x01;
                System.arraycopy(payload, 0, reply, 4, payload.length);
                int first = splitReplies ? Math.min(5, reply.length) : reply.length;
                out.write(reply, 0, first);
                out.flush();
                if (first < reply.length) {
                    Thread.sleep(200);
                    out.write(reply, first, reply.length - first);
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the app closed the connection (or stop() did)
        } finally {
            connections.remove(c);
        }
    }

    synchronized byte[] handle(byte[] frame) {
        if (frame.length == 0) return NONE;
        int cmd = frame[0] & 0xff;
        byte[] d = Arrays.copyOfRange(frame, 1, frame.length);
        int v = d.length > 0 ? d[0] & 0xff : -1;
        boolean preset = v >= 0 && v <= 10;
        byte[] out = NONE;
        switch (cmd) {
            case 0x02 -> out = one(volume);
            case 0x03 -> { if (v >= 0) volume = v; }
            case 0x06 -> out = one(bass);
            case 0x07 -> { if (v >= 0) bass = v; }
            case 0x08, 0x0a, 0x0c -> { if (preset) out = presets[v][FIELD[(cmd - 0x08) / 2]]; }
            case 0x09, 0x0b, 0x0d -> {
                if (preset) presets[v][FIELD[(cmd - 0x09) / 2]] = Arrays.copyOfRange(d, 1, d.length);
            }
            case 0x0e -> out = one(currentPreset);
            case 0x0f -> {
                if (preset) { currentPreset = v; station = presets[v].clone(); playing = 1; }
            }
            case 0x10 -> out = one(source);
            case 0x11 -> { if (v >= 0) source = v; }
            case 0x12, 0x14, 0x16 -> out = station[FIELD[(cmd - 0x12) / 2]];
            case 0x13, 0x15, 0x17 -> {
                station[FIELD[(cmd - 0x13) / 2]] = d;
                if (cmd == 0x13 && d.length > 0) playing = 1;
            }
            case 0x18 -> { if (preset) presets[v] = station.clone(); }
            case 0x19 -> playing = 0;
            case 0x1a -> playing = 1;
            case 27 -> out = one(playing);
            case 28 -> { if (v >= 0) mimeType = v; }
            case 29 -> { if (v >= 0) apdTimeout = v; }
            case 30 -> out = one(apdTimeout);
            case 31 -> { if (v >= 0) modeIndex = v; }
            case 32 -> out = one(modeIndex);
            case 0xde -> {
                eqRows.add(d);
                while (eqRows.size() > 2) eqRows.remove(0);
            }
            default -> { }
        }
        mirror();
        return out;
    }

    // Refreshes the public String fields from the stored bytes (decoded as the app decodes them).
    private void mirror() {
        for (int i = 0; i <= 10; i++) {
            presetNames[i] = str(presets[i][NAME]);
            presetUris[i] = str(presets[i][URI]);
            presetArtworks[i] = str(presets[i][ART]);
        }
        stationName = str(station[NAME]);
        stationUri = str(station[URI]);
        stationArtwork = str(station[ART]);
    }

    private static byte[] one(int value) { return new byte[] {(byte) value}; }
    private static byte[] bytes(String s) { return s.getBytes(Charset.defaultCharset()); }
    private static String str(byte[] b) { return new String(b, Charset.defaultCharset()); }
    private static int num(Map<String, String> k, String key) { return Integer.parseInt(k.getOrDefault(key, "0")); }
}
