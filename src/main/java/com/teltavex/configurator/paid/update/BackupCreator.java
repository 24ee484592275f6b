/*
 * Zips a file or a whole folder into backup.zip inside a destination folder. The compression runs
 * on an AsyncTask while a blocking progress dialog is shown, and an alert then reports success or
 * error. backup prepares the destination and starts BackupTask, whose background step calls
 * createZip; createZip walks folders through addFolderToZip. Errors reach the UI thread only
 * through the shared hasError flag, which onPreExecute clears before each run and createZip sets
 * on failure.
 */
package com.teltavex.configurator.paid.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupCreator{


    /**
     * The context passed to the latest backup call; the task builds its progress and result
     * dialogs from it.
     */
    Context context;

    /**
     * Written on the background thread by createZip and read on the UI thread in showBackupResult;
     * it is the only failure signal, since the task's result string is always null.
     */
    boolean hasError;

    void backup(String source,String destination,Context context)
    {
        this.context = context;
        // Missing destination folders are created first so that the empty zip file below can be
        // made and later opened for writing.
        File desDir = new File(destination);

        if(!desDir.exists())
        {
            desDir.mkdirs();
        }
        File targetFile = new File(desDir.getPath() + "/backup.zip");

        if(!targetFile.exists())
        {
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                Log.e("Error", e.toString());
            }
        }

        // The task receives the source path as params[0] and the full zip path as params[1]; the
        // prepared empty file is overwritten when createZip opens it.
        new BackupTask().execute(source,destination + "/backup.zip");
    }

    private boolean createZip(String source,String destination)
    {
       File sourceFile = new File(source);

        // Both streams close automatically; any exception, including a missing or unreadable
        // source, lands in the catch below and marks the backup as failed.
        try (FileOutputStream fos = new FileOutputStream(destination);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {

            // A single file becomes one entry named after its last path segment, while a folder is
            // walked recursively.
            if(!sourceFile.isDirectory())
            {
                byte[] b = new byte[2048];
                int read;

                FileInputStream fis = new FileInputStream(source);
               BufferedInputStream bufferedInputStream = new BufferedInputStream(fis,2048);
                ZipEntry zipEntry = new ZipEntry(getFileName(source));
               zos.putNextEntry(zipEntry);

                while((read = bufferedInputStream.read(b,0,2048))!=-1)
                {
                    zos.write(b,0,read);
                }
                bufferedInputStream.close();
            }
            else {
                // Passing the parent path's length makes entry names keep the folder's own name:
                // for source /sdcard/data the parent /sdcard has length 7, so /sdcard/data/a/b.xml
                // becomes the entry /data/a/b.xml.
                addFolderToZip(zos,sourceFile,sourceFile.getParent().length());
            }

            zos.close();

        return true;
        } catch(Exception e)
        {
            hasError = true;
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds each regular file under folder as its own entry, named by cutting the first
     * sourcefolderLength characters off its path, and recurses into subfolders with the same
     * length so that all names stay relative to one base.
     */
    private  void  addFolderToZip(ZipOutputStream zos,File folder,int sourcefolderLength) throws IOException{
        byte buffer [] = new byte[2048];
        int read;

        for(File file : folder.listFiles())
        {
            if(!file.isDirectory())
            {
                String name = file.getPath();
                name = name.substring(sourcefolderLength);

                Log.i("ZIP SUBFOLDER", "Relative Path : " + name );

                FileInputStream fis = new FileInputStream(file.getPath());

                BufferedInputStream bufferedInputStream = new BufferedInputStream(fis,2048);

                ZipEntry zipEntry = new ZipEntry(name);

                zos.putNextEntry(zipEntry);

                while((read = bufferedInputStream.read(buffer,0,2048))!=-1)
                {
                    zos.write(buffer,0,read);
                }
                bufferedInputStream.close();
            } else {
                addFolderToZip(zos,file,sourcefolderLength);
            }
        }

        }

    /**
     * Splits on forward slashes only, so /sdcard/notes/list.txt yields list.txt; a path with no
     * slash is returned whole.
     */
    private String getFileName(String path)
    {
        String segments[] = path.split("/");

        return segments[segments.length-1];
    }


    private class BackupTask extends AsyncTask<String,Void,String>
    {

        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            // Cleared here on the UI thread before doInBackground starts, so a failure from an
            // earlier run does not carry over.
            hasError = false;
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Backing Up!");
            progressDialog.setMessage("Please wait while we are creating backup of your Kodi Settings!");
            // Non-cancelable, so the user cannot leave while the zip is still being written.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String ... params) {
            return runBackup(params);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            showBackupResult(s);
        }

        /**
         * The result of createZip is not passed on; success is read from hasError instead, and
         * null is returned for every run.
         */
        protected String runBackup(String ... params)
        {
            createZip(params[0], params[1]);
            return null;
        }

        /**
         * The path argument is not used; the choice between the two alerts depends only on
         * hasError.
         */
        protected void showBackupResult(String path)
        {
            progressDialog.dismiss();
            if(hasError)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage("Backup cannot be created, please check if storage is low or you have Kodi Installed!");
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Success");
                builder.setMessage("Backup is created successfully!");
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });
                builder.show();
            }
        }
    }


}
