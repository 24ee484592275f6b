package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SubmitBuildFragmentTest extends AppTest {

    String submit() {
        click(R.id.submit);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the button and answers the picker with an image file. */
    void pick(int button) throws Exception {
        File image = new File(activity.getCacheDir(), "picked.png");
        Files.copy(activity.getAssets().open("splash.png"), image.toPath());
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        image.delete();
    }

    @Test
    public void eachMissingFieldIsRefusedThenTheBuildIsSubmittedWithItsImages() throws Exception {
        replies.put("/api/uploadimage.php", "{\"success\":1}");
        start();
        open(2);
        assertEquals("Name should not be empty", submit());
        type(R.id.etauthor, "Ann");
        assertEquals("Build Name should not be empty", submit());
        type(R.id.etbuildname, "Fire");
        assertEquals("Email should not be empty", submit());
        type(R.id.etdescription, "ann@example.com");
        assertEquals("URL should not be empty", submit());
        type(R.id.eturl, "http://builds.example/fire.rar");
        assertEquals("enter valid build URL", submit());
        type(R.id.eturl, "http://builds.example/fire.zip");
        assertEquals("Size should not be empty", submit());
        type(R.id.etsize, "120");
        assertEquals("You have to add build thubnail", submit());
        activity.findViewById(R.id.screenshot).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        pick(R.id.thumnail);
        assertEquals("Select yes or no for live tv list updated", submit());
        pick(R.id.screenshot);
        activity.findViewById(R.id.livetvno).performClick();
        assertTrue(requests.isEmpty());

        assertEquals("Problem in submition", submit());
        replies.put("insertbuild", "{\"success\":1}");
        assertEquals("Build Submited", submit());
        Map<String, String> build = sent("insertbuild").get(1);
        assertEquals("/api/build.php", build.get("path"));
        assertEquals("Fire", build.get("build_name"));
        assertEquals("120", build.get("size"));
        assertEquals("0", build.get("livetvlist"));
        assertEquals("2", build.get("imagecount"));
        String prefix = build.get("image").substring("buildimage/".length());
        assertEquals(prefix + "1.jpg", sent("/api/uploadimage.php").get(1).get("filename"));
        assertTrue(screen() instanceof HomeFragment);
    }
}
