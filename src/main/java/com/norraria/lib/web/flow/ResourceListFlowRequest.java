/*
 * Fetches a folder's listing from "folder/resources" and merges it into the local tree under the
 * root resource before reporting. Freshly parsed resources take over the state of matching
 * existing children and get the root as parent. They then replace the root's children, keeping
 * only those marked active. The parent listener receives the full parsed list and the optional
 * callback a plain success flag. On failure both are told and the base class handles the rest.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.Utils;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ResourceListFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class ResourceListFlowRequest extends AuthenticatedFlowRequest {
	private ResourceObject rootResource;
	private FolderListCallback callback;

	public ResourceListFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, ResourceObject rootResource) {
		super(pSession, listener, doNotHandleResponse, requestBody);
		this.rootResource = rootResource;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ResourceListFlowResponse res = gson.fromJson(pResponseObject, ResourceListFlowResponse.class);

		List<ResourceObject> resourceList = new ArrayList<ResourceObject>();
		resourceList.addAll(res.getFolders());
		resourceList.addAll(res.getFiles());

		// With no root resource the tree is left alone and the list is only reported.
		if (getRootResource() != null) {
			List<ResourceObject> currentList = getRootResource().getChildren();
			for (ResourceObject resource : resourceList) {
				// Matching has to run before the children list is cleared below, because the old
				// children are the only source of carried-over state.
				ResourceObject matched = Utils.objectIfContained(resource, currentList);
				if (matched != null) {
					resource.duplicateStateFrom(matched);
				}

				resource.setParent(getRootResource());
			}
			// Old children that are not in the response are not re-added after this clear.
			currentList.clear();

			for (ResourceObject resource : resourceList) {
				// The state check ignores case, so "Active" and "ACTIVE" also qualify. Resources
				// in any other state keep the root as parent but are not added as children.
				if (resource.getState().equalsIgnoreCase("active")) {
					getRootResource().addChild(resource);
				}
			}
		}

		if (parentClientListener != null) {
			// The listener receives every parsed resource, inactive ones included, not only those
			// added to the tree.
			parentClientListener.gotResourceList(resourceList);
		}
		if (callback != null) {
			callback.gotFolderList(true);
		}
		ALog.out("processing complete");

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {

		if (parentClientListener != null) {
			parentClientListener.failedToGetResourceList(getRootResource());
		}
		if (callback != null) {
			callback.gotFolderList(false);
		}

		return super.handleResponseFailed(pErrorCode, pErrorMessage, parentClientListener, wasCancelled);
	}

	public ResourceObject getRootResource() {
		return rootResource;
	}

	public FolderListCallback getCallback() {
		return callback;
	}

	public void setCallback(FolderListCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String apiMethod() {
		return "folder/resources";
	}

	/**
	 * Gets told whether the folder listing succeeded.
	 */
	public static interface FolderListCallback {
		public abstract void gotFolderList(boolean success);
	}
}
