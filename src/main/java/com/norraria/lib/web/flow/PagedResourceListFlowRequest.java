/*
 * Fetches one folder's listing from the authenticated "folder/resources" endpoint and hands the
 * result to an optional callback, together with the folder it was requested for. The response is
 * parsed with a Gson that reads dates in the pattern shown. Its folders and files are joined into
 * one list, and the local tree is left unchanged. A callback set through setCallback before the
 * response arrives is the only receiver of the list. Failures go to both the parent listener and
 * that callback.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ResourceListFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class PagedResourceListFlowRequest extends AuthenticatedFlowRequest {
	/**
	 * Folder being listed. It is echoed back to the callback on success and to the listener on
	 * failure, and is never modified here.
	 */
	private ResourceObject rootResource;
	private PagedFolderListCallback callback;

	public PagedResourceListFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, ResourceObject rootResource) {
		super(pSession, listener, doNotHandleResponse, requestBody);
		this.rootResource = rootResource;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ResourceListFlowResponse res = gson.fromJson(pResponseObject, ResourceListFlowResponse.class);

		// Folders come first, then files, each in response order. A response with two folders and
		// three files yields five entries, with the folders at indices 0 and 1.
		List<ResourceObject> resourceList = new ArrayList<ResourceObject>();
		resourceList.addAll(res.getFolders());
		resourceList.addAll(res.getFiles());

		if (callback != null) {
			callback.gotFolderList(resourceList, rootResource);
		}
		ALog.out("processing complete");

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {

		// The listener is told which folder failed before the callback runs, and both run ahead of
		// the base class handling.
		if (parentClientListener != null) {
			parentClientListener.failedToGetResourceList(getRootResource());
		}
		if (callback != null) {
			callback.gotFolderList(null, null);
		}

		// The base class decides the return value.
		return super.handleResponseFailed(pErrorCode, pErrorMessage, parentClientListener, wasCancelled);
	}

	public ResourceObject getRootResource() {
		return rootResource;
	}

	public PagedFolderListCallback getCallback() {
		return callback;
	}

	public void setCallback(PagedFolderListCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String apiMethod() {
		return "folder/resources";
	}

	/**
	 * Receives the fetched resources, or nulls if the request failed.
	 */
	public static interface PagedFolderListCallback {
		public abstract void gotFolderList(List<ResourceObject> results, ResourceObject rootResource);
	}
}
