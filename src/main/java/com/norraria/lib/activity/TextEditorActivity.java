/*
 * Hosts a text editor fragment and, when asked for files to upload, writes the edited text to a
 * new .txt file in the uploads folder. It returns that file's path as a one-item list. The
 * fragment is reused by tag after recreation, and Back asks for confirmation before discarding the
 * note.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.TextEditorFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class TextEditorActivity extends ContentCreatorActivity
{
	/**
	 * Both onCreate and prepareFilePaths find the fragment by this tag.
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
		// A restored fragment is reattached rather than added again.
		TextEditorFragment textFragment = (TextEditorFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (textFragment == null)
		{
			textFragment = new TextEditorFragment();
			transaction.add(android.R.id.content, textFragment, FRAGMENT_TAG);
		}
		else
		{
			transaction.attach(textFragment);
		}
		transaction.commit();
		setActionBarTitle(getString(R.string.create_a_note));
	}

	@Override
	public ArrayList<String> prepareFilePaths()
	{
		// Stays null when the fragment is absent, the text is null, or saving fails; otherwise it
		// holds one absolute path.
		ArrayList<String> filePaths = null;
		TextEditorFragment textFragment = (TextEditorFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (textFragment != null)
		{
			String text = textFragment.getEditedText();
			if (text != null)
			{
				// Callers receive file paths, not text, so the note has to be written to disk
				// first.
				String path = saveStringToFile(text);
				if (path != null)
				{

					ALog.out("file saved " + path);
					filePaths = new ArrayList<String>();
					filePaths.add(path);
				}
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
	public void onBackPressed()
	{
		// Only accepting the dialog finishes the activity; the negative button and cancel both
		// leave the note open.
		AlertDialogFragment.show(this, getString(R.string.are_you_sure_), getString(R.string.your_note_will_be_discarded_), getString(R.string.ok),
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
						TextEditorActivity.this.finish();
					}

					@Override
					public void dialogCancelled( int which )
					{
					}
				});
	}

	/**
	 * Writes the text in the platform default charset to a file named by Utils.generateFilename
	 * with extension "txt" in the uploads folder. Returns the absolute path, or null when opening
	 * or writing fails.
	 */
	private String saveStringToFile( String text )
	{
		String name = Utils.generateFilename("txt");
		File folder = FileProxy.getUploadsFolder();
		File destFile = new File(folder, name);
		// Both are closed whether the write succeeds or throws.
		try (FileOutputStream out = new FileOutputStream(destFile);
				OutputStreamWriter writer = new OutputStreamWriter(out, Charset.defaultCharset()))
		{
			writer.write(text);
			writer.flush();
			writer.close();
			out.close();
			// This is reached only after write and flush have both succeeded without throwing.
			return destFile.getAbsolutePath();
		}
		catch (FileNotFoundException e)
		{
			// Failures are only printed; the null returned below tells prepareFilePaths that
			// nothing was saved.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean enableCompleteButton()
	{
		return true;
	}

}
