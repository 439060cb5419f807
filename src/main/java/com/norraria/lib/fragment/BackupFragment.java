/*
 * Shows the camera-roll backup status screen and keeps it in step with the backup controller held
 * by SyncService. Broadcasts passed in through forwardIntentAction either redraw the whole screen
 * through updateUI or move the per-file progress bar, and onResume also redraws. updateUI picks
 * the status text and retry button from the controller state, then in a second pass picks which of
 * the status panel, upload panel and spinner is shown. While uploading it calls
 * populateScreenForUpload to fill in the file details, the cross-faded thumbnails and the overall
 * counts. The retry button either turns backup on and opens the album picker, or asks the
 * controller to start a sync again.
 */
package com.norraria.lib.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norraria.lib.R;
import com.norraria.lib.activity.AlbumPickerActivity;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.view.FadeAnimation;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

public class BackupFragment extends BaseFragment implements View.OnClickListener{
	
	private TypedTextView mAlbumName, mPhotoSize, mPhotoName;
	private TypedTextView mRemainingCount;
	private ProgressBar currentProgress, overallProgress, indeterminateProgress;
	private Button btnRetry;
	private LinearLayout statusContainer, uploadContainer;
	private ImageView ivTwo, ivOne, ivTick;
	private TypedTextView mBackupStatus;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.layout_backup_fragment, container, false);
		mAlbumName = rootView.findViewById(R.id.tv_fileAlbum);
		mPhotoSize = rootView.findViewById(R.id.tv_fileSize);
		mPhotoName = rootView.findViewById(R.id.tv_filename);
		mRemainingCount = rootView.findViewById(R.id.tv_remaining);
		statusContainer = rootView.findViewById(R.id.status_container);
		mBackupStatus = rootView.findViewById(R.id.tv_backup_status);
		ivOne = rootView.findViewById(R.id.iv_image_one);
		ivTwo = rootView.findViewById(R.id.iv_image_two);
		ivTick = rootView.findViewById(R.id.iv_tick);
		btnRetry = rootView.findViewById(R.id.btn_resume);
		uploadContainer = rootView.findViewById(R.id.container_progress);
		currentProgress = rootView.findViewById(R.id.pb_current);
		// The upload broadcast carries a fraction, which forwardIntentAction scales by 100 to fit
		// this maximum.
		currentProgress.setMax(100);
		overallProgress = rootView.findViewById(R.id.pb_overall);
		indeterminateProgress = rootView.findViewById(R.id.pb_indeterminate);
		btnRetry.setOnClickListener(this);
		
		// The layout's default logo stays unless the fragment is attached to an activity and the
		// reseller skin is on.
		if (this.getActivity() != null && SkinManager.enableResellerSkin(getActivity())) {
			ImageView logo = rootView.findViewById(R.id.backup_logo_imageview);
			logo.setImageDrawable(SkinManager.getBrandLogo(getActivity()));
		}
		
		return rootView;
	}
	
	@Override
	public void forwardIntentAction(Intent intent) {
		
		// Only these two broadcast actions are handled, and any other intent is ignored.
		if(intent != null && intent.getAction().equals(BackupController.BROADCAST_ID_STATUS_CHANGED)){
			updateUI();
		}
		else if(intent != null && intent.getAction().equals(BackupController.BROADCAST_ID_UPLOAD_PROGRESS_CHANGED)){
			float progress = intent.getFloatExtra(BackupController.BROADCAST_EXTRA_UPLOAD, 0);
			ALog.out("setting pb progress: " + progress);
			// The cast truncates, so 0.375 becomes 37; a missing extra gives 0.
			currentProgress.setProgress((int)(progress*100));
		}
	}
	private void updateUI(){
		
		// When camera-roll backup is turned off, the controller state is not read at all and the
		// button offers to enable it.
		if(!WebSession.getInstance().shouldBackupCameraRoll()){
			btnRetry.setVisibility(View.VISIBLE);
			mBackupStatus.setText(getString(R.string.backup_disabled));
			btnRetry.setText(R.string.enable_now);
			ivTick.setVisibility(View.INVISIBLE);
			if(statusContainer.getVisibility() != View.VISIBLE){
				statusContainer.setVisibility(View.VISIBLE);
			}
			if(uploadContainer.getVisibility() == View.VISIBLE){
				uploadContainer.setVisibility(View.GONE);
				ivOne.setImageDrawable(null);
				ivTwo.setImageDrawable(null);
			}
			indeterminateProgress.setVisibility(View.INVISIBLE);
		
		}
		else{
			
			btnRetry.setText(R.string.retry_now);
			ivTick.setVisibility(View.INVISIBLE);
			
			// With no controller running, the screen falls back to the completed look, with the
			// tick and the complete text.
			BackupController.BackupControllerState state = BackupController.BackupControllerState.BackupControllerStateCompleted;
			if(SyncService.getBackupController() != null){
				state = SyncService.getBackupController().getState();
			}
			
			// This first pass sets only the text and the retry button; the second switch below
			// decides which panels are visible. In the uploading case the upload panel is filled
			// before it is made visible.
			switch (state) {
				case BackupControllerStateFailed:
					{
						btnRetry.setVisibility(View.VISIBLE);
						mBackupStatus.setText(R.string.backup_failed);
						break;
					}
				case BackupControllerStateLicenceExpired:
					{
						btnRetry.setVisibility(View.VISIBLE);
						mBackupStatus.setText(R.string.licence_expired);
						break;
					}
				case BackupControllerStateLowBattery:
					{
						btnRetry.setVisibility(View.VISIBLE);
						mBackupStatus.setText(R.string.low_battery);
						break;
					}
				case BackupControllerStateOutOfSpace:
					{
						btnRetry.setVisibility(View.VISIBLE);
						mBackupStatus.setText(R.string.out_of_space);
						break;
					}
				case BackupControllerStatePreparingUpload:
				case BackupControllerStateParsingAssets:
					{
						btnRetry.setVisibility(View.GONE);
						mBackupStatus.setText(R.string.scanning_photos_);
						break;
					}
				case BackupControllerStateUploading:
					{
						btnRetry.setVisibility(View.GONE);
						populateScreenForUpload();
						break;
					}
				case BackupControllerStateStopped:
					{
						btnRetry.setVisibility(View.GONE);
						mBackupStatus.setText(R.string.backup_paused);
						break;
					}
				case BackupControllerStateCompleted:
					{
						btnRetry.setVisibility(View.GONE);
						ivTick.setVisibility(View.VISIBLE);
						mBackupStatus.setText(R.string.backup_complete);
						break;
					}
				case BackupControllerStateWaitingForWifi:{
					btnRetry.setVisibility(View.VISIBLE);
					if(WebSession.getInstance().wifiSyncOnly()){
						mBackupStatus.setText(R.string.waiting_for_wifi);
					}
					else{
						mBackupStatus.setText(R.string.waiting_for_network);
					}
					break;
				}
				default:
					break;
				}
				
			// Paused and ended states show the status panel without the spinner and clear both
			// thumbnails. Waiting and scanning states show it with the spinner but keep the
			// thumbnails. Uploading swaps the status panel for the upload panel.
			switch (state) {
				case BackupControllerStateFailed:
				case BackupControllerStateLicenceExpired:
				case BackupControllerStateLowBattery:
				case BackupControllerStateOutOfSpace:
				case BackupControllerStateStopped:
				case BackupControllerStateCompleted:
				{
					if(statusContainer.getVisibility() != View.VISIBLE){
						statusContainer.setVisibility(View.VISIBLE);
					}
					if(uploadContainer.getVisibility() == View.VISIBLE){
						uploadContainer.setVisibility(View.GONE);
						ivOne.setImageDrawable(null);
						ivTwo.setImageDrawable(null);
					}
					indeterminateProgress.setVisibility(View.INVISIBLE);
					break;
				}
			case BackupControllerStateWaitingForWifi:
			case BackupControllerStatePreparingUpload:
			case BackupControllerStateParsingAssets:
				{
					if(statusContainer.getVisibility() != View.VISIBLE){
						statusContainer.setVisibility(View.VISIBLE);
					}
					if(uploadContainer.getVisibility() == View.VISIBLE){
						uploadContainer.setVisibility(View.GONE);
					}
					if(indeterminateProgress.getVisibility() != View.VISIBLE){
						indeterminateProgress.setVisibility(View.VISIBLE);
					}
					break;
				}
			case BackupControllerStateUploading:
				{
					if(statusContainer.getVisibility() == View.VISIBLE){
						statusContainer.setVisibility(View.GONE);
					}
					if(uploadContainer.getVisibility() != View.VISIBLE){
						uploadContainer.setVisibility(View.VISIBLE);
					}	
					break;
				}
			default:
				break;
			}
		}
	}
	private void populateScreenForUpload(){
		
		// With no controller, a backup is started and the upload fields keep whatever they showed
		// before.
		if(SyncService.getBackupController() == null){
			if(getActivity() != null){
				SyncService.startBackup(getActivity(), false);
			}
		}
		else{
			BackupMediaItem image = SyncService.getBackupController().getCurrentUploadAsset();
			PhotoAlbum album = SyncService.getBackupController().getCurrentBackupAlbum();
			if(album != null){
				mAlbumName.setText(album.getAlbumName());
			}
			if(image != null){
				mPhotoSize.setText(image.getFileSize());
				mPhotoName.setText(image.getFilename());
				Bitmap bitmap = null;
				// Items that are not photos are treated as videos. The item ID is used as the
				// media store ID for the thumbnail lookup.
				if(image.getType() == BackupMediaItem.BackupMediaType.Photo){
					bitmap =	MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(),
							image.getItemID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}
				else{
					bitmap =	MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(),
							image.getItemID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}
				
				// Cross-fade between the two image views
				if(ivOne.getVisibility() == View.VISIBLE){
					
					// The visible view fades out and the hidden one takes the new bitmap and fades
					// in. The completion listener then hides the old view, so each call swaps
					// which view is in front.
					ivTwo.setImageBitmap(bitmap);
					ivTwo.setVisibility(View.VISIBLE);
					
					ivTwo.startAnimation(FadeAnimation.createFadeAnimation(true, null));
					ivOne.startAnimation(FadeAnimation.createFadeAnimation(false, new FadeAnimation.OnCompletionListener() {
						
					@Override
					public void animationComplete() {
						ivOne.setVisibility(View.INVISIBLE);
					}
				}));
				}
				else{
					
					ivOne.setImageBitmap(bitmap);
					ivOne.setVisibility(View.VISIBLE);
					
					ivOne.startAnimation(FadeAnimation.createFadeAnimation(true, null));
					ivTwo.startAnimation(FadeAnimation.createFadeAnimation(false, new FadeAnimation.OnCompletionListener() {
						
						@Override
						public void animationComplete() {
							ivTwo.setVisibility(View.INVISIBLE);
						}
					}));
				}				
			}
			
			// The format string's placeholder takes the remaining count.
			mRemainingCount.setText(String.format(getString(R.string._x_remaining), SyncService.getBackupController().getRemainingUploadCount()));
			// The bar counts finished uploads: a total of 20 with 5 remaining shows 15 of 20.
			overallProgress.setMax(SyncService.getBackupController().getTotalUploadCount());
			overallProgress.setProgress(SyncService.getBackupController().getTotalUploadCount() - SyncService.getBackupController().getRemainingUploadCount()); 
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redrawing here rebuilds the screen from the controller's current state each time the
		// fragment resumes, without waiting for a broadcast.
		updateUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Starts a backup with the same call and flag that populateScreenForUpload uses when no
	 * controller exists.
	 */
	public void refresh() {
		ALog.out();
		if(getActivity() != null){
			ALog.out();
			SyncService.startBackup(getActivity(), false);
		}
	}
	@Override
	public void onClick(View v) {
	
		if(v.getId() == R.id.btn_resume){
			// Backup is switched on before the picker opens. The picker is started from the host
			// activity with request code 10, so the activity, not this fragment, receives its
			// result.
			if(!WebSession.getInstance().shouldBackupCameraRoll()){
				WebSession.getInstance().setShouldBackupCameraRoll(true, false);
				Intent intent = new Intent(getActivity(), AlbumPickerActivity.class);
				getActivity().startActivityForResult(intent, 10);
			}
			else{
				
				// Only these five states, the ones that show this button, restart a sync from it.
				// In any other state the click does nothing.
				if(SyncService.getBackupController() != null && 
						(		SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateFailed ||
								SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateLicenceExpired ||
								SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateOutOfSpace ||
								SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateLowBattery ||
								SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateWaitingForWifi
								))
				{
					SyncService.getBackupController().checkForDeviceDeletionBeforeStartSync(false);
				}
			}
		}
	}

}
