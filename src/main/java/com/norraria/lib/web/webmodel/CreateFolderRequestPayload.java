/*
 * Both values are stored as passed, with no check for null or empty names, and are read back only
 * when the payload is serialized.
 */
package com.norraria.lib.web.webmodel;

/**
 * folder/create: the new folder's name under its parent.
 */
public class CreateFolderRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String parent_id;
	private String name;

	public CreateFolderRequestPayload(String parent_id, String name) {
		this.parent_id = parent_id;
		this.name = name;
	}
}
