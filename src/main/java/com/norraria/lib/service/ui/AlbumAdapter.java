/*
 * Feeds a list with one row_album row per PhotoAlbum. The album list is shared by reference with
 * the caller: tick changes are written straight into the PhotoAlbum objects and then reported to
 * the listener, so the list from getAlbums already holds them.
 */
package com.norraria.lib.service.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.model.PhotoAlbum;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per album: a tick box that selects the album for backup, its name and its item count.
 * A tap on the rest of the row is left to the list's item click listener.
 */
public class AlbumAdapter extends BaseAdapter {

	public interface OnAlbumSelectionListener {
		void albumSelectChange(PhotoAlbum album, boolean isSelected);
	}

	private Context mContext;
	private List<PhotoAlbum> mAlbums = new ArrayList<PhotoAlbum>();
	private OnAlbumSelectionListener mListener;

	public AlbumAdapter(Context context) {
		mContext = context;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setListener(OnAlbumSelectionListener listener) {
		mListener = listener;
	}

	public void setAlbums(List<PhotoAlbum> albums) {
		mAlbums = albums;
		// Redraws the list against the new albums.
		notifyDataSetChanged();
	}

	public List<PhotoAlbum> getAlbums() {
		return mAlbums;
	}

	public PhotoAlbum getAlbum(int position) {
		return mAlbums.get(position);
	}

	@Override
	public int getCount() {
		return mAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return getAlbum(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay the same across setAlbums.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The click listener is attached once per inflated row. Because rows are recycled, it
		// reads the album from the check box tag at click time rather than keeping the one the row
		// was first made for.
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.row_album, parent, false);
			row.findViewById(R.id.album_row_check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoAlbum album = (PhotoAlbum) v.getTag();
					// The click has already toggled the box, so isChecked is the new state.
					boolean checked = ((CheckBox) v).isChecked();
					album.setSelected(checked);
					// A listener must be set before any tick, since it is called without a null
					// check.
					mListener.albumSelectChange(album, checked);
				}
			});
		}
		PhotoAlbum album = getAlbum(position);
		CheckBox check = row.findViewById(R.id.album_row_check);
		// The tag is refreshed on every bind so the shared click listener sees the album this row
		// now shows.
		check.setTag(album);
		// setChecked fires no click listener, so rebinding a recycled row reports no change.
		check.setChecked(album.isSelected());
		((TextView) row.findViewById(R.id.album_row_name)).setText(album.getAlbumName());
		((TextView) row.findViewById(R.id.album_row_count)).setText(
				String.format(mContext.getString(R.string.album_item_count), album.getPhotos().size()));
		return row;
	}
}
