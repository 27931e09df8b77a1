package labservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the lab's web service, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves the calls ApiManager makes (shared/SERVICE.md) from the data in stubs/lab-data.json,
 * and keeps the fields and samples posted to it while it runs. start() points ApiManager.URL at it
 * through the planttissueplus.url system property.
 */
public class LabService {
    public static final String BARCODE_IN_USE = "This barcode is in use. Generate a new barcode.";

    private static LabService running;

    private final JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();
    private final JsonArray samples = new JsonArray();
    private final HttpServer server;
    private final String url;

    private LabService(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the service once (reading stubs.data, or stubs/lab-data.json) and sets the app's URL to it. */
    public static synchronized LabService start() throws IOException {
        if (running == null) {
            String file = System.getProperty("stubs.data", "stubs/lab-data.json");
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                running = new LabService(new Gson().fromJson(reader, JsonObject.class));
            }
            System.setProperty("planttissueplus.url", running.url);
        }
        return running;
    }

    /** The samples stored so far, as posted. */
    public synchronized JsonArray samples() {
        return samples;
    }

    /** Drops every token given out, so that the next call without a new login answers 403. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        boolean post = "POST".equals(exchange.getRequestMethod());
        JsonObject body = post ? readBody(exchange) : null;

        if (post && path.equals("Auth")) {
            login(exchange, body);
        } else if (!tokens.containsKey(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
            send(exchange, 403, error("Not authorized.", "FORBIDDEN"));
        } else if (!post && path.equals("SoilGrowers")) {
            send(exchange, 200, data.get("growers"));
        } else if (!post && path.equals("SoilFarms")) {
            send(exchange, 200, data.get("farms"));
        } else if (!post && path.equals("SoilFields")) {
            send(exchange, 200, data.get("fields"));
        } else if (!post && path.equals("PlantCrops")) {
            send(exchange, 200, data.get("crops"));
        } else if (!post && path.equals("PlantStageOfGrowth")) {
            send(exchange, 200, data.get("stages"));
        } else if (!post && path.equals("PlantVarieties")) {
            send(exchange, 200, data.get("varieties"));
        } else if (!post && path.equals("PlantPackages")) {
            send(exchange, 200, data.get("packages"));
        } else if (post && path.equals("SoilFields")) {
            addField(exchange, body);
        } else if (post && path.equals("PlantSample")) {
            addSample(exchange, body);
        } else {
            send(exchange, 404, error("Not found: " + path, "NOT_FOUND"));
        }
    }

    private void login(HttpExchange exchange, JsonObject auth) throws IOException {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").equals(auth.get("username"))
                    && user.get("password").equals(auth.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("username").getAsString());
                exchange.getResponseHeaders().add("X-Auth-Token", token);
                exchange.getResponseHeaders().add("X-PlantTissuePlus-Suffix", user.get("suffix").getAsString());
                send(exchange, 200, new JsonObject());
                return;
            }
        }
        send(exchange, 401, error("Invalid username or password.", "UNAUTHORIZED"));
    }

    private void addField(HttpExchange exchange, JsonObject field) throws IOException {
        long id = 0;
        for (JsonElement element : data.getAsJsonArray("fields")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsLong());
        }
        field.addProperty("id", id + 1);
        data.getAsJsonArray("fields").add(field);
        exchange.getResponseHeaders().add("Location", url + "api/SoilFields/" + (id + 1));
        send(exchange, 201, field);
    }

    private void addSample(HttpExchange exchange, JsonObject sample) throws IOException {
        JsonElement barcode = sample.get("barcode");
        if (barcode == null || barcode.isJsonNull() || barcode.getAsString().isEmpty()) {
            send(exchange, 400, error("The sample has no barcode.", "NO_BARCODE"));
            return;
        }
        if (sample.get("packageID") == null || sample.get("packageID").isJsonNull()) {
            send(exchange, 400, error("The sample has no package.", "NO_PACKAGE"));
            return;
        }
        for (JsonElement stored : samples) {
            if (stored.getAsJsonObject().get("barcode").equals(barcode)) {
                send(exchange, 409, error(BARCODE_IN_USE, "BARCODE_IN_USE"));
                return;
            }
        }
        samples.add(sample);
        JsonObject answer = new JsonObject();
        answer.add("barcode", barcode);
        send(exchange, 201, answer);
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = new Gson().fromJson(reader, JsonObject.class);
            return body == null ? new JsonObject() : body;
        }
    }

    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        error.addProperty("errCode", code);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
