/*
 * Lets the user type a free-text message and sends it to the server in a background task. The
 * message is tied to the place in the "toba_id" extra, or to none when that is 0. If the intent
 * carries "send_text", the text is filled in and sent at once without a tap. onOkClick checks the
 * network and the length before starting SendMessageTask. On failure the editor is shown again; on
 * success the screen closes with RESULT_OK.
 */
package com.dalrator.trafikterkep.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.util.Device;

public class SendMessageActivity extends BaseActivity{
	
	private EditText edit_message;
	private ProgressBar progressBar;
	private String email, device_id;
	private int toba_id;
	private SendMessageTask sendingTaskRunning = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		setResult(RESULT_CANCELED);
		
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		edit_message = (EditText) findViewById(R.id.edit_message);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		email = "";
		device_id = Device.getAndroidDeviceId(this);
		
		// 0 is used when the extra is absent.
		toba_id = getIntent().getIntExtra("toba_id", 0);

		//Load the given text and send it right away
		if(getIntent().hasExtra("send_text")){
			edit_message.setText(getIntent().getStringExtra("send_text"));
			// Runs the same checks as a tap, so a preset text that is too short, or missing
			// network, only shows a toast.
			onOkClick(null);
		}
			
	}
	
	public void onCancelClick(View view){
		if(sendingTaskRunning != null){
			sendingTaskRunning.cancel(true);
			sendingTaskRunning = null;
		}
		finish();
	}

	public void onOkClick(View view){
		// A message that is being sent is not sent again.
		if(sendingTaskRunning != null) return;
		if(!Device.isNetworkAvailable(SendMessageActivity.this)){
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		}else{
			String text = edit_message.getText().toString().trim();
			// The trimmed text needs at least 5 characters: "  hi  " trims to 2 and is refused.
			if(text.length() < 5){
				Toast.makeText(this, R.string.message_too_short, Toast.LENGTH_SHORT).show();
			}else{
				sendingTaskRunning = new SendMessageTask();
				sendingTaskRunning.execute(new String[]{text});
			}
		}
	}
	
	private class SendMessageTask extends AsyncTask<String, Object, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
			edit_message.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				HttpServices s = new HttpServices(getApplication());
				// params[0] is the trimmed text that onOkClick passed in.
				s.sendMessage(email, device_id, toba_id, params[0]);
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			taskFinished();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			taskFinished();

			// On failure the screen stays open with the text shown again, so the user can retry.
			if(!result){
				Toast.makeText(SendMessageActivity.this, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
				edit_message.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(SendMessageActivity.this, R.string.message_sent, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}

		}

		private void taskFinished(){
			sendingTaskRunning = null;
			progressBar.setVisibility(View.GONE);
		}
	}
}
