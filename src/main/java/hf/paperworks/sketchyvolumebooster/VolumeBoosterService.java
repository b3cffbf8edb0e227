/*
 * Keeps one Equalizer across start commands and acts on the stored "bosstActive" flag each time:
 * when on, every band is raised to its top level and the effect is enabled; when off, the effect
 * is released, the field is cleared and the service stops.
 */
package hf.paperworks.sketchyvolumebooster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

/**
 * Holds the boost on the global output mix while the stored boost is on, and lets it go and stops
 * itself when off. MainActivity starts it on every change.
 */
public class VolumeBoosterService extends Service {

	protected Equalizer equalizer = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing flag reads as on, so the very first start boosts.
		if (getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE).getBoolean("bosstActive", true)) {
			// Made once. A failed one is null and is tried again on the next start.
			if (equalizer == null) {
				equalizer = MainActivity.getEqualizer();
				if (equalizer != null) {
					// getBandLevelRange gives {min, max} in millibels, so index 1 is the highest
					// level any band may take.
					short top = equalizer.getBandLevelRange()[1];
					for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
						equalizer.setBandLevel(band, top);
					}
					equalizer.setEnabled(true);
				}
			}
		} else {
			if (equalizer != null) {
				equalizer.release();
				equalizer = null;
			}
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
