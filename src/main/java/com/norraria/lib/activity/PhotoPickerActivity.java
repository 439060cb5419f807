/*
 * Puts a PhotoPickerFragment in the content view and answers the base creator's questions from it:
 * whether the complete button is enabled, which menu item it is, and which file paths to send. The
 * paths are read from the fragment's current selection only when prepareFilePaths is called.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.PhotoPickerFragment;
import com.norraria.lib.model.LibraryPhoto;

import java.util.ArrayList;

/**
 * Uploads the photos picked from the device's library.
 */
public class PhotoPickerActivity extends ContentCreatorActivity
{
	private static final String FRAGMENT_TAG = "picker-tag";
	private PhotoPickerFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reusing the fragment restored under FRAGMENT_TAG avoids adding a second one after
		// recreation.
		mFragment = (PhotoPickerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mFragment == null)
			ft.add(android.R.id.content, mFragment = new PhotoPickerFragment(), FRAGMENT_TAG);
		else
			ft.attach(mFragment);
		ft.commit();

		setActionBarTitle(getString(R.string.choose_from_library));
	}

	/**
	 * Enabled once at least one photo is selected; the fragment rebuilds the menu on each change.
	 */
	@Override
	public boolean enableCompleteButton()
	{
		return mFragment != null && mFragment.getPhotoSelectionCount() > 0;
	}

	@Override
	public MenuItem menuForCompleteButton(Menu menu, int position)
	{
		// position serves as both the item ID and its order, so the item sits where the base asks
		// for it.
		return menu.add(0, position, position, R.string.upload);
	}

	@Override
	public ArrayList<String> prepareFilePaths()
	{
		// Returns null, not an empty list, when there is no fragment or no selection; otherwise
		// one path per photo, in the order getPhotoSelection gives.
		if (mFragment == null || mFragment.getPhotoSelection() == null)
			return null;

		ArrayList<String> list = new ArrayList<String>();
		for (LibraryPhoto photo : mFragment.getPhotoSelection())
			list.add(photo.getFilePath());
		return list;
	}
}
