package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Allows to track volume changes of desired streams.
 */
public class VolumeWatcher {

	public interface VolumeChangeListener {
		void onVolumeChanged(int stream, int volume);
	}
	
	/**
	 * Fires on any change in system settings and reports only when this stream's volume really
	 * changed. The volume read at construction is the first baseline.
	 */
	private static class StreamVolumeObserver extends ContentObserver {
		private final AudioManager audioManager;
		private final int streamType;
		private final VolumeChangeListener listener;
		private int lastVolume; 

		public StreamVolumeObserver(Handler handler, AudioManager audioManager, int streamType, VolumeChangeListener listener) {
			super(handler);
			this.audioManager = audioManager;
			this.streamType = streamType;
			this.listener = listener;
			this.lastVolume = audioManager.getStreamVolume(streamType);
		}

		@Override
		public void onChange(boolean selfChange) {
			int currentVolume = audioManager.getStreamVolume(streamType);
			if (currentVolume != lastVolume) {
				lastVolume = currentVolume;
				listener.onVolumeChanged(streamType, currentVolume);
			}
		}
	}
	
	private final Context context;
	private StreamVolumeObserver observer;
	
	public VolumeWatcher(Context context) {
		this.context = context;
	}
	
	/**
	 * Starts listening to volume changes of desired stream specified by
	 * {@code streamType} parameter (e.g. {@link AudioManager#STREAM_RING},
	 * {@link AudioManager#STREAM_MUSIC}). Only one stream can be watched at
	 * the same time: calling it one one stream cancels watching on previous one.
	 * @param streamType AudioManager.STREAM_* containing stream type constant 
	 * @param listener
	 * 
	 * @see #stopWatching()
	 */
	public void watchVolume(int streamType, VolumeChangeListener listener) {
		// Only one observer is kept, so the earlier one is unregistered before it is replaced.
		stopWatching();
		// new Handler() ties callbacks to the caller's Looper, so this must be called on a thread
		// that has one.
		Handler handler = new Handler();
		AudioManager audioManager = (AudioManager) context.getSystemService(
				Context.AUDIO_SERVICE); 
		observer = new StreamVolumeObserver(
				handler, audioManager, streamType, listener); 
		context.getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, observer);
	}
	
	/**
	 * Stop listening on volume changes of stream being watched.
	 * 
	 * @see #watchVolume(int, VolumeChangeListener)
	 */
	public void stopWatching() {
		if (observer != null){
			context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
	}
}
