package com.evrovan.shifang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.shifang.server.ShiFangServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() throws IOException {
		// Started once per test class, before any activity is built.
		ShiFangServer.start();
	}

	/** Runs the main looper until the condition holds, while requests finish in the background. */
	public static void waitFor(BooleanSupplier condition) {
		// Ten seconds in all, polled about every 20 ms plus the time it takes to idle the looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before the check, so even a condition that is already true lets
			// queued main-thread work run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop.
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
