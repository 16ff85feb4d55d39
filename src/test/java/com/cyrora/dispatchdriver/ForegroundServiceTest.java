/*
 * Follows location tracking from WebAppInterface.startUpdatingLocation through ForegroundService
 * to the server StandIn runs, and checks the paths where nothing starts: GPS off, permission
 * denied or Play services missing. Robolectric shadows replace the location manager, the
 * permissions and the Play services check. The main looper is advanced by hand, so location
 * callbacks and delayed work run only when the test says.
 */
package com.cyrora.dispatchdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForegroundServiceTest.PlayServicesOnDevice.class)
public class ForegroundServiceTest {

    /** What the device's Google Play services app reports; the app itself is not rebuilt. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesOnDevice {
        /**
         * setUp sets this to SUCCESS and one test sets SERVICE_MISSING. The shadowed check returns
         * it whatever the context and minimum version.
         */
        static int result;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return result;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Application app = activity.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final WebAppInterface bridge = new WebAppInterface(activity);

    @Before
    public void setUp() {
        // The flag is static, so it is reset here to keep one test's state from reaching the next.
        ForegroundService.IS_SERVICE_RUNNING = false;
        PlayServicesOnDevice.result = ConnectionResult.SUCCESS;
        // The default is the working path, with GPS on and fine location granted; single tests
        // turn these off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void trackingPostsEachLocationUntilStopped() throws Exception {
        StandIn standIn = new StandIn().start();
        try {
            app.getSharedPreferences("userDefaults", Context.MODE_PRIVATE).edit()
                    .putString("ServerURL", standIn.url).putString("DriverID", "7").commit();
            bridge.startUpdatingLocation();
            // startUpdatingLocation only records a started-service intent under Robolectric. The
            // test builds the service from that intent and delivers the start command itself.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals("com.cyrora.dispatchdriver.action.startforeground", start.getAction());
            ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            // The channel ID string and the notification ID are the same number, matching
            // NOTIFICATION_ID.
            assertEquals("2131427399", notification.getChannelId());
            assertEquals(2131427399, shadowOf(service.get()).getLastForegroundNotificationId());

            shadowOf(locationManager).simulateLocation(at(51.5074, -0.1278));
            // Idling the looper delivers the simulated location to onLocationChanged. The post
            // then runs on its own thread, and standIn.next waits until the server prints it.
            ShadowLooper.idleMainLooper();
            assertEquals("location DriverID=7 Latitude=51.5074 Longitude=-0.1278", standIn.next("location"));
            // the service asks for a location every 10 s at most
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            // Latitude 51.4700 shows up as 51.47 in the next line because the double is posted in
            // its shortest text form.
            shadowOf(locationManager).simulateLocation(at(51.4700, -0.4543));
            ShadowLooper.idleMainLooper();
            assertEquals("location DriverID=7 Latitude=51.47 Longitude=-0.4543", standIn.next("location"));

            bridge.stopUpdatingLocation();
            Intent stop = shadowOf(app).getNextStartedService();
            assertEquals("com.cyrora.dispatchdriver.action.stopforeground", stop.getAction());
            // The stop intent reaches the same service instance as its second start command.
            service.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertTrue(shadowOf(service.get()).isForegroundStopped());
            // destroy runs onDestroy, which removes the listener, so no GPS requests remain.
            service.destroy();
            assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void gpsOffShowsTheSettingsAlertAndNoPermissionStartsNothing() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.startUpdatingLocation();
        // When GPS is off, the bridge shows a "GPS settings" alert. With permission also denied,
        // no service is started.
        assertEquals("GPS settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutPlayServicesItToastsAndStartsNothing() {
        PlayServicesOnDevice.result = ConnectionResult.SERVICE_MISSING;
        bridge.startUpdatingLocation();
        // The toast carries the ConnectionResult code, and SERVICE_MISSING is 1.
        assertEquals("Google Play Service Error 1", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ForegroundService.IS_SERVICE_RUNNING);
    }
}
