/*
 * Sends form-encoded POST requests to a server and parses the reply as JSON, stores two small
 * string settings in the app's private preferences, and writes a splash image to disk. Both
 * request methods take the same path: they seed a failure result, build the body from the map,
 * post it, read the whole reply, and replace the seed only if parsing succeeds. Callers therefore
 * get a JSON value instead of an exception. The preference accessors all share one preferences
 * file, reached through the application context from KodiConfigurator.getAppContext().
 */
package com.teltavex.configurator.paid.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {


    /**
     * Built once, when the class loads, from the external storage root plus a fixed relative path.
     * saveSplashImage writes beneath it, and because it is public and non-final it can be
     * reassigned before that call.
     */
    public static String kodiDataDir = Environment.getExternalStorageDirectory().getPath() + "/android/data/org.xbmc.kodi/files/.kodi";


    /**
     * Posts httpData as an application/x-www-form-urlencoded body to serverUrl and returns the
     * reply parsed as a JSONObject. Any exception on the way (bad URL, network error, non-JSON
     * reply) is printed and swallowed, leaving the seeded {"success":-1} object as the result. The
     * return value is therefore never null, and callers detect failure by that success field or by
     * missing keys.
     */
    public static JSONObject requestJsonObject(String serverUrl, Map<String, String> httpData) {

        HttpURLConnection urlConnection = null;

        JSONObject output = null;
        String response = null;
        String parameters = "";

        try {

            //set default output
            output = new JSONObject("{\"success\":-1}");

            //generate parameters string
            for (Map.Entry<String, String> entry : httpData.entrySet()) {
                // Keys are appended as they are and only values are URL-encoded as UTF-8, with
                // each pair ending in '&'. For example, {tag=generate, device_id=ab 1} gives
                // "tag=generate&device_id=ab+1&" before the trim below, with pair order following
                // the map's iteration order.
                parameters += entry.getKey() + "=";
                parameters += URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
            }
            // Drops the trailing '&'. With an empty map the string is "", substring(0, -1) throws,
            // the request is never sent, and the default object is returned.
            parameters = parameters.substring(0, parameters.length() - 1);

            URL url = new URL(serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
            urlConnection.setRequestProperty("Content-Language", "en-US");

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // setDoOutput(true) must be set before getOutputStream can be used to write the
            // request body.
            urlConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = urlConnection.getInputStream();
            // Reads the reply line by line and re-joins it with '\n' after every line, so a
            // trailing newline is always added. The JSON parser ignores that whitespace.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            String line;
            StringBuffer responseBuffer = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                responseBuffer.append(line);
                responseBuffer.append('\n');
            }
            rd.close();
            is.close();
            response = responseBuffer.toString();

            // Replaces the default only when parsing succeeds. If the reply is not a JSON object,
            // the JSONException skips this assignment and the default stays.
            output = new JSONObject(response);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on both success and failure. urlConnection is still null only when the failure
            // came before openConnection, as in the empty-map case.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return output;
    }

    /**
     * Same request path as requestJsonObject, but parses the reply as a JSONArray. On any failure
     * it returns the seeded one-element array [{"success":-1}], so callers must look inside
     * element 0 to detect an error.
     */
    public static JSONArray requestJsonArray(String serverUrl, Map<String, String> httpData) {

        HttpURLConnection urlConnection = null;

        JSONArray output = null;
        String response = null;
        String parameters = "";

        try {

            //set default output
            output = new JSONArray("[{\"success\":-1}]");

            //generate parameters string
            for (Map.Entry<String, String> entry : httpData.entrySet()) {
                parameters += entry.getKey() + "=";
                parameters += URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
            }
            parameters = parameters.substring(0, parameters.length() - 1);

            URL url = new URL(serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
            urlConnection.setRequestProperty("Content-Language", "en-US");

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            String line;
            StringBuffer responseBuffer = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                responseBuffer.append(line);
                responseBuffer.append('\n');
            }
            rd.close();
            is.close();
            response = responseBuffer.toString();

            // A reply that is a JSON object rather than an array fails here and leaves the default
            // array in place.
            output = new JSONArray(response);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return output;
    }

    /**
     * Stores the value under "notification" in the private "configurator" preferences file.
     * commit() writes synchronously on the calling thread.
     */
    public static void setNotification(String value) {
        SharedPreferences.Editor editor = KodiConfigurator.getAppContext().getSharedPreferences("configurator", Context.MODE_PRIVATE).edit();
        editor.putString("notification", value).commit();
    }

    public static String getNotification() {
        // Returns "" until a notification has been stored.
        return KodiConfigurator.getAppContext().getSharedPreferences("configurator", Context.MODE_PRIVATE).getString("notification", "");
    }

    public static void setLastBuild(String value) {
        SharedPreferences.Editor editor = KodiConfigurator.getAppContext().getSharedPreferences("configurator", Context.MODE_PRIVATE).edit();
        editor.putString("last_build", value).commit();
    }

    public static String getLastBuild() {
        // Returns "Existing" until setLastBuild has been called.
        return KodiConfigurator.getAppContext().getSharedPreferences("configurator", Context.MODE_PRIVATE).getString("last_build", "Existing");
    }

    /**
     * Copies the stream into splash.png under kodiDataDir/media, creating the folder and file when
     * they are absent, and returns that File, or null on an IOException. An existing splash.png is
     * overwritten from the start because FileOutputStream truncates it. On success the caller's
     * stream is closed here.
     */
    public static File saveSplashImage(InputStream input) {

        File img = null;

        try {
            File newdir = new File(kodiDataDir + "/media/");
            if (!newdir.exists()) {

                boolean result = newdir.mkdirs();
                Log.d("DIR", "Creating Directories " + result);
            }


            String fname = kodiDataDir + "/media/splash.png";
            img = new File(fname);
            if (!img.exists()) {

                boolean result = img.createNewFile();

                Log.e("File", "Created file status " + result);
            }

            OutputStream output = new FileOutputStream(img);

            // Read the data from the input stream and write it to the
            // output stream
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // Copies in 1024-byte chunks, ending when read returns -1 at the end of the stream.
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

            // Close the streams
            output.close();
            input.close();


            return img;

        } catch (IOException ex) {

            ex.printStackTrace();
            return null;
        }
    }
}
