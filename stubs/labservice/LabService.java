package labservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the lab's web service, which can't be had here: a small HTTP server (NanoHTTPD,
 * which keeps the case of header names as ApiManager needs) on 127.0.0.1 that serves the calls ApiManager makes (shared/SERVICE.md) from the data in stubs/lab-data.json,
 * and keeps the fields and samples posted to it while it runs. launch() points ApiManager.URL at it
 * through the planttissueplus.url system property.
 */
public class LabService extends NanoHTTPD {
    private static final String BARCODE_IN_USE = "This barcode is in use. Generate a new barcode.";

    /** The lists served by GET, by path, and their names in the data file. */
    private static final Map<String, String> LISTS = new HashMap<>();
    static {
        LISTS.put("SoilGrowers", "growers");
        LISTS.put("SoilFarms", "farms");
        LISTS.put("SoilFields", "fields");
        LISTS.put("PlantCrops", "crops");
        LISTS.put("PlantStageOfGrowth", "stages");
        LISTS.put("PlantVarieties", "varieties");
        LISTS.put("PlantPackages", "packages");
    }

    private static LabService running;

    private JsonObject data;
    private JsonArray samples;
    private final Map<String, String> tokens = new HashMap<>();
    private final String url;

    private LabService() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
        url = "http://127.0.0.1:" + getListeningPort() + "/";
    }

    /**
     * Starts the service once and sets the app's URL to it; each call gives it back its data as in
     * the file (stubs.data, or stubs/lab-data.json) with no samples stored, as a fresh start would.
     */
    public static synchronized LabService launch() throws IOException {
        if (running == null) {
            running = new LabService();
            System.setProperty("planttissueplus.url", running.url);
        }
        String file = System.getProperty("stubs.data", "stubs/lab-data.json");
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            JsonObject data = new Gson().fromJson(reader, JsonObject.class);
            synchronized (running) {
                running.data = data;
                running.samples = new JsonArray();
            }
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

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/api/", "");
        boolean post = Method.POST.equals(session.getMethod());
        JsonObject body = post ? readBody(session) : null;

        if (body == null && post) {
            return send(400, error("The body is not JSON.", "BAD_REQUEST"));
        } else if (post && path.equals("Auth")) {
            return login(body);
        } else if (!tokens.containsKey(session.getHeaders().get("x-auth-token"))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json", "");
        } else if (!post && LISTS.containsKey(path)) {
            return send(200, data.get(LISTS.get(path)));
        } else if (post && path.equals("SoilFields")) {
            return addField(body);
        } else if (post && path.equals("PlantSample")) {
            return addSample(body);
        } else {
            return send(404, error("Not found: " + path, "NOT_FOUND"));
        }
    }

    private Response login(JsonObject auth) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").equals(auth.get("username"))
                    && user.get("password").equals(auth.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("username").getAsString());
                Response response = send(200, new JsonObject());
                response.addHeader("X-Auth-Token", token);
                response.addHeader("X-PlantTissuePlus-Suffix", user.get("suffix").getAsString());
                return response;
            }
        }
        return send(401, error("Invalid username or password.", "UNAUTHORIZED"));
    }

    private Response addField(JsonObject field) {
        long id = 0;
        for (JsonElement element : data.getAsJsonArray("fields")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsLong());
        }
        field.addProperty("id", id + 1);
        data.getAsJsonArray("fields").add(field);
        Response response = send(201, field);
        response.addHeader("Location", url + "api/SoilFields/" + (id + 1));
        return response;
    }

    private Response addSample(JsonObject sample) {
        JsonElement barcode = sample.get("barcode");
        if (barcode == null || barcode.isJsonNull() || barcode.getAsString().isEmpty()) {
            return send(400, error("The sample has no barcode.", "NO_BARCODE"));
        }
        if (sample.get("packageID") == null || sample.get("packageID").isJsonNull()) {
            return send(400, error("The sample has no package.", "NO_PACKAGE"));
        }
        for (JsonElement stored : samples) {
            if (stored.getAsJsonObject().get("barcode").equals(barcode)) {
                return send(409, error(BARCODE_IN_USE, "BARCODE_IN_USE"));
            }
        }
        samples.add(sample);
        JsonObject answer = new JsonObject();
        answer.add("barcode", barcode);
        return send(201, answer);
    }

    /** The posted JSON object, or null when the body is not one. */
    private static JsonObject readBody(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
            return new Gson().fromJson(files.get("postData"), JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        error.addProperty("errCode", code);
        return error;
    }

    private static Response send(int status, JsonElement body) {
        return newFixedLengthResponse(Response.Status.lookup(status), "application/json", body.toString());
    }
}
