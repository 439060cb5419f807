/*
 * Hosts one PhotoGridFragment in the activity's content view under the title from
 * R.string.my_photos. On creation it reuses a fragment the fragment manager already holds under
 * its tag, or adds a new one.
 */
package com.norraria.lib.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.PhotoGridFragment;

public class PhotoThumbViewerActivity extends BaseFragmentActivity {
	
	PhotoGridFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setActionBarTitle(getString(R.string.my_photos));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// "PhotoPickerFragment" is the lookup key for the reuse check, and the add below must use
		// the same string. Otherwise each recreation would stack another grid.
		PhotoGridFragment fragment = (PhotoGridFragment) getSupportFragmentManager().findFragmentByTag("PhotoPickerFragment");
		
		if(fragment == null){
			fragment = new PhotoGridFragment();
			fragmentTransaction.add(android.R.id.content, fragment, "PhotoPickerFragment");
		} else {
			fragmentTransaction.attach(fragment);
		}
		// Keeps whichever instance went into the transaction, whether new or reattached.
		mFragment = fragment;
		fragmentTransaction.commit();
	
	}
	
}
