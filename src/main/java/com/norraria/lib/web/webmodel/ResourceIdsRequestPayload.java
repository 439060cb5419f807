/*
 * Keeps the caller's list itself, not a copy, so changing that list before the payload is sent
 * changes what is sent.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

/**
 * The resources a file/thumbnail or file/details call is about.
 */
public class ResourceIdsRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private List<String> resource_ids;

	public ResourceIdsRequestPayload(List<String> resource_ids) {
		this.resource_ids = resource_ids;
	}
}
