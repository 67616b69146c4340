// Stand-in for the product registration server: takes the form-encoded registration POST on
// http://127.0.0.1:18081/register and answers with an HTML page holding an "alert alert-success"
// or "alert alert-error" block, deciding from its own checks and the serials it already holds.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistrationStandIn {
    static final String[] FIELDS = {"Title", "FirstName", "Surname", "Email", "Password",
            "Country", "Product", "SerialNumber", "PurchaseDate"};

    /** Registrations accepted, in order. */
    public final List<Map<String, String>> accepted = Collections.synchronizedList(new ArrayList<>());
    /** Fields of every POST, accepted or not. */
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    private RegistrationStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        server.createContext("/register", this::handle);
    }

    public static RegistrationStandIn start() throws IOException {
        RegistrationStandIn s = new RegistrationStandIn();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parse(body);
            posts.add(form);
            String error = check(form);
            String div = error == null
                    ? "<div class=\"alert alert-success\">Thank you, your product is registered.</div>"
                    : "<div class=\"alert alert-error\">" + escape(error) + "</div>";
            byte[] out = ("<html><body>" + div + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /** Returns null when accepted (and records it), otherwise the reason. */
    private String check(Map<String, String> form) {
        for (String f : FIELDS) {
            String v = form.get(f);
            if (v == null || v.isEmpty()) return "Missing field: " + f;
        }
        if (!form.get("Email").contains("@")) return "Bad email address: " + form.get("Email");
        String product = form.get("Product");
        if (!product.equals("311") && !product.equals("312")) return "Unknown product: " + product;
        synchronized (accepted) {
            String serial = form.get("SerialNumber");
            for (Map<String, String> r : accepted) {
                if (serial.equals(r.get("SerialNumber"))) return "Serial number " + serial + " is already registered.";
            }
            accepted.add(form);
        }
        return null;
    }

    static Map<String, String> parse(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Registration stand-in listening on http://127.0.0.1:18081/register");
    }
}
