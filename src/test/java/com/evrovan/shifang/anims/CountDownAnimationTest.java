/*
 * Checks CountDownAnimation on the login screen's code box, run through AnimationExecutor. Each 10
 * ms frame lowers the shown number by one and swaps the send-code button for the countdown view.
 * Stopping resets the label to "60" and brings the button back, and a new run starts counting
 * again from the top.
 */
package com.evrovan.shifang.anims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;
import com.evrovan.shifang.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class CountDownAnimationTest extends AppTestBase {

	@Test
	public void stopResetsAndTheNextRunCountsFrom59() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RelativeLayout box = login.findViewById(R.id.checkBtnContainer);
		TextView time = box.findViewById(R.id.time);
		View button = box.findViewById(R.id.newcheckcode);
		View countDown = box.findViewById(R.id.reset_checkcode);
		AnimationExecutor executor = new AnimationExecutor(new CountDownAnimation(box, 10));

		executor.execute();
		idle(3);
		// Starting from 60, three frames leave 57.
		assertEquals("57", time.getText().toString());
		assertTrue(countDown.isShown());
		assertFalse(button.isShown());

		executor.stop();
		// After stop, a hundred frames pass with no further ticks, and the label stays at 60.
		idle(100);
		assertEquals("60", time.getText().toString());
		assertTrue(button.isShown());
		assertFalse(countDown.isShown());

		executor.execute();
		// A fresh run needs 59 frames to reach 1, which shows it restarted from 60 rather than
		// going on from 57. It is not yet complete.
		idle(59);
		assertEquals("1", time.getText().toString());
		assertFalse(executor.isComplete());
	}

	/** One tick per step: each redraw moves the looper clock on a frame, so a single long idle would drift. */
	private static void idle(int frames) {
		for (int i = 0; i < frames; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
