/*
 * Drives the build screens end to end. openBuild serves a single build, sets the free space
 * reported for the data directory, grants storage permission and opens that build's details from
 * the server list. The tests cover the detail view and its view count, rating, installing from the
 * mirror while keeping the old setup, a failed download, a zip entry outside the data folder, too
 * little space, and keeping then deleting builds. Dialogs are read back as the latest one shown.
 */
package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class BuildsTest extends AppTest {

    File kodiFiles() {
        // The parent of .kodi, the same folder BuildListFragment lists.
        return new File(ApiClient.kodiDataDir).getParentFile();
    }

    /** Builds list -> the one build the server lists -> its details. */
    void openBuild(int availableBlocks) {
        // Every number is sent as a JSON string, which exercises BuildInfo's opt conversions. No
        // file is served for b.zip unless a test adds one, so the first download fails and the
        // mirror is tried.
        replies.put("builds", "[{\"build_id\":\"3\",\"build_name\":\"Fire\",\"author\":\"Ann\",\"description\":\"d\","
                + "\"size\":\"10\",\"new_url_one\":\"" + url("/zips/b.zip") + "\",\"new_url_two\":\"" + url("/zips/mirror.zip")
                + "\",\"video\":\"#\",\"livetvlist\":\"1\",\"image\":\"buildimage/k\",\"imagecount\":\"2\","
                + "\"rating\":\"7\",\"submitted\":\"01/02/2026\"}]");
        // The same count of free and available blocks is reported. 100000 leaves ample room, while
        // 5000 is the low-space case tested below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, availableBlocks, availableBlocks);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        ListFragment list = (ListFragment) open(0);
        shadowOf(list.getListView()).performItemClick(0);
        settle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static byte[] zipOf(String... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Directory entries, which end in "/", get no content; file entries get a small
                // XML body, so the unpacked files are not empty.
                out.write(entry.endsWith("/") ? new byte[0] : "<settings/>".getBytes());
            }
        }
        return zip.toByteArray();
    }

    static MaterialDialog materialDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(qualifiers = "de")
    public void browseOpensTheBuildAndCountsAView() {
        openBuild(100000);
        assertTrue(screen() instanceof ThumbDetailFragment);
        assertEquals("Fire", text(R.id.thumbDetail_name));
        assertEquals("by Ann", text(R.id.thumbDetail_author_name));
        assertEquals("10", text(R.id.size));
        // 10 MB at 0.027 minutes a MB, with a comma for the decimal point here
        assertEquals("00 : 00 : 16", text(R.id.dwn_time));
        assertEquals("No Video", text(R.id.video_url));
        assertEquals("Yes", text(R.id.updatedlist));
        // The build's imagecount of 2 must give two image children.
        assertEquals(2, ((android.widget.LinearLayout) activity.findViewById(R.id.linear)).getChildCount());
        // Opening the details sends a "views" request carrying the build id.
        assertEquals("3", sent("views").get(0).get("build_id"));

        // the system recreates the screen, after a rotation say
        activity = controller.recreate().get();
        settle();
        assertEquals("Fire", text(R.id.thumbDetail_name));
    }

    @Test
    public void noBuildsShowAnEmptyListAndOnlyAFailedRequestAToast() {
        // An empty array is a successful load, so it must show no toast; only the missing reply
        // below should.
        replies.put("builds", "[]");
        start();
        ListFragment list = (ListFragment) open(0);
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(0, ShadowToast.shownToastCount());

        // With no reply the server answers 404, ApiClient returns the failure default, and the
        // list shows the toast.
        replies.remove("builds");
        // Back returns home, and opening entry 0 again runs a fresh load.
        activity.onBackPressed();
        list = (ListFragment) open(0);
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals("Builds could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateSendsTheAverageWithTheNewRating() {
        openBuild(100000);
        // The reply reports the build's current average rating of 6 from 2 ratings.
        replies.put("rate", "{\"success\":1,\"build\":[{\"build_id\":3,\"rating\":6,\"ratecount\":2}]}");
        click(R.id.rate_click);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.rt)).setRating(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // (8 + 6 * 2) / 3
        assertEquals(String.valueOf(20.0 / 3), sent("rateincrease").get(0).get("rating"));
        assertEquals("3.0", sent("rateincrease").get(0).get("ratecount"));
    }

    @Test
    public void applyInstallsTheBuildAndKeepsTheOldSetup() throws Exception {
        // Only the mirror has a file, so the first URL's 404 makes the download fall back to it.
        files.put("/zips/mirror.zip", zipOf("userdata/", "userdata/guisettings.xml"));
        new File(ApiClient.kodiDataDir).mkdirs();
        // A file in the old setup that must reappear under the previous build's name after the
        // install.
        new File(ApiClient.kodiDataDir, "old.txt").createNewFile();
        openBuild(100000);
        // With the permission denied, Apply asks for it and starts no download.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.detail_apply_click);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(sent("/zips/b.zip").isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.detail_apply_click);
        assertTrue(new File(ApiClient.kodiDataDir, "userdata/guisettings.xml").exists());
        // The install must also leave a non-empty splash image.
        assertTrue(new File(ApiClient.kodiDataDir, "media/splash.png").length() > 0);
        // "Existing" is the last-build name before this install, so the old .kodi folder is
        // renamed to it.
        assertTrue(new File(kodiFiles(), "Existing/old.txt").exists());
        assertEquals("Fire", ApiClient.getLastBuild());
        assertEquals("That's It!", materialDialog().getTitleView().getText().toString());
        // The negative action of the final dialog returns to the home screen.
        materialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        settle();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void failedDownloadShowsAnErrorAndChangesNothing() {
        // No files are served, so both URLs give 404 and the download fails.
        openBuild(100000);
        click(R.id.detail_apply_click);
        assertEquals("Download failed", materialDialog().getTitleView().getText().toString());
        // The rename and setLastBuild run only after a successful download, so the name is
        // unchanged.
        assertEquals("Existing", ApiClient.getLastBuild());
    }

    @Test
    public void entryOutsideKodisFolderStopsTheSetupWithAnError() throws Exception {
        // Unpacked as named, this entry would land beside .kodi in the kept-builds folder.
        files.put("/zips/b.zip", zipOf("../outside.txt"));
        openBuild(100000);
        click(R.id.detail_apply_click);
        assertEquals("Error", materialDialog().getTitleView().getText().toString());
        assertFalse(new File(kodiFiles(), "outside.txt").exists());
    }

    @Test
    public void tooLittleSpaceForTheUnzippedBuildShowsInsufficientSpace() {
        // An empty body makes the download succeed, so the free-space check decides the result.
        files.put("/zips/b.zip", new byte[0]);
        // 20 MB free: more than the build's 10 MB, less than the installer's 30 MB margin
        openBuild(5000);
        click(R.id.detail_apply_click);
        assertEquals("Insufficient disk space", materialDialog().getTitleView().getText().toString());
    }

    @Test
    public void withTwoBuildsKeptExitGoesHomeAndDeleteRemovesOne() {
        // The live .kodi plus a kept build named Old, so applying finds builds already kept.
        new File(kodiFiles(), ".kodi").mkdirs();
        new File(kodiFiles(), "Old/userdata").mkdirs();
        openBuild(100000);
        click(R.id.detail_apply_click);
        // Here Apply first shows an AlertDialog; its negative button goes home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(screen() instanceof HomeFragment);

        ListFragment list = (ListFragment) open(0);
        shadowOf(list.getListView()).performItemClick(0);
        settle();
        click(R.id.detail_apply_click);
        // The positive button leads to the kept-builds list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ListFragment kept = (ListFragment) screen();
        assertTrue(kept instanceof BuildListFragment);
        // .kodi is hidden, so Old is the only entry.
        assertEquals("Old", kept.getListAdapter().getItem(0));
        shadowOf(kept.getListView()).performItemClick(0);
        // Confirming runs the cleaner; its callback refreshes the same fragment's adapter, which
        // ends up empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(kodiFiles(), "Old").exists());
        assertEquals(0, kept.getListAdapter().getCount());
    }
}
