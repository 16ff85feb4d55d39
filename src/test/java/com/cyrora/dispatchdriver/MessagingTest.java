/*
 * Checks how the app hands work to other apps. MyAppWebViewClient keeps asset pages and passes
 * other links to ACTION_VIEW, and the bridge's SMS, email and payment calls build the expected
 * intents. Robolectric records started activities instead of launching them, so each test reads
 * back the next started intent.
 */
package com.cyrora.dispatchdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WebAppInterface bridge = new WebAppInterface(activity);

    @Test
    public void pageLinksStayAndOtherLinksOpenInTheirApps() {
        WebView web = new WebView(activity);
        MyAppWebViewClient client = new MyAppWebViewClient();
        // false means the WebView loads the page itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/www/bookings.htm"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Both a web link and a tel link go out as ACTION_VIEW with the URI unchanged.
        for (String url : new String[] {"https://maps.example/?q=1", "tel:0123"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
    }

    @Test
    public void smsAndEmailCarryWhatThePageGives() {
        // The second argument is empty here. The number lands in the "address" extra and the text
        // in "sms_body".
        bridge.showSMSModalView("07700900123", "", "Your driver is here");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("07700900123", sms.getStringExtra("address"));
        assertEquals("Your driver is here", sms.getStringExtra("sms_body"));

        // The email is wrapped in a chooser, and the SEND intent travels inside its EXTRA_INTENT.
        bridge.showEmailModalView("office@example.com", "Receipt", "Thank you");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"office@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Receipt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is stored as a CharSequence, so the test converts it before comparing.
        assertEquals("Thank you", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void paymentPageOpensTheUrlOrToastsWithoutABrowser() {
        bridge.showPaymentPage("https://pay.example/1");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://pay.example/1"), tab.getData());

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when nothing
        // resolves an intent. The bridge is expected to show a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.showPaymentPage("https://pay.example/1");
        assertNotNull(ShadowToast.getLatestToast());
    }
}
