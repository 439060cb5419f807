/*
 * Shows the upload options screen: buttons that open activities for writing a note, picking a
 * photo or a file, drawing, recording sound, or capturing a photo or video, plus a list of the
 * upload queue held by UploadService's controller. Photo and video capture share one request code
 * and one pending output file, tmpPhotoOutputFile, which survives recreation and is read in
 * onActivityResult before startUpload hands its path to the folder picker. The list is rebuilt
 * from the controller's queue on each resume and after a cancel, and the inner adapter sends
 * cancel clicks back to onClick by row position.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.DoodlerActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.activity.PhotoPickerActivity;
import com.norraria.lib.activity.PickFromSDActivity;
import com.norraria.lib.activity.SoundRecorderActivity;
import com.norraria.lib.activity.TextEditorActivity;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.StoragePathData;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with options of types that you can upload.
 */
public class UploadChooserFragment extends BaseFragment implements View.OnClickListener {
	private ListView mListView;
	private UploadAdapter mAdapter;
	
	/**
	 * Target file for the capture in progress; both capture methods set it, onSaveInstanceState
	 * and onCreate carry it across recreation, and it is reset to null once an upload has been
	 * started for it.
	 */
	private File tmpPhotoOutputFile;
	public static final String KEY_PHOTO_OUTPUT_PATH = "key_path";
	/**
	 * Photo and video capture both use this code, so onActivityResult handles the two results the
	 * same way.
	 */
	public static final int PHOTO_CAPTURE_REQUEST_CODE = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_upload_choose, container, false);
		view.findViewById(R.id.btn_upload_write_note).setOnClickListener(this);
		view.findViewById(R.id.btn_upload_choose_photo).setOnClickListener(this);
		Button cameraButton = view.findViewById(R.id.btn_upload_take_photo);
		// Without a camera both capture buttons are disabled and so deliver no clicks, even though
		// their listeners are still attached below.
		PackageManager packageManager = WebSession.getSessionContext().getPackageManager();
		if ( !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			cameraButton.setEnabled( false );
		}
		cameraButton.setOnClickListener(this);
		Button videoCaptureButton = view.findViewById(R.id.btn_upload_take_video);
		if( !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ) {
			videoCaptureButton.setEnabled(false);
		}
		videoCaptureButton.setOnClickListener(this);
		view.findViewById(R.id.btn_upload_draw_doodle).setOnClickListener(this);
		view.findViewById(R.id.btn_upload_choose_a_file).setOnClickListener(this);
		Button recordSoundButton = view.findViewById(R.id.btn_upload_record_memo);
		recordSoundButton.setOnClickListener(this);
		if( !packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ) {
			recordSoundButton.setEnabled(false);
		}
		// When isBlackberryAndroidRuntime() reports true, the record button is hidden altogether,
		// not just disabled as it is when there is no microphone.
		if(WebServiceClient.isBlackberryAndroidRuntime()){
			recordSoundButton.setVisibility(View.GONE);
		}
		mListView = view.findViewById(R.id.lv_uploads);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume so the list uses the controller and queue current
		// at that moment.
		connectListViewToService();
	}
	
	private void connectListViewToService() {
		// Does nothing while detached or before UploadService has a controller; mAdapter then
		// stays null and refreshUploadList retries the connection on its next call.
		if ( getActivity() != null && UploadService.getUploadController() != null ) {
			mAdapter = new UploadAdapter( getActivity(), UploadService.getUploadController().getUploadQueue());
			mListView.setAdapter(mAdapter);
			mListView.setVisibility(View.VISIBLE);
			// mAdapter is already assigned at this point, so this call takes the else branch of
			// refreshUploadList and cannot loop back here.
			refreshUploadList();
		}
	}
	
	public void refreshUploadList() {
		if ( mAdapter == null ) {
			connectListViewToService();
		} else {
			// An absent controller or an empty queue hides the list; otherwise the adapter is
			// handed the controller's current queue.
			if ( UploadService.getUploadController() == null || UploadService.getUploadController().getUploadQueue().size() <= 0 ) {
				mListView.setAdapter(null);
				mListView.setVisibility(View.GONE);
			} else {
				mAdapter.refresh( UploadService.getUploadController().getUploadQueue() );
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btn_upload_write_note ) {
			startActivity(new Intent( getActivity(), TextEditorActivity.class));
		} else if ( v.getId() == R.id.btn_upload_take_photo ) {
			initiateImageCapture();
		} else if ( v.getId() == R.id.btn_upload_take_video ) {
			initiateVideoCapture();
		} else if ( v.getId() == R.id.btn_upload_choose_photo ) {
			startActivity(new Intent( getActivity(), PhotoPickerActivity.class));
		} else if ( v.getId() == R.id.btn_upload_choose_a_file ) {
            // With more than one storage root the picker is told to offer all of them; otherwise
            // it opens directly at the primary external storage directory.
            List<StoragePathData> sdcards = FileProxy.getExternalStorageDirectories(getActivity());
        	Intent pickSD = new Intent( getActivity(), PickFromSDActivity.class);
            if( FileProxy.getStorageList(sdcards).size() > 1){
        	    pickSD.putExtra(PickFromSDActivity.EXTRA_KEY_MULTI_ROOT, true);
            } else {
        	    pickSD.putExtra(PickFromSDActivity.EXTRA_KEY_FILE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        	startActivity(pickSD);
		} else if ( v.getId() == R.id.btn_upload_draw_doodle ) {
			startActivity(new Intent( getActivity(), DoodlerActivity.class));
		} else if (v.getId() == R.id.btn_upload_record_memo) {
			startActivity(new Intent( getActivity(), SoundRecorderActivity.class));
		} else if (v.getId()==R.id.btn_upload_cancel) {
			ALog.out();
			// The cancel button's tag is the row position set in getView, so the Upload is looked
			// up by that index in the adapter's current list.
			int position = (Integer)v.getTag();
			Upload upload = mAdapter.getUpload(position);
			if (upload!=null) {
				upload.cancel();
				// After cancelling, checkQueue(0) is called on the controller and the list is
				// redrawn so the row shows its new status.
				UploadService.getUploadController().checkQueue(0);
				refreshUploadList();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending capture path is saved because the fragment may be recreated while the camera
		// app is in front; onCreate restores it so onActivityResult still knows which file to look
		// for.
		if ( tmpPhotoOutputFile != null ) {
			outState.putString(KEY_PHOTO_OUTPUT_PATH, tmpPhotoOutputFile.getAbsolutePath());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( savedInstanceState != null ) {
			String path = savedInstanceState.getString(KEY_PHOTO_OUTPUT_PATH);
			if ( path != null ) {
				tmpPhotoOutputFile = new File(path);
			}
		}
	}

	private void initiateImageCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoOutFolder = FileProxy.getUploadsFolder();
		if ( !photoOutFolder.exists() ) {
			photoOutFolder.mkdirs();
		}
		// A fresh jpeg name is generated inside the uploads folder, whose directories are created
		// first if missing, and the camera is told to write there through EXTRA_OUTPUT.
		tmpPhotoOutputFile = new File( photoOutFolder, Utils.generateFilename("jpeg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoOutputFile));
		startActivityForFragmentResult(intent, PHOTO_CAPTURE_REQUEST_CODE);
	}

	private void initiateVideoCapture() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		File videoOutFolder = FileProxy.getUploadsFolder();
		if ( !videoOutFolder.exists() ) {
			videoOutFolder.mkdirs();
		}
		// The video target reuses the photo field, so only one capture can be pending at a time;
		// when no activity is attached the launcher check is skipped and EXTRA_OUTPUT is set
		// anyway.
		tmpPhotoOutputFile = new File(videoOutFolder, Utils.generateFilename("3gp"));
		// the SenseUI camera doesn't honour the output extra; the result is recovered from the returned data instead
		if ( getActivity() == null || !isSenseUI(getActivity()) )
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoOutputFile));
		}
		// The size limit is 1024*1024*20 = 20,971,520 bytes, i.e. 20 MiB.
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024*1024*20 );
		startActivityForFragmentResult(intent, PHOTO_CAPTURE_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including a cancelled capture, is ignored and
		// tmpPhotoOutputFile keeps its value.
		if ( resultCode == Activity.RESULT_OK ) {
			switch (requestCode) {
			case PHOTO_CAPTURE_REQUEST_CODE:
				// The usual case: the camera wrote straight to the file named in EXTRA_OUTPUT.
				if ( tmpPhotoOutputFile != null && tmpPhotoOutputFile.exists()) {
					ALog.out("file exists");
					// Upload the file
					startUpload();
					tmpPhotoOutputFile = null;
				} else {
					ALog.out("file doesn't exist");
					// Fallback for a camera that ignored EXTRA_OUTPUT: if a content URI came back,
					// its bytes are copied into the planned file in 1024-byte chunks, and then the
					// same upload path runs.
					if (tmpPhotoOutputFile!=null && data!=null && data.getData()!=null) {
						try {
							//get the video
							FileInputStream fin = getActivity().getContentResolver().openAssetFileDescriptor(data.getData(), "r").createInputStream();
							//copy it into the output file
							FileOutputStream fout = new FileOutputStream(tmpPhotoOutputFile);
							byte[] buffer = new byte[1024];
							int read;
							while ((read = fin.read(buffer))>0) {
								fout.write(buffer, 0, read);
							}
							fin.close();
							fout.close();
							ALog.out("copied file");
							startUpload();
							tmpPhotoOutputFile = null;
							// This break leaves the switch directly; on IOException the catch only
							// logs, so nothing is uploaded and tmpPhotoOutputFile stays set.
							break;
						} catch (IOException e) {
							ALog.out("couldn't recover for SenseUI");
						}
					}
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
	
	/**
	 * Cached answer of isSenseUI for the rest of the process; null means the launchers have not
	 * been checked yet.
	 */
	private static Boolean senseUI;
	private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";
	public static final boolean isSenseUI(Context context)
	{
		if ( senseUI == null )
		{
			// False is stored before scanning, so a device with no matching home activity is
			// cached too and never queried again.
			senseUI = false;
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// Lists every activity that can act as the home screen; the answer is true only if one
			// of them has the class named in SENSE_UI_LAUNCHER_NAME.
			List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for ( ResolveInfo resolveInfo : list )
			{
				if ( resolveInfo.activityInfo != null &&  SENSE_UI_LAUNCHER_NAME.equals(resolveInfo.activityInfo.name))
				{
					senseUI = true;
					break;
				}
			}
		}
		return senseUI;
	}
	
	/**
	 * Adapter over the controller's upload queue; lock guards reading and replacing the list
	 * reference in getCount, getUpload and refresh.
	 */
	private class UploadAdapter extends BaseAdapter {
		private List<Upload> uploads;
		private Object lock = new Object();
		private Context context;

		public UploadAdapter(Context context, List<Upload> uploads) {
			this.context = context;
			this.uploads = uploads;
		}
		
		@Override
		public int getCount() {
			int count = 0;
			synchronized (lock) {
				if (uploads!=null) {
					count = uploads.size();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			if ( uploads != null ) 
				return uploads.get(position);
			return null;
		}
		
		public Upload getUpload(int position) {
			Upload upload = null;
			synchronized (lock) {
				if ( uploads != null ) {
					upload = uploads.get(position);
				}
			}
			return upload;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void refresh(List<Upload> uploads)
		{
			synchronized (lock)
			{
				// notifyDataSetChanged runs inside the lock, after the new list reference is in
				// place.
				this.uploads = uploads;
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String status = null;
			
			// check if the view is null... re-use of views
			if ( convertView == null )
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_upload, null);
			}
			
			Upload upload = getUpload(position);
			
			if ( upload != null ) 
			{
				// The row view is tagged with its Upload, while the cancel button is tagged with
				// the row position that onClick reads back.
				convertView.setTag( upload );
				
				ImageView icon = convertView.findViewById(R.id.iv_file_icon);
				if ( icon != null )
				{
					icon.setImageResource( Utils.getIconForViewableFile(upload) );
				}
				
				TypedTextView nameTextView = convertView.findViewById(R.id.tv_file_name);
				if ( nameTextView != null )
				{
					nameTextView.setText( upload.getResourceName() );
				}
				
				Button cancelButton = convertView.findViewById(R.id.btn_upload_cancel);
				
				TypedTextView metaTextView = convertView.findViewById(R.id.tv_file_meta);
				if ( metaTextView != null && cancelButton!=null )
				{
					cancelButton.setTag(position);
					// Only pending (Created) and Failed uploads show a cancel button wired to the
					// fragment's onClick; the other statuses hide it and remove its listener,
					// since recycled row views may carry one from an earlier row.
					switch ( upload.getStatus() )
					{
					case UploadStatusUploading:
						cancelButton.setVisibility(View.GONE);
						cancelButton.setOnClickListener(null);
						// Progress is multiplied by 100 and truncated, so 0.456 shows as 45
						// between the prefix and suffix strings.
						status = context.getString(R.string.in_progress_prefix) + (int)(upload.getProgress() * 100) + context.getString(R.string.in_progress_suffix);
						break;
					case UploadStatusCancelled:
						status = context.getString(R.string.cancelled);
						cancelButton.setVisibility(View.GONE);
						cancelButton.setOnClickListener(null);
						break;
					case UploadStatusFailed:
						status = context.getString(R.string.failed);
						cancelButton.setVisibility(View.VISIBLE);
						cancelButton.setOnClickListener(UploadChooserFragment.this);
						break;
					case UploadStatusCreated:
						status = context.getString(R.string.pending);
						cancelButton.setVisibility(View.VISIBLE);
						cancelButton.setOnClickListener(UploadChooserFragment.this);
						cancelButton.setTag(position);
						break;
					case UploadStatusComplete:
						cancelButton.setVisibility(View.GONE);
						cancelButton.setOnClickListener(null);
						status = context.getString(R.string.complete);
						break;
					}
					// A status matched by no case above leaves status null, which is passed to
					// setText as is.
					metaTextView.setText( status );
				}
			}
			
			return convertView;
		}
	}
    
	/**
	 * Get the details of the sync folder
	 * 
	 * That gets passed onto a listener which opens the folder picker for the captured file
	 */
	private void startUpload() {
		WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
			
			@Override
			public void gotSyncFolder(ResourceObject folder) {
				ALog.out();
				// The picker takes a list of paths, and here that list holds only the captured
				// file's absolute path.
				ArrayList<String> filePaths = new ArrayList<String>();
				filePaths.add(tmpPhotoOutputFile.getAbsolutePath());
				FolderResourceActivity.startFolderPicker(getActivity(), folder, filePaths);
			}
			
			@Override
			public void failedToGetSyncFolder() {
				// Failure is only logged; the captured file stays in the uploads folder and no
				// picker opens.
				ALog.out();
			}
		});
	}
}
