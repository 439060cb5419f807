/*
 * Shows one album's media in a grid and toggles each item's exclusion flag in place on the album's
 * own BackupMediaItem objects. The constructor records which items were already excluded.
 * onDismiss compares against that record, so only items newly excluded in this session are
 * reported, and only after the album's exclusions are persisted. The inner adapter reads straight
 * from the album, so every toggle shows after notifyDataSetChanged.
 */
package com.norraria.lib.service.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.norraria.lib.R;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of one album's photos and videos; a tap ticks or unticks an item for backup. When the
 * viewer closes, the exclusions are persisted and the listener gets the items unticked here.
 */
public class AlbumPhotosViewerFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface AlbumPhotosChangeListener {
		void onPhotosChanged();

		void updatePhotoDeletionList(List<BackupMediaItem> listPhoto);
	}

	private PhotoAlbum mAlbum;
	/**
	 * contains() on this list uses BackupMediaItem.equals to match items at dismissal.
	 */
	private List<BackupMediaItem> mExcludedAtOpen = new ArrayList<BackupMediaItem>();
	private AlbumPhotosChangeListener mListener;
	private PhotosAdapter mAdapter = new PhotosAdapter();

	/**
	 * The ignore details are already applied to the album's items by BackupController.
	 */
	public AlbumPhotosViewerFragment(PhotoAlbum album, DeviceIgnoreFlowResponse ignoreDetails) {
		mAlbum = album;
		// Only membership is recorded here. An item that was excluded at open, then included and
		// excluded again, is still in this list and so is not reported.
		for (BackupMediaItem item : album.getPhotos()) {
			if (item.isExcluded()) {
				mExcludedAtOpen.add(item);
			}
		}
	}

	public void setListener(AlbumPhotosChangeListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_album_photos_viewer, container, false);
		if (getDialog() != null) {
			// getDialog is null when the fragment is shown embedded rather than as a dialog, so
			// the title is set only in dialog mode.
			getDialog().setTitle(mAlbum.getAlbumName());
		}
		GridView grid = root.findViewById(R.id.album_photos_grid);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		root.findViewById(R.id.album_photos_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid positions are indexes into the album's photo list, since the adapter reads that
		// same list.
		BackupMediaItem item = mAlbum.getPhotos().get(position);
		// Nothing is saved here; the new state waits for dismissal.
		item.setExcluded(!item.isExcluded());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		List<BackupMediaItem> unticked = new ArrayList<BackupMediaItem>();
		for (BackupMediaItem item : mAlbum.getPhotos()) {
			// Items count only if they are excluded now and were not excluded at open. With A
			// excluded at open, then B unticked and A ticked back, the list holds just B, and A's
			// return is not reported.
			if (item.isExcluded() && !mExcludedAtOpen.contains(item)) {
				unticked.add(item);
			}
		}
		// The listener is called only after the album's persist call has returned.
		mAlbum.persistExclusions();
		// The viewer shown in place of the picker (not as a dialog) has no listener.
		if (mListener != null) {
			mListener.updatePhotoDeletionList(unticked);
			mListener.onPhotosChanged();
		}
	}

	private class PhotosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAlbum.getPhotos().size();
		}

		@Override
		public Object getItem(int position) {
			return mAlbum.getPhotos().get(position);
		}

		@Override
		public long getItemId(int position) {
			return mAlbum.getPhotos().get(position).getItemID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_element_album_photo, parent, false);
			}
			// Photos load a 100x100 center-cropped thumbnail from MediaStore by item ID, while
			// videos show a fixed icon. The check box shows inclusion, the inverse of the excluded
			// flag.
			BackupMediaItem item = mAlbum.getPhotos().get(position);
			ImageView image = cell.findViewById(R.id.album_photo_image);
			if (item.getType() == BackupMediaItem.BackupMediaType.Photo) {
				Picasso.with(parent.getContext())
						.load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.getItemID()))
						.resize(100, 100)
						.centerCrop()
						.placeholder(R.drawable.file_type_image)
						.into(image);
			} else {
				// A recycled cell may still have a photo request pending; cancelling it keeps that
				// load from replacing the movie icon later.
				Picasso.with(parent.getContext()).cancelRequest(image);
				image.setImageResource(R.drawable.file_type_movie);
			}
			((CheckBox) cell.findViewById(R.id.album_photo_check)).setChecked(!item.isExcluded());
			return cell;
		}
	}
}
