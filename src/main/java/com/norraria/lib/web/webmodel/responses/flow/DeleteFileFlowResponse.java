/*
 * Splits delete results into files and folders, both lists of the same File type holding an ikey
 * and an operation_result; either list is null when its key is absent.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class DeleteFileFlowResponse extends BaseResponseModel {
	public static class File {
		private String ikey;
		private String operation_result;

		public String getIkey() {
			return ikey;
		}
		public String getOperation_result() {
			return operation_result;
		}
	}

	public List<File> getFiles() {
		return files;
	}
	public List<File> getFolders() {
		return folders;
	}

	private List<File> files;
	private List<File> folders;
}
