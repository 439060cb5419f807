/*
 * Lets the user pick photos from the device's media store in a checkable grid. If the adapter is
 * empty on resume, the fragment shows a progress dialog and asks the app's shared worker to fetch
 * the library. fetchComplete then appends the results, all unselected, and dismisses the dialog.
 * Each checkbox carries its position as a tag, so onCheckedChanged can record the choice in a
 * QuickBooleanArray and refresh the options menu. getPhotoSelection maps the selected positions
 * back to LibraryPhoto objects, and onDestroy cancels any pending fetch.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norraria.GridApplication;
import com.norraria.ImageFetchListener;
import com.norraria.lib.QuickBooleanArray;
import com.norraria.lib.R;
import com.norraria.lib.model.LibraryPhoto;
import com.norraria.lib.view.SquaredImageView;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerFragment extends BaseFragment implements ImageFetchListener {

	private GridView mGridView;
	private ImageAdapter mAdapter;
	private ProgressDialogFragment mProgressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_photo_picker_fragment, container, false);
		mGridView = rootView.findViewById(R.id.gv_photo_picker);
		return rootView;
	}
	
	public void onResume() {
		super.onResume();
		
		mGridView.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.sync_disabled_container).setVisibility(View.GONE);

		ALog.out();
		
		// The adapter is kept across resumes, so photos and selections survive a pause.
		if(mAdapter == null){
			ALog.out();
			mAdapter = new ImageAdapter(getActivity());
			
		}
		
		// this has to be a viewgroup...
		TypedTextView tvNoPics = ((ViewGroup)mGridView.getParent()).findViewById(12414);
		// The fixed id lets a later resume find the empty-text view added earlier, so only one is
		// ever inserted into the grid's parent.
		if(tvNoPics == null) {
			tvNoPics = (TypedTextView)LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_text, null);
			tvNoPics.setId(12414); 
			// Once registered as the empty view, its visibility is switched by the GridView
			// according to whether the adapter has items.
			mGridView.setEmptyView(tvNoPics);
			tvNoPics.setText(R.string.no_files_found);
			tvNoPics.setVisibility(View.GONE);
			((ViewGroup)mGridView.getParent()).addView(tvNoPics);
		}
		
		
		// The library is scanned only while the adapter holds no photos; a resume after a finished
		// fetch reuses them.
		if(mAdapter.getCount() == 0) {				
			loadImages();
		}
		
		mGridView.setAdapter(mAdapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ALog.out();
		// fetchComplete checks for null, so a result arriving after the pause does not dismiss the
		// dialog a second time.
		if(mProgressDialog !=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ALog.out();
		// Stops a scan still in progress so it does not call back into this fragment.
		GridApplication.currentApp().getSharedWorker().cancelFetchImages();
	}
	
	// refresh the options menu so the next button reflects the current selection
	private void checkForNextButton() {
		if(getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	public int getPhotoSelectionCount() {
		// Returns 0 before the first resume has created the adapter.
		return mAdapter != null ? mAdapter.getSelectionCount() : 0;
	}
	
	public ArrayList<LibraryPhoto> getPhotoSelection() {
		ALog.out();
		if(mAdapter != null){
			ALog.out();
			return mAdapter.getSelectedPhotos();
		}
		else
			return null;
	}
	
	private void loadImages() {
		// An already showing dialog is reused instead of stacking a second one.
		if(mProgressDialog == null) {
			mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.scanning_photos_));
		}
		
		GridApplication.currentApp().getSharedWorker().fetchImages(PhotoPickerFragment.this);
	}
	
	
	class ImageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		private Context mContext;
		private ArrayList<LibraryPhoto> photos;
		/**
		 * Selection flags indexed by photo position, kept parallel to photos by addPhoto and
		 * addPhotos.
		 */
		private QuickBooleanArray selections;
		
		public ImageAdapter(Context context) {
			mContext = context;
			photos = new ArrayList<LibraryPhoto>();
			selections = new QuickBooleanArray();
		}
		
		public ArrayList<LibraryPhoto> getSelectedPhotos() {
			ArrayList<LibraryPhoto> selected = new ArrayList<LibraryPhoto>();
			// Each selected index is looked up in photos; null entries are skipped.
			for(Integer index : selections.getSelection()) {
				LibraryPhoto photo = photos.get(index);
				if(photo != null) selected.add(photo);
			}
			return selected;
		}
		
		public int getSelectionCount() {
			return selections.getSelectionCount();
		}
		
		public void addPhoto(LibraryPhoto photo) {
			photos.add(photo);
			selections.append(photos.size()-1, false);
		}
		
		public void addPhotos(List<LibraryPhoto> photos) {
			// The new photos start unselected at their own indices, after those already held.
			int first = this.photos.size();
			this.photos.addAll(photos);
			for(int i=0;i<photos.size();i++) {
				selections.append(first + i, false);
				ALog.out(""+selections.size());
			}
		}

		public int getCount() {

			return photos.size();
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			
			LinearLayout view = (LinearLayout)convertView;
			
			if(view == null) {	
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (LinearLayout)inflater.inflate(R.layout.grid_element_photo_picker, null);
			}
			
			// setup the checkbox, deselect the listener first in case our call to setChecked causes it to fire with the recycle
			final CheckBox cb = view.findViewById(R.id.cb_grid_element);
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(selections.get(pos));
			// sets the listener back
			cb.setOnCheckedChangeListener(this);
			
			// The position is read back in onCheckedChanged. A recycled view bound to position 7
			// gets tag 7, so toggling it writes index 7.
			cb.setTag(Integer.valueOf(pos));
			
			
			SquaredImageView picture = view.findViewById(R.id.iv_grid_element_photo);
			
			Picasso
			.with(mContext)
			.load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+photos.get(pos).getPhotoID()))
			.resize(100, 100)
			.centerCrop()
			.into(picture);
			
			// A tap anywhere in the cell toggles the checkbox, which then fires onCheckedChanged.
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					ALog.out(cb.getTag().toString());
					cb.toggle();
				}});

			return view;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			int pos = (Integer) buttonView.getTag();
			
			ALog.out(pos + " chk: " + isChecked);
			
			// Overwrites the flag for that position, so toggling a checkbox twice leaves it
			// unselected.
			selections.put(pos, isChecked);
			
			ALog.out(selections.toString());
			checkForNextButton();
		}
	}

	@Override
	public void fetchComplete(List<LibraryPhoto> photos) {
		
		// Appends to any photos already held instead of replacing them.
		mAdapter.addPhotos(photos);		
		mAdapter.notifyDataSetChanged();
		
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
	}
}
