/*
 * Asks a FlightStats-style JSON service for one flight's status record and reduces it to a single
 * display string. The base address comes from the FlightStatsURL preference or DEFAULT_URL. The
 * carrier, flight number and departure date are appended as path segments, and utc=false is added
 * to the query. Only the first entry of flightStatuses is read, and informationType picks which
 * text is built from it. Network and JSON errors reach the caller as exceptions.
 */
package com.cyrora.dispatchdriver;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Asks the flight status service (FlightStats' flight status by departure date, JSON) for one flight.
 * The "userDefaults" key FlightStatsURL points it at another server; it may carry the appId and
 * appKey as its query.
 */
public class FlightStats {

    static final String DEFAULT_URL = "https://api.flightstats.com/flex/flightstatus/rest/v2/json/flight/status/";

    //informationType 1: the status, 2: the arrival time, 3: the arrival terminal and gate.
    public static String getFlightStatus(Context context, String carrierCode, String flightNumber, Date departureDate, int informationType) throws Exception {
        String base = context.getSharedPreferences("userDefaults", Context.MODE_PRIVATE).getString("FlightStatsURL", DEFAULT_URL);
        // The yyyy/MM/dd pattern turns the date, in the device's default time zone, into three
        // path segments. For example, carrier BA and flight 0117 give BA/0117/dep/ followed by the
        // year, the two-digit month and the two-digit day.
        String path = carrierCode + "/" + flightNumber + "/dep/" + new SimpleDateFormat("yyyy/MM/dd").format(departureDate);
        // buildUpon keeps any query already on the base, such as appId and appKey, and adds
        // utc=false after it. appendEncodedPath adds the slashes of path without re-encoding them.
        URL url = new URL(Uri.parse(base).buildUpon().appendEncodedPath(path).appendQueryParameter("utc", "false").build().toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        StringBuffer response = new StringBuffer();
        try {
            // Lines are joined without separators, which JSON tolerates because line breaks
            // between tokens are only whitespace.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
        } finally {
            // disconnect runs even when getInputStream throws for an HTTP error status, so the
            // exception reaches the caller after the connection is released.
            conn.disconnect();
        }

        JSONArray flights = new JSONObject(response.toString()).optJSONArray("flightStatuses");
        // A missing or empty result is returned as text, not thrown. Carrier and number are joined
        // exactly as given, so "BA" and "118" give "Flight BA118 not found".
        if (flights == null || flights.length() == 0) {
            return "Flight " + carrierCode + flightNumber + " not found";
        }
        // When the service lists several statuses, every one after the first is ignored.
        JSONObject flight = flights.getJSONObject(0);
        if (informationType == 1) {
            return statusText(flight.optString("status"));
        } else if (informationType == 2) {
            // actual once landed, else estimated, else scheduled
            JSONObject times = flight.optJSONObject("operationalTimes");
            if (times == null) {
                times = new JSONObject();
            }
            JSONObject arrival = times.optJSONObject("actualGateArrival");
            if (arrival == null) {
                arrival = times.optJSONObject("estimatedGateArrival");
            }
            if (arrival == null) {
                // arrivalDate is read with getJSONObject, so a record that lacks all three times
                // throws JSONException to the caller.
                arrival = flight.getJSONObject("arrivalDate");
            }
            // dateLocal has the form yyyy-MM-ddTHH:mm:ss.SSS. Its first 16 characters keep the
            // date, hours and minutes, and replacing T gives "yyyy-MM-dd HH:mm", e.g. ending "
            // 11:05".
            return arrival.getString("dateLocal").substring(0, 16).replace('T', ' ');
        } else if (informationType == 3) {
            JSONObject resources = flight.optJSONObject("airportResources");
            if (resources == null) {
                resources = new JSONObject();
            }
            // Each missing field becomes "-". A record with terminal 2 and no gate yields
            // "Terminal 2 Gate -".
            return "Terminal " + resources.optString("arrivalTerminal", "-") + " Gate " + resources.optString("arrivalGate", "-");
        }
        // Any informationType other than 1, 2 or 3 gets an empty string.
        return "";
    }

    /**
     * optString returns "" when status is absent, and that case, like any unlisted code, falls to
     * "Unknown".
     */
    private static String statusText(String code) {
        switch (code) {
            case "A": return "Active";
            case "C": return "Canceled";
            case "D": return "Diverted";
            case "DN": return "Data source needed";
            case "L": return "Landed";
            case "NO": return "Not Operational";
            case "R": return "Redirected";
            case "S": return "Scheduled";
            default: return "Unknown";
        }
    }
}
