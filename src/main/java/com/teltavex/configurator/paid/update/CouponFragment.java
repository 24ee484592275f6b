/*
 * Shows one of two coupon screens, chosen by couponMode. In "get" mode it asks the server for this
 * device's coupon and shows it with a share button; otherwise it lets the user type a coupon and
 * sends it to be applied. Both flows work the same way: onPreExecute on the UI thread resolves
 * deviceId, doInBackground posts a tagged request through ApiClient.requestJsonObject to
 * ServerUrls.apiBaseUrl, and onPostExecute reads the JSON reply, which is handed across through a
 * one-element array. setCouponMode must be called before onCreateView, because the mode is read
 * only there.
 */
package com.teltavex.configurator.paid.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends Fragment {

    TextView couponText, friendsText;
    ImageView shareButton;
    LinearLayout couponDetailLayout, getCouponLayout, applyCouponLayout;
    ProgressBar progressBar;
    EditText couponInput;
    Button applyButton;
    /**
     * couponMode starts as "na", which falls into the apply branch; only the exact string "get"
     * selects the generate screen. deviceId is written in onPreExecute and read in doInBackground
     * of the same task.
     */
    private String couponMode = "na", deviceId;
    /**
     * Static, so showProgressDialog and dismissProgressDialog can reach it without an instance.
     * They act on whichever dialog the most recent onCreateView created, and they throw a
     * NullPointerException if none has run yet.
     */
    private static ProgressDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_coupen, container, false);

        //get the controls for get-coupon layout
        couponText = (TextView) rootView.findViewById(R.id.coupon);
        friendsText = (TextView) rootView.findViewById(R.id.friends_apply);
        shareButton = (ImageView) rootView.findViewById(R.id.share_cop);
        couponDetailLayout = (LinearLayout) rootView.findViewById(R.id.coupon_detail);

        //get apply-coupon layout and controls
        getCouponLayout = (LinearLayout) rootView.findViewById(R.id.getcoupon);
        applyCouponLayout = (LinearLayout) rootView.findViewById(R.id.apply_coupon);
        couponInput = (EditText) rootView.findViewById(R.id.ent_coup);


        // Shares a text message that embeds a store link built from this app's package name, plus
        // the text currently in couponText. Until generateCoupon succeeds, couponText still holds
        // its initial text.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                String shareBody = "Check out \"Configurator for Kodi\" http://play.google.com/store/apps/details?id=" + getActivity().getPackageName()
                        + "\n Also apply the bellow coupon to activate app \n" + couponText.getText().toString();

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Configurator for Kodi");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(shareIntent, "Send to friend..."));

            }
        });

        applyButton = (Button) rootView.findViewById(R.id.apply_coup);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);

        progressDialog = new ProgressDialog(getActivity());

        // Generate mode sends its request at once. Apply mode only wires the button, so no request
        // goes out until the user taps it.
        if (couponMode.equals("get")) {

            getCouponLayout.setVisibility(View.VISIBLE);
            applyCouponLayout.setVisibility(View.GONE);

            generateCoupon();
        } else {
            getCouponLayout.setVisibility(View.GONE);
            applyCouponLayout.setVisibility(View.VISIBLE);

            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final String couponCode = couponInput.getText().toString().trim();

                    // Rejects empty input and anything shorter than four characters after
                    // trimming. For example, "ab1" shows the toast while "ab12" is sent; the empty
                    // check is already covered by the length test.
                    if (couponCode.equals("") || couponCode.length() < 4) {
                        Toast.makeText(getActivity(), "please add proper coupon", Toast.LENGTH_SHORT).show();
                    } else {
                        // A final one-element array lets the background step hand its result to
                        // onPostExecute, since the anonymous class cannot assign a local variable.
                        final JSONObject[] result = new JSONObject[1];
                        new AsyncTask() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                showProgressDialog();

                                try {
                                    // Uses ANDROID_ID, falling back to the Wi-Fi MAC address when
                                    // it comes back as "na", "", or the text "null". If ANDROID_ID
                                    // is null, equals throws, the catch only logs, and deviceId
                                    // stays null.
                                    deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                                            Settings.Secure.ANDROID_ID);

                                    if (deviceId.equals("na") || deviceId.equals("") || deviceId.equals("null")) {
                                        WifiManager wifiMan = (WifiManager) getActivity().getSystemService(
                                                Context.WIFI_SERVICE);
                                        WifiInfo winfo = wifiMan.getConnectionInfo();
                                        String mac = winfo.getMacAddress();
                                        deviceId = mac;
                                        Log.e("Device Id", "This should be mac_address : " + deviceId);
                                    }
                                } catch (Exception ex) {
                                    Log.e("Error", ex.toString());
                                }

                            }

                            @Override
                            protected Object doInBackground(Object[] params) {



                                Map<String, String> requestParams = new HashMap<>();

                                requestParams.put("tag", "applycoupon");
                                requestParams.put("device_id", deviceId);
                                requestParams.put("coupon", couponCode);



                                // Runs on the background thread because the call blocks on the
                                // network. It never returns null, so result[0] is always set
                                // before onPostExecute runs.
                                result[0] = ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, requestParams);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);

                                dismissProgressDialog();


                                try {
                                    // Shows the server's "message" text. When the request failed,
                                    // result[0] is the default {"success":-1}, which has no
                                    // "message", so getString throws and the fixed "coupon not
                                    // applied" toast is shown instead.
                                    Toast.makeText(getActivity(), result[0].getString("message"), Toast.LENGTH_LONG).show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "coupon not applied", Toast.LENGTH_LONG).show();
                                }


                            }
                        }.execute();
                    }
                }
            });
        }

        return rootView;
    }


    /**
     * Requests this device's coupon with tag "generate", hiding the detail layout behind the
     * progress bar until the reply arrives.
     */
    private void generateCoupon() {

        final JSONObject[] result = new JSONObject[1];

        //generate a coupon for this device
        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressBar.setVisibility(View.VISIBLE);
                couponDetailLayout.setVisibility(View.GONE);

                try {
                    deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    if (deviceId.equals("na") || deviceId.equals("") || deviceId.equals("null")) {
                        WifiManager wifiMan = (WifiManager) getActivity().getSystemService(
                                Context.WIFI_SERVICE);
                        WifiInfo winfo = wifiMan.getConnectionInfo();
                        String mac = winfo.getMacAddress();
                        deviceId = mac;
                        Log.e("Device Id", "This should be mac_address : " + deviceId);
                    }
                } catch (Exception ex) {
                    Log.e("Error", ex.toString());
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {

                Map<String, String> requestParams = new HashMap<>();

                requestParams.put("tag", "generate");
                requestParams.put("device_id", deviceId);

                result[0] = ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, requestParams);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                try {

                    progressBar.setVisibility(View.GONE);
                    couponDetailLayout.setVisibility(View.VISIBLE);

                    // Fills the texts only when success is positive. The failure default has
                    // success -1, so the detail layout is shown with its existing texts. A
                    // positive reply missing "friends" throws after the coupon text has already
                    // been set.
                    if (result[0].getInt("success") > 0) {

                        couponText.setText(result[0].getString("coupon"));
                        friendsText.setText(result[0].getString("friends") + " of your friends applied your coupon.\n Only donation gives lifetime activation");

                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }


            }
        }.execute(null, null, null);
    }


    /**
     * Must be called before the fragment's view is created; a later change has no effect on the
     * screen already shown.
     */
    public void setCouponMode(String mode) {
        couponMode = mode;
    }

    /**
     * Needs onCreateView to have run, since it uses the static dialog created there.
     */
    public static void showProgressDialog() {

        progressDialog.setMessage("Applying the coupon");
        progressDialog.setTitle("Please wait....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // show it
        progressDialog.show();
    }

    //Dismiss ProgressDialog
    public static void dismissProgressDialog() {
        progressDialog.dismiss();
    }
}
