/*
 * Talks to the plant tissue web service over Apache HttpClient and Gson, and caches reference
 * lists, fields, queued samples and profiles in the "ApiManager" SharedPreferences and in
 * PreferenceUtils. All authenticated calls go through getJSON/postJSON, which send the static
 * HEADERS map, so a successful login must come first to put the token into it. A 403 response
 * triggers one silent re-login with the stored credentials and a single retry; a second 403 opens
 * LoginFragment. Failures come back as JSON strings carrying an "errorMessage" key, which callers
 * detect by parsing into a map. Offline, fields get negative ids and samples are queued by
 * barcode. updateField and the two submit methods later push those fields and move queued samples
 * onto the server id.
 */
package welrino.com.planttissueplus.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

import welrino.com.planttissueplus.LoginFragment;
import welrino.com.planttissueplus.PlantTissuePlusActivity;
import welrino.com.planttissueplus.model.Auth;
import welrino.com.planttissueplus.model.Crop;
import welrino.com.planttissueplus.model.Farm;
import welrino.com.planttissueplus.model.Field;
import welrino.com.planttissueplus.model.Grower;
import welrino.com.planttissueplus.model.Profile;
import welrino.com.planttissueplus.model.Response;
import welrino.com.planttissueplus.model.Sample;
import welrino.com.planttissueplus.model.StageOfGrowth;
import welrino.com.planttissueplus.model.Variety;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

public class ApiManager {
    /**
     * Endpoints are formed by plain concatenation, for example URL + "api/PlantCrops", so any
     * override through the system property must end with a slash.
     */
    public static final String URL = System.getProperty("planttissueplus.url", "https://service.example/");
    private static final String TAG = "ApiManager";
    // how samples' dates are sent, by submitSample and submitAllSamples alike
    private static final String SAMPLE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Static, so every ApiManager instance shares it. login adds Authorization and X-Auth-Token to
     * it, and the token then stays for the life of the process and goes out with every request
     * that passes HEADERS.
     */
    private static final Map<String, String> HEADERS = new HashMap<String, String>();
    static{HEADERS.put("platform", "android");HEADERS.put("version", "1.0.26");}
    /**
     * Used for preferences and connectivity checks. goToLogin casts it to PlantTissuePlusActivity,
     * so it must be that activity whenever a request can end in a second 403.
     */
    private Context context = null;

    public ApiManager(Context context){
        this.context = context;
    }


    /**
     * Entry point for GET requests; allows one re-authentication retry.
     */
    private String getJSON(String url, Map<String, String> headers) throws Exception {
        return getJSON(url, headers, true);
    }

    /**
     * Reads the whole body before checking the status, so error responses can hand their own text
     * back to the caller. Returns a JSON string in every non-exception case and rethrows network
     * exceptions after logging them.
     */
    private String getJSON(String url, Map<String, String> headers, boolean retry) throws Exception {
        StringBuilder sb = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse r = null;

        // A null map sends the request with no extra headers.
        if(headers != null){
            for(String key : headers.keySet()){
                get.setHeader(key, headers.get(key));
            }
        }
        try{
            r = client.execute(get);

            final int status = r.getStatusLine().getStatusCode();

            InputStream in = r.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            while((line = reader.readLine()) != null) sb.append(line);

            // 200 returns the body. The first 403 re-authenticates and repeats once with retry
            // false, so at most two requests are made. A second 403 opens the login screen. Any
            // other status returns the body if there is one; otherwise it returns a synthetic
            // error, so a 500 with an empty body yields {"errorMessage":"Uknown Error: 500"}.
            if(status == 200){
                // Success
                return sb.toString();
            }else if(status == 403 && retry){
                // Callers pass the static HEADERS map itself, so the token that reAuthenticate
                // writes into it is already present in the repeated request.
                reAuthenticate();
                return getJSON(url, headers, false);
            }else if(status == 403){
                goToLogin();
                return "{\"errorMessage\":\"Uknown Error: "+status+"\"}";
            }else{
                if(sb.toString().length() != 0 && !sb.toString().isEmpty())
                    return sb.toString();
                else
                    return "{\"errorMessage\":\"Uknown Error: "+status+"\"}";
            }
        }catch(ClientProtocolException e){
            // Logged and rethrown so the public caller decides how to report the failure.
            Log.e(TAG, "CPE", e);
            throw e;
        }catch(IOException e){
            Log.e(TAG, "IO Error", e);
            throw e;
        }
    }


    /**
     * Builds an Auth from the USERNAME and PASSWORD preferences and calls login, which refreshes
     * HEADERS on success. Exceptions are swallowed, so a failed re-login simply lets the retried
     * request receive 403 again and fall through to goToLogin.
     */
    private void reAuthenticate(){
        Auth auth = new Auth();
        String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
        String password = PreferenceUtils.getPrefString(context, Prefs.PASSWORD);
        auth.setUsername(username);
        auth.setPassword(password);
        try {
            login(auth);
        } catch (Exception e) {}

    }

    /**
     * Replaces the current screen with LoginFragment without adding to the back stack (the two
     * false flags passed to replaceFragment).
     */
    private void goToLogin(){
        ((PlantTissuePlusActivity) context).replaceFragment(new LoginFragment(), false, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, LoginFragment.LOGIN);
    }


    private String postJSON(String url, String json, Map<String, String> headers) throws Exception {
        return postJSON(url, json, headers, true);
    }

    /**
     * Same retry and 403 handling as getJSON, but 201 also counts as success and the body is sent
     * as JSON. For other statuses, a non-empty body without "errorMessage" is replaced by the
     * synthetic error. Callers can therefore rely on the errorMessage key for every non-2xx
     * result.
     */
    private String postJSON(String url, String json, Map<String, String> headers, boolean retry) throws Exception {
        StringBuilder sb = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        HttpResponse r = null;

        if(headers != null){
            for(String key : headers.keySet()){
                post.setHeader(key, headers.get(key));
            }
        }

        try{
            // The serialized object becomes the request entity with an explicit application/json
            // content type.
            StringEntity data = new StringEntity(json);
            data.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(data);

            r = client.execute(post);

            final int status = r.getStatusLine().getStatusCode();

            InputStream in = r.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            while((line = reader.readLine()) != null) sb.append(line);

            if(status == 200 || status == 201){
                // Success
                return sb.toString();
            }else if(status == 403 && retry){
                reAuthenticate();
                return postJSON(url, json, headers, false);
            }else if(status == 403){
                goToLogin();
                return "{\"errorMessage\":\"Uknown Error: "+status+"\"}";
            }else{
                if(sb.toString().length() != 0 && !sb.toString().isEmpty()){
                    // Example: a 400 with body "Bad Request" becomes {"errorMessage":"Uknown
                    // Error: 400"}, while a 400 whose body already holds an errorMessage is passed
                    // through unchanged.
                    if(sb.toString().indexOf("errorMessage") < 0)
                        return "{\"errorMessage\":\"Uknown Error: "+status+"\"}";
                    else
                        return sb.toString();
                }else
                    return "{\"errorMessage\":\"Uknown Error: "+status+"\"}";
            }
        }catch(ClientProtocolException e){
            e.printStackTrace();
            throw e;
        }catch(IOException e){
            Log.e(TAG, "IO Error", e);
            throw e;
        }
    }

    /**
     * Posts the credentials directly instead of through postJSON, so it sends no HEADERS and a 403
     * here does not loop back into reAuthenticate. Returns true only on 200/201 and false for any
     * other status without reading the body. Network exceptions are rethrown.
     */
    public boolean login(Auth auth) throws Exception{
        StringBuilder sb = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL+"api/Auth");
        HttpResponse r = null;

        Gson gson = new Gson();
        String json = gson.toJson(auth);

        try{
            StringEntity data = new StringEntity(json);
            data.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(data);
            r = client.execute(post);


            final int status = r.getStatusLine().getStatusCode();

            if(status == 200 || status == 201){
                //save headers for requests
                Header[] headers = r.getAllHeaders();
                // Header names are matched with exact case. The token is stored twice, once as a
                // Bearer Authorization value and once raw, and the suffix header is persisted to
                // preferences.
                for(Header header : headers){
                    if(header.getName().equals("X-Auth-Token")){
                        HEADERS.put("Authorization", "Bearer "+header.getValue());
                        HEADERS.put("X-Auth-Token", header.getValue());
                    }
                    if(header.getName().equals("X-PlantTissuePlus-Suffix")){
                        PreferenceUtils.setPrefString(context, Prefs.SUFFIX, header.getValue());
                    }
                }
                return true;
            }


        }catch(ClientProtocolException e){
            e.printStackTrace();
            throw e;
        }catch(IOException e){
            Log.e(TAG, "IO Error", e);
            throw e;
        }
        return false;
    }


    /**
     * Gets a list of all available Crops
     * Also caches them for future use
     */
    public Response<List<Crop>> getCrops() throws Exception {
        // Fetches the crop list and caches the raw JSON under "CROPS", the key getLocalCrops
        // reads. If the server returns an error object instead of an array, the Gson list parse
        // throws before the cache is touched, so the previous cache survives.
        String url = URL + "api/PlantCrops";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<Crop>>(){}.getType();
        List<Crop> crops = new Gson().fromJson(json, type);
        // commit() writes synchronously, so the cache is on disk before the response is returned.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("CROPS", json).commit();
        return new Response<List<Crop>>(crops);
    }

    /**
     * Gets a list of all available Packages
     * Also caches them for future use
     */
    public Response<List<welrino.com.planttissueplus.model.Package>> getPackages() throws Exception {
        // Same fetch-parse-cache sequence as getCrops, stored under "PACKAGE" for
        // getLocalPackages.
        String url = URL + "api/PlantPackages";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<welrino.com.planttissueplus.model.Package>>(){}.getType();
        List<welrino.com.planttissueplus.model.Package> packages = new Gson().fromJson(json, type);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("PACKAGE", json).commit();
        return new Response<List<welrino.com.planttissueplus.model.Package>>(packages);
    }

    /**
     * Gets a list of all available Varieties
     * Also caches them for future use
     */
    public Response<List<Variety>> getVarieties() throws Exception {
        // Same sequence, stored under "VARIETY"; saveLocalVarieties and getLocalVarieties share
        // this key.
        String url = URL + "api/PlantVarieties";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<Variety>>(){}.getType();
        List<Variety> varieties = new Gson().fromJson(json, type);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("VARIETY", json).commit();
        return new Response<List<Variety>>(varieties);
    }

    /**
     * Fetches growers and caches them under "GROWERS" for getLocalGrowers.
     */
    public Response<List<Grower>> getSoilGrowers() throws Exception {
        String url = URL + "api/SoilGrowers";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<Grower>>(){}.getType();
        List<Grower> growers = new Gson().fromJson(json, type);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("GROWERS", json).commit();
        return new Response<List<Grower>>(growers);
    }

    public Response<List<Farm>> getFarms() throws Exception {
        // Cached under "FARMS"; getFarmsByGrowerID filters this cached list later.
        String url = URL + "api/SoilFarms";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<Farm>>(){}.getType();
        List<Farm> farms = new Gson().fromJson(json, type);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("FARMS", json).commit();
        return new Response<List<Farm>>(farms);
    }

    /**
     * Unlike the other fetchers, this one merges the server list with fields created offline and
     * rewrites "FIELDS" with the union. Server dates are parsed with an explicit pattern.
     */
    public Response<List<Field>> getFields() throws Exception {
        String url = URL + "api/SoilFields";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<Field>>(){}.getType();
        List<Field> fields = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, type);

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        // The old cache must be read before it is overwritten below, or offline fields would be
        // lost.
        String localFieldsList = prefs.getString("FIELDS", "[]");
        List<Field> localFields = new Gson().fromJson(localFieldsList, type);
        // keep only the fields that were created offline (negative ids)
        Iterator<Field> it = localFields.iterator();
        while (it.hasNext()) {
            Field field = it.next();
            // Positive ids came from the server and are replaced by the fresh server copy;
            // negative and zero ids are kept. Example: cache [12, -1700000000000] and server [12,
            // 15] give [12, 15, -1700000000000].
            if (field.getId()>0) {
                it.remove();
            }
        }
        fields.addAll(localFields);

        // Written with a default Gson, matching the default Gson every other reader of "FIELDS"
        // uses.
        prefs.edit().putString("FIELDS", new Gson().toJson(fields)).commit();

        return new Response<List<Field>>(fields);
    }

    /**
     * Cached under "STAGE_OF_GROWTH", the list allStageOfGrowthByCropName filters.
     */
    public Response<List<StageOfGrowth>> getPlantStageOfGrowth() throws Exception {
        String url = URL + "api/PlantStageOfGrowth";
        String json = getJSON(url, HEADERS);

        Type type = new TypeToken<Map<String, String>>(){}.getType();
        try{
            new Gson().fromJson(json, type);
        }catch(Exception e){}
        type = new TypeToken<List<StageOfGrowth>>(){}.getType();
        List<StageOfGrowth> stageOfGrowth = new Gson().fromJson(json, type);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("STAGE_OF_GROWTH", json).commit();
        return new Response<List<StageOfGrowth>>(stageOfGrowth);
    }

    /**
     * Online, it first pushes any offline field the sample points to, then posts the sample and
     * drops it from the user's queue. Offline, it stores the sample in that queue keyed by barcode
     * and returns a NOT_ONLINE error.
     */
    public Response<Sample> submitSample(Sample sample) throws Exception {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        //do we have internet?
        if (networkInfo != null && networkInfo.isConnected()) {
            // A negative field id marks a field created offline by addField, which the server does
            // not know yet.
            if(sample.getFieldID() < 0){
                Long localFieldID = sample.getFieldID();
                Response<Field> r = updateField(localFieldID);
                if(!r.success()){
                    return new Response<Sample>(r.getError());
                }
                // The sample now carries the server-assigned id from the Location header that
                // updateField parsed.
                sample.setFieldID(r.getItem().getId());

                // the local field is gone now, so queued samples on it take its new id
                Type queueType = new TypeToken<HashMap<String, Sample>>(){}.getType();
                String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
                // The queue is stored per user under username + JSON_UNSUBMITTED_SAMPLES as a
                // barcode-to-sample map; every sample in it that points at the old local id is
                // moved to the new id.
                Map<String, Sample> queued = new Gson().fromJson(PreferenceUtils.getPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES), queueType);
                if (queued != null) {
                    for (Sample s : queued.values())
                        if (localFieldID.equals(s.getFieldID())) s.setFieldID(sample.getFieldID());
                    PreferenceUtils.setPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES, new Gson().toJson(queued, queueType));
                }
            }

            String url = URL + "api/PlantSample";
            // The same date pattern is used by submitAllSamples, so both paths send dates
            // identically.
            Gson gson = new GsonBuilder().setDateFormat(SAMPLE_DATE_FORMAT).create();
            String json = gson.toJson(sample);
            json = postJSON(url, json, HEADERS);

            Type type = new TypeToken<Map<String, String>>(){}.getType();

            Map<String, String> errorMessage = new Gson().fromJson(json, type);
            // Error detection follows the errorMessage convention of postJSON; the Error model is
            // built from the same JSON.
            if(errorMessage != null && errorMessage.get("errorMessage") != null){
                return new Response<Sample>(
                        new Gson().fromJson(json, welrino.com.planttissueplus.model.Error.class));
            }

            type = new TypeToken<HashMap<String, Sample>>(){}.getType();
            String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
            String savedJson = PreferenceUtils.getPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES);
            // After a successful post, the sample's barcode entry is removed from the queue. If no
            // queue existed, the map is null and the string "null" is stored, which later reads
            // also parse back to null.
            Map<String, Sample> saved = new Gson().fromJson(savedJson, type);
            if (saved != null)
                saved.remove(sample.getBarcode());
            PreferenceUtils.setPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES, new Gson().toJson(saved, type));

        } else {

            Type type = new TypeToken<HashMap<String, Sample>>(){}.getType();
            String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
            String json = PreferenceUtils.getPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES);
            Map<String, Sample> samples = null;

            if(json != null){
                samples = new Gson().fromJson(json, type);
            }else{
                samples = new HashMap<String, Sample>();
            }

            if (samples == null) samples = new HashMap<String, Sample>();

            welrino.com.planttissueplus.model.Error error = new welrino.com.planttissueplus.model.Error();

            // The barcode is the queue key, so a sample without one can be neither sent nor
            // queued.
            if (sample.getBarcode() == null) {
                error.setErrorMessage("Cannot submit or save.  Sample has invalid barcode.");
                return new Response<Sample>(error);
            }
            // Queuing a barcode that is already queued replaces the earlier sample.
            samples.put(sample.getBarcode(), sample);

            PreferenceUtils.setPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES, new Gson().toJson(samples, type));

            // The sample is saved even though an error is returned; callers tell "queued" apart
            // from a real failure by the NOT_ONLINE code.
            error.setErrorMessage("Not Online.  Sample has been added to queue.");
            error.setErrCode("NOT_ONLINE");

            return new Response<Sample>(error);
        }

        // Returns the caller's own object, with its field id possibly updated, rather than
        // anything parsed from the server reply.
        return new Response<Sample>(sample);
    }

    /**
     * Posts every queued sample for the current user and returns how many failed. Connectivity is
     * not checked here: each network exception is caught per sample and counted. Entries that are
     * accepted or rejected as "barcode in use" leave the queue, and the rest stay for the next
     * call.
     */
    public int submitAllSamples() {
        Type type = new TypeToken<HashMap<String, Sample>>(){}.getType();
        String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
        String savedJson = PreferenceUtils.getPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES);

        int errors = 0;

        Map<String, Sample> saved = new Gson().fromJson(savedJson, type);
        // With no stored queue, nothing is sent and zero failures are reported.
        if (saved == null)
                return 0;

        Gson gson = new GsonBuilder().setDateFormat(SAMPLE_DATE_FORMAT).create();
        Iterator<Map.Entry<String, Sample>> it = saved.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Sample> pair = it.next();
            Sample sample = pair.getValue();
            // A sample whose offline field cannot be pushed is counted and left queued with its
            // negative id.
            if(sample.getFieldID() < 0){
                Long localFieldID = sample.getFieldID();
                Response<Field> r = updateField(localFieldID);
                if(!r.success()){
                    errors++;
                    continue;
                }
                // updateField removes the local field from the cache, so other queued samples must
                // move to the new id now, or their later lookups would find nothing. Changing
                // values while iterating entrySet does not alter the map structure.
                sample.setFieldID(r.getItem().getId());
                // the local field is gone now, so the other samples on it take its new id
                for (Sample other : saved.values())
                    if (localFieldID.equals(other.getFieldID())) other.setFieldID(r.getItem().getId());
            }
            try {
                String url = URL + "api/PlantSample";
                String json = gson.toJson(sample);
                json = postJSON(url, json, HEADERS);

                Type responseType = new TypeToken<Map<String, String>>(){}.getType();

                // When the body parses to null, for example an empty string, neither branch below
                // runs: the sample stays queued and is not counted as an error.
                Map<String, String> errorMessage = new Gson().fromJson(json, responseType);

                if(errorMessage != null && errorMessage.get("errorMessage") == null){
                    it.remove(); // avoids a ConcurrentModificationException
                }else if(errorMessage != null){
                    // The server already holds a sample with this barcode, so the entry is dropped
                    // rather than retried forever.
                    if("This barcode is in use. Generate a new barcode.".equals(errorMessage.get("errorMessage")))
                        it.remove();
                    else
                        errors++;
                    Log.d("SUBMIT",errorMessage.get("errorMessage"));
                }

            } catch (Exception e) {
                // log the error, count it and move on to the next sample
                Log.d("SUBMIT", e.getMessage(), e);
                // Failures of any kind leave the entry in the map for a later attempt.
                errors++;
            }
        }

        // Written once after the loop, persisting both the removals and the remapped field ids.
        PreferenceUtils.setPrefString(context, username + Prefs.JSON_UNSUBMITTED_SAMPLES, new Gson().toJson(saved, type));

        return errors;
    }


    /**
     * Online, it posts the field and, on success, returns the caller's object unchanged; the
     * server id is not read and "FIELDS" is not updated here. Offline, it gives the field a
     * negative time-based id, for example time 1700000000000 becomes id -1700000000000, and
     * appends it to the "FIELDS" cache.
     */
    public Response<Field> addField(Field field) throws Exception {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        //do we have internet?
        if (networkInfo != null && networkInfo.isConnected()) {
            String url = URL + "api/SoilFields";
            String json = new Gson().toJson(field);
            json = postJSON(url, json, HEADERS);

            Type type = new TypeToken<Map<String, String>>(){}.getType();

            Map<String, String> errorMessage = new Gson().fromJson(json, type);
            if(errorMessage != null && errorMessage.get("errorMessage") != null){
                // The error body is parsed with the same date pattern the field responses use.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                return new Response<Field>(
                        gson.fromJson(json, welrino.com.planttissueplus.model.Error.class));
            }

            return new Response<Field>(field);

        } else {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
            String localFieldsList = prefs.getString("FIELDS", "[]");
            Type type = new TypeToken<List<Field>>(){}.getType();
            List<Field> localFields = new Gson().fromJson(localFieldsList, type);

            field.setId(System.currentTimeMillis() * -1); //make id negative to make it obvious it came from local storage
            localFields.add(field);

            // getFields later keeps this entry because its id is not positive, and updateField
            // finds it by this id.
            prefs.edit().putString("FIELDS", new Gson().toJson(localFields, type)).commit();

            return new Response<Field>(field);
        }

    }

    /**
     * Overwrites the "VARIETY" cache with the given list, the same key getVarieties writes and
     * getLocalVarieties reads.
     */
    public void saveLocalVarieties(List<Variety> varieties) {
        Type type = new TypeToken<List<Variety>>(){}.getType();
        String json = new Gson().toJson(varieties, type);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString("VARIETY", json).commit();
    }

    /**
     * Adds a locally stored field to the database using a normal POST
     * and reads the id of the newly created record from the
     * 'location' header of the response.
     *
     * @param fieldId id of the locally stored field
     */
    public Response<Field> updateField(Long fieldId) {
        // Allows one re-authentication retry, like getJSON and postJSON.
        return updateField(fieldId, true);
    }


    /**
     * Finds the local field with the given id, posts it without an id so the server assigns one,
     * and takes the new id from the Location header. On success it deletes the local copy and
     * reloads "FIELDS". Every exception, including a null foundField when no id matches, becomes
     * an ERROR_SAVE_FIELD response instead of propagating.
     */
    public Response<Field> updateField(Long fieldId, boolean retry) {
        try {
            // Add field to database using normal POST method.
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
            String localFieldsList = prefs.getString("FIELDS", "[]");
            Type type = new TypeToken<List<Field>>(){}.getType();
            List<Field> localFields = new Gson().fromJson(localFieldsList, type);
            Field foundField = null;
            // The loop runs to the end, so if two local fields share the id, the last one is used.
            // Long values are compared with equals.
            for (Field f : localFields) {
                Log.d("FIELDS","L:"+f.getId()+" S:"+(fieldId));
                if (f.getId().equals(fieldId)) {
                    foundField = f;
                }
            }
            // With a null id, default Gson leaves the id out of the JSON, so the server creates a
            // new record.
            foundField.setId(null);
            StringBuilder sb = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(URL+"api/SoilFields");
            HttpResponse r = null;

            if(HEADERS != null){
                for(String key : HEADERS.keySet()){
                    post.setHeader(key, HEADERS.get(key));
                }
            }

            String json = "";

            try{
                StringEntity data = new StringEntity(new Gson().toJson(foundField));
                data.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(data);
                r = client.execute(post);

                final int status = r.getStatusLine().getStatusCode();

                InputStream in = r.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;

                while((line = reader.readLine()) != null) sb.append(line);

                // Same status rules as postJSON. After a second 403, json stays empty and
                // execution continues to the Location lookup below.
                if(status == 200 || status == 201){
                    // Success
                    json = sb.toString();
                }else if(status == 403 && retry){
                    reAuthenticate();
                    return updateField(fieldId, false);
                }else if(status == 403){
                    goToLogin();
                }else{
                    if(sb.toString().length() != 0 && !sb.toString().isEmpty()){
                        json = sb.toString();
                    }else{
                        json = "{\"errorMessage\":\"Uknown Error: "+status+"\"}";
                    }
                }

                //find the id from the location header
                Header[] headers = r.getAllHeaders();
                // Header names are matched case-insensitively; if several match, the last one
                // wins.
                String locationHeader = "";
                for(int i=0;i<headers.length;i++){
                    if(headers[i].getName().equalsIgnoreCase("location"))
                        locationHeader = headers[i].getValue();
                }
                // the id is the last path segment of the location
                locationHeader = locationHeader.substring(locationHeader.lastIndexOf("/")+1, locationHeader.length());
                if(!locationHeader.isEmpty())
                    foundField.setId(Long.parseLong(locationHeader));
                else if(json.indexOf("errorMessage") < 0)
                    json = "{\"errorMessage\":\"Uknown Error: "+status+"\"}";

            }catch(ClientProtocolException e){
                e.printStackTrace();
                throw e;
            }catch(IOException e){
                Log.e(TAG, "IO Error", e);
                throw e;
            }

            Type errorType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> errorMessage = new Gson().fromJson(json, errorType);
            // An error body wins even if a Location header already set the id.
            if(errorMessage != null && errorMessage.get("errorMessage") != null){

                return new Response<Field>(
                        new Gson().fromJson(json, welrino.com.planttissueplus.model.Error.class));
            }

            // Removes the posted field from the local list and saves it, so the negative-id entry
            // no longer exists once the server holds the field.
            localFields.remove(foundField);
            prefs.edit().putString("FIELDS", new Gson().toJson(localFields, type)).commit();

            // Reloads the server fields, now including this one, and merges the remaining offline
            // fields into "FIELDS". An exception here is also turned into the ERROR_SAVE_FIELD
            // response.
            getFields();
            return new Response<Field>(foundField);
        } catch (Exception e) {
            // Network, parse and lookup failures all collapse into this single error code.
            welrino.com.planttissueplus.model.Error error = new welrino.com.planttissueplus.model.Error();
            error.setErrorMessage("Could not save field.");
            error.setErrCode("ERROR_SAVE_FIELD");

            return new Response<Field>(error);
        }
    }

    /**
     * Returns the cached growers, or an empty list when getSoilGrowers has never stored any.
     */
    public List<Grower> getLocalGrowers() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);

        String localValue = prefs.getString("GROWERS", "[]");
        Type localType = new TypeToken<List<Grower>>(){}.getType();
        return new Gson().fromJson(localValue, localType);
    }

    /**
     * Reads what getPlantStageOfGrowth cached; an empty list if nothing was fetched.
     */
    public List<StageOfGrowth> getLocalStageOfGrowth() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);

        String localValue = prefs.getString("STAGE_OF_GROWTH", "[]");
        Type localType = new TypeToken<List<StageOfGrowth>>(){}.getType();
        return new Gson().fromJson(localValue, localType);
    }

    /**
     * Reads the "VARIETY" cache written by getVarieties or saveLocalVarieties.
     */
    public List<Variety> getLocalVarieties() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);

        String localValue = prefs.getString("VARIETY", "[]");
        Type localType = new TypeToken<List<Variety>>(){}.getType();
        return new Gson().fromJson(localValue, localType);
    }

    /**
     * Reads the "PACKAGE" cache written by getPackages.
     */
    public List<welrino.com.planttissueplus.model.Package> getLocalPackages() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);

        String localValue = prefs.getString("PACKAGE", "[]");
        Type localType = new TypeToken<List<welrino.com.planttissueplus.model.Package>>(){}.getType();
        return new Gson().fromJson(localValue, localType);
    }

    /**
     * Reads the "CROPS" cache written by getCrops.
     */
    public List<Crop> getLocalCrops() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);

        String localValue = prefs.getString("CROPS", "[]");
        Type localType = new TypeToken<List<Crop>>(){}.getType();
        return new Gson().fromJson(localValue, localType);
    }

    /**
     * Filters the cached farms to one grower. Farms without a grower id are dropped, and a null
     * growerID argument matches nothing.
     */
    public List<Farm> getFarmsByGrowerID(Long growerID) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);

        String localValue = prefs.getString("FARMS", "[]");
        Type localType = new TypeToken<List<Farm>>(){}.getType();
        List<Farm> localFarms = new Gson().fromJson(localValue, localType);

        Iterator<Farm> iterator = localFarms.iterator();
        while (iterator.hasNext()) {
            Farm farm = iterator.next();
            if ((farm.getGrowerID() == null) || (!farm.getGrowerID().equals(growerID)))
                iterator.remove();
        }

        return localFarms;
    }

    /**
     * Works on the "FIELDS" cache, so the result includes offline fields with negative ids
     * alongside server fields.
     */
    public List<Field> allFieldsByFarmID(Long farmID) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        String json = prefs.getString("FIELDS", "[]");
        Type type = new TypeToken<List<Field>>() {}.getType();
        List<Field> fields = new Gson().fromJson(json, type);

        Iterator<Field> iterator = fields.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (!field.getFarmID().equals(farmID))
                iterator.remove();
        }

        return fields;
    }

    /**
     * A null crop name returns Collections.emptyList(), which is immutable, so callers must not
     * add to the result.
     */
    public List<StageOfGrowth> allStageOfGrowthByCropName(String cropName) {
        if (cropName == null)
            return Collections.emptyList();

        List<StageOfGrowth> stageOfGrowths = getLocalStageOfGrowth();
        Iterator<StageOfGrowth> iterator = stageOfGrowths.iterator();
        while (iterator.hasNext()) {
            StageOfGrowth stageOfGrowth = iterator.next();

            // Both sides are lowercased, so "Corn" and "corn" match.
            if (stageOfGrowth.getCropName().toLowerCase().equals(cropName.toLowerCase()))
                continue;

            iterator.remove();
        }

        return stageOfGrowths;
    }


    /**
     * Clears the per-sample parts of the caller's own object before storing it. It then appends
     * the profile to the current user's list under username + "PROFILES". Names are not checked,
     * so saving the same name twice keeps both entries.
     */
    public void saveProfile(Profile profile) {
        profile.setPictures(null); //don't want these in the object
        profile.setAdditionalInformation(null);
        profile.setBarcode(null);
        profile.setDateSampled(null);

        String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        String json = prefs.getString(username+"PROFILES", "[]");
        Type type = new TypeToken<List<Profile>>() {}.getType();
        List<Profile> profiles = new Gson().fromJson(json, type);
        profiles.add(profile);
        prefs.edit().putString(username+"PROFILES", new Gson().toJson(profiles)).commit();
    }

    /**
     * Profiles are per user; an empty list is returned when none are stored.
     */
    public List<Profile> getProfiles() {
        String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        String json = prefs.getString(username+"PROFILES", "[]");
        Type type = new TypeToken<List<Profile>>() {}.getType();
        List<Profile> profiles = new Gson().fromJson(json, type);
        return profiles;
    }

    /**
     * Removes only the first profile whose name matches, then rewrites the user's list.
     */
    public void deleteProfile(Profile profile) {
        List<Profile> profiles = getProfiles();
        String oldName = profile.getName();
        Iterator<Profile> iterator = profiles.iterator();
        while (iterator.hasNext()) {
            Profile p = iterator.next();
            if (p.getName().equals(oldName)) {
                iterator.remove();
                break;
            }
        }

        String username = PreferenceUtils.getPrefString(context, Prefs.USERNAME);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ApiManager", Context.MODE_PRIVATE);
        prefs.edit().putString(username+"PROFILES", new Gson().toJson(profiles)).commit();
    }

    /**
     * Searches only within the given farm's cached fields and returns null when the id is not
     * among them.
     */
    public Field getField(Long farmID, Long fieldID) {
        List<Field> fields = allFieldsByFarmID(farmID);

        for (Field f : fields) {
            if (f.getId().equals(fieldID))
                return f;
        }

        return null;
    }


}
