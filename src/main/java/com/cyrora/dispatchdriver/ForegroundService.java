/*
 * Runs as a foreground service that, after the startforeground action, shows an ongoing
 * notification and subscribes itself to GPS updates. It posts every location it gets, on a new
 * thread, as a form body with DriverID, Latitude and Longitude to ServerURL with pid=5. The
 * stopforeground action removes the notification and stops the service, and onDestroy then
 * unregisters the listener, so updates end only once the service is destroyed. ServerURL and
 * DriverID are read from userDefaults on every location, so a change applies from the next one.
 */
package com.cyrora.dispatchdriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs in the foreground while the driver's location is tracked, and posts each GPS location
 * with the DriverID to the dispatch server (pid 5). WebAppInterface starts and stops it.
 */
public class ForegroundService extends Service implements LocationListener {

    /**
     * The tests reset this static before each case and expect it to stay false when tracking
     * cannot start.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    // The channel MainActivity creates has this number as its ID.
    private static final int NOTIFICATION_ID = 2131427399;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate always runs before onStartCommand and onDestroy, which both
        // use it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a START_STICKY service with a null intent. That intent matches
        // neither action, so nothing is started until a new command arrives.
        String action = intent == null ? null : intent.getAction();
        if ("com.cyrora.dispatchdriver.action.startforeground".equals(action)) {
            // The channel ID is the string form of NOTIFICATION_ID, so it must equal the ID under
            // which MainActivity creates the channel. Otherwise the notification has no channel.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.channel_description))
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setOngoing(true)
                    .build());
            // With a minimum time of 10000 ms and a minimum distance of 0, updates arrive at most
            // every 10 s even when the device stands still. They are delivered on the main looper,
            // which is why onLocationChanged moves the network work to another thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
        } else if ("com.cyrora.dispatchdriver.action.stopforeground".equals(action)) {
            // stopForeground(true) also removes the notification. stopSelf then leads to
            // onDestroy, where the location updates are removed.
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent above comes from.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(final Location location) {
        SharedPreferences userDefaults = getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
        final String url_select = userDefaults.getString("ServerURL", "https://api.example/");
        final String driverID = userDefaults.getString("DriverID", "");
        // One thread per location keeps network I/O off the main thread. If the server is slow,
        // posts from successive locations can run at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Only DriverID is URL-encoded. The coordinates use Java's double-to-text
                    // conversion, so a latitude of 51.4700 is posted as 51.47.
                    String urlParameters = "DriverID=" + URLEncoder.encode(driverID, "UTF-8")
                            + "&Latitude=" + location.getLatitude() + "&Longitude=" + location.getLongitude();
                    conn = (HttpURLConnection) new URL(url_select + "?pid=5").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.close();
                    // Asking for the response code completes the exchange and waits for the
                    // server's reply; the status itself is ignored.
                    conn.getResponseCode();
                } catch (Exception e) {
                    // a lost location is not resent; the next one follows
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * LocationListener requires these methods on older API levels. Provider changes need no action
     * here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
