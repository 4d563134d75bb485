// Stand-in for the JSON-RPC location (LBS) service that utils/jsonrpc (LocationServiceRepository) asks with "GetLocation": it locates the base stations it is sent in its own small table and answers their signal-weighted centroid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Start: {@code bash build/lbs.sh <port>} (or {@code java stubs/standin/LbsServer.java <port>}), or in a
 * test {@code new LbsServer(0)}. Binds 127.0.0.1; the app is pointed at it by the GhostPrefs setting
 * LBS_SERVICE_URL = {@link #getUrl()}.
 * <p>
 * A POST is a JSON-RPC 2.0 request. "GetLocation" takes params {"is_command": bool, "basestations":
 * [{"mcc","mnc","lac","cid","rssi",...}]}; the stations found in {@link #STATIONS} are averaged,
 * each weighted by its received power (10^(rssi/10)), and the result is
 * {"geopoint": {"lat", "lon", "range"}, "provider": "lbs-standin"} (range in metres: the weighted mean
 * of the stations' ranges). With no known station the result has no geopoint. Other methods get
 * error -32601, unreadable requests -32700.
 */
public class LbsServer {

    /** The stations this service knows: mcc, mnc, lac, cid, latitude, longitude, range (m). */
    public static final double[][] STATIONS = {
            {250, 1, 7701, 10101, 55.7558, 37.6176, 1500},
            {250, 1, 7701, 10102, 55.7652, 37.6050, 1200},
            {250, 1, 7701, 10103, 55.7480, 37.6320, 1800},
            {250, 1, 7702, 20201, 55.8087, 37.8362, 2000},
            {250, 1, 7702, 20202, 55.8150, 37.8200, 2500},
            {250, 2, 9001, 30301, 59.9343, 30.3351, 1500},
            {250, 2, 9001, 30302, 59.9400, 30.3150, 1500},
    };

    private final HttpServer server;

    public LbsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to store in LBS_SERVICE_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/LBS/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Object id = null;
        String answer;
        try {
            // A batch (a JSON array of requests) fails this cast and is answered -32700, whereas
            // JSON-RPC 2.0 accepts batches and answers them with an array.
            Map<?, ?> request = (Map<?, ?>) new Json(body).value();
            id = request.get("id");
            if (!"GetLocation".equals(request.get("method"))) {
                answer = "\"error\":{\"code\":-32601,\"message\":\"Method not found\"}";
            } else {
                Map<?, ?> params = (Map<?, ?>) request.get("params");
                answer = "\"result\":" + locate((List<?>) params.get("basestations"));
            }
        } catch (RuntimeException e) {
            // Every failure lands here, so valid JSON whose params or basestations are missing or
            // of the wrong type also gets -32700; JSON-RPC 2.0 keeps -32700 for unparsable JSON
            // and uses -32600 (invalid request) or -32602 (invalid params) for such cases.
            answer = "\"error\":{\"code\":-32700,\"message\":\"Parse error\"}";
        }
        System.out.println("LBS " + body + " -> " + answer);
        // A reply is always sent, with id null when the request had none; under JSON-RPC 2.0 a
        // request without an id is a notification and gets no response.
        reply(exchange, "{\"jsonrpc\":\"2.0\",\"id\":" + Json.write(id) + "," + answer + "}");
    }

    /** The weighted centroid of the known stations as a GetLocation result. */
    static String locate(List<?> stations) {
        double sumW = 0, lat = 0, lon = 0, range = 0;
        for (Object o : stations) {
            Map<?, ?> s = (Map<?, ?>) o;
            double[] known = find(num(s.get("mcc")), num(s.get("mnc")), num(s.get("lac")), num(s.get("cid")));
            if (known == null) {
                continue;
            }
            double w = Math.pow(10, num(s.get("rssi")) / 10.0);
            sumW += w;
            lat += w * known[4];
            lon += w * known[5];
            range += w * known[6];
        }
        if (sumW == 0) {
            return "{\"provider\":\"lbs-standin\"}";
        }
        return String.format(Locale.ROOT, "{\"geopoint\":{\"lat\":%.6f,\"lon\":%.6f,\"range\":%d},\"provider\":\"lbs-standin\"}",
                lat / sumW, lon / sumW, Math.round(range / sumW));
    }

    private static double[] find(double mcc, double mnc, double lac, double cid) {
        for (double[] s : STATIONS) {
            if (s[0] == mcc && s[1] == mnc && s[2] == lac && s[3] == cid) {
                return s;
            }
        }
        return null;
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON for the requests: objects, arrays, strings, numbers, true/false/null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("at " + i);
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        ch = s.charAt(i++);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
            return String.valueOf(o);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8026;
        LbsServer server = new LbsServer(port);
        System.out.println("LBS service stand-in on " + server.getUrl() + " (set LBS_SERVICE_URL to it), "
                + STATIONS.length + " stations known");
    }
}
