/*
 * Serializes a RequestWrapper's auth and payload into form POST parameters with Gson, then unwraps
 * the server's JSON reply into a success or failure callback for subclasses. prepare adds the
 * version, credentials and payload parameters before calling the parent's prepare.
 * handleSuccessString drops any text before the first brace, parses a ResponseWrapper and routes
 * it by error code. handleFailureString handles requests that failed before a usable reply
 * arrived. Subclasses supply apiMethod and the two abstract handlers, and an exclusion strategy
 * only affects serialization if it is set before prepare runs.
 */
package com.norraria.lib.web.flow;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.RequestParameter;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ResponseWrapper;
import com.norraria.util.ALog;

public abstract class BaseFlowRequest extends BaseHttpRequest {

	private RequestWrapper wrapper;

	/**
	 * Used only for serialization in prepare; null means a plain Gson with default rules.
	 */
	private ExclusionStrategy mExclusionStrategy = null;

	public ExclusionStrategy getExclusionStrategy() {
		return mExclusionStrategy;
	}

	public void setExclusionStrategy(ExclusionStrategy exclusionStrategy) {
		mExclusionStrategy = exclusionStrategy;
	}

	public BaseFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper) {
		super(sessionParent, listener, doNotHandleResponse);
		this.wrapper = wrapper;
	}

	@Override
	protected String pathExtension() {
		// not used
		return null;
	}

	@Override
	protected void prepare() {
		// With no wrapper, no parameters are added and only the parent's preparation runs.
		if (wrapper != null) {
			Gson gson;
			if (mExclusionStrategy != null) {
				gson = new GsonBuilder().addSerializationExclusionStrategy(mExclusionStrategy).create();
			} else {
				gson = new Gson();

			}
			// Auth and payload are serialized to two separate JSON strings, so the server receives
			// them as two form fields rather than one document.
			String credentials = gson.toJson(wrapper.getAuth());
			String payload = gson.toJson(wrapper.getPayload());
			ALog.out(payload);

			addPostParameter(new RequestParameter("version", "1.0.0"));
			addPostParameter(new RequestParameter("credentials", credentials));
			addPostParameter(new RequestParameter("payload", payload));
		}
		super.prepare();
	}

	@Override
	protected String apiMethod() {
		return null;
	}

	@Override
	public void handleRequestStart(WebServiceClientListener listener) {
		// we dont need to handle that
	}

	@Override
	public boolean handleSuccessString(String returnValue, WebServiceClientListener listener) {
		Gson gson = new Gson();
		// Trimmed first, then cut at the first '{'. For example "OK\n{...}" becomes "{...}". Text
		// with no brace at all goes to the "JSON not found" branch.
		returnValue = returnValue.trim();
		int pos = returnValue.indexOf("{");
		if (pos >= 0) {
			// skip anything received before the start of the JSON
			if (pos > 0) {
				returnValue = returnValue.substring(pos);
			}
			try {
				ResponseWrapper responseWrapper = gson.fromJson(returnValue, ResponseWrapper.class);
				// A reply counts as success only when the code is 200 and a payload is present, so
				// a 200 with a null payload is still handled as an error. If the reply has no
				// error object, the resulting exception is caught below and reported with status
				// 0.
				if (responseWrapper.getError().getCode() != 200 || responseWrapper.getPayload() == null) {
					writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis() + "]" +
							"[" + returnValue + "]");
					// Two code and message pairs trigger a session logout instead of
					// handleResponseFailed: 426 with "Unauthorized Token" and 500 with "Device
					// does not exist", with messages compared ignoring case. In these cases the
					// subclass's failure callback is not called.
					if ((responseWrapper.getError().getCode() == 426 &&
							responseWrapper.getError().getMessage().equalsIgnoreCase("Unauthorized Token")) ||
							(responseWrapper.getError().getCode() == 500 &&
									responseWrapper.getError().getMessage().equalsIgnoreCase("Device does not exist"))) {
						WebSession.getInstance().proceedWithLogout(WebSession.getSessionContext(), false, true);
					} else {
						handleResponseFailed(responseWrapper.getError().getCode(),
								responseWrapper.getError().getMessage(),
								listener, false);
					}
				} else {
					handleResponseSuccess(responseWrapper.getPayload(), listener);
				}
			} catch (JsonSyntaxException e) {
				// Parse errors and any other exception are reported with status 0 and the
				// exception message, prefixed by its kind.
				e.printStackTrace();
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[JsonSyntaxException]" + "["
						+ System.currentTimeMillis() + "][" + returnValue + "]");
				handleResponseFailed(0, "JsonSyntaxException: " + e.getMessage(), listener, false);
			} catch (Exception e) {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + e.getClass().getSimpleName() + "]" + "["
						+ System.currentTimeMillis() + "][" + returnValue + "]");
				handleResponseFailed(0, "Exception: " + e.getMessage(), listener, false);
			}
		} else {
			writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis() + "]"
					+ "[JSON not found]");
			handleResponseFailed(0, "JSON not found", listener, false);
		}
		// Returns true whatever the outcome, including failures.
		return true;
	}

	/**
	 * Each error goes both to log output and to the log file.
	 */
	private void writeErrorToLog(String s) {
		ALog.out(s);
		ALog.outToFile(s);
	}

	@Override
	public void handleFailureString(String responseBody, boolean wasCancelled, boolean isNetwork,
									WebServiceClientListener listener) {
		// Cancelled requests skip logging but still reach handleResponseFailed, with status 0 and a
		// null reason.
		if (!wasCancelled) {
			// Every path here passes the same status 0 and null reason. The response body and
			// request string only reach the log.
			if (isNetwork) {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis()
						+ "][Possible network error]");
			} else {
				writeErrorToLog("[" + getClass().getSimpleName() + "]" + "[" + System.currentTimeMillis()
						+ "]" + "[req: " + getRequestString() + "]" + "[resp: " + responseBody + "]");
			}
		}
		handleResponseFailed(0, null, listener, wasCancelled);
	}

	abstract public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener);

	abstract public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener,
												 boolean wasCancelled);
}
