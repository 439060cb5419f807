/*
 * Moves a set of resources to a destination folder through "resource/move" and mirrors each
 * successful move in the local tree. The constructor indexes the resources by ID and records an
 * origin folder. The success handler looks up each per-resource result by that ID, reparents those
 * marked successful and puts the rest in a failure list. The listener receives the origin and
 * destination along with the outcome lists. On a failed request every resource counts as failed.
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
import com.norraria.lib.web.webmodel.responses.flow.ResourceMoveFlowResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceMoveFlowRequest extends AuthenticatedFlowRequest {

	/**
	 * Keyed by resource ID. If two resources share an ID, the later one replaces the earlier.
	 */
	private HashMap<String, ResourceObject> mResources = new HashMap<String, ResourceObject>();
	private ResourceObject mOrigin;
	private ResourceObject mDestination;

	public ResourceMoveFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, List<ResourceObject> resources, ResourceObject destination) {
		super(pSession, listener, doNotHandleResponse, requestBody);

		for (ResourceObject resource : resources) {
			// The origin is the parent of the first resource that has a non-null parent. An empty
			// list leaves it null.
			if (mOrigin == null) {
				mOrigin = resource.getParent();
			}
			mResources.put(resource.getResourceID(), resource);
		}
		mDestination = destination;
	}

    @Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ResourceMoveFlowResponse res = gson.fromJson(pResponseObject, ResourceMoveFlowResponse.class);

		ArrayList<ResourceObject> success = new ArrayList<ResourceObject>();
		ArrayList<ResourceObject> failure = new ArrayList<ResourceObject>();
		if (res.getResources() != null) {
			for (ResourceMoveFlowResponse.MoveResult result : res.getResources()) {
				// Results whose ID was not among the requested resources are skipped and end up in
				// neither list.
				ResourceObject resource = mResources.get(result.getResource_id());
				// With a null destination every result is skipped, so the listener gets two empty
				// lists with a flag of true.
				if (resource != null && mDestination != null) {
					if (result.getOperation_result().equalsIgnoreCase("success")) {
						// Removing the resource from its old parent's children before adding it to
						// the destination keeps it from appearing under both folders.
						if (resource.getParent() != null && resource.getParent().getChildren() != null) {
							resource.getParent().getChildren().remove(resource);
						}
						mDestination.addChild(resource);
						resource.setParentResourceID(mDestination.getResourceID());
						success.add(resource);
					} else {
						failure.add(resource);
					}
				}
			}
		}

		if (parentClientListener != null) {
			// The first argument is true even when some or all moves failed. The per-item outcome
			// is carried in the two lists.
			parentClientListener.movedResources(true, success, failure, mOrigin, mDestination);
		}

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {

		if (parentClientListener != null) {
			// Every requested resource is reported as failed, in the map's iteration order, with
			// null in place of the success list.
			parentClientListener.movedResources(false, null, mResources.values(), mOrigin, mDestination);
		}

		return super.handleResponseFailed(pErrorCode, pErrorMessage, parentClientListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "resource/move";
	}
}
