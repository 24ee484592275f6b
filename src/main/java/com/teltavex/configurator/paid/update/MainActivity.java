/*
 * Hosts every screen in R.id.container. The home screen is added only on a fresh start. Each
 * drawer tap replaces the container with the matching fragment, pushes it on the back stack and
 * closes the drawer. subscribeChannels stores a key in the "configurator" preferences.
 */
package com.teltavex.configurator.paid.update;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A saved state means the fragment manager restores the fragments itself; adding home
        // again would put a second home screen on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment(), "home_frag").commit();
        }
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                showScreen(position);
            }
        });
    }

    /**
     * Opens the screen of a drawer entry, in the order of the drawer_items array.
     */
    void showScreen(int position) {
        Fragment fragment;
        // Both fragments are created up front because several cases share them. Entries 3 and 4
        // both open the coupon screen: 3 sets the "get" mode, and 4 keeps its default, which
        // CouponFragmentTest uses to apply a coupon.
        CouponFragment couponFragment = new CouponFragment();
        PluginSetupFragment pluginFragment = new PluginSetupFragment();
        switch (position) {
            case 0: fragment = new BuildListFragment2(); break;
            case 1: fragment = new BuildListFragment(); break;
            case 2: fragment = new SubmitBuildFragment(); break;
            case 3: couponFragment.setCouponMode("get"); fragment = couponFragment; break;
            case 4: fragment = couponFragment; break;
            case 5: fragment = new PaypalKeyFragment(); break;
            case 6: fragment = new NotificationsFragment(); break;
            // Entry 7, or any position beyond 9, falls to default, which shows the plugin screen
            // with its own default flags.
            case 8: pluginFragment.setLayoutFlags(true, false); fragment = pluginFragment; break;
            case 9: pluginFragment.setLayoutFlags(false, true); fragment = pluginFragment; break;
            default: fragment = pluginFragment;
        }
        // Every screen goes on the back stack, so Back returns to the previous one and finally to
        // home.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack("home_frag").commit();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }

    /**
     * Called once an IPTV key is approved, with the key of the subscription record.
     */
    public void subscribeChannels(String key) {
        // commit writes synchronously, so the key is stored by the time the method returns.
        getSharedPreferences("configurator", Context.MODE_PRIVATE).edit().putString("subscription", key).commit();
    }
}
