/*
 * Inflates fragment_home as a single TextView and shows the last installed build name from
 * ApiClient. The name is read every time the view is created, so coming back home after an install
 * shows the new name.
 */
package com.teltavex.configurator.paid.update;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The first screen: shows the name of the build installed last.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_home, container, false);
        view.setText("Installed build: " + ApiClient.getLastBuild());
        return view;
    }
}
