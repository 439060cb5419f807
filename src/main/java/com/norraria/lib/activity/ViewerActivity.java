/*
 * Displays resources in one of two modes. Given a list of resource ids and a starting index, it
 * pages through them in a ViewPager. Given one serialized resource instead, it hides the pager and
 * adds a single downloader fragment. In both modes it caches the visible resource so the options
 * menu, built by MenuHandler, can turn on its photo-only flag. Page changes update the title to
 * "(n of m) name" and rebuild the menu, and menu selections are applied to the resource of the
 * current page or the single fragment.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.util.ALog;

import java.util.List;

public class ViewerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Mode one: an ArrayList of resource ids, plus the starting index stored under the next key.
	 */
	public static final String	EXTRA_KEY_RESOURCE_ID_ARRAY					= "res_key_array";
	public static final String	EXTRA_KEY_RESOURCE_ID_ARRAY_INITIAL_INDEX	= "res_key_index";
	/**
	 * Mode two: a serialized ResourceObject, used only when no id list is given.
	 */
	public static final String	EXTRA_KEY_SERIALIZED_RESOURCE					= "ser_key";
	/**
	 * Set only in single-resource mode; in pager mode it stays null.
	 */
	private ResourceDownloaderFragment	mFragment;
	private ResourceFragmentAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Read by onCreateOptionsMenu, so it must be updated before each supportInvalidateOptionsMenu
	 * call.
	 */
	private ResourceObject mCurrentVisibleResource;
	private List<String> mResourceIDs;


	@Override
	protected boolean enableIndeterminateProgress()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_viewer);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Defaults to 0 and must be a valid index into the id list, because it is passed to get
		// below.
		int initialPage = getIntent().getIntExtra(EXTRA_KEY_RESOURCE_ID_ARRAY_INITIAL_INDEX, 0);
		mResourceIDs = getIntent().getStringArrayListExtra(EXTRA_KEY_RESOURCE_ID_ARRAY);
		mPager = findViewById(R.id.resource_pager);


		if(mResourceIDs != null)
		{
			ALog.out();
			mAdapter = new ResourceFragmentAdapter(this, getSupportFragmentManager());
			mAdapter.setResourceIDs(mResourceIDs);
			mPager.setOnPageChangeListener(this);
			// Set before the adapter is attached because the starting page may not produce an
			// onPageSelected callback, such as page 0 when the pager already sits on 0.
			mCurrentVisibleResource = DataEngine.getEngine().resourceForID(mResourceIDs.get(initialPage));
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(initialPage);
		}
		else
		{
			ALog.out();
			ResourceObject serializedResource = (ResourceObject)getIntent().getSerializableExtra(EXTRA_KEY_SERIALIZED_RESOURCE);

			if(serializedResource != null)
			{
				ALog.out();
				mPager.setVisibility(View.GONE);

				// Set the title with the name of the resource
				setActionBarTitle(serializedResource.readableName());

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

				mFragment = new ResourceDownloaderFragment();

				//Set the Fragment to be downloaded
				mFragment.setThisResource(serializedResource);

				// Set the current visible resource (needed for the right action bar updates)
				mCurrentVisibleResource = serializedResource;

				// The fragment is tagged with the resource's own id.
				transaction.add(android.R.id.content, mFragment, serializedResource.getResourceID());
				transaction.commit();
			}
		}

		// Rebuilds the menu now that mCurrentVisibleResource is known for either mode.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(this, DrawerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				ResourceObject resource = null;
				// Get the resource represented by the current visible item.
				if(mAdapter != null && mPager.getCurrentItem() < mAdapter.getCount())
				{
					resource = ((ResourceDownloaderFragment) mAdapter.getItem(mPager.getCurrentItem())).getThisResource();
				}
				else if(mFragment != null)
				{
					resource = mFragment.getThisResource();
				}

				// MenuHandler acts on the item for this resource, and the superclass still
				// receives the item and decides the return value.
				MenuHandler.handleMenuItemSelected(item, resource, null, null, this, null);
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Only the fifth flag depends on state: it is true when the visible resource is a photo,
		// and every other flag is fixed.
		MenuHandler.createMenu(menu, false, false, true, false, mCurrentVisibleResource != null && mCurrentVisibleResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto, false, false);
		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		ResourceObject resource = DataEngine.getEngine().resourceForID(mResourceIDs.get(position));
		if(resource != null && mResourceIDs != null)
		{
			// Position is zero-based, so the third of five pages is titled "(3 of 5) " followed by
			// the resource name.
			String title = String.format("(%d of %d) ", (position + 1), mResourceIDs.size());
			title += resource.readableName();
			// Set the title with the name of the resource
			setActionBarTitle(title);
		}

		//Cache the current visible resource so we can update the right menu items properly.
		mCurrentVisibleResource = resource;

		// Forces onCreateOptionsMenu to run again with the newly cached resource.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}
}
