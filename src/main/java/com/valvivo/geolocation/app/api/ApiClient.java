/*
 * Wraps the server endpoints the geolocation app uses: fetching a group's geo data, listing group
 * ids, refreshing an access token, and posting presence and failure reports. A single shared
 * instance reads its settings from PreferenceStore. Each request method re-reads the host before
 * it runs, so a changed host takes effect on the next call, while origin is fixed when the
 * instance is built. Every request goes through RestClient, which turns an HTTP 401 into
 * UnauthorizedException; refreshAccessToken is the one method that never lets it through.
 */
package com.valvivo.geolocation.app.api;

import android.content.Context;

import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.logging.RestClient;
import com.valvivo.geolocation.app.logging.UnauthorizedException;
import com.valvivo.geolocation.app.model.HomeSettings;
import com.valvivo.geolocation.app.settings.PreferenceStore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the geolocation api on top of RestClient class
 *
 */
public class ApiClient {
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static ApiClient instance = null;

    private PreferenceStore config;

    private String baseUrl;
    private String clientKey;
    private String origin;

    /**
     * Sent as the life field of every presence report.
     */
    private int presenceLifetime = 60;

    private ApiClient(Context context) {
        config = PreferenceStore.getInstance(context);
        baseUrl = config.getHost();
        clientKey = config.getClientAuth();

        // origin is the scheme and host part of the configured url
        String url = config.getHost();
        if (url == null || url == "") {
            origin = "";
            return;
        }

        String[] parts = url.split("/");
        if (parts.length < 3) {
            origin = "";
        } else {
            origin = "";
            for (int i = 0; i < 3; i++) {
                origin += parts[i];
                if (i < 2) {
                    origin += "/";
                }
            }
        }
    }

    /**
     * The context from the first call is the one the instance keeps; later calls return it
     * unchanged, whatever context they pass.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * Returns null when no host is set. IOException and UnauthorizedException from the request
     * reach the caller. A bad URL is only logged, and an unparsable body sets enabled to false. In
     * both cases the HomeSettings filled so far is returned, with its other fields at their
     * defaults.
     */
    public HomeSettings getGeoData(String token, String id) throws IOException, UnauthorizedException {
        baseUrl = config.getHost();
        if (baseUrl == null) {
            return null;
        }
        HomeSettings result = new HomeSettings();

        try {
            URL url = new URL(baseUrl + "/api/v2/groups/" + id + "/geo_data");
            String GEO_DATA_STR = RestClient.get(url, token);
            FileLogger.log("Api", "GEO_DATA_STR: " + GEO_DATA_STR);
            try {
                JSONObject geoDataJson = new JSONObject(GEO_DATA_STR);

                // radius keeps its default when the server omits outdoor_range, whereas a missing
                // position object ends parsing with a JSONException.
                if (geoDataJson.has("outdoor_range")) {
                    result.radius = (float)geoDataJson.getDouble("outdoor_range");
                }
                JSONObject position = geoDataJson.getJSONObject("position");
                result.latitude = position.getDouble("longitude");
                result.longitude = position.getDouble("latitude");

            } catch (JSONException e) {
                result.enabled = false;
                FileLogger.log("Api", "JSON EXCEPTION: " + e);
            }
        } catch (MalformedURLException e) {
            FileLogger.log("Api", "MALFORMED URL");
        }
        return result;
    }


    /**
     * Returns the id of each element of the server's array, or null when no host is set. An empty
     * array gives an empty list, and a bad URL is logged and also yields an empty list.
     */
    public LinkedList<String> getHomeList(String token) throws IOException, UnauthorizedException {
        FileLogger.log("Api", "ON_GET_HOME_LIST");
        baseUrl = config.getHost();
        if (baseUrl == null) {
            FileLogger.log("Api", "NULL");
            return null;
        }
        LinkedList<String> homes = new LinkedList<String>();

        try {
            URL url = new URL(baseUrl + "/api/v2/grouped_devs");
            String HOME_LIST_STR = RestClient.get(url, token);
            FileLogger.log("Api", "GOT HOME LIST STR:" + HOME_LIST_STR);
            try {
                JSONArray homesJson = new JSONArray(HOME_LIST_STR);

                for (int i = 0; i < homesJson.length(); i++) {
                    JSONObject deviceGroup = (JSONObject) homesJson.get(i);
                    // push adds at the front, so the list holds the ids in the reverse of the
                    // server's order.
                    homes.push(deviceGroup.getString("id"));
                }
            } catch (JSONException e) {
                // a partial list is no list: the caller keeps the homes it has
                throw new IOException(e);
            }
        } catch (MalformedURLException e) {
            FileLogger.log("Api", "MALFORMED URL");
        }

        return homes;
    }

    /**
     * Never throws. Any failure, including an empty or non-JSON answer from
     * RestClient.requestToken, is logged and leaves the returned token as the empty string, so
     * callers must test for that value.
     */
    public String refreshAccessToken(String refreshToken) {
        baseUrl = config.getHost();
        clientKey = config.getClientAuth();

        String accessToken = "";

        try {
            try {
                URL url = new URL(baseUrl + "/client/token");
                String answer = RestClient.requestToken(url, refreshToken, origin, clientKey);

                JSONObject json = new JSONObject(answer);
                accessToken = json.getString("access_token");
                FileLogger.log("Api", "GOT_TOKEN");

            } catch (Exception e) {
                FileLogger.log("Api", "EXCEPTION: " + e);
            }

        } catch (Throwable e) {}

        return accessToken;
    }

    /**
     * Sends one POST per entry, in the map's iteration order, to the user_presence endpoint of the
     * group named by the key. An UnauthorizedException, a bad URL or a JSON error stops the loop,
     * so the entries after it are not sent.
     */
    public void reportPresence(String token, LinkedHashMap<String, Boolean> statuses, String appId) throws UnauthorizedException {
        baseUrl = config.getHost();
        if (baseUrl == null) {
            return;
        }

        if (appId == null) {
            FileLogger.log("Api", "NULL APP_ID");
        } else {
            FileLogger.log("Api", "USING APP_ID " + appId);
        }

        try {
            Iterator it = statuses.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                FileLogger.log("Api", "PRESENCE FOR " + pair.getKey() + " = " + pair.getValue());
                FileLogger.log("Api", "URL: " + baseUrl + "/api/v2/groups/" + pair.getKey() + "/user_presence");
                URL url = new URL(baseUrl + "/api/v2/groups/" + pair.getKey() + "/user_presence");
                FileLogger.log("Api", "USING URL: " + baseUrl + "/api/v2/groups/" + pair.getKey() + "/user_presence");

                JSONObject presenceObj;
                presenceObj = new JSONObject();
                presenceObj.put("presence", pair.getValue());
                presenceObj.put("life", presenceLifetime);
                // app_id is left out when appId is null or empty.
                if (appId != null && appId.length() > 0)
                    presenceObj.put("app_id", appId);

                // send a value back to API
                RestClient.post(url, token, presenceObj.toString());
            }
        } catch (MalformedURLException e) {
            FileLogger.log("Api", "MALFORMED URL");
        } catch (IOException e) {
            FileLogger.log("Api", "IO EXCEPTION");
        } catch (JSONException e) {
            FileLogger.log("Api", "JSON EXCEPTION");
        }
    }

    /**
     * Posts a failure report whose body is empty or holds only app_id. Nothing is returned, and
     * only UnauthorizedException reaches the caller.
     */
    public void reportFailure(String token, String appId) throws UnauthorizedException {
        baseUrl = config.getHost();
        if (baseUrl == null) {
            return;
        }

        FileLogger.log("Api", "Reporting failure");

        try {
            FileLogger.log("Api", "URL: " + baseUrl + "/api/v2/geolocation/failure_report");
            URL url = new URL(baseUrl + "/api/v2/geolocation/failure_report");

            JSONObject requestObj;
            try {
                // send a value back to API
                requestObj = new JSONObject();

                if (appId.length() > 0)
                    requestObj.put("app_id", appId);

                RestClient.post(url, token, requestObj.toString());
            } catch (JSONException e) {
                FileLogger.log("Api", "JSON EXCEPTION");
            }
        } catch (MalformedURLException e) {
            FileLogger.log("Api", "MALFORMED URL");
        }
    }
}
