/*
 * Unpacks a zip archive into a destination folder with the zip4j library on an AsyncTask. While it
 * runs, an indeterminate dialog shows a caller-supplied title and message, and an error or
 * completion alert follows. The caller provides all texts through the constructor and starts the
 * work with startExtract. After success, a fixed temp.zip under external storage is deleted in the
 * background by TempFileCleaner, and failure reaches the UI only through the task's failed flag.
 */
package com.teltavex.configurator.paid.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;

public class SetupExtractor {


	private String zipPath;

	private String destinationDir;

	Context context;

    int counter = 0;

    /**
     * Shown in the progress dialog; progressTitle is that dialog's title, and completionMessage is
     * the body of the success alert.
     */
    String progressMessage;

    String progressTitle;

    String completionMessage;

	public SetupExtractor(String zipPath, String destinationDir,String progressTitle, String progressMessage, String completionMessage,Context context) {
		this.zipPath = zipPath;
		this.destinationDir = destinationDir;
		this.context = context;
        this.progressMessage = progressMessage;
        this.progressTitle = progressTitle;
        this.completionMessage = completionMessage;
	}


     void startExtract()
    {
        // A new task is built for each call, so its failed flag starts false every time.
        new ArchiveExtractTask().execute();
    }



    /**
     * Deletes the given file or folder tree off the UI thread. Only params[0] is used, and
     * onDeleteComplete is an empty hook that is called on the UI thread with null.
     */
    public class TempFileCleaner extends AsyncTask<File,Void,String>
    {

        @Override
        protected String doInBackground(File ... params) {
            return deleteTempFile(params);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onDeleteComplete(s);
        }

        protected void onDeleteComplete(String path)
        {

        }

        protected String deleteTempFile(File ... params)
        {
            Log.e("Deleted","Just deleted " + params[0]);
            deleteRecursive(params[0]);
              return null ;
        }

        /**
         * Deletes children first, since a folder must be empty before File.delete can remove it.
         */
        void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
    }



	class ArchiveExtractTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
        boolean failed = false;
		@Override
		protected String doInBackground(String... params) {
			return extractZip(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResultDialog(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showProgressDialog(values);
		}

		/**
		 * The single publishProgress(0) call only gets onProgressUpdate to show the dialog on the
		 * UI thread. extractAll writes the whole archive in one call, and any exception marks the
		 * run as failed.
		 */
		protected String extractZip(String... params) {
            try {
               publishProgress(0);
				ZipFile zipFile = new ZipFile(zipPath);
				zipFile.extractAll(destinationDir);
			} catch (Exception e) {
				Log.e("Decompress", e.toString());
                failed = true;
			}
			return null;
		}

		/**
		 * The progress values are ignored; each call creates a new dialog, and extractZip makes
		 * just one call.
		 */
		protected void showProgressDialog(Integer... progress) {

            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(progressTitle);
                progressDialog.setIndeterminate(true);
                // Non-cancelable, so the dialog stays until showResultDialog dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(progressMessage);
                progressDialog.show();
            } catch(Exception e)
            {
                Log.e("Error",e.toString());
            }
		}

		protected void showResultDialog(String result) {

            try {
                // If creating the dialog failed, progressDialog is null here, and the catch below
                // shows the generic toast instead of a result alert.
                progressDialog.dismiss();
                Log.e("Done", "Looks Like it's done");
                if(failed){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage("An Error Occurred, please try again or contact our team!");
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                } else {
                    // The deleted file is always temp/temp.zip on external storage, whatever
                    // zipPath was.
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/temp/temp.zip");
                if(file.exists())
                {
                    Log.e("IFlws", zipPath + " " +  destinationDir);
                    // Deletion runs on its own task and is not awaited before the alert appears.
                    new TempFileCleaner().execute(file);
                }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("That's it");
                    builder.setMessage(completionMessage);
                    builder.setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                }
            }catch (Exception e) {
                Log.e("Exception",e.toString());
                Toast.makeText(context, "An error has been occurred", Toast.LENGTH_LONG).show();
            }
		}
	}
}
