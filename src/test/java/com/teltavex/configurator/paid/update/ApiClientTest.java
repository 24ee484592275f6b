/*
 * Checks ApiClient against AppTest's local server. Form values arrive decoded, and replies parse
 * as JSON objects or arrays. Every failure path gives the success -1 defaults. saveSplashImage
 * overwrites media/splash.png under kodiDataDir.
 */
package com.teltavex.configurator.paid.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ApiClientTest extends AppTest {

    @Test
    public void requestsSendFormPairsAndParseTheReply() throws Exception {
        replies.put("generate", "{\"success\":1,\"coupon\":\"A B\"}");
        replies.put("builds", "[{\"build_id\":\"7\"}]");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("tag", "generate");
        // The value contains &, = and a space, so it arrives intact only if the client encodes it
        // and the server's URLDecoder restores it.
        data.put("device_id", "a&b=c d");
        assertEquals("A B", ApiClient.requestJsonObject(url("/api/"), data).getString("coupon"));
        assertEquals("a&b=c d", sent("generate").get(0).get("device_id"));
        data.put("tag", "builds");
        assertEquals("7", ApiClient.requestJsonArray(url("/api/build.php"), data).getJSONObject(0).getString("build_id"));
    }

    @Test
    public void unreachableServerGivesTheFailureDefaults() throws Exception {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("tag", "generate");
        // Port 1 on loopback refuses the connection. The object request and the array request must
        // still return the -1 default, the array as its first element.
        assertEquals(-1, ApiClient.requestJsonObject("http://127.0.0.1:1/", data).getInt("success"));
        assertEquals(-1, ApiClient.requestJsonArray("http://127.0.0.1:1/", data).getJSONObject(0).getInt("success"));
        // failures before a connection is opened
        assertEquals(-1, ApiClient.requestJsonObject("no server", data).getInt("success"));
        // An empty map has no tag, so the server looks up the reply by path "/api/", finds none
        // and answers 404, which must also give the default.
        assertEquals(-1, ApiClient.requestJsonArray(url("/api/"), new LinkedHashMap<String, String>()).getJSONObject(0).getInt("success"));
    }

    @Test
    public void saveSplashImageReplacesMediaSplash() throws Exception {
        ApiClient.saveSplashImage(new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        // A second, shorter write proves the file is replaced rather than appended to, or left
        // with the first write's trailing bytes.
        File splash = ApiClient.saveSplashImage(new ByteArrayInputStream(new byte[]{5, 6}));
        assertEquals(new File(ApiClient.kodiDataDir, "media/splash.png"), splash);
        assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(splash.toPath()));
    }
}
