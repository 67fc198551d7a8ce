/*
 * Counts down from 60 inside a layout, hiding the new-check-code button and showing the countdown
 * while it runs, then restoring the button and resetting the count to 60 when it finishes or is
 * stopped.
 */
package com.evrovan.shifang.anims;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.shifang.R;

public class CountDownAnimation extends Animation {

	private int interval ;
	
	private int time;
	
	private int initTime;
	
	private Button newCheckBtn;
	
	private LinearLayout countDown;
	
	private TextView timeText;
	
	private RelativeLayout view;

	public CountDownAnimation(RelativeLayout view, int interval) {
		this.view = view;
		this.interval = interval;
		newCheckBtn = (Button) view.findViewById(R.id.newcheckcode);
		countDown = (LinearLayout) view.findViewById(R.id.reset_checkcode);
		timeText = (TextView) view.findViewById(R.id.time);
		
		initTime = 60;
		
		time = initTime;
	}

	@Override
	public void animate() {
		if(newCheckBtn.isShown())
			newCheckBtn.setVisibility(View.GONE);
		if(!countDown.isShown())
			countDown.setVisibility(View.VISIBLE);
		// Under AnimationExecutor the first step shows 59; after 60 steps time reaches 0,
		// isComplete turns true and complete puts the text back to 60. With a 1000 ms interval the
		// countdown lasts about a minute.
		time -- ;
		timeText.setText(time + "");
		
	}

	@Override
	public void complete() {
		time = initTime;
		timeText.setText(initTime + "");
		countDown.setVisibility(View.GONE);
		newCheckBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void stop() {
		complete();
	}

	@Override
	public boolean isComplete() {
		return time > 0? false : true;
	}

	@Override
	public int getInterval() {
		return interval;
	}

}
