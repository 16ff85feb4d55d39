/*
 * Robolectric tests that drive WebAppInterface against a real Activity and check only what its
 * methods return and the toasts and notifications they leave. Query results come back as JSON
 * text: a list of rows, each a list of column strings. A failing statement shows a toast that
 * starts with "Error executing update - ", and a failed query also returns an empty string. The
 * tests also cover the user-default store, the numbered device parameters, plain toasts and
 * clearing notifications.
 */
package com.cyrora.dispatchdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    /**
     * JUnit creates a new test instance for every test method, so each test builds its own
     * activity and its own bridge.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WebAppInterface bridge = new WebAppInterface(activity);

    @Test
    public void executeUpdateAndQueryRunOnTblBooking() throws Exception {
        bridge.executeUpdate("insert into tblBooking (ID, RegistrationNumber, SyncStatus, TotalAmount) values (1, 'R1', 0, 12.5)");
        bridge.executeUpdate("insert into tblBooking (ID, RegistrationNumber, SyncStatus, Status) values (2, 'R1', 1, 'Clear')");

        JSONArray rows = new JSONArray(bridge.executeQuery("select ID, RegistrationNumber, SyncStatus, TotalAmount, Status from tblBooking order by ID"));
        // Every value comes back as a string, numbers included. A column left null comes back as
        // "", so row 1 has an empty Status and row 2 an empty TotalAmount.
        assertEquals("[[\"1\",\"R1\",\"0\",\"12.5\",\"\"],[\"2\",\"R1\",\"1\",\"\",\"Clear\"]]", rows.toString());
        // A query that matches no rows gives "[]", which is different from the "" that a failing
        // query gives.
        assertEquals("[]", bridge.executeQuery("select ID from tblBooking where RegistrationNumber = 'R2'"));
    }

    @Test
    public void aBadStatementToastsAndQueryReturnsEmpty() throws Exception {
        bridge.executeUpdate("insert into tblNothing values (1)");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error executing update - "));
        ShadowToast.reset();

        // The select names an unknown column, so it fails. It returns "" and shows a toast with
        // the same prefix that updates use.
        assertEquals("", bridge.executeQuery("select Nothing from tblBooking"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error executing update - "));
    }

    @Test
    public void userDefaultsAreStoredAndListed() throws Exception {
        bridge.setUserDefaults("DriverID", "7");
        bridge.setUserDefaults("DriverShiftStatus", "on");
        assertEquals("7", bridge.getUserDefaults("DriverID"));
        assertEquals("", bridge.getUserDefaults("MapApp"));

        JSONObject all = new JSONObject(bridge.getUserDefaults());
        // The full listing always holds 11 keys, whether or not they were set. Its keys start with
        // a lower-case letter ("DriverID" becomes "driverID"), and keys that were never set hold
        // "".
        assertEquals(11, all.length());
        assertEquals("7", all.getString("driverID"));
        assertEquals("on", all.getString("driverShiftStatus"));
        assertEquals("", all.getString("customerRegistrationNumber"));
    }

    @Test
    public void deviceParametersToastAndNotifications() {
        // Parameters 1 to 3 have fixed answers, and a number with no match, such as 9, gives "".
        assertEquals(Build.VERSION.RELEASE, bridge.getParameter(1));
        assertEquals("1", bridge.getParameter(2));
        assertEquals("1.0", bridge.getParameter(3));
        assertEquals("", bridge.getParameter(9));

        bridge.showToast("Booking saved");
        assertEquals("Booking saved", ShadowToast.getTextOfLatestToast());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications are posted straight to the manager, so the later count of 0 shows
        // that clearNotifications also removes notifications the bridge did not post.
        manager.notify(1, new Notification.Builder(activity, "2131427399").setSmallIcon(android.R.drawable.ic_menu_mylocation).build());
        manager.notify(2, new Notification.Builder(activity, "2131427399").setSmallIcon(android.R.drawable.ic_menu_mylocation).build());
        bridge.clearNotifications();
        assertEquals(0, shadowOf(manager).size());
    }
}
