/*
 * Plays a short alert sound and vibrates when a trade is reported and the beep-for-trade setting
 * is on. Each alert is posted to the main thread, where any earlier MediaPlayer is released before
 * a new one starts.
 */
package notification;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import alerts.TradeListener;

import app.broker.AppServices;

import cylerel.shared.persistent.PersistentConfig;

import resources.RawResources;

public class AlertPlayer implements TradeListener {

	/**
	 * Bound to the main looper, so each alert's player setup and vibration run on the main thread.
	 */
	public final Handler handler;
	public volatile MediaPlayer mediaPlayer;
	
	public AlertPlayer() {
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onTradeOccurred() {
		if (PersistentConfig.instance.isBeepFortrade())
			playAlert();
	}

	public void playAlert() {
		playAlertWithVibration(500);
	}

	public void playAlertWithVibration(final int vibrationTime) {
		synchronized (handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A new alert cuts off the one still playing instead of overlapping it.
					if (mediaPlayer != null) {
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					Context context = AppServices.getInstance().getApplication();
					mediaPlayer = MediaPlayer.create(context, RawResources.alertSound);
					// create returns null when the sound cannot be prepared; the vibration below
					// still runs.
					if (mediaPlayer != null) {
						mediaPlayer.setLooping(false);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer player) {
								player.reset();
								player.release();
								mediaPlayer = null;
							}
						});
						mediaPlayer.start();
					}

					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(vibrationTime);
				}
			});
		}
	}
}
