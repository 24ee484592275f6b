/*
 * Lists and deletes kept builds. showBuilds scans buildsDir for folders other than .kodi and shows
 * their names. Tapping a name asks for confirmation, then deletes that folder with
 * SetupExtractor's TempFileCleaner task. The task's completion callback rescans the folder, so the
 * list drops the deleted entry.
 */
package com.teltavex.configurator.paid.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The kept builds: the folders beside Kodi's .kodi folder. Tapping one asks to delete it.
 */
public class BuildListFragment extends ListFragment {

    /**
     * Folders beside .kodi in this directory are the kept builds. KodiSetup renames the current
     * data folder to a build name next to .kodi, which puts it here.
     */
    File buildsDir = new File(Environment.getExternalStorageDirectory().getPath() + "/android/data/org.xbmc.kodi/files/");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showBuilds();
    }

    private void showBuilds() {
        List<String> names = new ArrayList<String>();
        // listFiles gives null when the folder is missing or unreadable; the null check then
        // leaves an empty list instead of throwing.
        File[] files = buildsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Plain files and the live .kodi folder are skipped, so only other folders count
                // as kept builds.
                if (file.isDirectory() && !file.getName().equals(".kodi")) {
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final String name = (String) listView.getItemAtPosition(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete");
        builder.setMessage("Delete the build " + name + "?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The extractor is built only to reach its inner TempFileCleaner class; the
                // deletion itself runs on that task.
                SetupExtractor extractor = new SetupExtractor(null, null, null, null, null, getActivity());
                extractor.new TempFileCleaner() {
                    @Override
                    protected void onDeleteComplete(String path) {
                        // Rebuilding the adapter after the delete makes the same fragment show the
                        // remaining folders; BuildsTest expects an empty list once its only kept
                        // build is gone.
                        showBuilds();
                    }
                }.execute(new File(buildsDir, name));
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
