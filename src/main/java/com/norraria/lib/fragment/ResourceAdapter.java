/*
 * Adapts a list of resources to ListView rows, inflating row_resource and filling in the icon, the
 * name and a size-and-age line. Every read of the list, and every swap of it, takes the lock,
 * because refresh may replace the list at any time. getListStats totals the same list, and refresh
 * tells the listener whether the new list is empty.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ThumbnailCache;

import java.util.List;

/**
 * Rows of a folder listing: icon or photo thumbnail, name, and size and age. Item IDs are the row
 * positions, so the ListView's checked IDs index straight into getResource.
 */
public class ResourceAdapter extends BaseAdapter {

	public interface ResourceAdapterListener {
		public void emptyStateChanged(boolean isEmpty);
	}

	/**
	 * Totals from getListStats: folders, files, and the byte size of the files only.
	 */
	public static class ListStats {
		public int fileCount;
		public int folderCount;
		public long fileSize;
	}

	private Context context;
	private List<ResourceObject> resources;
	private ResourceAdapterListener listener;
	private ThumbnailCache mThumbCache;
	/**
	 * Guards resources, which refresh may replace while the list is being read.
	 */
	private Object lock = new Object();

	public ResourceAdapter(Context context, List<ResourceObject> resources, ResourceAdapterListener listener) {
		this.context = context;
		this.resources = resources;
		this.listener = listener;
		mThumbCache = ThumbnailCache.open(context, FileProxy.getCacheRoot());
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return resources != null ? resources.size() : 0;
		}
	}

	public ResourceObject getResource(int position) {
		synchronized (lock) {
			// A position past the end, for example after a shorter list was swapped in, gives null
			// instead of throwing.
			if (resources != null && position < resources.size()) {
				return resources.get(position);
			}
			return null;
		}
	}

	@Override
	public Object getItem(int position) {
		return getResource(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so an ID refers to whichever row now sits at that
		// position, not to a particular resource.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Swaps the list and tells the listener whether the new one is empty.
	 */
	public void refresh(List<ResourceObject> resources) {
		synchronized (lock) {
			this.resources = resources;
			notifyDataSetChanged();
		}
		if (listener != null) {
			// Called outside the lock; getCount takes the lock again, so it reflects the list just
			// set unless another refresh came in between.
			listener.emptyStateChanged(getCount() == 0);
		}
	}

	/**
	 * Folder and file counts of the current list, and the summed size of its files.
	 */
	public ListStats getListStats() {
		ListStats stats = new ListStats();
		synchronized (lock) {
			if (resources != null) {
				for (ResourceObject resource : resources) {
					if (resource.isFolder()) {
						stats.folderCount++;
					} else {
						stats.fileCount++;
						// Folders are counted but add no size.
						stats.fileSize += resource.fileSize();
					}
				}
			}
		}
		return stats;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_resource, null);
		}

		ResourceObject resource = getResource(position);
		// Null when the position is beyond the current list; the row is then returned as it is.
		if (resource == null) {
			return convertView;
		}

		ImageView icon = convertView.findViewById(R.id.iv_file_icon);
		// Photos show their remote thumbnail once its link is known; everything else its type icon.
		if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
			// Photos pass their thumbnail link, with the image-type icon as placeholder; other
			// types pass a null link and only their type icon.
			mThumbCache.load(resource.getThumbURL(), R.drawable.file_type_image, icon);
		} else {
			mThumbCache.load(null, Utils.getIconForViewableFile(resource), icon);
		}

		((TypedTextView) convertView.findViewById(R.id.tv_file_name)).setText(resource.readableName());

		String meta = resource.isFolder() ? null : Utils.readableFileSize(resource.fileSize());
		if (resource.getModified() != null) {
			String age = FuzzyDateFormat.fuzzyDateStringFromDate(resource.getModified().getTime());
			// A file gives its size, then " - ", then its age; a file with no date gives just the
			// size; a dated folder gives just the age; an undated folder gives null, which hides
			// the meta line.
			meta = meta == null ? age : meta + " - " + age;
		}
		TypedTextView metaView = convertView.findViewById(R.id.tv_file_meta);
		metaView.setText(meta);
		metaView.setVisibility(meta == null ? View.GONE : View.VISIBLE);

		return convertView;
	}
}
