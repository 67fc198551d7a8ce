/*
 * Home screen with two buttons. The form view opens FormActivity with the extra from set to 0, and
 * any other click opens RecordActivity, each sliding in from the right.
 */
package com.evrovan.shifang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evrovan.shifang.R;

/**
 * The launcher and home screen: enter a prescription, or see the saved ones.
 */
public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

	private View mForm;

	private View mRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mForm = findViewById(R.id.form);
		mForm.setOnClickListener(this);
		mRecord = findViewById(R.id.record);
		mRecord.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == mForm) {
			intent = new Intent(this, FormActivity.class);
			intent.putExtra("from", 0);
		} else {
			intent = new Intent(this, RecordActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
