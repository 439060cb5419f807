/*
 * Mirrors the nesting of the answer: the partner's top-level fields, then app, then android inside
 * it holding the skin strings. Each level is null when its key is absent, so reaching the logo
 * means checking getApp() and then getAndroid() for null first.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

/**
 * A partner's branding: names and contact, and the Android app's icon, logo and background colour.
 */
public class ResellerSkinFlowResponse extends BaseResponseModel {
	public static class AppSkin {
		public static class AndroidSkin {
			private String icon_url;
			private String logo_url;
			/**
			 * Kept as a string; no colour is parsed here.
			 */
			private String bg_color;

			public String getIcon_url() {
				return icon_url;
			}
			public String getLogo_url() {
				return logo_url;
			}
			public String getBg_color() {
				return bg_color;
			}
		}

		private AndroidSkin android;

		public AndroidSkin getAndroid() {
			return android;
		}
	}

	private String brand_name;
	private String partner_type;
	private String domain;
	private String support_email;
	private AppSkin app;

	public String getBrand_name() {
		return brand_name;
	}
	public String getPartner_type() {
		return partner_type;
	}
	public String getDomain() {
		return domain;
	}
	public String getSupport_email() {
		return support_email;
	}
	public AppSkin getApp() {
		return app;
	}
}
