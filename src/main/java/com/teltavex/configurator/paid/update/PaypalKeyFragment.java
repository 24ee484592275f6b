/*
 * Sends a user-entered key to the server together with a device identifier, and on success records
 * the subscription and returns to the home screen. The button handler trims and validates the
 * input, then applyKey runs an AsyncTask. The task reads the identifier on the UI thread, posts
 * the request in the background, and handles the JSON reply back on the UI thread, where a
 * progress dialog brackets the whole exchange. A successful reply clears the back stack, shows
 * HomeFragment, writes timestamp-keyed records to Firebase and calls
 * MainActivity.subscribeChannels.
 */
package com.teltavex.configurator.paid.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalKeyFragment extends Fragment {
    EditText couponInput;
    Button applyButton;
    private ProgressDialog progressDialog;
    /**
     * Holds the trimmed input last submitted; doInBackground reads it, so it must be set before
     * applyKey runs.
     */
    String key= "";
    /**
     * Replaced by the Android ID in onPreExecute; "na" stays only if that lookup throws before
     * assignment.
     */
    private String deviceId = "na";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paypal_key, container, false);
        couponInput = (EditText) view.findViewById(R.id.ent_coup);
        applyButton = (Button) view.findViewById(R.id.apply_coup);
        TextView title = (TextView) view.findViewById(R.id.title_enterKey);
        title.setText(Html.fromHtml("<font color=\"white\">RELIABLE IPTV!" +
                " Enter key below and get access to 250+ live TV channels.</font>" +
                "<font color=\"#2196F3\"> <u> SUBSCRIBE </u></font><font color=\"white\">to get KEY</font>"));
        progressDialog = new ProgressDialog(getActivity());

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                key = couponInput.getText().toString().trim();
                // An input of only whitespace trims to "" and is rejected here, without contacting
                // the server.
                if(key.equals("")){
                    Toast.makeText(getActivity(), "Please enter key", Toast.LENGTH_SHORT).show();
                }else {
                    applyKey();
                }
            }
        });
        return view;
    }

    private void applyKey() {

        new AsyncTask() {
            // Carries the server reply from the background thread to onPostExecute.
            JSONObject response;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
                try {
                    // Read on the UI thread before the request starts, so doInBackground always
                    // sends the value chosen here.
                    deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                    // Fall back to the Wi-Fi MAC address when no usable Android ID is available
                    if (deviceId.equals("na") || deviceId.equals("") || deviceId.equals("null")) {
                        String mac_address = "";
                        WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = manager.getConnectionInfo();
                        mac_address = info.getMacAddress();
                        deviceId = mac_address;
                        Log.d("Device Id", "This should be mac_address : " + deviceId);
                    }
                }catch (Exception e){
                    Log.e("Error", e.toString());
                }
            }
            @Override
            protected Object doInBackground(Object[] params) {
                // Form fields of the request: a fixed "applykey" tag, the device identifier and
                // the entered key.
                Map<String, String> data = new HashMap<String, String>();
                data.put("tag", "applykey");
                data.put("device_id", deviceId);
                data.put("key", key);
                response = ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, data );
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                hideProgress();
                try {
                    // Any positive "success" value counts as accepted; zero or negative shows the
                    // server's message instead.
                    if(response.getInt("success")>0){
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
                        getActivity().getSupportFragmentManager().popBackStack();
                        couponInput.setText("");
                        try {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Empties the back stack and then puts HomeFragment in the container, so
                        // back navigation does not return to key entry.
                        FragmentManager manager = getActivity().getSupportFragmentManager();

                        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                            manager.popBackStack();
                        }
                        manager.beginTransaction().replace(com.teltavex.configurator.paid.update.R.id.container, new HomeFragment(), "home_frag").commit();
                        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar cal = Calendar.getInstance();
                        // Shadows the entered key: from here on, key is the current time in
                        // milliseconds, used as the shared child name for these Firebase records
                        // and for subscribeChannels.
                        String key = System.currentTimeMillis() + "";
                        databaseRef.child("subscription").child(key).child("approved").setValue("true");
                        // Stores LicenseManager.deviceId, not the identifier this fragment just
                        // sent to the server.
                        databaseRef.child("device_id").child(key).child("device_id").setValue(LicenseManager.deviceId);
                        databaseRef.child("subscription").child(key).child("date").setValue(dateFormat.format(cal.getTime()));

                        ((MainActivity)getActivity()).subscribeChannels(key);

                    }else {
                        Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Key not applied", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);

    }
    /**
     * Reconfigures the shared dialog each time; tapping outside does not close it, so it stays
     * until hideProgress is called.
     */
    public void showProgress(){
        progressDialog.setMessage("Applying the key");
        progressDialog.setTitle("Please wait....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgress(){
        progressDialog.dismiss();
    }
}
