/*
 * Asks "account/addbonus" for bonus space and reports the result through addedBonus. A payload
 * whose operation_result is "success" in any case yields true with the rewarded space. Any other
 * payload, and any failure, yields false and 0.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.AddBonusSpaceResponse;
import com.norraria.util.ALog;

public class BonusSpaceFlowRequest extends AuthenticatedFlowRequest {

	public BonusSpaceFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		ALog.out(payload.toString());

		Gson gson = new Gson();
		AddBonusSpaceResponse response = gson.fromJson(payload, AddBonusSpaceResponse.class);

		// The literal is compared first, so a null operation_result counts as not successful
		// instead of throwing.
		if (response != null && "success".equalsIgnoreCase(response.getOperation_result())) {
			if (listener != null) {
				listener.addedBonus(true, response.getRewarded_space());
			}
			return true;
		} else {
			if (listener != null) {
				listener.addedBonus(false, 0);
			}
			return true;
		}
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {
		// The listener hears addedBonus(false, 0) before the inherited failure handling runs.
		if (listener != null) {
			listener.addedBonus(false, 0);
		}

		return super.handleResponseFailed(status, reason, listener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "account/addbonus";
	}

}
