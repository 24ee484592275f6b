/*
 * Base class for the app's Robolectric tests. One HTTP server on a random loopback port lives for
 * the whole JVM and records each request's decoded form plus its path. Requests, replies, files,
 * server URLs, the data folder, the AsyncTask executor and the ANDROID_ID are reset before every
 * test. AsyncTasks run on a paused executor, so no background work moves until settle drains it
 * together with the main looper. Helpers start MainActivity, open drawer entries, type, click and
 * return the current screen.
 */
package com.teltavex.configurator.paid.update;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity as the launcher does and answers the app's requests from a server on
 * 127.0.0.1: POSTs by their tag (or path), GETs from files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static HttpServer server;
    /**
     * Filled on the server's threads and read on the test thread, hence a copy-on-write list.
     */
    static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by a request's tag, or by its path when the form has no tag.
     */
    static final Map<String, String> replies = new HashMap<>();
    /**
     * Raw bodies keyed by path; a file entry wins over any reply for the same path.
     */
    static final Map<String, byte[]> files = new HashMap<>();

    final PausedExecutorService background = new PausedExecutorService();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; url() reads the chosen port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> form = new HashMap<>();
                // The body is split into form pairs: "tag=builds&device_id=a%26b" gives tag builds
                // and device_id a&b. A GET has an empty body, so only the path is recorded.
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    // Pieces without '=' are dropped.
                    if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
                // The path is added under the "path" key that sent() matches against.
                form.put("path", path);
                requests.add(form);
                String reply = replies.get(form.containsKey("tag") ? form.get("tag") : path);
                byte[] body = files.containsKey(path) ? files.get(path) : reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
                // With no body the server answers 404 with length -1, which sends no response body
                // at all, so the client sees a failed request.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                exchange.close();
            });
            server.start();
        }
        // Cleared each time so sent() and the replies see only the current test's traffic.
        requests.clear();
        replies.clear();
        files.clear();
        // the start (README) points the app at the build server's stand-in instead
        ServerUrls.apiBaseUrl = System.getProperty("server", url("/api/"));
        ServerUrls.apiBuildUrl = ServerUrls.apiBaseUrl + "build.php";
        // Puts .kodi inside the folder BuildListFragment scans, so renamed old setups show up as
        // kept builds.
        ApiClient.kodiDataDir = Environment.getExternalStorageDirectory().getPath() + "/android/data/org.xbmc.kodi/files/.kodi";
        // Every AsyncTask is queued on the paused executor and runs only when settle drains it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A fixed ANDROID_ID lets tests expect "device-1" as the device_id sent to the server.
        Settings.Secure.putString(KodiConfigurator.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The requests sent with this tag (or to this path). */
    static List<Map<String, String>> sent(String tag) {
        List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        for (Map<String, String> request : requests) {
            // Matches on the tag or the path, so downloads can be found by a path such as
            // "/zips/b.zip".
            if (tag.equals(request.get("tag")) || tag.equals(request.get("path"))) found.add(request);
        }
        return found;
    }

    MainActivity start() {
        // setup() drives create, start and resume, so MainActivity has put the home fragment in
        // place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Opens the drawer and taps its entry, as listed in the drawer_items array. */
    Fragment open(int entry) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The click goes through the list's item listener, that is MainActivity.showScreen.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(entry);
        settle();
        return screen();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Types a coupon or IPTV key and taps Apply: both screens use the same two views. */
    void apply(String code) {
        type(R.id.ent_coup, code);
        click(R.id.apply_coup);
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the background tasks and the main looper until neither has work left. */
    void settle() {
        // Loops because main-thread callbacks can queue new background tasks, for instance a
        // finished download starting the installer. It stops after a pass in which runAll ran
        // nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
