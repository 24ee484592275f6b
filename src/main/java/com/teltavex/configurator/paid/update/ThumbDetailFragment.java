/*
 * Shows one build's details, lets the user rate it, and starts its setup. The caller hands in the
 * build through setBuild before the fragment appears, and onSaveInstanceState stores it as a
 * string so onActivityCreated can rebuild it after recreation. onActivityCreated reports a view to
 * the server, fills the views through populateViews, loads the thumbnail and screenshots by index
 * from the build's image prefix, and wires the Rate and Apply buttons. Apply starts the setup only
 * when fewer than two builds are installed, storage permission is granted and the data partition
 * has room for the build.
 */
package com.teltavex.configurator.paid.update;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ThumbDetailFragment extends Fragment {

    private RatingBar ratingBar;
    private TextView nameText, authorText, descriptionText, sizeText, downloadTimeText, submittedDateText, videoUrlText, ratingText,updatedListText;
    private ImageView thumbImage;
    private Button rateButton;
    private Button applyButton;
    /**
     * Download URL and path handed to KodiSetup.startSetup; filled from the build's two URL fields
     * in populateViews.
     */
    String buildFileName, buildPath;
    private ProgressDialog progressDialog;
    LinearLayout screenshotContainer, screenshotScroll;
    RelativeLayout sampleLayout;
    /**
     * Kept from onCreateView so the Apply handler can pass the host activity to the setup.
     */
    FragmentActivity hostActivity;
    /**
     * Must be set with setBuild before onActivityCreated unless a saved state holds it; every
     * other method reads it.
     */
    private BuildListFragment2.BuildInfo build;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_thumb_detail, container, false);
        hostActivity=getActivity();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // recreated by the system: the build comes back from the saved state
        if (build == null) {
            build = new BuildListFragment2.BuildInfo(savedInstanceState.getString("build"));
        }
        recordView();
        // populateViews finds views through the activity, which works here because the fragment's
        // view is attached by now; it must run before images are loaded into thumbImage and
        // screenshotContainer.
        populateViews(getActivity());
        // Image 0 is the thumbnail, uploaded first by SubmitBuildFragment under the same prefix.
        Picasso.with(getActivity()).load(ServerUrls.apiBaseUrl+ build.getImage() +"0.jpg")
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(thumbImage);
        if(build.getImageCount()>0){
            screenshotScroll.setVisibility(View.VISIBLE);
            // The count includes the thumbnail, so the loop starts at 0 and the strip shows the
            // thumbnail followed by each screenshot; a count of 3 loads images 0, 1 and 2.
            for(int i = 0; i< build.getImageCount(); i++) {
                ImageView addedView = new ImageView(getActivity());
                addedView.setPadding(2,2,2,2);
                addedView.setScaleType(ImageView.ScaleType.FIT_XY);
                screenshotContainer.addView(addedView);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(10,0,10,0);
                addedView.setLayoutParams(layoutParams);
                Picasso.with(getActivity()).load(  ServerUrls.apiBaseUrl+ build.getImage() +i+".jpg")
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(addedView);
            }
        }else{
            screenshotScroll.setVisibility(View.GONE);
            Toast.makeText(getActivity(),"No Screenshot is Present",Toast.LENGTH_SHORT).show();
        }
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateDialog();
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if they can add build
                if (canAddBuild()) {
                    //first make sure we have permission
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                        // the setup waits for the permission: Apply again once it is granted
                        return;
                    }
                    //make sure we have enough storage
                    if (hasEnoughSpace(build.getTotalSize())) {
                        // The build name is stored in ServerUrls before the setup starts so the
                        // setup can read it.
                        ServerUrls.buildName = build.getName();
                        KodiSetup.startSetup(buildFileName, buildPath, hostActivity);
                    }
                } else {
                    // Shown when the install folder already holds two or more entries.
                    AlertDialog.Builder builder= new  AlertDialog.Builder(getActivity());
                    builder.setTitle("Alert");
                    builder.setMessage("You can not add more the two build, to install new builds please delete the old builds.");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            FragmentManager fragMan = getActivity().getSupportFragmentManager();
                            // Delete opens BuildListFragment in place of this screen, on the back
                            // stack under b.
                            fragMan.beginTransaction().replace(R.id.container, new BuildListFragment(), "build").addToBackStack("b").commit();
                        }
                    });
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Exit pops every entry back to and including the one named home_frag.
                            getActivity().getSupportFragmentManager().popBackStack("home_frag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    private boolean canAddBuild() {
        // Counts the entries in the Kodi files folder on external storage.
        String installedBuildPath = Environment.getExternalStorageDirectory().getPath() + "/android/data/org.xbmc.kodi/files/";
        try {
            File installedBuilds = new File(installedBuildPath);
            // More than one entry means two or more builds, while 0 or 1 allows another; if the
            // folder is missing, list() returns null, the length access throws and the method
            // falls through to true.
            if (installedBuilds.list().length > 1) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean hasEnoughSpace(int buildSize) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free space on the data partition is available blocks times block size, multiplied as
        // doubles so large partitions do not overflow.
        double availableBytes = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
        //build size is given in megabytes
        double buildSizeInBytes = (double)buildSize*1024*1024;
        // Equality counts as too little, so the build must be strictly smaller than the free
        // space.
        if (buildSizeInBytes >= availableBytes) {
            return false;
        }
        return true;
    }

    private void showRateDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Rate Build");
        LayoutInflater customInflater = (LayoutInflater) getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Dialog layout with a rating bar and a label; the label's text is the value that gets
        // sent.
        View dialogView=customInflater.inflate(R.layout.rate_dialog, null);
        final TextView ratingLabel= (TextView) dialogView.findViewById(R.id.rat);
        RatingBar ratingBarDialog = (RatingBar) dialogView.findViewById(R.id.rt);
        ratingBarDialog.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        ratingBarDialog.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The label shows the star value doubled onto a ten-point scale: 3.5 stars shows
                // 7.0.
                ratingLabel.setText(""+v *2);
            }
        });
        builder.setView(dialogView);
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Read on the UI thread before the task starts, so the background code never
                // touches the dialog views.
                final String ratingVal=ratingLabel.getText().toString().trim();
                new AsyncTask(){
                    JSONObject response;
                    @Override
                    protected Object doInBackground(Object[] objects) {

                        try {
                            Map<String,String> rateParams = new HashMap<String, String>();
                            rateParams.put("tag","rate");
                            // The rate request returns the build's current rating and count; the
                            // new average is computed here and sent back with rateincrease.
                            rateParams.put("build_id",build.getBuildIdText());
                            response= ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, rateParams);
                            if(response.getInt("success")>0){
                                double responseRate=response.getJSONArray("build").getJSONObject(0).getDouble("rating");
                                double rateCount=response.getJSONArray("build").getJSONObject(0).getInt("ratecount");

                                double enteredRate=Float.parseFloat(ratingVal);
                                // A full 10 is lowered to 9 before it is used.
                                if(enteredRate==10){
                                    enteredRate=9;
                                }
                                int buildTestId=response.getJSONArray("build").getJSONObject(0).getInt("build_id");
                                if(buildTestId==1){
                                    // For build id 1 the stored rating is the text 9. followed by
                                    // the whole part of the entry, so an entry of 7 stores 9.7.
                                    double finalRate= Double.parseDouble("9."+(int)enteredRate);
                                    Map<String,String> saveRateParams=new HashMap<String, String>();
                                    saveRateParams.put("tag","rateincrease");
                                    saveRateParams.put("build_id",""+response.getJSONArray("build").getJSONObject(0).getInt("build_id"));
                                    saveRateParams.put("rating",""+finalRate);
                                    // The count is a double, so it is sent with a decimal part,
                                    // for example 4.0.
                                    saveRateParams.put("ratecount",""+(rateCount+1));
                                    ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, saveRateParams);
                                }else if(rateCount==0 || rateCount ==1){
                                    double finalRate=(enteredRate + responseRate)/(rateCount+1);
                                    Map<String,String> saveRateParams=new HashMap<String, String>();
                                    saveRateParams.put("tag","rateincrease");
                                    saveRateParams.put("build_id",""+response.getJSONArray("build").getJSONObject(0).getInt("build_id"));
                                    saveRateParams.put("rating",""+finalRate);
                                    saveRateParams.put("ratecount",""+(rateCount+1));
                                    ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, saveRateParams);
                                }else{
                                    // The stored average is turned back into a total first: rating
                                    // 8 over 3 ratings gives 24, and an entry of 6 then gives (6 +
                                    // 24) / 4 = 7.5.
                                    responseRate=responseRate*rateCount;
                                    double finalRate=(enteredRate + responseRate)/(rateCount+1);
                                    Map<String,String> saveRateParams=new HashMap<String, String>();
                                    saveRateParams.put("tag","rateincrease");
                                    saveRateParams.put("build_id",""+response.getJSONArray("build").getJSONObject(0).getInt("build_id"));
                                    saveRateParams.put("rating",""+finalRate);
                                    saveRateParams.put("ratecount",""+(rateCount+1));
                                    ApiClient.requestJsonObject(ServerUrls.apiBaseUrl, saveRateParams);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, network or JSON, is only logged, and no message reaches
                            // the user.
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog rateDialog=builder.create();
        rateDialog.show();
    }

    private void populateViews(FragmentActivity activity) {
        nameText=(TextView)activity.findViewById(R.id.thumbDetail_name);
        authorText=(TextView)activity.findViewById(R.id.thumbDetail_author_name);
        descriptionText=(TextView)activity.findViewById(R.id.description);
        sizeText =(TextView)activity.findViewById(R.id.size);
        downloadTimeText =(TextView)activity.findViewById(R.id.dwn_time);
        submittedDateText =(TextView)activity.findViewById(R.id.submited_date);
        videoUrlText = (TextView)activity.findViewById(R.id.video_url);
        ratingText = (TextView)activity.findViewById(R.id.rating_detail);
        thumbImage =(ImageView) activity.findViewById(R.id.thumbDetial_img);
        ratingBar = (RatingBar) activity.findViewById(R.id.rating_bar);
        rateButton =(Button) activity.findViewById(R.id.rate_click);
        applyButton = (Button) activity.findViewById(R.id.detail_apply_click);
        updatedListText= (TextView) activity.findViewById(R.id.updatedlist);
        screenshotScroll = (LinearLayout) activity.findViewById(R.id.horizontal_scroll);
        sampleLayout=(RelativeLayout)activity.findViewById(R.id.sample);
        progressDialog=new ProgressDialog(getActivity());

        screenshotContainer=(LinearLayout) activity.findViewById(R.id.linear);

        nameText.setText(build.getName());
        authorText.setText("by "+build.getAuthor());
        descriptionText.setText(build.getDescription());
        sizeText.setText(""+build.getSize());
        buildFileName=build.getNewUrlOne();
        buildPath=build.getNewUrlTwo();
        // The download time is estimated from the size alone by formatDuration.
        downloadTimeText.setText(formatDuration(build.getSize()));
        // Parsing and formatting with the same pattern pads the parts to two digits, so a day
        // written as 5 comes back as 05.
        SimpleDateFormat desiredFormat = new SimpleDateFormat("dd/MM/yyyy");
        String formatDate;
        try {
            java.util.Date date= desiredFormat.parse(build.getSubmitted());
            formatDate = desiredFormat.format(date);
            submittedDateText.setText(formatDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // assign unformatted date
            submittedDateText.setText(build.getSubmitted());
        }
        // # is the no-video marker that SubmitBuildFragment sends.
        if(build.getVideo().equals("#")){
            videoUrlText.setText("No Video");
        }else{
            videoUrlText.setText(Html.fromHtml("<a href=\""+build.getVideo()+"\">Watch</a>"));
        }
        // Needed so the Watch link in the HTML text reacts to taps.
        videoUrlText.setMovementMethod(LinkMovementMethod.getInstance());
        ratingText.setText(""+build.getRating());
        // Ratings use a ten-point scale and the bar counts stars, so 7.0 shows as 3.5.
        ratingBar.setRating((float) (build.getRating()/2));
        if(build.getLiveTvList()==1){
            updatedListText.setText("Yes");
        }else{
            updatedListText.setText("No");
        }
        ratingBar.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
    }

    public void setBuild(BuildListFragment2.BuildInfo build){
        this.build = build;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The build is stored as its string form, which onActivityCreated passes back to the
        // BuildInfo constructor.
        outState.putString("build", build.toString());
    }
     void requestStoragePermission() {
        // When a rationale should be shown, the request waits behind the Snackbar's Ok button;
        // otherwise it is made at once, with request code 1 in both cases.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(sampleLayout, "Write External Storage permission is needed to install theBuild",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }


    }
    private void recordView() {
        //increase a view counter in the server
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {

                // The response is not read; the call only records the view.
                Map<String,String> viewParams=new HashMap<String, String>();
                viewParams.put("tag","views");
                viewParams.put("build_id",build.getBuildIdText());
                ApiClient.requestJsonArray(ServerUrls.apiBaseUrl, viewParams);
                return null;
            }
        }.execute();
    }

    private String formatDuration(int size) {
        double sizeInMb = size;
        int hours=0, minutes, seconds;
        // The estimate assumes 0.027 minutes per megabyte, so 500 MB gives 13.5 minutes.
        double downloadMinutes = sizeInMb * 0.027;
        try {
            // US symbols keep the decimal separator a dot, so the split below works in every
            // locale; at most two decimals are kept.
            String formattedMinutes = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(downloadMinutes);
            String[] pieces = formattedMinutes.split("\\.");
            // a whole number has no fractional part
            // the fraction is of a minute: "0.27" is 16 seconds
            int fraction = pieces.length > 1 ? (int) Math.round(Double.parseDouble("0." + pieces[1]) * 60) : 0;
            // For 13.5 minutes the pieces are 13 and 5, so 13 * 60 + 30 = 810 seconds, shown as 00
            // : 13 : 30.
            int totalSeconds = (Integer.parseInt(pieces[0]) * 60) + fraction;
            hours = totalSeconds / 3600;
            totalSeconds = totalSeconds % 3600;
            minutes = totalSeconds / 60;
            seconds = totalSeconds % 60;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            // On a parse failure the raw size is shown as seconds, with zero hours and minutes.
            Toast.makeText(getActivity(), "Erro", Toast.LENGTH_SHORT).show();
            minutes = 0;
            seconds = size;
        }
        String formatHours = twoDigits(hours);
        String formatMinutes = twoDigits(minutes);
        String formatSeconds = twoDigits(seconds);
        return formatHours + " : " + formatMinutes + " : " + formatSeconds;
    }

    /**
     * Pads single-digit values with a leading zero: 7 becomes 07 and 12 stays 12.
     */
    private String twoDigits(int number) {
        String result = "00";
        if (number == 0) {
            result = "00";
        } else if (number / 10 == 0) {
            result = "0" + number;
        } else {
            result = String.valueOf(number);
        }
        return result;
    }
}
