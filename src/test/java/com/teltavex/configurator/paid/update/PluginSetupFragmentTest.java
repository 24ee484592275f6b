package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class PluginSetupFragmentTest extends AppTest {

    final String storage = Environment.getExternalStorageDirectory().getPath();

    static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String startedData() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void backupZipsKodisDataAndRestoreExtractsIt() throws Exception {
        File settings = new File(ApiClient.kodiDataDir, "userdata/guisettings.xml");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "<settings/>".getBytes());
        start();
        open(7);
        click(R.id.restore);
        assertEquals("Error", latestTitle());

        click(R.id.backup_button);
        assertEquals("Success", latestTitle());
        try (ZipFile zip = new ZipFile(storage + "/Configurator Plugin/backup.zip")) {
            assertTrue(zip.getEntry("/org.xbmc.kodi/files/.kodi/userdata/guisettings.xml") != null);
        }
        settings.delete();
        click(R.id.restore);
        assertEquals("Your backup is restored successfully, please reboot to see changes!", latestMessage());
        assertEquals("<settings/>", new String(Files.readAllBytes(settings.toPath())));
    }

    @Test
    public void themeDownloadInstallsIntoKodiOrShowsAnError() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("addons/skin.amber/addon.xml"));
            out.write("<addon/>".getBytes());
        }
        files.put("/themes/amber.zip", zip.toByteArray());
        new File(storage, "temp").mkdirs();
        start();
        PluginSetupFragment themes = (PluginSetupFragment) open(8);
        assertTrue(activity.findViewById(R.id.amber).isShown());

        themes.new ThemeDownloadTask().execute(url("/themes/missing.zip"), storage + "/temp/temp.zip");
        settle();
        assertEquals("An Error Occurred while downloading the file! please try again later!", latestMessage());

        themes.new ThemeDownloadTask().execute(url("/themes/amber.zip"), storage + "/temp/temp.zip");
        settle();
        assertEquals("Theme is installed now, reboot device to see changes!", latestMessage());
        assertTrue(new File(ApiClient.kodiDataDir, "addons/skin.amber/addon.xml").exists());
        assertFalse(new File(storage, "temp/temp.zip").exists());
    }

    @Test
    public void castTvPluginAndTutorialStartTheirApps() {
        start();
        open(9);
        click(R.id.cast_button);
        assertEquals("market://details?id=de.stefanpledl.localcast", startedData());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo cast = new PackageInfo();
        cast.packageName = "de.stefanpledl.localcast";
        packages.installPackage(cast);
        click(R.id.cast_button);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName plugin = new ComponentName("com.configurator.plugin", "com.configurator.plugin.Main");
        packages.addActivityIfNotPresent(plugin);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(plugin, launcher);
        activity.onBackPressed();
        open(7);
        click(R.id.tv_button);
        assertEquals(plugin, shadowOf(activity).getNextStartedActivity().getComponent());
        click(R.id.watch);
        assertEquals("vnd.youtube:6xeE1gqDTnU", startedData());
    }

    @Test
    public void alertAsksForAMainAppOnlyWhenNoneIsInstalled() {
        start();
        open(7);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        open(7);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please install one of the main apps in order to use this app!", latestMessage());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("market://details?id=com.teltavex.configurator.paid.update", startedData());
    }
}
