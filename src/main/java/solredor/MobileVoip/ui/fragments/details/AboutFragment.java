/*
 * Builds a volume screen with a microphone gain seekbar, a speaker volume seekbar, two boost
 * checkboxes and a reset button, each pushing changes into the AudioController singleton and
 * logging one analytics event. Start values come from AudioSettings (read with true) and from
 * AudioManager's current stream volume. The reset button rereads AudioSettings with false and the
 * device stream volume, then sets the widgets, which fires their listeners. The mic slider and the
 * mic boost checkbox share one rule: gain is slider value times boostFactor when boost is checked.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.audio.DeviceInfo;
import solredor.MobileVoip.logging.Logger;
import solredor.VoipStunt.R;

public class AboutFragment extends DetailFragment
{
	private AudioManager audioManager;

	/**
	 * Replaced in onCreateView by the controller's stream type; only used to compute the speaker
	 * slider's starting position.
	 */
	private int streamType = AudioManager.STREAM_VOICE_CALL;

	/**
	 * minProgress marks a muted mic for the icon, while mutedLevel, lowVolumeLevel and
	 * highVolumeLevel are thresholds that showVolumeToast compares against the stored gain
	 * percentage.
	 */
	final int minProgress = 0;
	final int mutedLevel = 75;
	final int maxMicProgress = 400;
	final int lowVolumeLevel = 60;
	final int highVolumeLevel = 350;
	final int boostFactor = 4;
	final int maxBoostedProgress = maxMicProgress;
	/**
	 * Tracks whether the mic-off drawable is showing, so updateMicIcon sets it only on the change
	 * into the muted state.
	 */
	boolean micMuted = false;

	private SeekBar speakerSeekBar;
	private SeekBar micSeekBar;
	private CheckBox boostMicCheckBox;
	private CheckBox boostSpeakerCheckBox;
	private ImageView speakerIcon;
	private ImageView micIcon;
	private Button resetMicButton;

	public static int getLayoutIds()
	{

		return R.layout.fragment_volume_control;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(getLayoutIds(), container, false);
		// Saved state takes precedence over the fragment arguments when both exist.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
		if (bundle != null)
		{

		}

		// retrieve audio manager
		audioManager = (AudioManager) getApp().getSystemService(Context.AUDIO_SERVICE);

		micIcon = (ImageView) view.findViewById(R.id.imageviewMicrophone);
		// Both icons are tinted with the ContentImage colour taken from the host activity.
		micIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));
		speakerIcon = (ImageView) view.findViewById(R.id.imageviewSpeaker);
		speakerIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));

		// configure the button used to reset the microphone gain and spekaer volume to the defaults
		resetMicButton = ((Button) view.findViewById(R.id.Btn_MicrophoneVolumeDefault));
		resetMicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// reload the settings
				micSeekBar.setProgress(AudioSettings.getInstance().getMicrophoneGainPercentage(false));
				// Setting the checkboxes fires their change listeners when the value differs, so
				// the boost state and the resulting gain or speaker volume are pushed to the
				// controller again.
				boostSpeakerCheckBox.setChecked(AudioSettings.getInstance().isBoostSpeakerVolume(false));
				boostMicCheckBox.setChecked(AudioSettings.getInstance().isBoostMicrophoneVolume(false));

				// Stays 100 when the controller's stream type is neither music nor voice call.
				int progress = 100;
				// check whether external stream type is used
				int audioStreamType = AudioController.getInstance().getAudioStreamType();
				if (audioStreamType == AudioManager.STREAM_MUSIC)
				// get the current music stream volume
				{
					progress = DeviceInfo.getInstance().getStreamMusicVolume();

				} else if (audioStreamType == AudioManager.STREAM_VOICE_CALL)
				{
					progress = DeviceInfo.getInstance().getStreamCallVolume();
				}
				// If the value differs, this triggers the speaker listener, which writes the
				// device stream volume and the controller speaker volume.
				speakerSeekBar.setProgress(progress);
			}
		});

		// configure the microphone gain seekbar
		micSeekBar = ((SeekBar) view.findViewById(R.id.MicrophoneVolumeSeekbar));
		micSeekBar.setMax(maxMicProgress);
		// Progress is set before the listener is attached, so no gain change or analytics event is
		// sent during setup.
		micSeekBar.setProgress(AudioSettings.getInstance().getMicrophoneGainPercentage(true));
		micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// save the value when swiping the seekbar
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Example: slider 100 with boost checked gives gain 400; slider 0 stays 0, so the
				// muted check below still sees zero.
				if (progress > 0 && boostMicCheckBox.isChecked())
				{
					progress = progress * boostFactor;
				}
				AudioController.getInstance().setMicrophoneGain(progress);

				updateMicIcon(progress == minProgress);

				// Fires for every progress change, including the programmatic one made by the
				// reset button.
				analyticsService.trackEvent(
						getHostActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getHostActivity().getResources().getString(R.string.AnalyticsEventAction_MicVolChanged),
						getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
				);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			// show a hint about the chosen level
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The hint is based on the stored gain percentage, not on the slider position at
				// release.
				showVolumeToast();
			}
		});

		// remember the configured audio stream type
		streamType = AudioController.getInstance().getAudioStreamType();
		// configure the speaker seekbar
		speakerSeekBar = ((SeekBar) view.findViewById(R.id.SpeakerVolumeSeekbar));
		// The speaker slider is a 0..100 percentage of the stream's maximum index.
		speakerSeekBar.setMax(100);
		double maxVol = audioManager.getStreamMaxVolume(streamType);
		double curVol = audioManager.getStreamVolume(streamType);
		// Example: max 7, current 3 gives 42.86, truncated to 42 by the cast below.
		double volume = (curVol / maxVol) * 100;
		speakerSeekBar.setProgress((int) volume);
		speakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// change the speaker volume
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				analyticsService.trackEvent(
						getHostActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerVolChanged),
						getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
				);
				// The stream type is fetched from the controller on each change rather than using
				// the cached streamType.
				int max = audioManager.getStreamMaxVolume(AudioController.getInstance().getAudioStreamType());
				// Example: progress 60 with max 7 gives 4.2, which the int cast turns into index
				// 4.
				double set = (progress / 100.0) * max;

				Logger.info("VOLUME", "VolumeControl -> onProgressChanged(), old: " + audioManager.getStreamVolume(AudioController.getInstance().getAudioStreamType()) + ", value: " + progress + ", max: " + max + ", volume: " + set);
				// Flags 0 requests no system volume UI or sound.
				audioManager.setStreamVolume(AudioController.getInstance().getAudioStreamType(), (int) set, 0);

				// The controller receives the raw 0..100 percentage, not the stream index.
				AudioController.getInstance().setSpeakerVolume(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// configure the checkbox used to switch the speaker volume boost on/off
		boostSpeakerCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_BoostSpeakerVolume);
		boostSpeakerCheckBox.setChecked(AudioSettings.getInstance().isBoostSpeakerVolume(true));
		boostSpeakerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String postfix = "[off]";
				if (isChecked)
				{
					postfix = "[on]";
				}
				analyticsService.trackEvent(
						getHostActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerBoost) + postfix,
						getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
				);
				// turn the speaker volume boost on/off
				AudioController.getInstance().setBoostSpeakerVolume(isChecked);
				// apply the new speaker volume
				int progress = speakerSeekBar.getProgress();
				// if the speaker volume boost is on, set the speaker gain to the maximum
				if (boostSpeakerCheckBox.isChecked())
				{
					// With speaker boost on, the controller gets 400 regardless of the slider;
					// turning boost off sends the slider percentage again.
					progress = 400;
				}
				// apply the new speaker gain
				AudioController.getInstance().setSpeakerVolume(progress);
			}
		});

		// configure the checkbox used to switch the microphone gain boost on/off
		boostMicCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_BoostMicrophoneVolume);
		boostMicCheckBox.setChecked(AudioSettings.getInstance().isBoostMicrophoneVolume(true));
		boostMicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String postfix = "[off]";
				if (isChecked)
				{
					postfix = "[on]";
				}
				analyticsService.trackEvent(
						getHostActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getHostActivity().getResources().getString(R.string.AnalyticsEventAction_MicBoost) + postfix,
						getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L
				);
				// turn the microphone gain boost on/off
				AudioController.getInstance().setBoostMicrophoneVolume(isChecked);
				// apply the new microphone gain
				int progress = micSeekBar.getProgress();
				// if the microphone gain booster is on, increase the gain value
				if (boostMicCheckBox.isChecked())
				{
					// No zero check is needed here because 0 times boostFactor stays 0.
					progress = progress * boostFactor;
				}
				// apply the new microphone gain
				AudioController.getInstance().setMicrophoneGain(progress);
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		// The mic icon is recomputed from the stored gain each time the fragment resumes.
		super.onResume();

		int progress = AudioSettings.getInstance().getMicrophoneGainPercentage(true);
		updateMicIcon(progress == minProgress);
	}

	/**
	 * The muted drawable is set only when micMuted is false; the unmuted drawable is set on every
	 * call and clears the flag.
	 */
	private void updateMicIcon(boolean muted)
	{
		if (muted)
		{
			if (!micMuted)
			{
				micIcon.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
				micMuted = true;
			}
		}
		else
		{
			micIcon.setBackgroundResource(R.drawable.ic_mic_white_36dp);
			micMuted = false;
		}
	}

	private void showVolumeToast()
	{
		// Checks run in order: exactly mutedLevel first, then at or below lowVolumeLevel, then at
		// or above highVolumeLevel. Example: 75 shows the muted hint, 40 the low hint, 380 the
		// high hint, and 200 shows nothing.
		int volumeLevel = AudioSettings.getInstance().getMicrophoneGainPercentage(true);

		if (volumeLevel == mutedLevel)
		{
			getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.VolumeControlActivity_ToastMuted), Toast.LENGTH_LONG, Gravity.CENTER);
		}
		else if (volumeLevel <= lowVolumeLevel)
		{
			getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_LONG, Gravity.CENTER);
		}
		else if (volumeLevel >= highVolumeLevel)
		{
			getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.VolumeControlActivity_ToastHighVolume), Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}

}
