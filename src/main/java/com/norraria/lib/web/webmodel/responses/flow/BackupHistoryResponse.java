/*
 * Lists backup runs, each with a state string, start and last-update times, and counts of the
 * files and folders it added. The list and its entries expose getters only.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class BackupHistoryResponse extends BaseResponseModel {
	public static class BackupObject {
		private String state;
		private Date started;
		private Date updated;
		private int added_files;
		private int added_folders;

		public String getState() {
			return state;
		}
		public Date getStarted() {
			return started;
		}
		public Date getUpdated() {
			return updated;
		}
		public int getAdded_files() {
			return added_files;
		}
		public int getAdded_folders() {
			return added_folders;
		}
	}

	public List<BackupObject> getBackups() {
		return backups;
	}

	/**
	 * Null, not empty, when the answer has no backups key.
	 */
	private List<BackupObject> backups;
}
