/*
 * Gives one File entry per requested file, with its ikey, operation_result and its own
 * ErrorResponse. Callers match an entry to the CreateFile that sent it by comparing ikeys.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ErrorResponse;

import java.util.List;

public class CreateFileFlowResponse extends BaseResponseModel {
	public static class File {
		private String ikey;
		private String operation_result;
		private ErrorResponse error;

		public String getIkey() {
			return ikey;
		}
		public String getOperation_result() {
			return operation_result;
		}
		public ErrorResponse getError() {
			return error;
		}
	}

	public List<File> getFiles() {
		return files;
	}

	private List<File> files;
}
