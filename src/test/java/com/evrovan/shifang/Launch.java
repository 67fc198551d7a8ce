/*
 * Finds the package's launcher activity through the package manager instead of naming a class, and
 * starts it with setup(). It then prints the activity's title and the text of every visible
 * TextView. print walks the view tree depth first, and a view that is not VISIBLE is skipped
 * together with all its children.
 */
package com.evrovan.shifang;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens the app at its launcher, with the server stand-in up, and
 * prints what the screen shows.
 */
public class Launch extends AppTestBase {

	@Test
	public void start() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrovan.shifang");
		Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(home, launch).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + home.getSimpleName() + ") ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts extend TextView, so their labels are printed as well.
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
