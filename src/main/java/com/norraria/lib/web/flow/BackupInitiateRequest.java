/*
 * Starts a backup through "backup/initiate" with a signed request. When operation_result is
 * "success" in any letter case, the backup ID is stored on the WebSession singleton, where
 * BackupCompleteRequest later clears it. The listener then learns the outcome and the ID. HTTP
 * failures report false with null and go to the parent for auth handling.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.BackupInitiateResponse;
import com.norraria.util.ALog;

public class BackupInitiateRequest extends AuthenticatedFlowRequest {

    public BackupInitiateRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        ALog.out(element.toString());
        Gson gson = new Gson();
        BackupInitiateResponse response = gson.fromJson(element, BackupInitiateResponse.class);
        // A body that parses to null stores nothing and calls no listener method.
        if (response != null) {
            if (response.getOperation_result().equalsIgnoreCase("success")) {
                // The ID is stored before the listener is told, so it is already set when
                // initiatedBackup runs; a non-success result leaves any earlier ID untouched.
                WebSession.getInstance().setBackupID(response.getBackup_id());
            }
            if (listener != null) {
                listener.initiatedBackup(response.getOperation_result().equalsIgnoreCase("success"), response.getBackup_id());
            }
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            listener.initiatedBackup(false, null);
        }
        return super.handleResponseFailed(statusCode, message, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "backup/initiate";
    }
}
