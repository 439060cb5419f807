/*
 * Records microphone audio to an MPEG-4 file in the uploads folder and plays the latest recording
 * back; one button toggles recording and the other toggles playback. Starting either one first
 * stops the other. A single handler-driven timer shows the time since the last start, updating
 * every half second. currentFilename holds the path of the last usable recording, or null after a
 * failed or empty one. getRecordedAudio and onPause both stop recording first, so the file is
 * finished.
 */
package com.norraria.lib.fragment;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.view.TypedTextView;

import java.io.File;
import java.io.IOException;

public class SoundRecorderFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	/**
	 * Non-null exactly while recording; its presence decides whether the record button starts or
	 * stops.
	 */
	private MediaRecorder mRecorder;
	/**
	 * Non-null while playing; its presence decides whether the play button starts or stops
	 * playback.
	 */
	private MediaPlayer mPlayer = null; 
	
	private Button recStopButton;
	private Button playbackButton;
	private TypedTextView tvCurrentTime;
	private String currentFilename;
	
	private Handler timeHandler = new Handler();
	/**
	 * Wall-clock start in milliseconds of the current recording or playback; the timer shows time
	 * since it.
	 */
	private long refTime = 0;
	/**
	 * Each run redraws the time and re-posts itself through updateTime until stopTimeUpdates
	 * removes it.
	 */
	private Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			updateTime();
		}
	};
	
	public SoundRecorderFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_sound_recorder, container, false);
		
		recStopButton = view.findViewById(R.id.btn_recorder_rec_stop);
		playbackButton = view.findViewById(R.id.btn_recorder_play);
		
		recStopButton.setOnClickListener(this);
		playbackButton.setOnClickListener(this);
		
		tvCurrentTime = view.findViewById(R.id.tv_recorder_duration);
		
		// retrieve the Toolbar from the layout and set it as the ActionBar
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		
		return view;
	}
	
	/**
	 * Stops any recording first so the file is finished before its path is handed out. Returns
	 * null if nothing was recorded, or the last recording failed.
	 */
	public String getRecordedAudio() {
		stop();
		return currentFilename;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stop();
		stopPlaying();
	}
	
	
	private void recStopAction() {
		// stopPlaying also removes the shared timer callback, so it must run before
		// startTimeUpdates below.
		stopPlaying();
		if (mRecorder != null) {
			stop();
		}
		else {
			startTimeUpdates();
			
			recStopButton.setBackgroundResource(R.drawable.btn_recorder_stop);
			
			// MediaRecorder needs source, output format, output file and encoder set before
			// prepare, and the encoder only after the output format.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			currentFilename = Utils.generateFilename("m4a");
			// The generated m4a name is placed in the uploads folder and kept as an absolute path.
			currentFilename = new File(FileProxy.getUploadsFolder(), currentFilename).getAbsolutePath();
			mRecorder.setOutputFile(currentFilename);
			
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
	        
	        try {
				mRecorder.prepare();
				mRecorder.start();
			} 
	        catch (IllegalStateException e) {
				e.printStackTrace();
				abandonRecording();
			} 
	        catch (IOException e) {
				e.printStackTrace();
				abandonRecording();
			}
	        catch (Exception e) {
	        	e.printStackTrace();
	        	abandonRecording();
	        }
		}
	}
	
	/**
	 * A recorder that failed to start is released and its file, which holds no recording, is
	 * dropped; stop then halts the timer and resets the record button.
	 */
	private void abandonRecording() {
		mRecorder.release();
		mRecorder = null;
		new File(currentFilename).delete();
		currentFilename = null;
		stop();
	}
	
	/**
	 * Can be called when not recording: it still halts the timer and resets the record button.
	 */
	private void stop() {
		stopTimeUpdates();
		
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			}
			catch (RuntimeException e) {
				// Stopped before any audio arrived (e.g. straight after starting): the file holds
				// no valid recording, so it is dropped.
				e.printStackTrace();
				new File(currentFilename).delete();
				currentFilename = null;
			}
			// Released whether or not stop succeeded, leaving mRecorder null for the next press.
			mRecorder.release();
			mRecorder = null;
		}
		
		recStopButton.setBackgroundResource(R.drawable.btn_recorder_rec);
	}
	
	private void playbackRecording() {
		// Recording is stopped first so the file is finished before playback reads it.
		stop();
		if (mPlayer != null) {
			stopPlaying();
		}
		else {
			if (currentFilename != null) {
				File recording = new File(currentFilename);
				// A missing or zero-length file is not played, and the play button stays as it is.
				if (recording.exists() && recording.length() > 0) {
					startPlaying();
				}
			}
		}
	}
	
	private void startPlaying() {
		playbackButton.setBackgroundResource(R.drawable.btn_recorder_stop);
		
		startTimeUpdates();

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(currentFilename);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void stopPlaying() {
		stopTimeUpdates();
		
		playbackButton.setBackgroundResource(R.drawable.btn_recorder_play);
    	
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_recorder_rec_stop) {
			recStopAction();
		}
		else if (view.getId() == R.id.btn_recorder_play) {
			playbackRecording();
		}
	}
	
	private void startTimeUpdates() {
		refTime = System.currentTimeMillis(); 
		timeHandler.post(timeRunnable);
	}
	
	private void stopTimeUpdates() {
		timeHandler.removeCallbacks(timeRunnable);
	}

	private void updateTime() {
		// Milliseconds since the last start; for example 65000 after 65 seconds, formatted by
		// Utils.
		long delta = (System.currentTimeMillis() - refTime);
		tvCurrentTime.setText(Utils.getElapsedTimeMinutesSecondsString(delta));
		// Runs again every 500 ms until removeCallbacks in stopTimeUpdates.
		timeHandler.postDelayed(timeRunnable, 500);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When playback ends, the play button and timer are reset as if stop had been pressed.
		stopPlaying();
	}
}
