/*
 * Checks that the launcher intent names SplashActivity and that its two buttons start FormActivity
 * with from set to 0 and RecordActivity. Each started intent is also built and set up, so both
 * target screens must start without failing.
 */
package com.evrovan.shifang.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {

	@Test
	public void launcherHomeOpensFormAndRecords() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrovan.shifang");
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity home = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		home.findViewById(R.id.form).performClick();
		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(0, form.getIntExtra("from", -1));
		// Only start-up is checked: the form must get through onCreate and its first layout with
		// this intent.
		Robolectric.buildActivity(FormActivity.class, form).setup();

		home.findViewById(R.id.record).performClick();
		Intent record = shadowOf(home).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
		Robolectric.buildActivity(RecordActivity.class, record).setup();
	}
}
