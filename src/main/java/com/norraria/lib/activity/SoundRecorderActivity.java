/*
 * Hosts a sound recorder fragment under a fixed tag and reuses it when the activity is recreated.
 * As a content creator, it offers an Upload button and hands its parent the path of the recorded
 * audio as a one-item list. Pressing Back asks for confirmation before the recording is discarded.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.SoundRecorderFragment;
import com.norraria.util.ALog;

import java.util.ArrayList;

public class SoundRecorderActivity extends ContentCreatorActivity
{
	/**
	 * Both onCreate and prepareFilePaths find the fragment by this tag, so the two must agree.
	 */
	private final static String	FRAGMENT_TAG	= "editor-tag";

	@Override
	protected boolean enableIndeterminateProgress()
	{
		return false;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager already holds the tagged fragment, so it is
		// reattached rather than added twice.
		SoundRecorderFragment soundFragment = (SoundRecorderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (soundFragment == null)
		{
			soundFragment = new SoundRecorderFragment();
			transaction.add(android.R.id.content, soundFragment, FRAGMENT_TAG);
		}
		else
		{
			transaction.attach(soundFragment);
		}
		transaction.commit();
		setActionBarTitle(getString(R.string.record_a_voice_memo));
	}

	@Override
	public void onBackPressed()
	{
		// Back never finishes directly; only accepting the dialog does. The negative button routes
		// to dialogCancelled, which does nothing, so the user stays on the screen.
		AlertDialogFragment.show(this, getString(R.string.are_you_sure_), getString(R.string.your_recording_will_be_discarded), getString(R.string.ok),
				getString(R.string.cancel), null, new AlertDialogFragment.AlertDialogListener()
				{
					@Override
					public void dialogNegative( int which )
					{
						dialogCancelled(which);
					}

					@Override
					public void dialogAccepted( int which )
					{
						SoundRecorderActivity.this.finish();
					}

					@Override
					public void dialogCancelled( int which )
					{
					}
				});
	}


	@Override
	public ArrayList<String> prepareFilePaths()
	{
		// Stays null when the fragment is missing or nothing was recorded; otherwise it becomes a
		// list with one path.
		ArrayList<String> filePaths = null;
		SoundRecorderFragment soundFragment = (SoundRecorderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (soundFragment != null)
		{
			String path = soundFragment.getRecordedAudio();
			if (path != null)
			{
				ALog.out("file saved " + path);
				filePaths = new ArrayList<String>();
				filePaths.add(path);
			}
			else
			{
				// Only the no-recording case shows a toast; a missing fragment returns null
				// silently.
				Toast.makeText(this, R.string.nothing_to_upload, Toast.LENGTH_SHORT).show();
			}
		}
		return filePaths;
	}

	@Override
	public MenuItem menuForCompleteButton( Menu menu, int id )
	{
		// The id also serves as the order value, so the item's position in the menu follows its
		// id.
		return menu.add(Menu.NONE, id, id, R.string.upload);
	}

	@Override
	public boolean enableCompleteButton()
	{
		return true;
	}

}
