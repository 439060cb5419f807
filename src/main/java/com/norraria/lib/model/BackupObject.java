/*
 * Holds only the time of the last backup, with a getter for it.
 */
package com.norraria.lib.model;

import java.util.Date;

/**
 * The latest backup of a device, as given to gotLastBackupInfo.
 */
public class BackupObject {
	private Date updated;

	public Date getUpdated() {
		return updated;
	}
}
