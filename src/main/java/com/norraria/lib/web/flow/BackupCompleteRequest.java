/*
 * Reports the end of a backup to "backup/state" with a signed request. Success clears the backup
 * ID held on the WebSession singleton and calls completedBackup(true). Failure calls
 * completedBackup(false) and then hands off to the parent for auth handling.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.util.ALog;

public class BackupCompleteRequest extends AuthenticatedFlowRequest {

    public BackupCompleteRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        ALog.out(element.toString());
        // The ID is cleared on any successful response without reading the body, and on the shared
        // instance rather than the session passed in.
        WebSession.getInstance().setBackupID(null);
        if (listener != null) {
            listener.completedBackup(true);
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            listener.completedBackup(false);
        }
        return super.handleResponseFailed(statusCode, message, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "backup/state";
    }
}
