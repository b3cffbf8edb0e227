/*
 * A full-screen screen with three sliders tied to the system, music and alarm stream volumes. A
 * speaker image toggles a "boost" mode that drives every stream to its maximum. The shared
 * bosstActive flag is mirrored in the "VolumeBooster" preferences and read by each slider
 * listener, by ImageTask and by checkNotification, which posts a persistent notification while the
 * boost is on. Any slider move ends the boost. Each change also restarts VolumeBoosterService, and
 * the first finished speaker animation of each AppRater instance may show the rating dialog.
 */
package hf.paperworks.sketchyvolumebooster;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {

	protected Boolean bosstActive = false;
	protected Vibrator vib = null;
	/**
	 * Frames indexed 0 to 3 by ImageTask's progress; index 3 is the full-boost picture.
	 */
	protected int [] speakers = { R.drawable.speaker1, R.drawable.speaker2, R.drawable.speaker3, R.drawable.speaker4};

	private SeekBar ringVolumeBar = null;
	private SeekBar mediaVolumeBar = null;
	private SeekBar alarmVolumeBar = null;
	private SharedPreferences mySettings = null;
	private AudioManager audio = null;
	private ImageView mySpeakers = null;
	private ImageView ringImg = null;
	private ImageView mediaImg = null;
	private ImageView alarmImg = null;
	private HfAds hfAds;
	private AppRater appRater = null;
    private Dialog popupDialog;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hfAds = new HfAds(this, new HfAds.OnSplashClose() {
            @Override
            public void onSplashClose() {
                // The hint reflects bosstActive at the moment the splash closes.
                Toast.makeText(MainActivity.this, bosstActive?"Tap speaker to stop boost!":"Tap speaker to boost your volume!", Toast.LENGTH_LONG).show();
            }
        });

		setContentView(R.layout.activity_main);

		mySpeakers = (ImageView) findViewById(R.id.speakerImageView);
		ringImg = (ImageView) findViewById(R.id.ringImageView);
		mediaImg = (ImageView) findViewById(R.id.mediaImageView);
		alarmImg = (ImageView) findViewById(R.id.alarmImageView);
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mySettings = getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE); 
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Must run before doBoost, which reads and moves these sliders.
		initSliders();
		// Defaults to true, so a first launch boosts straight away.
		bosstActive = mySettings.getBoolean("bosstActive", true);
		if(bosstActive) { 
			doBoost();
			// No ImageTask runs here, so the full-boost frame is set directly.
			mySpeakers.setImageResource(speakers[3]);
		}
		// doBoost's slider moves ran checkNotification while the flag was false, which cancelled
		// notifications, so this call posts the notification again.
		checkNotification();
		checkService();
		appRater = new AppRater(this);
        hfAds.onCreate();
        checkExternealDevice();

		
		
	}
	
	/**
	 * Uses priority 5 on audio session 0, the global output mix; any failure is swallowed and null
	 * is returned, so callers must check for null.
	 */
	protected static Equalizer getEqualizer() {
		Equalizer eq = null;
		try {
			eq = new Equalizer(5,0);
		} catch(Exception ex) {
		}
		
		return eq;
	}

	/**
	 * Each slider's maximum equals its stream's maximum, so progress maps one-to-one onto volume
	 * steps; the ring slider drives STREAM_SYSTEM rather than STREAM_RING.
	 */
	protected void initSliders() {
		/*Ring volume bar*/
		ringVolumeBar = (SeekBar) findViewById(R.id.ringSeekBar);
		// Set the maximum value to the maximum possible system volume
		int ringVol = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
		int ringMax = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		ringImg.setImageResource(ringVol == 0?R.drawable.ringtone_disabled:R.drawable.ringtone_enabled);
		ringVolumeBar.setMax(ringMax);
		// Progress is set before the listener is attached, so this initial fill neither writes
		// volume nor ends the boost.
		ringVolumeBar.setProgress(ringVol);
		// Add an OnSeekBarChangeListener to react to changes in the progress
		ringVolumeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Vibrate
						vib.vibrate(20);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {


							// FLAG_PLAY_SOUND plays a feedback tone at each step.
							audio.setStreamVolume(AudioManager.STREAM_SYSTEM,
									progress, AudioManager.FLAG_PLAY_SOUND);
							// Any move while boosted ends the boost, stores it as off and animates
							// the speaker down. fromUser is not checked, so programmatic setProgress
							// lands here too, which is why doBoost clears the flag first.
							if (bosstActive) {
								// A false task animates the speaker down and does not call
								// doBoost.
								ImageTask iTask = new ImageTask(false);
								iTask.execute();
								
								bosstActive = false;
								
								SharedPreferences.Editor editor = mySettings.edit(); 
								editor.putBoolean("bosstActive", false);
								editor.commit();
							}

						// The flag is already false here when the boost just ended, so this
						// cancels the notification.
						checkNotification();
						checkService();
						//update
						ringImg.setImageResource(progress == 0 ? R.drawable.ringtone_disabled:R.drawable.ringtone_enabled);
					}
				});

		
		/*Media volume bar*/
		
		mediaVolumeBar = (SeekBar) findViewById(R.id.mediaSeekBar);
		// Set the maximum value to the maximum possible media volume
		int mediaVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int mediaMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mediaImg.setImageResource(mediaVol == 0?R.drawable.music_disabled:R.drawable.music_enabled);
		mediaVolumeBar.setMax(mediaMax);
		mediaVolumeBar.setProgress(mediaVol);

		// Add an OnSeekBarChangeListener to react to changes in the progress
		mediaVolumeBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Vibrate
						vib.vibrate(20);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
	
							audio.setStreamVolume(AudioManager.STREAM_MUSIC,
									progress, AudioManager.FLAG_PLAY_SOUND);
							// Same boost-ending steps as the ring slider.
							if (bosstActive) {
								ImageTask iTask = new ImageTask(false);
								iTask.execute();

								bosstActive = false;
								SharedPreferences.Editor editor = mySettings.edit(); 
								editor.putBoolean("bosstActive", false);
								editor.commit();
							}

						checkNotification();
						checkService();
						//update
						mediaImg.setImageResource(progress == 0 ? R.drawable.music_disabled:R.drawable.music_enabled);

					}
				});
		
		/*alarm volume bar*/
		
		alarmVolumeBar = (SeekBar) findViewById(R.id.alarmSeekBar);
		// Set the maximum value to the maximum possible alarm volume
		int alarmVol = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		int alarmMax = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		alarmImg.setImageResource(alarmVol == 0?R.drawable.alarm_disabled:R.drawable.alarm_enabled);
		alarmVolumeBar.setMax(alarmMax);
		alarmVolumeBar.setProgress(alarmVol);

		// Add an OnSeekBarChangeListener to react to changes in the progress
		alarmVolumeBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Vibrate
						vib.vibrate(20);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

							audio.setStreamVolume(AudioManager.STREAM_ALARM,
									progress, AudioManager.FLAG_PLAY_SOUND);
							// Same boost-ending steps as the ring slider.
							if (bosstActive) {
								ImageTask iTask = new ImageTask(false);
								iTask.execute();

								bosstActive = false;
								SharedPreferences.Editor editor = mySettings.edit(); 
								editor.putBoolean("bosstActive", false);
								editor.commit();
							}

						checkNotification();
						checkService();
						//update
						alarmImg.setImageResource(progress == 0 ? R.drawable.alarm_disabled:R.drawable.alarm_enabled);

					}
				});
		
	}

	/**
	 * acts like on/off button
	 * @param view
	 */
	public void onSpeakerClick(View view) {

		// The flip comes first because ImageTask reads the new value; turning on runs doBoost in
		// the task's onPreExecute.
		bosstActive = !bosstActive;
		ImageTask iTask = new ImageTask(bosstActive);
		iTask.execute();

		//Vibrate
		vib.vibrate(50);
		
		SharedPreferences.Editor editor = mySettings.edit(); 
		editor.putBoolean("bosstActive", bosstActive);
		editor.commit();
	}
	
	/**
	 * After the sliders are moved, the notification and ring streams, which have no slider, are
	 * raised too. FLAG_REMOVE_SOUND_AND_VIBRATE keeps those calls silent.
	 */
	protected void doBoost() { //set to max
		bosstActive = false;
		alarmVolumeBar.setProgress(alarmVolumeBar.getMax());
		ringVolumeBar.setProgress(ringVolumeBar.getMax());
		mediaVolumeBar.setProgress(mediaVolumeBar.getMax());
		bosstActive = true;
		audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}


    @Override
	public void onResume() {
	    super.onResume();

        hfAds.onResume();
	}

    @Override
    public void onBackPressed() {
        // Back only closes the screen when the ad helper returns true.
        if(hfAds.onBackPressed(appRater)) {
            super.onBackPressed();
        }
    }

	@Override
	public void onPause() {
		super.onPause();
        hfAds.onPause();
	}
	
    /**
     * While boosting, posts one notification under id 710927 that FLAG_NO_CLEAR keeps from being
     * swiped away; otherwise cancelAll removes every notification of this app.
     */
    private void checkNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notifier = (NotificationManager) getSystemService(ns);
        
        if (bosstActive) {
            Context context = getBaseContext();
            Intent toLaunch = new Intent(context,MainActivity.class);
            PendingIntent intentBack = PendingIntent.getActivity(this,0, toLaunch, 0);
            Notification notify = new Notification.Builder(this)
            		.setContentTitle("Sketchy Volume Booster")
            		.setContentText("Booster enabled")
                   .setContentIntent(intentBack).build();
            notify.icon = R.drawable.ic_launcher;
            notify.when = System.currentTimeMillis();
            
            notify.flags |= Notification.FLAG_NO_CLEAR;
            notifier.notify(710927, notify);
        } else {
        	notifier.cancelAll();
        }
    }
    private void checkService() {
    	
    	// Called after every change; on an already running service Android delivers another start
    	// command instead of making a second instance.
    	Intent service = new Intent(this, VolumeBoosterService.class);    	
    	startService(service);    	
    }

    private void initPopupDialog() {
        popupDialog = new Dialog(this, R.style.CustomAlertDialog);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_dialog);
        // Both buttons dismiss the popup, so either one leads to loadAppNext.
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hfAds.loadAppNext();
            }
        });

        TextView dtv = (TextView) popupDialog.findViewById(R.id.textView1);
        dtv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));

        Button gotIt = (Button) popupDialog.findViewById(R.id.gotItButton);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        Button stopIt = (Button) popupDialog.findViewById(R.id.stopItButton);
        stopIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = mySettings.edit();
                // Checked by checkExternealDevice, so the popup is not shown on later launches.
                editor.putBoolean("showPopupDialog", false);
                editor.commit();
                popupDialog.dismiss();
            }
        });


    }

    //headsetcheck
    protected void checkExternealDevice() {
        AudioManager audio  = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The popup appears only without a wired headset and until the user opts out; otherwise
        // the ad loads one second later on the main thread.
        if(!audio.isWiredHeadsetOn() && mySettings.getBoolean("showPopupDialog", true)) {
            initPopupDialog();
            popupDialog.show();

        } else {
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    hfAds.loadAppNext();
                }
            };
            handler.postDelayed(runnable, 1000);

        }
    }

	// animates the speaker images
	private class ImageTask extends AsyncTask<Void, Integer, Integer> {

		private Boolean setOn = true;

		ImageTask(Boolean on) {
			setOn = on;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, where doBoost can move the sliders.
			if (setOn) {
				doBoost();
			}
			checkService();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			for (int i = 1; i < 4; i++) {
				SystemClock.sleep(100);
				// Turning on publishes 1, 2, 3 and ends on the full frame; turning off publishes
				// 2, 1, 0. Each step comes 100 ms apart.
				publishProgress(setOn ? i : 3 - i); // count up else down
			}
			// Holds one more second before onPostExecute runs.
			SystemClock.sleep(1000);
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mySpeakers.setImageResource(speakers[progress[0]]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			checkNotification();
			// launch_count counts these calls, not app starts; with both thresholds at 0 the first
			// toggle can show the dialog.
			appRater.doRate();
		}
	}

}
