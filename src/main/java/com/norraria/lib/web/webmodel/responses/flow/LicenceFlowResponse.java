/*
 * Describes an account's licence limits: daily upload bytes and file counts, sync space, a
 * per-upload size limit, bonus space and a list of account upgrades. The limits are plain long
 * values with get/set pairs, while the bonus space can only be read. AccountUpgrade and BonusSpace
 * are inner, non-static classes, so each instance is tied to an enclosing LicenceFlowResponse and
 * cannot be created without one.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class LicenceFlowResponse extends BaseResponseModel {
	/**
	 * Returns the stored BonusSpace as it is; it stays null until something outside this class
	 * assigns the field, since the class has no setter or initializer for it.
	 */
	public BonusSpace getBonus_space() {
		return bonus_space;
	}
	public long getUpload_size_limit() {
		return upload_size_limit;
	}
	public void setUpload_size_limit(long upload_size_limit) {
		this.upload_size_limit = upload_size_limit;
	}
	public long getSync_space() {
		return sync_space;
	}
	public void setSync_space(long sync_space) {
		this.sync_space = sync_space;
	}
	public long getDaily_upload_bytes() {
		return daily_upload_bytes;
	}

	public void setDaily_upload_bytes(long daily_upload_bytes) {
		this.daily_upload_bytes = daily_upload_bytes;
	}

	public long getDaily_upload_files() {
		return daily_upload_files;
	}

	public void setDaily_upload_files(long daily_upload_files) {
		this.daily_upload_files = daily_upload_files;
	}

	public List<AccountUpgrade> getUpgrades() {
		return upgrades;
	}

	
	public void setUpgrades(List<AccountUpgrade> upgrades) {
		this.upgrades = upgrades;
	}



	/**
	 * One upgrade entry holding an id, a type, a display text and an expiry date; each setter
	 * takes a camelCase parameter for its snake_case field.
	 */
	public class AccountUpgrade {
		public String getLicence_id() {
			return licence_id;
		}
		public void setLicence_id(String licenceId) {
			this.licence_id = licenceId;
		}
		public String getLicence_type() {
			return licence_type;
		}
		public void setLicence_type(String licenceType) {
			this.licence_type = licenceType;
		}
		public String getLicence_display() {
			return licence_display;
		}
		public void setLicence_display(String licenceDisplay) {
			this.licence_display = licenceDisplay;
		}
		public Date getExpiry_date() {
			return expiry_date;
		}
		public void setExpiry_date(Date expiryDate) {
			this.expiry_date = expiryDate;
		}
		private String licence_id;
		private String licence_type;
		private String licence_display;
		private Date expiry_date;
	}
	
	public class BonusSpace {
		public long getBackup() {
			return backup;
		}
		
		private long backup;
	}
	
	private long daily_upload_bytes;
	private long daily_upload_files;
	private long sync_space;
	private long upload_size_limit;
	private BonusSpace bonus_space; 
	
	private List<AccountUpgrade> upgrades;
}
