/*
 * Shows the license text from a raw resource in a scrolling view. On accept, it records acceptance
 * on the application object and opens the main activity with no_splash set, clearing any
 * activities above it. An analytics session is opened in onStart and closed in onStop.
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnonex.lib.utils.RalnonexFlurry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EulaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula_layout);

		TextView tv = (TextView) findViewById(R.id.text_view_eula_content);
		tv.setText(readTxt());
		tv.setMovementMethod(new ScrollingMovementMethod());

		Button btnAccept = (Button) findViewById(R.id.btn_eula_accept);

		final RalnonexApplication app = (RalnonexApplication) getApplicationContext();

		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				app.setEulaAccepted();

				Intent i = new Intent(EulaActivity.this, MainActivity.class);
				i.putExtra("no_splash", true);
				// If the main activity is already in the task, CLEAR_TOP removes the activities
				// above it instead of stacking a new copy.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				// Finishing means the back button does not return to the license screen.
				finish();
			}
		});

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		RalnonexFlurry.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
	}

	/**
	 * Copies the resource byte by byte into memory and decodes it with the platform default
	 * charset. An IOException stops the copy and returns whatever was read so far.
	 */
	private String readTxt() {
		InputStream inputStream = getResources().openRawResource(R.raw.eula);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
		}
		return byteArrayOutputStream.toString();
	}
}
