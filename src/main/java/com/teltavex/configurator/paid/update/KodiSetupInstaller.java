/*
 * Installs a prepared setup by unpacking a zip archive into a target folder. It first checks free
 * space on the data partition, then extracts entry by entry on an AsyncTask while a progress
 * dialog is shown. After a successful run the archive is deleted in the background, and a splash
 * image from the app's assets is written into the media subfolder. A final dialog then offers to
 * launch a package or to return to the home fragment. Every entry name is resolved against the
 * extraction folder before anything is written for it, and the task records failure in its own
 * flag.
 */
package com.teltavex.configurator.paid.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class KodiSetupInstaller {

	/**
	 * Path of the archive that is read for the size check and the extraction, and deleted after
	 * success.
	 */
	private String zipPath;

    /**
     * Base folder for all output; paths are formed by appending entry names directly to it, so it
     * is expected to end with a separator.
     */
    private String extractDir;

	Context context;
    /**
     * Running total, in KB, of the entry sizes reported to the progress dialog; it starts at 0
     * when the installer is built.
     */
    int progress = 0;
	public KodiSetupInstaller(String zipPath, String extractDir,Context context) {
		this.zipPath = zipPath;
		this.extractDir = extractDir;
		this.context = context;
       // Ensures the extraction folder exists before any install starts.
       createDirectory("");
	}


     void startInstall()
    {
          // The space check runs on the calling thread and reads the archive's whole central
          // directory; extraction starts only if the check passes.
          if(hasEnoughSpace())
          {
              new SetupInstallTask().execute();
          } else {
              new MaterialDialog.Builder(context)
                      .title("Insufficient disk space")
                      .content("You do not have enough space on your device to extract this setup")
                      .cancelable(false)
                      .positiveText("Got it")
                      .callback(new MaterialDialog.ButtonCallback(){
                          @Override
                          public void onPositive(MaterialDialog dialog) {
                              super.onPositive(dialog);
                              dialog.dismiss();
                          }
                      })
                      .show();
          }
    }


    public long getAvailableSpace()
    {
            // Free space is measured on the partition holding the app data directory.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
          long availableBlocks =  statFs.getAvailableBlocks();
            long size =  statFs.getBlockSize();
            // Available bytes are free blocks times block size; for example, 1000 blocks of 4096
            // bytes give 4,096,000 bytes.
            return availableBlocks*size;
    }


     // requires 30 MB of headroom beyond the uncompressed size
     public boolean hasEnoughSpace()
    {
                 // With 100 MB of uncompressed content, the check needs more than 130 MB free; if
                 // the archive cannot be read, the size counts as 0 and only the 30 MB margin is
                 // required.
                 return  (getUncompressedSize(zipPath) + (1024*1024*30)) <  getAvailableSpace() ;
    }


    public long getUncompressedSize(String zipFileName) {
        long compressedSize = 0;
        long unCompressedSize = 0;

        Enumeration<? extends ZipEntry> entries;
        // ZipFile reads sizes from the central directory without decompressing anything. Directory
        // entries are skipped, and an entry of unknown size (getSize returns -1) lowers the total
        // by one.
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            entries = zipFile.entries();

            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if(!entry.isDirectory()) {
                    unCompressedSize += entry.getSize();
                    compressedSize += entry.getCompressedSize();
                }
            }
        } catch (IOException e) {
            System.err.println(e);
            // something went wrong;
        }

        return unCompressedSize;
    }

	/**
	 * Turns an entry name into a canonical file under extractDir and throws if the result falls
	 * outside it. With extractDir /data/setup/, the name ../other resolves to /data/other; that
	 * path neither equals /data/setup nor starts with /data/setup/, so an IOException ends the
	 * extraction.
	 */
	private File resolveEntry(String name) throws IOException {
		String base = new File(extractDir).getCanonicalPath();
		File target = new File(extractDir + name).getCanonicalFile();
		String targetPath = target.getPath();
		if (!targetPath.equals(base) && !targetPath.startsWith(base + File.separator)) {
			throw new IOException("Zip entry outside extraction directory: " + name);
		}
		return target;
	}

	/**
	 * Appends dir to extractDir as plain text and creates all missing parents; an empty string
	 * targets extractDir itself.
	 */
	private void createDirectory(String dir) {

		File f = new File(extractDir + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}




     /**
      * Copies the bundled splash.png asset into extractDir/media; if the asset cannot be opened,
      * the failure is only printed and writeSplash receives null.
      */
     void copySplashImage()
    {

        Log.d("Copy","Method called starting copy");
        AssetManager assetManager = this.context.getAssets();
        InputStream in = null;

        try {
             in = assetManager.open("splash.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = writeSplash(in);

        if(file!=null && file.exists())
        {
            Log.d("File","File created successfully!Splash generated " + file.getPath());
        }
    }

    private File writeSplash(InputStream in) {
        FileOutputStream fout = null;
        File file = null;
        try {

            // The media folder is created on demand, and the result of mkdirs is only logged.
            File dir = new File(extractDir + "/media/");

            if(!dir.exists())
            {
                boolean created = dir.mkdirs();
                Log.d("DIR","Creating Directories " + created);
            }

            String path = extractDir + "/media/splash.png";
            file = new File(path);

            if(!file.exists())
            {     boolean created = file.createNewFile();
                Log.e("File","Created file status "+ created);
            }

        // Opening the stream truncates any existing splash file, so each install writes a fresh
        // copy.
        fout = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read = -1;

            // Copies in 1 KB chunks until read returns -1; a zero-length read would also end the
            // loop.
            while((read = in.read(buffer)) > 0 )
            {
                fout.write(buffer,0,read);

            }

            fout.close();
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A null return tells copySplashImage that nothing was written.
            file = null;
        }

      return file;
    }


    /**
     * Deletes a file or a whole folder tree off the UI thread. Only params[0] is used, and
     * onDeleteComplete is an empty hook that is called on the UI thread with null.
     */
    public class FileDeleter extends AsyncTask< File,Void,String>
    {

        @Override
        protected String doInBackground(File ... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onDeleteComplete(s);
        }

        protected void onDeleteComplete(String path)
        {

        }

        protected String deleteFiles(File ... params)
        {

            deleteRecursive(params[0]);
            return null ;
        }

        /**
         * Children are deleted before their folder because File.delete does not remove a non-empty
         * directory.
         */
        void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
    }



	/**
	 * Runs the extraction in doInBackground and drives the progress dialog through
	 * publishProgress; the dialog is created by the first two-value update rather than in
	 * onPreExecute.
	 */
	class SetupInstallTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
        /**
         * Set on the background thread when extraction throws, and read by showResult to choose
         * between the error and success dialogs.
         */
        boolean failed = false;
		@Override
		protected String doInBackground(String... params) {
			return unzipArchive(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected String unzipArchive(String... params) {
			// Both streams close automatically; any failure, including a rejected entry path,
			// stops the whole extraction and is recorded in failed.
			try (FileInputStream fin = new FileInputStream(zipPath);
				ZipInputStream zin = new ZipInputStream(fin)) {
				ZipEntry ze = null;

                // The cast applies before the division, so the file length is narrowed to int and
                // then divided by 1024; a 5,242,880-byte archive gives a maximum of 5120.
                int maxKb = (int) new File(zipPath).length()/1024;
              // Passing two values tells updateProgress to build and show the dialog, with maxKb
              // as its maximum.
              publishProgress(0,maxKb);

				while ((ze = zin.getNextEntry()) != null) {
                    // Adds the entry's size in KB, as known when its header is read and before its
                    // data is read.
                    progress += (int) (ze.getSize() /1024);
                    publishProgress(progress);
					// Resolved before the directory check, so both directory entries and file
					// entries are rejected when they point outside extractDir.
					File entryFile = resolveEntry(ze.getName());
					if (ze.isDirectory()) {
						createDirectory(ze.getName());
					} else {
						FileOutputStream fout = new FileOutputStream(
								entryFile);
						byte[] buffer = new byte[8192];
						int len;
						// Reads only the current entry's data; read returns -1 at the end of that
						// entry.
						while ((len = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, len);
						}
						fout.close();
						// closeEntry is called only for file entries; getNextEntry moves past any
						// remaining data of the current entry anyway.
						zin.closeEntry();
					}

				}
				zin.close();
			} catch (Exception e) {
				Log.e("Decompress", "unzip", e);
                failed = true;
			}
			return null;
		}

		/**
		 * Each call arrives on the UI thread; the try keeps a failure here from ending the task.
		 */
		protected void updateProgress(Integer... progress) {
            try {
                // Only the first publishProgress call passes two values; later single values
                // update the existing dialog.
                if(progress.length==2) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle("CONFIGURING Kodi... (wait time: 5-15 mins)");
                    progressDialog.setMessage("When Configurator is uninstalled, custom setup will be completely removed. " +
                            "Please show your support. Give app a 5 star rating and send app to a friend. " +
                            "Contact us if you have any issues. We work 24/7.");
                    progressDialog.setMax(progress[1]);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setIndeterminate(true);
                    // The button only dismisses the dialog, and the background extraction keeps
                    // running.
                    progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    progressDialog.show();
                    Log.d("Dialogue", "recieved request to show dialogue of max size : " + progress[1]);
                } else {
                    progressDialog.setProgress(progress[0]);
                }
            } catch (Exception e){
                Log.e("Error",e.toString());
            }
        }

		/**
		 * Runs on the UI thread after extraction. On failure it shows an error dialog; on success
		 * it deletes the archive, writes the splash image and offers to open the package or go
		 * home.
		 */
		protected void showResult(String result) {


            try {
                // no dialog yet when the archive could not be opened
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.e("Done", "Looks Like it's done");
                if(failed){
                    new MaterialDialog.Builder(context).title("Error").content("There is some problem in setting up you KODI!")
                            .cancelable(false).positiveText("Retry").negativeText("cancel").callback(new MaterialDialog.ButtonCallback(){
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    }).show();

                } else {
                    File f = new File(zipPath);
                    if(f.exists())
                    {
                        // The archive is deleted by a separate task, so it may still exist while
                        // the final dialog is shown.
                        new FileDeleter().execute(f);
                    }

                    // Runs after the extracted files are in place, so the splash lands in the
                    // newly unpacked media folder.
                    copySplashImage();

                    new MaterialDialog.Builder(context).title("That's It!")
                            .content("WARNING! Do not uninstall this app or your Kodi setup will be completely REMOVED!")
                            .cancelable(false).positiveText("Open Kodi").negativeText("Home").callback(new MaterialDialog.ButtonCallback(){
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            try {
                                PackageManager pm = context.getPackageManager();
                                // getLaunchIntentForPackage returns null when the package is
                                // absent; the exception that follows is caught below to show the
                                // toast.
                                Intent mIntent = pm.getLaunchIntentForPackage("org.xbmc.kodi");
                                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                context.startActivity(mIntent);
                            }catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "Kodi is not installed", Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            try {
                                // Requires the context to be a FragmentActivity; otherwise the
                                // cast fails, the error is printed, and the dialog stays open.
                                FragmentManager f = ((FragmentActivity) context).getSupportFragmentManager();
                                // popBackStack is asynchronous, so the count stays fixed during
                                // the loop and one pop is queued per back-stack entry.
                                for(int i=0;i<f.getBackStackEntryCount();i++)
                                {
                                    f.popBackStack();
                                }
                                // The home fragment is placed in R.id.container under the tag
                                // home_frag, after the queued pops.
                                f.beginTransaction().replace(R.id.container, new HomeFragment(), "home_frag").commit();
                                dialog.dismiss();
                            } catch(ClassCastException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }).show();

                }
            }catch (Exception e) {
                // Any exception thrown while dismissing or showing the dialogs ends up here, and
                // the user sees a generic toast.
                Log.e("Exception", e.toString());
                Toast.makeText(context, "An error has been occurred", Toast.LENGTH_LONG).show();
            }
		}
	}

}
