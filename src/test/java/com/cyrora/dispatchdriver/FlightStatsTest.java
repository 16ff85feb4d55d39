/*
 * Checks WebAppInterface.getFlightStatus against the server StandIn runs, with FlightStatsURL
 * pointed at it. The cases cover each informationType, an unknown flight number, an unknown day, a
 * stopped server and a malformed date. The expected strings show that the bridge returns results
 * as text and reports failures as "Error: " or "Incorrect Date format" messages instead of
 * throwing.
 */
package com.cyrora.dispatchdriver;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightStatsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WebAppInterface bridge = new WebAppInterface(activity);

    @Test
    public void flightStatusArrivalAndGateComeFromTheService() throws Exception {
        StandIn standIn = new StandIn().start();
        try {
            activity.getSharedPreferences("userDefaults", Context.MODE_PRIVATE).edit()
                    .putString("FlightStatsURL", standIn.url + "flight/status/").commit();
            assertEquals("Landed", bridge.getFlightStatus("BA", "0117", "2026-12-16", 1));
            assertEquals("2026-12-16 11:05", bridge.getFlightStatus("BA", "0117", "2026-12-16", 2));
            assertEquals("Terminal 8 Gate B3", bridge.getFlightStatus("BA", "0117", "2026-12-16", 3));

            // The second flight has no gate in its record, which is why its gate shows as "-".
            assertEquals("Active", bridge.getFlightStatus("EI", "154", "2026-12-16", 1));
            assertEquals("2026-12-16 14:55", bridge.getFlightStatus("EI", "154", "2026-12-16", 2));
            assertEquals("Terminal 2 Gate -", bridge.getFlightStatus("EI", "154", "2026-12-16", 3));

            assertEquals("Flight BA118 not found", bridge.getFlightStatus("BA", "118", "2026-12-16", 1));
            // A known flight on a different day is also not found, so the date really is part of
            // the lookup.
            assertEquals("Flight BA117 not found", bridge.getFlightStatus("BA", "117", "2026-12-17", 1));
        } finally {
            standIn.stop();
        }
        // Once the server is stopped, the connection fails and the bridge turns the exception into
        // a string starting "Error: ".
        assertTrue(bridge.getFlightStatus("BA", "0117", "2026-12-16", 1).startsWith("Error: "));
    }

    @Test
    public void aDateInAnotherFormatIsRefused() {
        // The other calls pass year-month-day with dashes; a day/month/year string gets a fixed
        // refusal message.
        assertEquals("Incorrect Date format", bridge.getFlightStatus("BA", "0117", "16/12/2026", 1));
    }
}
