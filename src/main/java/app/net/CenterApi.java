/*
 * Fetches the centers, one center's services and the server's time through ApiClient, using the
 * token from AppState and ServerApi's encoding and parsing helpers. loadCenters also replaces
 * AppState.centers, while the other two return their results directly and turn any failure into an
 * empty value.
 */
package app.net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.api.QueryParam;
import app.booking.Center;
import app.booking.Service;
import app.state.AppState;

/**
 * The center requests of the booking server: the centers, a center's services and the server's
 * clock.
 */
public abstract class CenterApi {

    /**
     * Both loadCenters and the server-time request go to this endpoint.
     */
    static final String CENTERS_ENDPOINT = "centros.php";
    /** Key of the time in the reply of centros.php?servicio=HORA. */
    static final String HOUR_KEY = "hora";

    /**
     * Loads every center into AppState.centers; getData() is that list.
     */
    public static ApiResponse loadCenters() {
        ApiResponse response = ApiClient.getJsonResponse(CENTERS_ENDPOINT, ServerApi.token(), null, false);
        if (response.isSuccess()) {
            ArrayList<Center> centers = new ArrayList<>();
            // A success whose reply has no centers array yields an empty list, which still
            // replaces AppState.centers.
            JSONArray array = response.getJsonObject() != null ? response.getJsonObject().optJSONArray(Center.CENTERS_KEY) : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                Center center = new Center();
                center.parseJson(array.optJSONObject(i));
                centers.add(center);
            }
            AppState.getInstance().centers = centers;
            response.setData(centers);
        }
        return response;
    }

    /**
     * The services (tickets, packs and programmed washes) a center sells; empty when they cannot
     * be read.
     */
    public static ArrayList<Service> loadTickets(String centerId) {
        ArrayList<QueryParam> params = new ArrayList<>();
        // The id is URL-encoded here because QueryParam values are sent exactly as given.
        params.add(new QueryParam(Center.CENTER_ID_KEY, ServerApi.encode(centerId)));
        ApiResponse response = ApiClient.getJsonResponse(ServerApi.SERVICES_ENDPOINT, ServerApi.token(), params, false);
        if (response.isSuccess()) {
            // parseServices gives an empty list when the JSON or its services array is missing, so
            // success and failure can both return empty.
            return ServerApi.parseServices(response.getJsonObject(), Service.SERVICES_KEY);
        }
        return new ArrayList<>();
    }

    /**
     * The server's time as HH:mm:ss, or "" when it cannot be had (callers then skip the hours
     * check).
     */
    public static String getUtcHour() {
        JSONObject json = ApiClient.fetchServerTime();
        // A null reply and a missing or empty time both give "".
        if (json == null || json.optString(HOUR_KEY).isEmpty()) {
            return "";
        }
        return json.optString(HOUR_KEY);
    }
}
