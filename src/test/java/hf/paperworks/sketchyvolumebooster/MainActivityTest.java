/*
 * Drives MainActivity under Robolectric and checks its effects through shadows: stream volumes,
 * the "VolumeBooster" preferences, the posted notification, toasts, vibration length, started
 * services and activities, and the latest dialog. Each test launches through the manifest's
 * launcher intent. Preferences written in one launch carry into the next launch within a test, and
 * the popup and rating tests depend on that. Speaker images change only after queued background
 * work, so tests call finishAnimation before checking them.
 */
package hf.paperworks.sketchyvolumebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The five streams the app is expected to push to their maximum.
	 */
	private static final int[] STREAMS = { AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION,
			AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_MUSIC };

	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	private final SharedPreferences settings = context.getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE);

	/** Opens the app as the launcher does, through the manifest's launcher activity. */
	private MainActivity launch() {
		// Resolving the launch intent fails the test if the manifest declares no launcher
		// activity; setup runs create, start and resume.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Waits for the speaker animation's background work, then runs what it posted. */
	private void finishAnimation() throws Exception {
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
		// after every task queued before it, and get() blocks until then.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get();
		// The background work posts its result to the main looper, which Robolectric holds paused
		// until idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification boostNotification() {
		// Gives null when nothing is posted under that id, which is how the tests check that the
		// boost notification is gone.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(710927);
	}

	private int imageOf(Activity activity, int id) {
		// Returns the resource id the drawable was built from, so it can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling runs any handlers the click queued before the test checks the dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchBoostsEveryStreamAndPostsTheNotification() {
		// The alarm's own maximum differs from the system stream's, as on many phones.
		Object alarm = ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(audio), "streamStatus")).get(AudioManager.STREAM_ALARM);
		// Sets the alarm maximum through the shadow's internal state, because AudioManager offers
		// no setter for a stream's maximum.
		ReflectionHelpers.callInstanceMethod(alarm, "setMaxVolume", ClassParameter.from(int.class, 20));
		// Every stream must start below its maximum, so reaching it later proves that the launch
		// raised it.
		for (int stream : STREAMS) {
			assertTrue(audio.getStreamVolume(stream) < audio.getStreamMaxVolume(stream));
		}
		MainActivity activity = launch();

		for (int stream : STREAMS) {
			// Each stream is compared with its own maximum, so the alarm has to reach 20 rather
			// than the shared default.
			assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
		}
		SeekBar media = (SeekBar) activity.findViewById(R.id.mediaSeekBar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), media.getMax());
		assertEquals(media.getMax(), media.getProgress());
		assertEquals(R.drawable.speaker4, imageOf(activity, R.id.speakerImageView));
		assertEquals("Tap speaker to stop boost!", ShadowToast.getTextOfLatestToast());

		Notification notification = boostNotification();
		// FLAG_NO_CLEAR keeps the notification through a clear-all.
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(VolumeBoosterService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.stopItButton));
	}

	@Test
	public void sliderMoveWhileBoostedEndsTheBoost() throws Exception {
		MainActivity activity = launch();
		SeekBar media = (SeekBar) activity.findViewById(R.id.mediaSeekBar);

		// setProgress fires the change listener, and this alone sets the music volume, removes the
		// notification and stores the boost as off.
		media.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull(boostNotification());
		assertFalse(settings.getBoolean("bosstActive", true));
		media.setProgress(0);
		assertEquals(R.drawable.music_disabled, imageOf(activity, R.id.mediaImageView));
		// setProgress never calls onStopTrackingTouch, so it is called by hand; it gives the 20 ms
		// vibration and starts the speaker animation.
		shadowOf(media).getOnSeekBarChangeListener().onStopTrackingTouch(media);
		assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		finishAnimation();
		assertEquals(R.drawable.speaker1, imageOf(activity, R.id.speakerImageView));
	}

	@Test
	public void speakerTapFromStoredOffBoostsAndOffersTheRating() throws Exception {
		// Storing off before launch means the launch must leave the volume alone and show the hint
		// toast.
		settings.edit().putBoolean("bosstActive", false).commit();
		int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		MainActivity activity = launch();
		assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull(boostNotification());
		assertEquals("Tap speaker to boost your volume!", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.speakerImageView).performClick();
		for (int stream : STREAMS) {
			assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
		}
		assertTrue(settings.getBoolean("bosstActive", false));
		// A boost tap vibrates for 50 ms, unlike the 20 ms of a slider release.
		assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		finishAnimation();
		assertEquals(R.drawable.speaker4, imageOf(activity, R.id.speakerImageView));
		assertNotNull(boostNotification());
		// The rating dialog is shown once the boost is on.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it));
	}

	@Test
	public void headphonesPopupDismissesAndOptsOut() {
		launch();
		Dialog popup = ShadowDialog.getLatestDialog();
		click(popup, R.id.gotItButton);
		assertFalse(popup.isShowing());
		// Got it only dismisses; the flag stays true or absent, and both read as true here.
		assertTrue(settings.getBoolean("showPopupDialog", true));

		launch();
		popup = ShadowDialog.getLatestDialog();
		click(popup, R.id.stopItButton);
		assertFalse(settings.getBoolean("showPopupDialog", true));
		launch();
		// The latest dialog is still the old one, so this launch showed no new popup.
		assertEquals(popup, ShadowDialog.getLatestDialog());

		// Clearing the preferences would bring the popup back, so no popup here shows the wired
		// headset alone suppresses it.
		settings.edit().clear().commit();
		audio.setWiredHeadsetOn(true);
		launch();
		assertEquals(popup, ShadowDialog.getLatestDialog());
	}

	@Test
	public void backShowsThePromptUntilAcceptedThenCloses() {
		MainActivity activity = launch();
		// The first back press shows the rating prompt instead of finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(View.GONE, prompt.findViewById(R.id.another_cool_app_btn).getVisibility());

		click(prompt, R.id.i_love_it);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The Play Store link carries the app's own package.
		assertEquals("market://details?id=hf.paperworks.sketchyvolumebooster", market.getData().toString());
		assertFalse(prompt.isShowing());

		activity = launch();
		activity.onBackPressed();
		// The answer is kept across launches, so back now closes at once.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loveItWithNoStoreAppStillClosesThePromptForGood() {
		MainActivity activity = launch();
		// With checkActivities on, starting an activity that nothing resolves throws
		// ActivityNotFoundException, which stands in for a phone with no store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.onBackPressed();
		Dialog prompt = ShadowDialog.getLatestDialog();
		click(prompt, R.id.i_love_it);
		assertFalse(prompt.isShowing());

		activity = launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void maybeLaterOnlyDismissesAndThisRaterPromptsOnce() {
		MainActivity activity = launch();
		activity.onBackPressed();
		Dialog prompt = ShadowDialog.getLatestDialog();
		click(prompt, R.id.maybe_later);
		assertFalse(prompt.isShowing());
		// Maybe later starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onBackPressed();
		// A second back press in the same activity finishes it.
		assertTrue(activity.isFinishing());
		activity = launch();
		activity.onBackPressed();
		// A new launch prompts again, so Maybe later is not kept across launches.
		assertFalse(activity.isFinishing());
	}
}
