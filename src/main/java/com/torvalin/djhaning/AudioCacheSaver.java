package com.torvalin.djhaning;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link IntentService} subclass that saves the audio cache map on a
 * separate handler thread and reports the result by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
	
	/**
	 * The channel and the notification builder must use the same id.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	private LocalBroadcastManager localBroadcaster;
	private boolean foregroundActive;
	private volatile CacheCancelHandle saveCancelHandle;
	/** Intents queued for onHandleIntent and not yet handled. */
	private final AtomicInteger queuedIntents = new AtomicInteger();
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate () { 
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		
		NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel (channelId,getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		
		// Stopping the service also stops a save still in progress.
		if (saveCancelHandle != null) {
			saveCancelHandle.cancel();
			saveCancelHandle = null;
		}
		
		if (foregroundActive) {
			stopForeground(true);
			foregroundActive = false;
		}
				
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent resultIntent;

		String audioFileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
		AudioCacheMap cacheMap;
		if (((cacheMap = AudioCacheService.getCacheMap(audioFileName)) == null) || (audioFileName == null) || (audioFileName.length() == 0)) {
			resultIntent = new Intent ();
			resultIntent.setAction("com.torvalin.djhaning.AudioCacheSaver.broadcast.ERROR");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Each result broadcast carries the request's extras, so receivers can tell which file
			// it refers to.
			if (intent != null)
				resultIntent.putExtras(intent.getExtras());
			localBroadcaster.sendBroadcast(resultIntent);
		} else {
			// Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel this
			// save; onDestroy clears the field, so this thread keeps its own reference.
			final CacheCancelHandle cancelHandle = saveCancelHandle = new CacheCancelSignal();
			
			try {
				cacheMap.save(this, audioFileName, cancelHandle);
				
				// A cancel requested during the save is reported as CANCELLED rather than SAVED
				// once save returns.
				if (cancelHandle.isCancelled()) {
					resultIntent = new Intent ();
					resultIntent.setAction("com.torvalin.djhaning.AudioCacheSaver.broadcast.CANCELLED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						resultIntent.putExtras(intent.getExtras());
					localBroadcaster.sendBroadcast(resultIntent);
				} else {
					resultIntent = new Intent ();
					resultIntent.setAction("com.torvalin.djhaning.AudioCacheSaver.broadcast.SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						resultIntent.putExtras(intent.getExtras());
					localBroadcaster.sendBroadcast(resultIntent);
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				resultIntent = new Intent ();
				resultIntent.setAction("com.torvalin.djhaning.AudioCacheSaver.broadcast.ERROR");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					resultIntent.putExtras(intent.getExtras());
				localBroadcaster.sendBroadcast(resultIntent);
			}
		}
		
		// Foreground is dropped once no other intent is queued behind this one; the next
		// onStartCommand posts the notification again.
		if (queuedIntents.decrementAndGet() == 0 && foregroundActive) {

			stopForeground(true);
			foregroundActive = false;
			
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// On O and later the notification is posted for every non-null intent, a cancel
			// included, before its action is read.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(),channelId);
						
				b.setContentTitle(getString(R.string.audio_notification_saving));
				b.setContentText("");
				b.setCategory(Notification.CATEGORY_SERVICE);
				b.setSmallIcon(R.drawable.ic_save_white_24dp);
				b.setShowWhen(false);
				Notification notification = b.build();
				foregroundActive = true;
				startForeground(notificationId, notification);
			}
			final String action = intent.getAction();
			if (action != null) {
				// onHandleIntent runs queued intents one at a time, so a cancel is handled here on
				// the main thread, where it reaches the save already running instead of waiting
				// behind it; it is not queued.
				if (action.equals("com.torvalin.djhaning.AudioCacheSaver.action.CANCEL")) {
					if (saveCancelHandle != null)
						saveCancelHandle.cancel();
					stopForeground (true);
					foregroundActive = false;
					stopSelf();
					return START_NOT_STICKY;
				}
			}
		}
		
		queuedIntents.incrementAndGet();
		return super.onStartCommand (intent, flags, startId);
	}
}
