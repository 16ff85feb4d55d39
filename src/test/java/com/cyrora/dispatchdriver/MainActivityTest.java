/*
 * Covers MainActivity's start-up and lifecycle under Robolectric. A splash text view comes first;
 * after three seconds of looper time an action bar appears with Settings and Bookings tabs, whose
 * WebViews load bundled pages with the "Android" bridge. Other tests cover the Play services
 * dialog and the two location permission requests, the Bookings page refresh on resume, and
 * SyncService being started on pause and stopped on resume while the shift is on. showTabs
 * advances the splash delay, and shown finds a dialog by its message.
 */
package com.cyrora.dispatchdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity showTabs(ActivityController<MainActivity> controller) {
        // Three seconds of main looper time lets the splash delay run out; the tabs exist only
        // after that.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller.get();
    }

    private static AlertDialog shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", so dialogs without a message are
            // skipped instead of throwing.
            if (message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog shows " + message);
    }

    @Test
    public void startShowsSplashThenTheSettingsTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView splash = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), splash.getText().toString());
        // While the splash shows, no tab has been selected yet.
        assertNull(activity.getActionBar().getSelectedTab());

        showTabs(controller);
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("Settings", bar.getSelectedTab().getText());
        assertEquals("Bookings", bar.getTabAt(1).getText());
        WebView web = activity.findViewById(R.id.fragment1_webview);
        assertEquals("file:///android_asset/www/settings.htm", shadowOf(web).getLastLoadedUrl());
        // Pages call into Java through the object registered under the name "Android".
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebAppInterface);

        // The channel ID is the string form of the notification ID that ForegroundService posts
        // under.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("2131427399");
        assertEquals(activity.getString(R.string.channel_name), channel.getName());
        assertEquals(activity.getString(R.string.channel_description), channel.getDescription());
    }

    @Test
    public void startWithoutPlayServicesShowsGooglesDialogAndAsksForLocationForegroundFirst() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // This class installs no Play services shadow, so the check fails and Google's error
        // dialog is the first dialog shown.
        AlertDialog playServices = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(playServices).getMessage().toString().contains("Google Play services"));

        AlertDialog foreground = shown(activity.getString(R.string.location_permission_explaination));
        foreground.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Fine and coarse location are asked for together after the first explanation, and
        // background location only afterwards in a request of its own, as newer Android versions
        // require.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        AlertDialog background = shown(activity.getString(R.string.background_location_permission_explaination));
        background.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The permission dialogs do not stop the tabs from appearing once the splash time passes.
        assertEquals(2, showTabs(controller).getActionBar().getTabCount());
    }

    @Test
    public void bookingsTabLoadsBookingsAndRefreshesThePaymentScreenOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = showTabs(controller);
        activity.getActionBar().getTabAt(1).select();
        shadowOf(activity.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.fragment2_webview);
        assertEquals("file:///android_asset/www/bookings.htm", shadowOf(web).getLastLoadedUrl());
        // Caching is off for the Bookings page, so each load reads the page anew.
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));

        // With ScreenID "5" stored, resuming the activity makes it call the page's
        // getPaymentDetails function.
        new WebAppInterface(activity).setUserDefaults("ScreenID", "5");
        controller.pause().resume();
        assertEquals("javascript:getPaymentDetails();", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pauseStartsAndResumeStopsSyncOnlyWhileTheShiftIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without DriverShiftStatus set, pause and resume neither start nor stop any service.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());

        // With the shift "on", pause starts SyncService and the following resume stops it.
        app.getSharedPreferences("userDefaults", Context.MODE_PRIVATE).edit().putString("DriverShiftStatus", "on").commit();
        controller.pause();
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.resume();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SyncService.class.getName(), stopped.getComponent().getClassName());
    }
}
