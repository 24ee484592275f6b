/*
 * Tests the two coupon screens. Entry 3 asks the server for this device's coupon, shows it with a
 * friend count and shares it through a chooser. Entry 4 checks the typed code locally, then sends
 * it with the device id and toasts the server's message or a fallback text.
 */
package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CouponFragmentTest extends AppTest {

    @Test
    public void getCouponShowsThisDevicesCouponAndSharesIt() {
        replies.put("generate", "{\"success\":1,\"coupon\":\"AB12\",\"friends\":3}");
        start();
        open(3);
        // device-1 is the ANDROID_ID that AppTest sets before each test.
        assertEquals("device-1", sent("generate").get(0).get("device_id"));
        assertEquals("AB12", ((TextView) activity.findViewById(R.id.coupon)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.friends_apply)).getText().toString().startsWith("3 of your friends"));
        activity.findViewById(R.id.share_cop).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("AB12"));
    }

    @Test
    public void applyCouponChecksTheCodeAndShowsTheReply() {
        start();
        open(4);
        // " abc " is rejected on the device, so no applycoupon request is sent.
        apply(" abc ");
        assertEquals("please add proper coupon", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("applycoupon").isEmpty());

        replies.put("applycoupon", "{\"success\":0,\"message\":\"Coupon ABCD refused\"}");
        apply("ABCD");
        assertEquals("Coupon ABCD refused", ShadowToast.getTextOfLatestToast());
        assertEquals("device-1", sent("applycoupon").get(0).get("device_id"));
        assertEquals("ABCD", sent("applycoupon").get(0).get("coupon"));

        // With no message in the reply, the screen falls back to its own text.
        replies.put("applycoupon", "{\"success\":0}");
        apply("ABCD");
        assertEquals("coupon not applied", ShadowToast.getTextOfLatestToast());
    }
}
