package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaypalKeyFragmentTest extends AppTest {

    String subscription() {
        return activity.getSharedPreferences("configurator", Context.MODE_PRIVATE).getString("subscription", "");
    }

    @Test
    public void emptyOrRefusedKeyStaysOnTheScreen() {
        start();
        open(5);
        apply("  ");
        assertEquals("Please enter key", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("applykey").isEmpty());

        replies.put("applykey", "{\"success\":0,\"message\":\"Key K1 was refused\"}");
        apply("K1");
        assertEquals("Key K1 was refused", ShadowToast.getTextOfLatestToast());
        assertEquals("device-1", sent("applykey").get(0).get("device_id"));
        assertTrue(screen() instanceof PaypalKeyFragment);
        assertEquals("", subscription());
    }

    @Test
    public void approvedKeyGoesHomeAndKeepsTheSubscription() {
        replies.put("applykey", "{\"success\":1,\"message\":\"Key applied\"}");
        start();
        open(5);
        apply("K2");
        assertEquals("Key applied", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof HomeFragment);
        assertFalse(subscription().isEmpty());
    }
}
