/*
 * Supplies a ViewPager with one ResourceDownloaderFragment per resource ID. setResourceIDs stores
 * the list and notifies the pager. getItem resolves each ID through DataEngine and hands the found
 * resource to the new fragment. As a FragmentStatePagerAdapter it removes fragments for pages the
 * pager no longer keeps and holds on to their saved state.
 */
package com.norraria.lib.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.util.ALog;

import java.util.List;

public class ResourceFragmentAdapter extends FragmentStatePagerAdapter {
	
	private final BaseFragmentActivity activity;
	private List<String> resourceIDs;
	
	public ResourceFragmentAdapter(
			BaseFragmentActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Reads the list directly, so setResourceIDs must be called before the adapter is attached
		// to a pager.
		return resourceIDs.size();
	}

	@Override
	public Fragment getItem(int position) {
		ALog.out("get item: " + position);
		ResourceObject resource = DataEngine.getEngine().resourceForID(resourceIDs.get(position));
		if (resource != null) {
			ResourceDownloaderFragment frag = ResourceDownloaderFragment.newInstance(resource.getResourceID());
			frag.setThisResource(resource);
			// Asks the owning activity to rebuild its options menu each time a page fragment is
			// created.
			activity.supportInvalidateOptionsMenu();
			return frag;
		} else {
			// An ID that DataEngine cannot resolve still gets a page, created with a null ID, so
			// the page count matches the list size.
			return ResourceDownloaderFragment.newInstance(null);
		}
		
	}
	
	public List<String> getResourceIDs() {
		return resourceIDs;
	}

	public void setResourceIDs(List<String> resourceIDs) {
		ALog.out();
		this.resourceIDs = resourceIDs;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		ALog.out();
		super.notifyDataSetChanged();
	}

}
