/*
 * Collects a star rating and comment for a toba in a full-width dialog window, then sends them to
 * the server off the main thread. onCreate fills the form from a JSON "rating" extra or starts a
 * blank Rating, and takes toba_id from the "toba_id" extra, defaulting to 0. onOkClick checks the
 * network, the device id and that the form has input before starting RatingTask. RatingTask swaps
 * the inputs for a progress bar while sending. On success it returns RESULT_OK with the rating as
 * JSON. On failure it shows a toast and brings the inputs back.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Rating;
import com.dalrator.trafikterkep.util.Device;
import com.google.gson.Gson;

public class RatingActivity extends BaseActivity {

	private RatingBar ratingBar;
	private EditText edit_comment;
	private Rating rating;
	/**
	 * Holds the in-flight send. It is non-null from onOkClick until taskFinished runs, and it
	 * blocks a second send while set.
	 */
	private RatingTask ratingTaskRunning=null;
	private ProgressBar progressBar;
	
	private static final int PERMISSION_REQ_CODE=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating);
		// RESULT_CANCEL
		setResult(RESULT_CANCELED);
		// Show using full width
		WindowManager.LayoutParams params=getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
       	getWindow().setAttributes(params);
		// Assign views
       	ratingBar=(RatingBar)findViewById(R.id.ratingBar);
       	edit_comment=(EditText)findViewById(R.id.edit_comment);
       	progressBar=(ProgressBar)findViewById(R.id.progressBar);
       	
		// Either way, toba_id is overwritten from the intent after this branch. An edited rating
		// therefore keeps its stars and comment but not its own toba_id.
		if(getIntent().hasExtra("rating")){
			// This is an edit activity
			rating=new Gson().fromJson(getIntent().getStringExtra("rating"), Rating.class);
			ratingBar.setRating(rating.rating);
			edit_comment.setText(rating.comment);
		}else
			// This is the creation of a rating
			rating=new Rating();
		
		// Get toba id and assign
		rating.toba_id=getIntent().getIntExtra("toba_id", 0);
	}
	
	public void onCancelClick(View v){
		if(ratingTaskRunning!=null){
			// The field is cleared here as well as in onCancelled, because the activity finishes
			// right away.
			ratingTaskRunning.cancel(true);
			ratingTaskRunning=null;
		}
		finish();
	}
	
	public void onOkClick(View v){
		// A rating that is being sent is not sent again.
		if(ratingTaskRunning!=null) return;
		if(!Device.isNetworkAvailable(this)){
			// Show the user a message
			Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		// Get rating values from fields
		rating.rating=(short)ratingBar.getRating();
		// The short cast above drops any fraction of the star value. For example, 3.5 stars
		// becomes 3 and a single half star becomes 0. The comment is trimmed, so whitespace alone
		// counts as empty.
		rating.comment=edit_comment.getText().toString().trim();
    	String device_id=Device.getAndroidDeviceId(this);
    	// An empty device id closes the screen with a message instead of returning to the form.
    	if(device_id.length()==0){
			Toast.makeText(this, getString(R.string.rating_device_unsupported), Toast.LENGTH_SHORT).show();
    		finish();
    		return;
    	}
    	rating.device_id=device_id;
    	// Check user input
    	if(rating.rating==0 && rating.comment.length()==0){
			// Reached only when there are no whole stars and the trimmed comment is empty. For
			// example, 0.5 stars with a blank comment stops here.
			Toast.makeText(this, getString(R.string.rating_form_incomplete), Toast.LENGTH_SHORT).show();
			return;
    	}
		// Send to server
    	ratingTaskRunning=new RatingTask();
    	ratingTaskRunning.execute(getApplicationContext());
	}
	

	private class RatingTask extends AsyncTask<Object, Object, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			edit_comment.setVisibility(View.GONE);
			ratingBar.setVisibility(View.GONE);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			// Any exception from the server call becomes a false result, which onPostExecute
			// reports with a toast.
			try {
				// Send to server
				new HttpServices(getApplication()).rate(rating);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			taskFinished();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Running taskFinished first hides the progress bar and clears the guard field. After
			// a failure, OK can then be pressed again.
			taskFinished();
			if(!result){
				// Show failed message
				Toast.makeText(RatingActivity.this, getString(R.string.rating_failed), Toast.LENGTH_SHORT).show();
				edit_comment.setVisibility(View.VISIBLE);
				ratingBar.setVisibility(View.VISIBLE);
			}else{
				// Store rating for edition
				Intent data=new Intent();
    			// The sent rating now carries device_id and toba_id. It is returned in the same
    			// JSON form this activity reads from its "rating" extra.
    			data.putExtra("rating", new Gson().toJson(rating));
    			// Send OK to parent activity
    			setResult(RESULT_OK, data);
    			// Close self
    			RatingActivity.this.finish();
			}
		}
		
		private void taskFinished(){
			ratingTaskRunning=null;
			progressBar.setVisibility(View.GONE);
		}
	}
}
