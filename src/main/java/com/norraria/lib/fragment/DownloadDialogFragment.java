package com.norraria.lib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.R;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.view.TypedTextView;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * A modal dialog that downloads one resource, shows progress, and passes the chosen action back to
 * the listener.
 */
public class DownloadDialogFragment extends ApiDialogFragment {
	
	public interface DownloadDialogListener {
		
		void downloadFailed(ResourceObject resource, int action, boolean shouldRetry);
		
		void downloadComplete(ResourceObject resource, int action);		
	}
	
	private ProgressBar mProgress;
	private ResourceObject mResource;
	private DownloadDialogListener mListener;
	private int action;
	
	/**
	 * These action codes are handed back to the listener unchanged.
	 */
	public static final int ACTION_EXPORT = 0;
	public static final int ACTION_SHARE = 1;
	public static final int ACTION_OPEN = 2;
		
	/**
	 * For the framework alone, which re-creates a shown dialog this way after the process was
	 * killed. The resource and listener are gone by then, so onCreate closes it.
	 */
	public DownloadDialogFragment() {
		super(null, null, null, null);
	}
	
	public DownloadDialogFragment(Context context, ResourceObject resource, int actionSelected, DownloadDialogListener listener) {
		// The only button, labelled cancel, arrives as the positive button.
		super(null, null, context.getString(R.string.cancel), null);
		// Retained, so the resource, listener and action survive a configuration change.
		setRetainInstance(true);
		
		action = actionSelected;
		
		mResource = resource;
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The download starts here. A retained fragment is not recreated, so the request is not
		// repeated on rotation; saved state arrives only after the process was killed, when
		// there is no resource left to download.
		if (savedInstanceState != null) {
			dismiss();
			return;
		}
		getApiClient().getResource(mResource);
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		if (mResource != null) {
			TypedTextView tvName = getView().findViewById(R.id.tv_download_dialog_file); 
			tvName.setText(mResource.readableName());
		}
	}
	
	public static void show(FragmentActivity context, ResourceObject resource, int action, DownloadDialogListener listener) {

		DownloadDialogFragment dialog = new DownloadDialogFragment(context, resource, action, listener);

		dialog.show(context.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		super.onPositiveButtonClicked(requestCode);
		
		// The single button cancels: it clears the API client, then dismisses.
		getApiClient().clear();
		dismiss();
	}
	
	@Override
	public void downloadedFile(RemoteResource remoteResource) {
		if (mListener != null) {
			mListener.downloadComplete(mResource, action);
		}
		
		// The download can end while the screen is in the background, after its state was saved.
		dismissAllowingStateLoss();
	}
	
	@Override
	public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {
		if (mListener != null) {
			mListener.downloadFailed(mResource, action, wasCancelled);
		}
		dismissAllowingStateLoss();
	}
	
	@Override
	public void receivedDownloadProgressForFile(String downloadPath, float progress) {
		// Progress for any other file is ignored, matched by local path.
		if (mResource.localPath().equals(downloadPath)) {
			
			// The fraction is scaled to 0–100 and truncated, so 0.427 becomes 42.
			int progressRounded = (int) (progress * 100.0f);
			if (mProgress != null) {
				mProgress.setProgress(progressRounded);
			}
		}
	}
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		super.build(builder);
				
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.layout_download_dialog_fragment, null);
		
		mProgress = content.findViewById(R.id.pb_download_dialog);
		mProgress.setMax(100);
		
		builder.setView(content);
		
		// Back and outside taps cannot close it, so only the button or a download result does.
		setCancelable(false);
		
		return builder;
	}
}
