/*
 * Tests SyncService end to end against the server StandIn runs. setUp turns the shift on, sets
 * registration R1 and driver 7, and inserts four bookings of which only IDs 1 and 2 are both R1
 * and unsynced. Each test pauses a MainActivity to get the SyncService start intent, runs the
 * service and advances the main looper 60 seconds. It then reads what the server printed and polls
 * SyncStatus until rows 1 and 2 show 1, while row 3 stays 0 and row 4 was already 1.
 */
package com.cyrora.dispatchdriver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences userDefaults = app.getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
    private final DBController db = new DBController(app);
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        userDefaults.edit().putString("ServerURL", standIn.url).putString("DriverShiftStatus", "on")
                .putString("CustomerRegistrationNumber", "R1").putString("DriverID", "7").commit();
        // Row 3 differs only in registration and row 4 only in SyncStatus, so each filter is
        // tested separately.
        db.executeUpdate("insert into tblBooking (ID, RegistrationNumber, SyncStatus, TotalAmount, Status) values "
                + "(1, 'R1', 0, '12.50', 'AtPickup'), (2, 'R1', 0, '8.00', 'Clear'), (3, 'R2', 0, '5.00', 'Clear'), (4, 'R1', 1, '9.00', 'Clear')");
    }

    @After
    public void tearDown() throws Exception {
        // In the down-server test the server may never have started; stop does nothing when there
        // is no process.
        standIn.stop();
    }

    private void startFromPausedActivity() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started service by itself, so the test creates it and
        // delivers the start command.
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
    }

    private String syncStatuses() throws Exception {
        // The result is JSON in ID order, e.g. [["1"],["1"],["0"],["1"]].
        return db.executeQuery("select SyncStatus from tblBooking order by ID");
    }

    private void awaitSyncStatuses(String expected) throws Exception {
        // Marking happens off the test thread. This polls up to 100 times at 100 ms, about 10 s,
        // and then asserts so a mismatch shows both values.
        for (int i = 0; i < 100 && !expected.equals(syncStatuses()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, syncStatuses());
    }

    @Test
    public void pausedAppPostsThisRegistrationsUnsyncedRowsAndMarksThem() throws Exception {
        standIn.start();
        startFromPausedActivity();
        // A minute of looper time lets any sync scheduled on the main looper within that minute
        // run.
        ShadowLooper.idleMainLooper(60, SECONDS);

        // items=2 matches the two R1 rows whose SyncStatus is 0.
        assertEquals("sync DriverID=7 SyncStepID=1 items=2 kept=2", standIn.next("sync"));
        String first = standIn.next("item");
        assertTrue(first, first.contains("\"BookingID\":\"1\"") && first.contains("\"TotalAmount\":\"12.50\"") && first.contains("\"Status\":\"AtPickup\""));
        assertTrue(standIn.next("item").contains("\"BookingID\":\"2\""));
        awaitSyncStatuses("[[\"1\"],[\"1\"],[\"0\"],[\"1\"]]");
    }

    @Test
    public void bookingTextArrivesAsWritten() throws Exception {
        // The text mixes a percent sign, an ampersand, a plus, quotes, a backslash and a non-ASCII
        // letter, all of which form or JSON encoding would change if applied wrongly. The test
        // expects them to arrive unchanged.
        String response = "50% off & 2+2 \"approved\" \\ caf\u00e9";
        // sqlEscapeString wraps the text in single quotes and doubles any inside, so it is stored
        // exactly.
        db.executeUpdate("update tblBooking set CreditCardPaymentResponse = " + DatabaseUtils.sqlEscapeString(response) + " where ID = 1");
        standIn.start();
        startFromPausedActivity();
        ShadowLooper.idleMainLooper(60, SECONDS);

        assertEquals("sync DriverID=7 SyncStepID=1 items=2 kept=2", standIn.next("sync"));
        String first = standIn.next("item");
        assertEquals(response, new JSONObject(first.substring(first.indexOf('{'))).getString("CreditCardPaymentResponse"));
    }

    @Test
    public void reInitiatedBookingsGoAsStepZeroOnce() throws Exception {
        // With ReInitiateBookings "true", the batch goes as SyncStepID 0 and the flag is then set
        // to "false", so it happens only once.
        userDefaults.edit().putString("ReInitiateBookings", "true").commit();
        standIn.start();
        startFromPausedActivity();
        ShadowLooper.idleMainLooper(60, SECONDS);

        assertTrue(standIn.next("sync").startsWith("sync DriverID=7 SyncStepID=0 items=2"));
        awaitSyncStatuses("[[\"1\"],[\"1\"],[\"0\"],[\"1\"]]");
        assertEquals("false", userDefaults.getString("ReInitiateBookings", ""));
    }

    @Test
    public void aDownServerMarksNothingAndTheNextTickSends() throws Exception {
        startFromPausedActivity();
        ShadowLooper.idleMainLooper(60, SECONDS);
        // Two seconds give the failed attempt time to end before the test checks that nothing was
        // marked.
        Thread.sleep(2000);
        assertEquals("[[\"0\"],[\"0\"],[\"0\"],[\"1\"]]", syncStatuses());

        standIn.start();
        // With the server up, the next minute of looper time brings another attempt, which sends
        // the same unsynced rows.
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertEquals("sync DriverID=7 SyncStepID=1 items=2 kept=2", standIn.next("sync"));
        awaitSyncStatuses("[[\"1\"],[\"1\"],[\"0\"],[\"1\"]]");
    }
}
