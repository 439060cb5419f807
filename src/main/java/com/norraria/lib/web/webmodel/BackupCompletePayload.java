package com.norraria.lib.web.webmodel;

/**
 * Request payload reporting a finished backup; a new instance already reads state "completed" at
 * 100 percent.
 */
public class BackupCompletePayload extends BaseRequestPayload{
	private static final long serialVersionUID = 1L;
	/**
	 * Preset so callers never need to set it; setState can still replace it.
	 */
	private String state="completed";
	private String backup_id;
	private int added_files;
	/**
	 * Defaults to 100 because the payload marks completion rather than progress.
	 */
	private int percent=100;
	/**
	 * @param backup_id
	 * @param added_files
	 */
	public BackupCompletePayload(String backup_id, int added_files) {
		super();
		this.backup_id = backup_id;
		this.added_files = added_files;
	}
	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * @return the backup_id
	 */
	public String getBackup_id() {
		return backup_id;
	}
	/**
	 * @param backup_id the backup_id to set
	 */
	public void setBackup_id(String backup_id) {
		this.backup_id = backup_id;
	}
	/**
	 * @return the added_files
	 */
	public int getAdded_files() {
		return added_files;
	}
	/**
	 * @param added_files the added_files to set
	 */
	public void setAdded_files(int added_files) {
		this.added_files = added_files;
	}
	/**
	 * @return the percent
	 */
	public int getPercent() {
		return percent;
	}
	/**
	 * @param percent the percent to set
	 */
	public void setPercent(int percent) {
		this.percent = percent;
	}
	
}
