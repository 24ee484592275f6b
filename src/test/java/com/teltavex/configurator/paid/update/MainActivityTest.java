package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void drawerOpensEveryScreenAndBackReturnsHome() {
        start();
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("Installed build: Existing", ((TextView) activity.findViewById(R.id.installed_build)).getText().toString());
        ApiClient.setNotification("{\"1\":[\"m\",\"t\",\"http://x\"]}");
        Class<?>[] screens = {BuildListFragment2.class, BuildListFragment.class, SubmitBuildFragment.class,
                CouponFragment.class, CouponFragment.class, PaypalKeyFragment.class, NotificationsFragment.class,
                PluginSetupFragment.class, PluginSetupFragment.class, PluginSetupFragment.class};
        for (int entry = 0; entry < screens.length; entry++) {
            assertEquals(screens[entry], open(entry).getClass());
            activity.onBackPressed();
            settle();
            assertTrue(screen() instanceof HomeFragment);
        }
    }
}
