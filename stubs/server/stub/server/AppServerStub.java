// Stand-in for the app's API server and the push token server, for tests (127.0.0.1 only).
package stub.server;

import app.util.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServerStub {

    public static final String DATA_FILE = "stubs/server/store_data.json";
    private static final String API = "/api/v1/app/";

    private final JSONObject data;
    private final HttpServer server;
    private final List<Map.Entry<String, Map<String, String>>> forms = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();

    private AppServerStub(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServerStub start(int port) throws IOException {
        return start(port, DATA_FILE);
    }

    public static AppServerStub start(int port, String dataPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
        try {
            return new AppServerStub(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataPath, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last form posted to a path ending with pathEnding, or null. */
    public synchronized Map<String, String> lastForm(String pathEnding) {
        for (int n = forms.size() - 1; n >= 0; n--) {
            if (forms.get(n).getKey().endsWith(pathEnding)) {
                return forms.get(n).getValue();
            }
        }
        return null;
    }

    /** Tokens the push server received, in order. */
    public synchronized List<String> pushTokens() {
        return new ArrayList<>(tokens);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String form = new String(body, StandardCharsets.UTF_8);
            String answer = null;
            try {
                if (path.startsWith("/push/") && path.endsWith("/tokens")) {
                    answer = pushToken(new String(body, Charset.forName("EUC-KR")));
                } else if (path.equals(API + "init_code.php")) {
                    answer = initCode(path, parse(form));
                } else if (path.equals(API + "near_store.php")) {
                    answer = nearStore(parse(exchange.getRequestURI().getRawQuery()));
                } else if (path.equals(API + "location_permission.php") || path.equals(API + "register_token.php")) {
                    answer = signedForm(path, parse(form));
                }
            } catch (JSONException | RuntimeException e) {
                answer = result("500");
            }
            // An unknown path (answer still null) gets a 404.
            byte[] bytes = (answer == null ? result("404") : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private String initCode(String path, Map<String, String> form) throws JSONException {
        record(path, form);
        String appId = form.get("app_id");
        String appKey = form.get("app_key");
        if (!signed(form.get("sig"), appId, appKey, form.get("time"))) {
            return result("401");
        }
        JSONObject app = data.getJSONObject("apps").optJSONObject(appId);
        if (app == null || !appKey.equals(app.optString("app_key", null))) {
            return result("404");
        }
        return new JSONObject(app.getJSONObject("config").toString()).put("result", "200").toString();
    }

    private String nearStore(Map<String, String> query) throws JSONException {
        double lon;
        double lat;
        try {
            lon = Double.parseDouble(query.get("lon"));
            lat = Double.parseDouble(query.get("lat"));
        } catch (NullPointerException | NumberFormatException e) {
            return result("400");
        }
        if (!Double.isFinite(lon) || !Double.isFinite(lat)) {
            return result("400");
        }
        JSONArray stores = data.getJSONArray("stores");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int n = 0; n < stores.length(); n++) {
            JSONObject store = stores.getJSONObject(n);
            double distance = Math.pow(store.getDouble("lon") - lon, 2) + Math.pow(store.getDouble("lat") - lat, 2);
            if (distance < best) {
                best = distance;
                nearest = store;
            }
        }
        return nearest == null ? result("404") : new JSONObject().put("result", "200").put("store", nearest).toString();
    }

    private String signedForm(String path, Map<String, String> form) {
        if (!signed(form.get("sig"), form.get("email"), form.get("gcc_id"), form.get("time"))) {
            return result("401");
        }
        record(path, form);
        return result("200");
    }

    private synchronized String pushToken(String json) {
        try {
            String token = new JSONObject(json).optString("token", "");
            if (!token.isEmpty()) {
                tokens.add(token);
                return "{\"header\":{\"isSuccessful\":true,\"resultCode\":0,\"resultMessage\":\"SUCCESS\"}}";
            }
        } catch (JSONException e) {
            // not JSON: no token either
        }
        return "{\"header\":{\"isSuccessful\":false,\"resultCode\":400,\"resultMessage\":\"no token\"}}";
    }

    private static boolean signed(String sig, String first, String second, String time) {
        return sig != null && first != null && second != null && time != null
                && sig.equals(CryptoUtil.hash(first + "|" + second + "|" + time));
    }

    private synchronized void record(String path, Map<String, String> form) {
        forms.add(new AbstractMap.SimpleImmutableEntry<>(path, Collections.unmodifiableMap(form)));
    }

    private static String result(String code) {
        return "{\"result\":\"" + code + "\"}";
    }

    /** Decodes url-encoded form text or a query string. */
    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
