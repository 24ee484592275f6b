/*
 * Collects a build submission from a form, checks it, and posts it to the server, followed by one
 * image upload per picture. Two picker buttons open the system image picker with request codes 0
 * and 1. onActivityResult then puts the chosen thumbnail into thumbnailImage or appends a new
 * ImageView to screenshotLayout. The submit handler validates the fields in a fixed order and
 * calls submitBuild, whose task reads the images back out of those views on the UI thread. The
 * task sends the build record, then uploads the thumbnail as index 0 and each screenshot after it,
 * and on success the fragment pops itself off the back stack.
 */
package com.teltavex.configurator.paid.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitBuildFragment extends Fragment {

    LinearLayout screenshotLayout;
    LinearLayout screenLayout;
    TextView clearText;
    /**
     * Compressed PNG bytes to upload, rebuilt on every submit: index 0 is always the thumbnail and
     * later entries follow the screenshot views in layout order, and the upload file names use
     * these indexes.
     */
    ArrayList<ByteArrayOutputStream> screenshotStreams;
    EditText authorEdit, buildNameEdit, descriptionEdit,urlEdit, sizeEdit;
    Button thumbnailButton, screenshotButton, submitButton;
    CheckBox liveTvYesBox, liveTvNoBox;

    ImageView thumbnailImage;
    boolean hasThumbnail=false;
    /**
     * Gates the screenshot loop in onPreExecute; the clear link resets it so removed screenshots
     * are not read.
     */
    boolean hasScreenshots=false;
    /**
     * Set by a picker button and checked in onActivityResult, so a result is applied only when its
     * own button started the pick; it stays true if the pick is cancelled.
     */
    boolean pickingThumbnail=false;
    boolean pickingScreenshot=false;
    private ProgressDialog progressDialog;
    private String statusText ="";
    /**
     * Loop cursor over screenshotLayout's children, reset to 0 before each pass in onPreExecute.
     */
    int screenshotIndex=0;
    int counter=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_submit_build,container,false);

        authorEdit = (EditText) v.findViewById(R.id.etauthor);
        buildNameEdit = (EditText) v.findViewById(R.id.etbuildname);
        descriptionEdit = (EditText) v.findViewById(R.id.etdescription);
        sizeEdit = (EditText) v.findViewById(R.id.etsize);
        urlEdit =(EditText) v.findViewById(R.id.eturl);
        thumbnailImage =(ImageView) v.findViewById(R.id.thumbnail_img);
        submitButton = (Button) v.findViewById(R.id.submit);
        thumbnailButton =(Button) v.findViewById(R.id.thumnail);
        screenshotButton = (Button) v.findViewById(R.id.screenshot);
        screenLayout =(LinearLayout) v.findViewById(R.id.screen);
        clearText =(TextView) v.findViewById(R.id.clear);
        screenshotLayout = (LinearLayout) v.findViewById(R.id.linear_screenshot);
        liveTvYesBox = (CheckBox) v.findViewById(R.id.livetvyes);
        liveTvNoBox = (CheckBox) v.findViewById(R.id.livetvno);
        // Created once per view and reused by showProgress and hideProgress across submissions.
        progressDialog=new ProgressDialog(getActivity());
        screenshotStreams =new ArrayList<ByteArrayOutputStream>();

        //choose the thumbnail button
        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                pickingThumbnail=true;
                // Request code 0 routes the picked image to the thumbnail branch of
                // onActivityResult, which replaces any earlier thumbnail.
                startActivityForResult(intent,0);
            }
        });
        //choose a screenshot
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                pickingScreenshot=true;
                // Request code 1 routes the picked image to the screenshot branch, where each pick
                // appends another image rather than replacing one.
                startActivityForResult(intent,1);
            }
        });

        //clear screenshots
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenshotLayout.removeAllViews();
                screenLayout.setVisibility(View.GONE);
                // With this reset the next submit sends only the thumbnail, even though the stream
                // list is rebuilt from scratch anyway.
                hasScreenshots =false;
            }
        });

        //submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure, so only one toast appears;
                // each field is judged after trimming.
                if(authorEdit.getText().toString().trim().equals("")){
                    Toast.makeText(getActivity(),"Name should not be empty",Toast.LENGTH_SHORT).show();
                }else if(buildNameEdit.getText().toString().trim().equals("")){
                    Toast.makeText(getActivity(),"Build Name should not be empty",Toast.LENGTH_SHORT).show();
                }else if(descriptionEdit.getText().toString().trim().equals("")){
                    Toast.makeText(getActivity(),"Email should not be empty",Toast.LENGTH_SHORT).show();
                }else if(urlEdit.getText().toString().trim().equals("")){
                    Toast.makeText(getActivity(),"URL should not be empty",Toast.LENGTH_SHORT).show();
                }else{
                    // The .zip test uses the untrimmed text and accepts the substring anywhere, so
                    // a URL like host/build.zip?x=1 passes.
                    if(!urlEdit.getText().toString().contains(".zip")){
                        Toast.makeText(getActivity(),"enter valid build URL",Toast.LENGTH_SHORT).show();
                    }else if(sizeEdit.getText().toString().trim().equals("")){
                        Toast.makeText(getActivity(),"Size should not be empty",Toast.LENGTH_SHORT).show();
                    }else{
                        BitmapDrawable bitmapDrawable=null;
                        try {
                            // A missing thumbnail surfaces as an exception here: without a
                            // BitmapDrawable the cast or getBitmap fails, a toast is shown and the
                            // handler returns without submitting.
                            bitmapDrawable = (BitmapDrawable) thumbnailImage.getDrawable();
                            Bitmap bitmap=bitmapDrawable.getBitmap();
                        }catch (Exception e){
                            Toast.makeText(getActivity(),"You have to add build thubnail",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The listeners below keep at most one box checked, but both can still be
                        // clear, which is the case rejected here.
                        if(!liveTvYesBox.isChecked() && !liveTvNoBox.isChecked()){
                            Toast.makeText(getActivity(),"Select yes or no for live tv list updated",Toast.LENGTH_SHORT).show();
                        }else{
                            // Trimmed values are passed on; the boolean carries the Yes box, so a
                            // checked No maps to false.
                            submitBuild(authorEdit.getText().toString().trim(),buildNameEdit.getText().toString().trim(),
                                    descriptionEdit.getText().toString().trim(),urlEdit.getText().toString().trim(),
                                    sizeEdit.getText().toString().trim(),liveTvYesBox.isChecked());
                        }
                    }
                }
            }
        });
        // The two boxes act as a pair: checking one clears the other, while unchecking one leaves
        // both clear.
        liveTvYesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    liveTvNoBox.setChecked(false);
                }
            }
        });
        liveTvNoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    liveTvYesBox.setChecked(false);
                }
            }
        });

        return v;
    }

    private void submitBuild(final String auth, final String bname, final String desc,
                             final String newurl, final String newsize, final boolean liveTvList) {
        // The task's fields carry state between its phases: onPreExecute fills the streams on the
        // UI thread, doInBackground sends them, and success tells onPostExecute which toast to
        // show.
        new AsyncTask(){
          int success=0;
            JSONObject response;
            ByteArrayOutputStream thumbStream;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
                thumbStream =new ByteArrayOutputStream();
                // Read again from the view here; the submit handler has already confirmed it holds
                // a BitmapDrawable.
                Bitmap bitmap=((BitmapDrawable)thumbnailImage.getDrawable()).getBitmap();
                bitmap.compress(Bitmap.CompressFormat.PNG,100,thumbStream);
                // Clearing first keeps a repeated submit from resending images of an earlier
                // attempt, and the thumbnail must be added before the loop so it gets index 0.
                screenshotStreams.clear();
                screenshotStreams.add(thumbStream);
                if(hasScreenshots){
                    screenshotIndex=0;
                    while(screenshotIndex < screenshotLayout.getChildCount()){
                        View imageChild=screenshotLayout.getChildAt(screenshotIndex);
                        // Only ImageView children are compressed; the index still advances past
                        // any other child.
                        if(imageChild instanceof ImageView){
                            ImageView screenImage=(ImageView)imageChild;
                            ByteArrayOutputStream stream= new ByteArrayOutputStream();
                            Bitmap screenBitmap=((BitmapDrawable)screenImage.getDrawable()).getBitmap();
                            screenBitmap.compress(Bitmap.CompressFormat.PNG, 100,stream);
                            screenshotStreams.add(stream);
                        }
                        screenshotIndex++;
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try{
                    Calendar cal=Calendar.getInstance();
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                    // One prefix per submission ties the record to its images: the record stores
                    // buildimage/ plus the prefix, and each upload is named prefix plus index plus
                    // .jpg.
                    String imagePrefix="kodi"+ sdf.format(cal.getTime());
                    Map<String,String> submitParams = new HashMap<String, String>();
                    submitParams.put("tag","insertbuild");
                    submitParams.put("author",auth);
                    submitParams.put("build_name",bname);
                    submitParams.put("description",desc);
                    submitParams.put("new_url_one",newurl);
                    // Both URL fields get the same value; ThumbDetailFragment later reads them as
                    // buildFileName and buildPath.
                    submitParams.put("new_url_two",newurl);
                    // The size text is parsed as an integer and sent back as its decimal string,
                    // so 512 is sent as 512; ThumbDetailFragment treats it as megabytes.
                    submitParams.put("size",""+Integer.parseInt(newsize));
                    // # marks a build without a video; ThumbDetailFragment shows No Video for it.
                    submitParams.put("video","#");
                    if(liveTvList){
                        submitParams.put("livetvlist","1");
                    } else {
                        submitParams.put("livetvlist","0");
                    }
                    submitParams.put("image" , "buildimage/"+imagePrefix);
                    // The count includes the thumbnail, so one thumbnail and two screenshots give
                    // 3.
                    submitParams.put("imagecount",""+screenshotStreams.size());

                    response = ApiClient.requestJsonObject(ServerUrls.apiBuildUrl, submitParams);
                    // Images are uploaded only after the build record is accepted; a success value
                    // of 0 or less skips them and leaves success at 0.
                    if(response.getInt("success") > 0){
                        int i=0;

                        for(ByteArrayOutputStream stream : screenshotStreams){
                            byte[] byteArray=stream.toByteArray();
                            Map<String,String> screenshotParams = new HashMap<String, String>();
                            // Names run prefix0.jpg for the thumbnail, prefix1.jpg for the first
                            // screenshot and so on, matching the indexes ThumbDetailFragment
                            // loads.
                            screenshotParams.put("filename",imagePrefix+i+".jpg");
                            // The PNG bytes travel as Base64 text in a form field.
                            screenshotParams.put("image", Base64.encodeToString(byteArray,Base64.DEFAULT));
                            response=ApiClient.requestJsonObject(ServerUrls.apiBaseUrl + "uploadimage.php", screenshotParams);
                            i++;
                        }
                        // Set once the record was accepted and every upload request has been sent.
                        success=1;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    success=0;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                hideProgress();
                if(success > 0){
                    Toast.makeText(getActivity(), "Build Submited",Toast.LENGTH_SHORT ).show();

                    // Leaving the form on success returns to the previous screen on the back
                    // stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }else {
                    Toast.makeText(getActivity(), "Problem in submition",Toast.LENGTH_SHORT ).show();
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode picks the target; the matching picking flag must also be set and the result
        // OK before anything changes.
        switch (requestCode){
            case 0:
                if(resultCode== Activity.RESULT_OK && pickingThumbnail){
                    // If the image cannot be opened, the FileNotFoundException is only logged and
                    // the view keeps its previous image, but the picking flag is still cleared.
                    Uri thumbUri=data.getData();
                    try {
                        Bitmap thumb=BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(thumbUri));
                        thumbnailImage.setImageBitmap(thumb);
                        thumbnailImage.setVisibility(View.VISIBLE);
                        hasThumbnail=true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    pickingThumbnail=false;
                }
                break;
            case 1:
                if(resultCode==Activity.RESULT_OK && pickingScreenshot){
                    Uri screenshotUri=data.getData();
                    try {
                        Bitmap screenshotBitmap=BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(screenshotUri));
                        ImageView addedScreen= new ImageView(getActivity());
                        // Each screenshot gets a fixed 300-pixel width, full height and 10-pixel
                        // side margins, with the params set after addView.
                        addedScreen.setScaleType(ImageView.ScaleType.FIT_XY);
                        screenshotLayout.addView(addedScreen);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.setMargins(10,0,10,0);
                        addedScreen.setLayoutParams(layoutParams);
                        addedScreen.setImageBitmap(screenshotBitmap);
                        screenLayout.setVisibility(View.VISIBLE);
                        // Set only after a decoded image has been added, so the upload loop has
                        // something to read.
                        hasScreenshots = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    pickingScreenshot=false;
                }
        }
    }

    /**
     * Indeterminate and not dismissed by an outside touch; hideProgress closes it when the task
     * ends.
     */
    public void showProgress() {
        progressDialog.setMessage("Submiting your build...");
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
