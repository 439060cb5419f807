package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

/**
 * Read-only: there are no setters, so each field stays null unless the instance is populated from
 * outside, such as by deserialization.
 */
public class AccountDetailsResponse extends BaseResponseModel {
	private String name;              //String    user’s name
	private String phone_number;      //String    user’s phone number in E.164 format
	private String phone_number_alt;  //String    alternative phone number in E.164 format
	private String email;
	
	public String getName() {
		return name;
	}
	public String getPhone_number() {
		return phone_number;
	}
	public String getPhone_number_alt() {
		return phone_number_alt;
	}
	public String getEmail() {
		return email;
	}
}
