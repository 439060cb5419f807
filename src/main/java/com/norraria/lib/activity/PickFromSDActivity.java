/*
 * Lets the user browse device storage and pick one file to upload for a resource. startPicker
 * chooses the starting point: with more than one storage volume it asks for a list of roots,
 * otherwise it passes the primary external storage path. onCreate builds the first
 * SDBrowserFragment from those extras. onFileSelected then either pushes a browser fragment for a
 * directory onto the back stack or hands the chosen file's path to goToNextStep. currentPath
 * tracks the directory on screen and is also updated by the fragment through onRootPathChanged.
 */
package com.norraria.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.SDBrowserFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.util.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickFromSDActivity extends ContentUploadActivity implements SDBrowserFragment.OnFileSelectedListener {
	
	/**
	 * Carries the starting directory when only one storage root is found.
	 */
	public static final String EXTRA_KEY_FILE_PATH = "filepath_key";
	/**
	 * Sent as true instead of a path when several storage roots exist, so onCreate lists the
	 * roots.
	 */
	public static final String EXTRA_KEY_MULTI_ROOT = "detect_multi_root";
	private String currentPath;
	
	public static void startPicker(Context context, ResourceObject resource) {
		Intent intent = createUploadIntent(context, resource, PickFromSDActivity.class);
		List<FileProxy.StorageInfo> storages = FileProxy.getStorageList(FileProxy.getExternalStorageDirectories(context));
		// Example: internal storage plus a removable card gives two entries, so the root list is
		// shown. A single entry skips straight to that directory.
		if (storages.size() > 1) {
			intent.putExtra(EXTRA_KEY_MULTI_ROOT, true);
		} else {
			intent.putExtra(EXTRA_KEY_FILE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		context.startActivity(intent);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The home button returns to DrawerActivity. FLAG_ACTIVITY_CLEAR_TOP finishes the
		// activities above an existing DrawerActivity in the task instead of stacking another.
		case android.R.id.home:
			Intent intent = new Intent(this, DrawerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onFileSelected(File file) {
		// Directories are browsed in place. Each step replaces the list fragment and goes on the
		// back stack, so Back returns to the parent listing, and the fragment tag is the
		// directory's absolute path.
		if(file.isDirectory()){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit);
			currentPath=file.getAbsolutePath();
			SDBrowserFragment frag = SDBrowserFragment.newInstance(currentPath, false);
			fragmentTransaction.replace(R.id.sd_list_container, frag, currentPath);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else {
			String filePath = file.getAbsolutePath();
			if(filePath!=null){
				ALog.out("file saved " + filePath);
				// goToNextStep takes a list, so the single picked file is wrapped in a one-element
				// list.
				ArrayList<String> filepaths = new ArrayList<String>();
				filepaths.add(filePath);
				goToNextStep(filepaths);
			} 
		}
	}
	
	@Override
	public void onRootPathChanged(String rootPath) {
		currentPath = rootPath;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ALog.out();
		
		setContentView(R.layout.layout_sd_browse);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		setSupportProgressBarIndeterminateVisibility(false);
		
		setActionBarTitle(getString(R.string.pick_a_file_to_upload));
		
		// currentPath is null on a fresh instance, so the intent's path extra seeds it.
		if (currentPath == null) {
			currentPath = getIntent().getStringExtra(EXTRA_KEY_FILE_PATH);
		}
		boolean detectMultiRoot = getIntent().getBooleanExtra(EXTRA_KEY_MULTI_ROOT, false);		
		
		// Runs only on first creation, because after recreation the fragment manager restores the
		// browser fragments and back stack itself. Adding here again would duplicate them.
		if (savedInstanceState == null) {
			ALog.out("saved=null");
			
			if (detectMultiRoot) {
				// Storage roots are queried again rather than passed in the intent. Each volume's
				// path becomes one FileViewable entry in the root list fragment.
				List<FileProxy.StorageInfo> storages = FileProxy.getStorageList(FileProxy.getExternalStorageDirectories(this));
				ArrayList<SDBrowserFragment.FileViewable> roots = new ArrayList<SDBrowserFragment.FileViewable>();
				for (FileProxy.StorageInfo info : storages) {
					roots.add(new SDBrowserFragment.FileViewable(info.path));
				}
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();				
				SDBrowserFragment frag = SDBrowserFragment.newInstance(roots);
				fragmentTransaction.add(R.id.sd_list_container, frag, EXTRA_KEY_MULTI_ROOT);
				fragmentTransaction.commit();
			} else {
				// With neither the multi-root flag nor a path extra, no fragment is added and the
				// list container stays empty.
				if (currentPath != null) {
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();				
					SDBrowserFragment frag = SDBrowserFragment.newInstance(currentPath, false);
					fragmentTransaction.add(R.id.sd_list_container, frag, currentPath);
					fragmentTransaction.commit();
				} else if (currentPath == null) {
					ALog.out("Resource is null");
				}
			}
		}		
	}

	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}
}
