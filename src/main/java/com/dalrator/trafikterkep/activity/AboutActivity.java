package com.dalrator.trafikterkep.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.util.AppInfo;
import com.dalrator.trafikterkep.util.Util;

/**
 * Shows the app's name with its version, and the about text (HTML) in a web view.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.app_name) + " " + AppInfo.getVersion(this));
		Util.setWebviewContent((WebView) findViewById(R.id.tv_desc), getString(R.string.about_info));
	}

}
