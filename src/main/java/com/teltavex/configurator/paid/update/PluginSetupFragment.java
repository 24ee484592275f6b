/*
 * Runs the plugin screen: it backs up and restores the org.xbmc.kodi data folder on external
 * storage, downloads and unpacks theme archives, and opens store, video or launcher intents. Click
 * listeners wired in onCreateView start each action, and setLayoutFlags, applied in
 * onActivityCreated, decides which of three panels shows. A theme click starts ThemeDownloadTask,
 * which writes the archive to a shared temp file off the UI thread, shows a connecting dialog and
 * then a progress dialog, and on completion hands the file to SetupExtractor. The fragment and the
 * task share the downloadInProgress, downloadCancelled and downloadFailed flags, so only one
 * download runs at a time. Every onStart checks for a main app and shows a blocking store dialog
 * if none is installed.
 */
package com.teltavex.configurator.paid.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class PluginSetupFragment extends Fragment {

    /**
     * Set through setLayoutFlags and read only in onActivityCreated, so they must be set before
     * the fragment reaches that callback to have any effect.
     */
    private boolean themesVisible, castVisible;
    /**
     * pluginDir is where backups are written and where restore reads backup.zip; kodiDataDir is
     * the folder that backup archives. Both are fixed when the fragment is constructed.
     */
    String pluginDir, kodiDataDir;
    String tempZipPath;
    /**
     * Shared between the fragment's click handlers and ThemeDownloadTask. downloadInProgress is
     * the guard against a second concurrent download, and the other two are reset at the start of
     * each download and read by onDownloadComplete to pick error versus extraction.
     */
    boolean downloadCancelled, downloadFailed, downloadInProgress;
    String errorMessage;
    Button tvButton,watchButton,backupButton,restoreButton,amberButton,confluenceButton,mimicButton,aeonButton,
            castButton;
    RelativeLayout backupLayout,castLayout,themesLayout;

    /**
     * Builds both paths from the external storage root, so moving storage after construction does
     * not update them.
     */
    public PluginSetupFragment()
    {
        pluginDir = Environment.getExternalStorageDirectory().getPath()+"/Configurator Plugin/";
        kodiDataDir = Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi";
    }

    /**
     * When both flags are true, the cast panel wins, because onActivityCreated applies castFlag
     * after themesFlag.
     */
    public void setLayoutFlags(boolean themesFlag, boolean castFlag)
    {
        themesVisible = themesFlag;
        castVisible = castFlag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the cast and themes panels are hidden here, so the backup panel is the one shown
        // when neither flag is set.
        View view = inflater.inflate(R.layout.activity_plugin, container, false);
        castLayout = (RelativeLayout)view.findViewById(R.id.cast_layout);
        backupLayout = (RelativeLayout)view.findViewById(R.id.backup_layout);
        themesLayout = (RelativeLayout)view.findViewById(R.id.themes_layout);

        castLayout.setVisibility(View.INVISIBLE);
        themesLayout.setVisibility(View.INVISIBLE);

        tvButton = (Button) view.findViewById(R.id.tv_button);
        backupButton = (Button)view.findViewById(R.id.backup_button);
        restoreButton = (Button)view.findViewById(R.id.restore);
        amberButton = (Button)view.findViewById(R.id.amber);
        confluenceButton = (Button)view.findViewById(R.id.confluence);
        mimicButton = (Button)view.findViewById(R.id.mimic);
        aeonButton = (Button)view.findViewById(R.id.aeon);
        castButton = (Button)view.findViewById(R.id.cast_button);
        watchButton = (Button)view.findViewById(R.id.watch);
        // Must run after every findViewById above, since each listener is attached to a field
        // assigned there.
        setupButtonListeners();
        return view;
    }

    private void setupButtonListeners() {

        tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // getLaunchIntentForPackage returns null when the package is not installed;
                    // the resulting NullPointerException on addCategory is absorbed by the catch
                    // below, so the click then does nothing visible.
                    Intent intent = getActivity().getPackageManager()
                            .getLaunchIntentForPackage("com.configurator.plugin");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Archives kodiDataDir into pluginDir using the hosting activity for any UI.
                BackupCreator backuper = new BackupCreator();
                backuper.backup(kodiDataDir,pluginDir,getActivity());

            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Extracts pluginDir/backup.zip into the android/data directory, the parent of
                // kodiDataDir, with the three strings used as dialog title, progress message and
                // success message.
                SetupExtractor task = new SetupExtractor(pluginDir+"backup.zip",Environment.getExternalStorageDirectory().getPath()+"/android/data/",
                        "Restoring","Please wait while restoring your backup!",
                        "Your backup is restored successfully, please reboot to see changes!",getActivity());
                task.startExtract();

            }
        });

        amberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Creates the temp folder for the download and the .kodi folder the theme is later
                // extracted into. Every theme uses the same temp.zip path, so a new download
                // overwrites the previous archive; the downloadInProgress check keeps two tasks
                // from writing that file at once.
                File temp = new File(Environment.getExternalStorageDirectory().getPath()+"/temp");
                if(!temp.exists())
                    temp.mkdirs();
                tempZipPath = Environment.getExternalStorageDirectory().getPath()+"/temp/temp.zip";
                File kodiDir = new File(Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi");
                if(!kodiDir.exists())
                    kodiDir.mkdirs();
                if(!downloadInProgress)
                    new ThemeDownloadTask().execute("https://www.mediafire.com/download/k644ekc5c4vayk7/amber.zip", tempZipPath);

            }
        });

        // Same steps as the amber handler, with a different archive URL.
        confluenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File temp = new File(Environment.getExternalStorageDirectory().getPath()+"/temp");
                if(!temp.exists())
                    temp.mkdirs();
                tempZipPath = Environment.getExternalStorageDirectory().getPath()+"/temp/temp.zip";
                File kodiDir = new File(Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi");
                if(!kodiDir.exists())
                    kodiDir.mkdirs();
                if(!downloadInProgress)
                    new ThemeDownloadTask().execute("https://www.mediafire.com/download/vp6r6u5bsp5sgo5/confluence.zip", tempZipPath);

            }
        });

        // Same steps as the amber handler, with a different archive URL.
        mimicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File temp = new File(Environment.getExternalStorageDirectory().getPath()+"/temp");
                if(!temp.exists())
                    temp.mkdirs();
                tempZipPath = Environment.getExternalStorageDirectory().getPath()+"/temp/temp.zip";
                File kodiDir = new File(Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi");
                if(!kodiDir.exists())
                    kodiDir.mkdirs();
                if(!downloadInProgress)
                    new ThemeDownloadTask().execute("https://www.mediafire.com/download/g55bzpjz8dmtwtr/mimic.zip", tempZipPath);

            }
        });

        // Same steps as the amber handler, with a different archive URL.
        aeonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File temp = new File(Environment.getExternalStorageDirectory().getPath()+"/temp");
                if(!temp.exists())
                    temp.mkdirs();
                tempZipPath = Environment.getExternalStorageDirectory().getPath()+"/temp/temp.zip";
                File kodiDir = new File(Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi");
                if(!kodiDir.exists())
                    kodiDir.mkdirs();
                if(!downloadInProgress)
                    new ThemeDownloadTask().execute("https://www.mediafire.com/download/ihg2x031z1x2x1i/Aeon.zip", tempZipPath);

            }
        });

        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Matches the package name case-insensitively against all installed applications;
                // if it is found, only a toast is shown.
                if(isPackageInstalled("de.stefanpledl.localcast"))
                {
                    Log.e("Installed", "Already Installed Cast");
                    Toast.makeText(getActivity(),"No need it's already installed!",
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Tries the market: scheme first; when no store app can handle it,
                    // ActivityNotFoundException sends the same listing to the browser over https.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=de.stefanpledl.localcast")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.stefanpledl.localcast")));

                    }
                }

            }
        });

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String video_id = "6xeE1gqDTnU";
                // Prefers the vnd.youtube: scheme for the app and falls back to the watch URL in a
                // browser when no app handles that scheme.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"
                            + video_id));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v="
                                    + video_id));
                    startActivity(intent);
                }

            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The two blocks run in order, so if both flags are set the cast block overwrites the
        // themes one and the cast panel ends up visible.
        if(themesVisible)
        {
            themesLayout.setVisibility(View.VISIBLE);
            castLayout.setVisibility(View.INVISIBLE);
            backupLayout.setVisibility(View.INVISIBLE);
        }

        if(castVisible)
        {
            castLayout.setVisibility(View.VISIBLE);
            backupLayout.setVisibility(View.INVISIBLE);
            themesLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returning from the store, so the dialog keeps reappearing
        // until a main app is installed.
        showInstallDialog();
    }

    /**
     * Linear scan of getInstalledApplications(0); returns true on the first case-insensitive match
     * and false for an empty list.
     */
    boolean isPackageInstalled(String packagename) {
        boolean found = false;
        PackageManager pm = getActivity().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equalsIgnoreCase(packagename)){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns true if any one of the four listed package names is installed; the spellings are
     * matched exactly as written, ignoring case.
     */
    boolean isMainAppInstalled() {
        boolean found = false;
        PackageManager pm = getActivity().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equalsIgnoreCase("com.teltavex.configurator")||
                    packageInfo.packageName.equalsIgnoreCase("com.teltavex.confgurator.kindle")||
                    packageInfo.packageName.equalsIgnoreCase("com.teltavex.configurator.kindle")||
                    packageInfo.packageName.equalsIgnoreCase("com.teltavex.configurator.paid.update")){
                found = true;
                break;
            }
        }
        return found;
    }

    void showInstallDialog() {

        if(!isMainAppInstalled()) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Alert");
            // Not cancelable, so back or outside taps cannot dismiss it and the user must pick one
            // of the two store buttons.
            dialog.setCancelable(false);
            dialog.setMessage("Please install one of the main apps in order to use this app!");
            dialog.setPositiveButton("Configurator Trial", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.teltavex.configurator")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.teltavex.configurator")));

                    }
                }
            });
            dialog.setNegativeButton("Configurator Paid", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.teltavex.configurator.paid.update")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.teltavex.configurator.paid.update")));

                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Parameters are the source URL at index 0 and the destination path at index 1; progress
     * values are kilobyte counts, and the result is the destination path.
     */
    class ThemeDownloadTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progressDialog, connectingDialog;

        @Override
        protected String doInBackground(String... sUrl) {
            // Runs on a worker thread; all dialog work happens in the UI-thread callbacks it is
            // paired with.
            return downloadFile(sUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadComplete(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPreExecute() {

            // Set on the UI thread before the background work starts, so a second click on any
            // theme button after this point sees the flag and starts nothing.
            downloadInProgress = true;
            connectingDialog = new ProgressDialog(getActivity());
            connectingDialog.setTitle("Connecting");
            connectingDialog.setMessage("Please wait while connecting!");
            connectingDialog.setIndeterminate(true);
            connectingDialog.show();

        }

        protected String downloadFile(String... urls)
        {

            // Reset per run so a failure from an earlier download does not make this one look
            // failed.
            downloadCancelled = false;
            downloadFailed = false;
            try
            {

                int downloaded = 0;
                File outputFile = new File(urls[1]);
                // Creates the destination if it is missing; the FileOutputStream below truncates
                // an existing file anyway.
                if(!outputFile.exists())
                    outputFile.createNewFile();

                Log.e("FIle", urls[1]+"This file will be created "+outputFile.getPath());
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length; -1/1024 truncates
                // to 0, so the progress bar then gets a maximum of 0. The two-value
                // publishProgress that follows is what tells updateProgress to build the progress
                // dialog.
                int fileLength = connection.getContentLength();

                // download the file, progress is counted in KB of the bytes read
                publishProgress(0,fileLength/1024);
                // Reads through a second stream opened from the URL, not through the connection
                // used for the length.
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(urls[1]);

                byte data[] = new byte[1024];
                int count;
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                while ((count = input.read(data,0,1024)) != -1)
                {
                    output.write(data, 0, count);
                    downloaded+=count;
                    // Reports whole kilobytes read: after 1,048,576 bytes this publishes 1024,
                    // matching a maximum of 2500 for a 2,560,000-byte file.
                    publishProgress(downloaded/1024);
                    // Checked only after a chunk is written, so a stop leaves a partial file on
                    // disk.
                    if(downloadCancelled)
                        break;
                }

                input.close();
                output.close();

            }
            catch(Exception ex)
            {

                Log.e("Error", ex.toString());
                downloadFailed = true;
                errorMessage = ex.toString();

            }
            // Returns the path whether the download succeeded or not; onDownloadComplete tells the
            // outcomes apart through downloadFailed and downloadCancelled.
            return urls[1];

        }

        @Override
        protected void onCancelled() {
            // Only the toast is shown here; onPostExecute does not run for a cancelled task, so
            // downloadInProgress stays as it was.
            Toast.makeText(getActivity(),"Setup didn't completed!", Toast.LENGTH_SHORT).show();
        }

        protected void updateProgress(Integer... values)
        {
            // Two values mean the start signal (0 and the maximum in KB), one value means a
            // progress update. The start signal must arrive first, because the update branch uses
            // progressDialog, which only that branch creates.
            if(values.length==2)
            {
                // Swaps the indeterminate connecting dialog for a determinate horizontal bar once
                // the size is known.
                connectingDialog.dismiss();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Please wait");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(values[1]);
                // Not cancelable, so the user cannot dismiss it while the download runs.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait while donwloading your new Kodi Theme!");
                progressDialog.show();
            }
            else{
                // Progress and maximum are both in KB, so the bar fills as downloaded bytes
                // approach the content length.
                progressDialog.setProgress(values[0]);
            }
        }

        protected void onDownloadComplete(String result)
        {
            // Cleared before any dialog work so the theme buttons work again whatever the outcome.
            downloadInProgress = false;
            connectingDialog.dismiss();
            // progressDialog is still null when the download threw before the first
            // publishProgress, so the dismiss is guarded and the exception is only logged.
            try {
                progressDialog.dismiss();
            }
            catch (Exception e){
                Log.e("Exception", e.toString());
            }
            // Either flag shows a generic error dialog; the exception text kept in errorMessage is
            // not shown to the user.
            if(downloadFailed || downloadCancelled)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Error");
                dialog.setMessage("An Error Occurred while downloading the file! please try again later!");
                // One no-op listener serves both buttons, so either button simply closes the
                // dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        return;
                    }

                };
                dialog.setPositiveButton("Ok", listener);
                dialog.setNegativeButton("cancel", listener);
                dialog.show();
            }
            else
            {
                // Extracts the downloaded temp.zip into the .kodi folder that the click handler
                // created, using the three strings as dialog title, progress message and success
                // message.
                SetupExtractor task = new SetupExtractor(result, Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi/",
                        "Setting up theme!","Please wait while setting your new Kodi Theme!",
                        "Theme is installed now, reboot device to see changes!",getActivity());
                task.startExtract();
            }
        }

    }

}
