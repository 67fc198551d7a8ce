/*
 * Checks the ShiFangUtil helpers: version and channel from the manifest, the MD5 text format, and
 * the rules that match camera, launcher and app activity names.
 */
package com.evrovan.shifang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrovan.shifang.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShiFangUtilTest extends AppTestBase {

	@Test
	public void versionAndChannelComeFromTheManifest() {
		Context app = RuntimeEnvironment.getApplication();
		// The values come from the test build's manifest.
		assertEquals("1.0", ShiFangUtil.getVersion(app));
		assertEquals(1, ShiFangUtil.getVersionCode(app));
		assertEquals("official", ShiFangUtil.getChannel(app));
	}

	/**
	 * The digest holds bytes such as 0x08 and 0x05, which must print as "08" and "05" for the
	 * result to be 32 hex characters.
	 */
	@Test
	public void md5PadsEachByteToTwoDigits() {
		// printf '%s' '13800000001sfghfyllmx_rand' | md5sum
		assertEquals("5008bbbe6ed5afa53224f4d45c5087c0", ShiFangUtil.getMD5("13800000001"));
	}

	@Test
	public void cameraLauncherAndTaskRules() {
		String main = "com.evrovan.shifang.activity.MainActivity";
		assertTrue(ShiFangUtil.isCamera("com.android.camera.CameraActivity", main));
		assertTrue(ShiFangUtil.isCamera("com.vendor.MyCAMERAApp", main));
		assertFalse(ShiFangUtil.isCamera("com.android.camera.CameraActivity", "com.other.MainActivity"));
		assertFalse(ShiFangUtil.isCamera("com.android.gallery3d.Gallery", main));
		assertTrue(ShiFangUtil.isLauncher("com.miui.home.Launcher"));
		assertFalse(ShiFangUtil.isLauncher("com.android.launcher3.launcher"));
		assertTrue(ShiFangUtil.isShiFangTask(main));
		assertFalse(ShiFangUtil.isShiFangTask("com.other.MainActivity"));
	}
}
