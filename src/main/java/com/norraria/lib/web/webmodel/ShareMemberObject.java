/*
 * ember_key has a setter but no getter, so code can set it while only reflection reads it back.
 */
package com.norraria.lib.web.webmodel;

/**
 * A member of a share; ember_key is the key the member is held under in the share's members map.
 */
public class ShareMemberObject extends BaseResponseModel {
	private String email;
	private String ember_key;

	public String getEmail() {
		return email;
	}
	public void setEmber_key(String ember_key) {
		this.ember_key = ember_key;
	}
}
