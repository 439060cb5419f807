/*
 * Lets the user choose a directory on storage and copies the content behind the intent's data URI
 * into it. onCreate opens an SDBrowserFragment at the path from the intent extra. Each selection
 * replaces it with a browser for the chosen entry, pushes the step onto the back stack and updates
 * currentPath. The Save item writes the stream into currentPath under the URI's last path segment,
 * shows a success or error toast, and finishes the activity.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.SDBrowserFragment;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveToSDActivity extends BaseFragmentActivity implements SDBrowserFragment.OnFileSelectedListener {
	
	public static final String EXTRA_KEY_FILE_PATH = "filepath_key";
	/**
	 * The directory that Save writes into. It is set from the intent extra, by each selection and
	 * by the fragment through onRootPathChanged.
	 */
	private String currentPath;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ALog.out();
		
		setContentView(R.layout.layout_sd_browse);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		
		setSupportProgressBarIndeterminateVisibility(false);
				
		// Null on a fresh instance, so the intent extra supplies the first directory.
		if (currentPath == null) {
			currentPath = getIntent().getStringExtra(EXTRA_KEY_FILE_PATH);
		}
				
		
		// Only on first creation, because after recreation the fragment manager restores the
		// browser fragments and back stack.
		if (savedInstanceState == null) {
			ALog.out("saved=null");
			if (currentPath != null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();				
				SDBrowserFragment frag = SDBrowserFragment.newInstance(currentPath, true);
				fragmentTransaction.add(R.id.sd_list_container, frag, currentPath);
				fragmentTransaction.commit();
			} else if (currentPath == null) {
				ALog.out("Resource is null");
			}
		}		
	}
	private static final int MENU_ITEM_EXPORT = 0;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id MENU_ITEM_EXPORT is what onOptionsItemSelected matches.
		// SHOW_AS_ACTION_ALWAYS keeps the item in the toolbar rather than the overflow menu.
		MenuItem item = menu.add(0, MENU_ITEM_EXPORT, 0, "Save");
		item.setIcon(R.drawable.ic_menu_save);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_ITEM_EXPORT:
			Intent intent = getIntent();
			Uri streamUri = intent.getData();
			
			// With no data URI nothing is copied, but the activity still finishes below.
			if (streamUri != null) {
				InputStream in;
				try {
					// Only the final name component of the URI's last segment is kept, so
					// "a/b.jpg" becomes "b.jpg" directly inside currentPath. A null segment
					// becomes the text "null".
					File destFile = new File(currentPath, new File(String.valueOf(streamUri.getLastPathSegment())).getName());
					File baseDir = new File(currentPath == null ? "" : currentPath).getCanonicalFile();
					// The canonical parent of the target must equal the canonical current
					// directory, or the copy is abandoned through the FileNotFoundException
					// handler and its error toast. Example: "/sdcard/Pictures/b.jpg" has parent
					// "/sdcard/Pictures", which matches that currentPath.
					if (!baseDir.equals(destFile.getCanonicalFile().getParentFile())) {
						throw new FileNotFoundException(destFile.getPath());
					}
					in = getContentResolver().openInputStream(streamUri);

					// Transfer bytes from in to out
					OutputStream out = new FileOutputStream(destFile);
					// Copies in 1024-byte chunks until read reports end of stream with -1.
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
					}
					out.close();
					in.close();
					// The toast text is the URI's last segment followed by the localized saved
					// suffix.
					Toast.makeText(getApplicationContext(), streamUri.getLastPathSegment() + getString(R.string._saved_to_sd), Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.export_error_please_try_again, Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.export_error_please_try_again, Toast.LENGTH_SHORT).show();
				}
			}

			// Reached after success, after an error toast, and when there was no URI, so tapping
			// Save always closes the screen.
			finish();
			return true;
		case android.R.id.home:
			Intent intentHome = new Intent(this, DrawerActivity.class);
			intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHome);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onFileSelected(File file) {
		// Each selection opens a new browser level for that path and makes it the save target. The
		// back stack entry lets Back return to the previous listing.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit);
		currentPath=file.getAbsolutePath();
		SDBrowserFragment frag = SDBrowserFragment.newInstance(currentPath, true);
		fragmentTransaction.replace(R.id.sd_list_container, frag, currentPath);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	@Override
	public void onRootPathChanged(String rootPath) {
		// Lets the browser fragment report its root so Save writes into the directory it shows.
		currentPath = rootPath;
	}
}
