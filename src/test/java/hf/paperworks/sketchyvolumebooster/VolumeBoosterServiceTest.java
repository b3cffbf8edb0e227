/*
 * Drives the service through three start commands with the flag on, on and then off.
 */
package hf.paperworks.sketchyvolumebooster;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VolumeBoosterServiceTest {

	@Test
	public void holdsTheBoostWhileOnAndStopsWhenOff() {
		// No flag is stored yet, so it reads as on and the first start makes and enables the
		// equalizer.
		ServiceController<VolumeBoosterService> service = Robolectric.buildService(VolumeBoosterService.class)
				.create().startCommand(0, 1);
		Equalizer eq = service.get().equalizer;
		assertTrue(eq.getEnabled());
		service.startCommand(0, 2);
		// The same object after a second start shows it is built only once.
		assertSame(eq, service.get().equalizer);

		service.get().getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE).edit()
				.putBoolean("bosstActive", false).commit();
		// With the flag off, the start releases the equalizer, clears the field and calls
		// stopSelf.
		service.startCommand(0, 3);
		assertNull(service.get().equalizer);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
