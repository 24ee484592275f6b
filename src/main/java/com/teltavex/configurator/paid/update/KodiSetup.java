/*
 * startSetup runs BuildDownloadTask, which shows a progress dialog that can't be cancelled. The
 * task downloads the zip to build.zip on external storage, from the first URL or else the mirror.
 * On success it renames the current data folder to the previous build's name, records
 * ServerUrls.buildName as the last build, and starts KodiSetupInstaller on the zip. On failure it
 * only shows a dialog, and the folder and last-build name stay as they were.
 */
package com.teltavex.configurator.paid.update;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a build's zip, keeps the current Kodi setup in a folder named after the last build and
 * hands the zip to KodiSetupInstaller. The new build's name is read from ServerUrls.buildName.
 */
public class KodiSetup {

    public static void startSetup(String url, String mirrorUrl, FragmentActivity activity) {
        new BuildDownloadTask(activity).execute(url, mirrorUrl);
    }

    static class BuildDownloadTask extends AsyncTask<String, Integer, Boolean> {

        FragmentActivity activity;
        ProgressDialog progressDialog;
        /**
         * One fixed path: every download overwrites the same file, and the installer is handed
         * this path.
         */
        String zipPath = Environment.getExternalStorageDirectory().getPath() + "/build.zip";

        BuildDownloadTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Downloading build");
            progressDialog.setMessage("Please wait while downloading " + ServerUrls.buildName + "!");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Tries the mirror when the first URL fails.
         */
        @Override
        protected Boolean doInBackground(String... urls) {
            // Short-circuit: the mirror is tried only if the first download returns false.
            // startSetup always passes two URLs, so urls[1] exists.
            return download(urls[0]) || download(urls[1]);
        }

        private boolean download(String url) {
            try {
                URLConnection connection = new URL(url).openConnection();
                // progress is counted in KB
                int totalKb = connection.getContentLength() / 1024;
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(zipPath);
                byte[] buffer = new byte[8192];
                int read;
                long downloaded = 0;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    downloaded += read;
                    // Both values are in KB, so the dialog's max and progress share a unit; 3 MB
                    // read of a 10 MB file shows 3072 of 10240.
                    publishProgress((int) (downloaded / 1024), totalKb);
                }
                output.close();
                input.close();
                return true;
            } catch (Exception e) {
                // Any failure, including an HTTP error status raised by getInputStream, returns
                // false so the mirror gets its turn. The mirror attempt opens build.zip afresh and
                // overwrites any partial file.
                Log.e("Download", url + " " + e.toString());
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Max is set on every update because the total is known only inside the background
            // task.
            progressDialog.setMax(values[1]);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            progressDialog.dismiss();
            if (downloaded) {
                // The old folder is renamed with getLastBuild before setLastBuild replaces that
                // name, so it ends up named after the build it holds. In BuildsTest, old.txt ends
                // up under Existing.
                File kodiDir = new File(ApiClient.kodiDataDir);
                kodiDir.renameTo(new File(kodiDir.getParent(), ApiClient.getLastBuild()));
                ApiClient.setLastBuild(ServerUrls.buildName);
                new KodiSetupInstaller(zipPath, ApiClient.kodiDataDir + "/", activity).startInstall();
            } else {
                new MaterialDialog.Builder(activity).title("Download failed")
                        .content("The build could not be downloaded, please try again later!")
                        .positiveText("Ok").show();
            }
        }
    }
}
