package com.evrovan.shifang.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evrovan.shifang.R;

/**
 * Shown when no prescription could be identified: the server found none, or the match request
 * failed.
 */
public class ErrorActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish(), so the reverse slide plays on every way out, including the
		// back button, which also ends in finish().
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
