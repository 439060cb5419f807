/*
 * Holds removed resource ids and a remove_from_selection flag parsed from the answer, plus a
 * folder list that code fills itself. folderDetailList is transient, so default Gson and Java
 * serialization both skip it. getFolderPaths builds entries from a separate JSONObject and returns
 * them without storing them, so a caller who wants them kept passes the result to
 * setFolderDetailList.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Resources of a device's backup that were removed on the server. folder_paths maps each removed
 * folder's resource id to its path on the device; it is read apart, through getFolderPaths.
 */
public class DeviceIgnoreFlowResponse extends BaseResponseModel {
	public static class FolderDetail {
		private String resourceId;
		private String folderPath;

		public FolderDetail(String resourceId, String folderPath) {
			this.resourceId = resourceId;
			this.folderPath = folderPath;
		}
		public String getResourceId() {
			return resourceId;
		}
		public String getFolderPath() {
			return folderPath;
		}
	}

	private List<String> resource_ids;
	private boolean remove_from_selection;
	private transient List<FolderDetail> folderDetailList;

	/**
	 * Walks every key of the object once, turning each key into a resourceId and its string value
	 * into the folderPath; for example, {"r1": "/DCIM"} yields one FolderDetail("r1", "/DCIM"),
	 * and an empty object yields an empty list.
	 */
	public Collection<FolderDetail> getFolderPaths(JSONObject folderPaths) throws JSONException {
		List<FolderDetail> details = new ArrayList<FolderDetail>();
		Iterator<String> keys = folderPaths.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			details.add(new FolderDetail(key, folderPaths.getString(key)));
		}
		return details;
	}

	public List<String> getResourceIds() {
		return resource_ids;
	}
	public void setResourceIds(List<String> resourceIds) {
		this.resource_ids = resourceIds;
	}
	public boolean isRemoveFromSelection() {
		return remove_from_selection;
	}
	public void setRemoveFromSelection(boolean removeFromSelection) {
		this.remove_from_selection = removeFromSelection;
	}
	public List<FolderDetail> getFolderDetailList() {
		return folderDetailList;
	}
	public void setFolderDetailList(List<FolderDetail> folderDetailList) {
		this.folderDetailList = folderDetailList;
	}
}
