package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NotificationsFragmentTest extends AppTest {

    RecyclerView notices() {
        open(6);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.not_rec);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void noticesShowNewestFirstOpenFollowAndStayDeleted() {
        ApiClient.setNotification("{\"1\":[\"old message\",\"Old\",\"http://old.example\"],"
                + "\"2\":[\"new message\",\"New\",\"http://new.example\"]}");
        start();
        RecyclerView list = notices();
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("New", ((TextView) first.findViewById(R.id.titletext)).getText().toString());

        first.performClick();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://new.example", view.getDataString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START, false);
        first.performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // the drawer slides open as the clock runs
        for (int i = 0; i < 20; i++) {
            SystemClock.sleep(50);
            drawer.computeScroll();
        }
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ((NotificationsFragment) screen()).refresh();
        assertEquals(2, list.getAdapter().getItemCount());
        // consumed, so releasing the press opens no notice over the delete dialog
        assertTrue(list.getChildAt(1).performLongClick());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        activity.onBackPressed();
        settle();
        assertEquals(1, notices().getAdapter().getItemCount());
        assertFalse(ApiClient.getNotification().contains("Old"));
    }

    @Test
    public void noNoticesShowsAToastAndGoesBack() {
        start();
        open(6);
        assertEquals("No Notifications", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof HomeFragment);
    }
}
