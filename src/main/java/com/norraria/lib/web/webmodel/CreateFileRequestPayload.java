/*
 * Wraps one file as the only element of the files list, with dataset and device_id beside it at
 * the top level. The list is created in the field initializer, which runs before the constructor
 * body, so the add call never meets a null list.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * file/store for one uploaded file; its entry carries the ikey the answer is matched on.
 */
public class CreateFileRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private List<CreateFile> files = new ArrayList<CreateFile>();
	private String dataset;
	private String device_id;

	public CreateFileRequestPayload(String datakey, String filename, String parent_id, long size,
			String dataset, String device_id) {
		// Reuses the DeleteFileRequestPayload.IKEY_ONE constant, so an answer entry whose ikey
		// equals that constant belongs to this file.
		files.add(new CreateFile(DeleteFileRequestPayload.IKEY_ONE, datakey, filename, parent_id, size));
		this.dataset = dataset;
		this.device_id = device_id;
	}

	/**
	 * Static nested, so it can be built and serialized without an outer instance.
	 */
	public static class CreateFile {
		private String ikey;
		private String datakey;
		private String filename;
		private String parent_id;
		/**
		 * A long, so sizes past 2 GiB fit.
		 */
		private long size;

		public CreateFile(String ikey, String datakey, String filename, String parent_id, long size) {
			this.ikey = ikey;
			this.datakey = datakey;
			this.filename = filename;
			this.parent_id = parent_id;
			this.size = size;
		}
	}
}
