/*
 * Keeps the app's branding in the private "globalPrefs" shared preferences and answers branding
 * queries either from there or from bundled resources. The branding covers product name, partner
 * IDs, domain, support contacts, brand color, and logo and icon URLs. populateFromSkin copies a
 * server skin response into the preferences, and the two setters store partner IDs. Most getters
 * first call enableResellerSkin: when it is true they read the stored value with a resource string
 * as default, and when it is false they use the bundled resources directly. Logo and icon images
 * are read as files under FileProxy's storage root, falling back to drawables bundled with the
 * app.
 */
package com.norraria.lib.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.web.webmodel.responses.flow.ResellerSkinFlowResponse;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores information relating to the skin (appearance) of the partner interface
 * 
 *        Most functions take a Context parameter - even though they dont need
 *        it in many cases.
 * 
 */
public class SkinManager {

	// ---------------keys <start>-------------------------

	private static final String PRODUCT_NAME = "reseller.PRODUCT_NAME";
	/**
	 * Written only by setPartnerID and read only while the reseller skin is enabled; otherwise
	 * getPartnerID ignores it.
	 */
	private static final String PARTNER_ID = "reseller.PARTNER_ID";
	// may be null.
	private static final String VENDOR_PARTNER_ID = "reseller.VENDOR_PARTNER_ID";
	/**
	 * Holds an int color parsed from the skin's background color, not a string; getBrandColor
	 * reads it with getInt.
	 */
	private static final String PRODUCT_THEME = "reseller.PRODUCT_THEME";
	private static final String PRODUCT_DOMAIN = "reseller.PRODUCT_DOMAIN";
	private static final String PRODUCT_EMAIL = "reseller.PRODUCT_EMAIL";
	private static final String PRODUCT_WEBSITE = "reseller.PRODUCT_WEBSITE";
	private static final String PRODUCT_SUPPORT_SITE = "reseller.PRODUCT_SUPPORT_SITE";

	/**
	 * Unlike the other skin keys, this one is stored even when the reseller skin is disabled, so
	 * isCoBranded works in either mode.
	 */
	private static final String PARTNER_TYPE = "reseller.PARTNER_TYPE";

	/**
	 * Both URL keys are written only while the reseller skin is enabled, and their getters return
	 * null when it is not.
	 */
	private static final String LOGO_URL = "reseller.LOGO_URL";
	private static final String ICON_URL = "reseller.ICON_URL";

	// ---------------- keys <end> ------------------------

	public static boolean enableResellerSkin(Context context) {
		// Demo mode always wins and disables skinning, and a null context also yields false; only
		// otherwise does the dynamic_partner_id resource decide.
		boolean result = false;
		if (GridApplication.currentApp().isDemoMode()) {
			result = false;
		} else if (context != null) {
			result = context.getResources().getBoolean(R.bool.dynamic_partner_id);
		}
		return result;
	}

	public static boolean enableSignup(Context context) {
		// Defaults to true when no context is given; otherwise the enable_signup resource decides.
		boolean result = true;

		if (context != null) {
			result = context.getResources().getBoolean(R.bool.enable_signup);
		}

		return result;
	}

	public static boolean enableInAppUpgrade(Context context) {
		// Same pattern as enableSignup: true for a null context, else the enable_in_app_purchase
		// resource.
		boolean result = true;

		if (context != null) {
			result = context
					.getResources()
					.getBoolean(
							R.bool.enable_in_app_purchase
					);
		}

		return result;
	}

	public static void setVendorPartnerID(String value, Context context) {
		// Logs the value, then commits synchronously so a read right after this call sees it.
		ALog.out("store partnerID", value);
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(VENDOR_PARTNER_ID, value);
		editor.commit();
	}

	public static void setPartnerID(String value, Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(PARTNER_ID, value);
		editor.commit();
	}

	public static void populateFromSkin(
			ResellerSkinFlowResponse skin,
			Context context
	) {
		// One editor collects every change and a single commit at the end writes them together.
		SharedPreferences.Editor editor = getPrefs(context).edit();
		// Null fields are skipped rather than written, so a value stored by an earlier response
		// survives a partial one.
		if (skin.getPartner_type() != null) {
			editor.putString(PARTNER_TYPE, skin.getPartner_type());
		}
		// Brand name, domain, email, icon, logo and color are stored only in reseller mode;
		// partner type above is stored regardless.
		if (enableResellerSkin(context)) {

			if (skin.getBrand_name() != null) {
				editor.putString(PRODUCT_NAME, skin.getBrand_name());
			}
			if (skin.getDomain() != null) {
				editor.putString(PRODUCT_DOMAIN, skin.getDomain());
			}
			if (skin.getSupport_email() != null) {
				editor.putString(PRODUCT_EMAIL, skin.getSupport_email());
			}

			if (skin.getApp() != null && skin.getApp().getAndroid() != null) {

				ResellerSkinFlowResponse.AppSkin.AndroidSkin android = skin
						.getApp()
						.getAndroid();

				if (android.getIcon_url() != null) {
					editor.putString(ICON_URL, android.getIcon_url());
				}
				if (android.getLogo_url() != null) {
					editor.putString(LOGO_URL, android.getLogo_url());
				}
				if (android.getBg_color() != null) {
					// A string Color.parseColor rejects is dropped silently, leaving any
					// previously stored theme color in place.
					try {
						editor.putInt(PRODUCT_THEME, Color.parseColor(android.getBg_color()));
					} catch (IllegalArgumentException e) {
					}
				}
			}

		}

		editor.commit();
	}

	public static String getProductName(Context context) {
		// In reseller mode a missing stored name falls back to the product_name resource; outside
		// it the stored value is not consulted.
		if (enableResellerSkin(context)) {
			return getPrefs(context).getString(
					PRODUCT_NAME,
					context.getString(R.string.product_name)
			);
		} else {
			return context.getString(R.string.product_name);
		}
	}

	public static String getPartnerID(Context context) {
		if (enableResellerSkin(context)) {
			return getPrefs(context).getString(
					PARTNER_ID,
					context.getString(R.string.partner_id)
			);
		} else {
			return context.getString(R.string.partner_id);
		}
	}

	/**
	 * Read without checking reseller mode, and null when nothing was stored.
	 */
	public static String getVendorPartnerID(Context context) {
		return getPrefs(context).getString(
				VENDOR_PARTNER_ID,
				null
		);
	}

	public static String getProductDomain(Context context) {
		if (enableResellerSkin(context)) {
			return getPrefs(context).getString(
					PRODUCT_DOMAIN,
					context.getString(R.string.product_domain)
			);
		} else {
			return context.getString(R.string.product_domain);
		}
	}

	public static String getProductWebsite(Context context) {
		if (enableResellerSkin(context)) {
			// A stored website wins; otherwise the product_webpage template is filled with the
			// current domain as its only argument, which itself follows the reseller rules of
			// getProductDomain.
			String website = getPrefs(context).getString(PRODUCT_WEBSITE, null);
			if (website == null) {
				website = String.format(
						context.getString(R.string.product_webpage),
						getProductDomain(context)
				);
			}
			return website;
		} else {
			return String.format(
					context.getString(R.string.product_webpage),
					getProductDomain(context)
			);
		}
	}

	public static String getLogoUrl(Context context) {
		if (enableResellerSkin(context)) {
			return getPrefs(context).getString(LOGO_URL, null);
		}
		return null;
	}

	public static String getPartnerType(Context context) {
		return getPrefs(context).getString(PARTNER_TYPE, null);
	}

	public static String getIconUrl(Context context) {
		if (enableResellerSkin(context)) {
			return getPrefs(context).getString(ICON_URL, null);
		}
		return null;
	}

	public static String getLogoPath(Context context) {
		// Builds the path by appending "/logo.png" to the absolute path of the storage root.
		return FileProxy.getStorageRoot().getAbsolutePath() + "/logo.png";
	}

	public static String getIconPath(Context context) {
		return FileProxy.getStorageRoot().getAbsolutePath() + "/icon.png";
	}

	public static String getOldLogoPath(Context context) {
		return FileProxy.getStorageRoot().getAbsolutePath() + "/logo.png";
	}

	public static String getOldIconPath(Context context) {
		return FileProxy.getStorageRoot().getAbsolutePath() + "/icon.png";
	}

	public static String getSupportEmail(Context context) {
		// A stored email is returned in either mode; only when none is stored does the mode
		// matter: reseller mode gives null, otherwise the product_support_email template is filled
		// with the product domain.
		String email = getPrefs(context).getString(PRODUCT_EMAIL, null);
		if (email == null) {
			if (enableResellerSkin(context)) {
				return null;
			} else {
				return String.format(
						context.getString(R.string.product_support_email),
						getProductDomain(context)
				);
			}
		} else {
			return email;
		}
	}

	public static int getBrandColor(Context context) {
		// Falls back to Color.GRAY when populateFromSkin never stored a parseable color.
		return getPrefs(context).getInt(
				PRODUCT_THEME,
				Color.GRAY
		);
	}

	public static Drawable getBrandLogo(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Tries the logo path first, then the older logo path, then the bundled plain_logo
		// drawable, returning the first that loads.
		final String logoPath = SkinManager.getLogoPath(context);
		BitmapDrawable d = densityScaledDrawable(logoPath, displayMetrics);

		if (d != null) {
			return d;
		} else {
			d = densityScaledDrawable(
					SkinManager.getOldLogoPath(context),
					displayMetrics
			);
			if (d != null) {
				return d;
			} else {
				return context.getResources().getDrawable(R.drawable.plain_logo);
			}
		}
	}

	private static BitmapDrawable densityScaledDrawable(
			String path,
			DisplayMetrics displayMetrics
	) {
		// The stream is opened only so that a missing file throws FileNotFoundException and the
		// method returns null; the drawable itself is built from the path.
		FileInputStream stream = null;
		try {
			ALog.out();
			stream = new FileInputStream(path);
			BitmapDrawable  d = new BitmapDrawable(/* resources */null, path);
			// With null Resources the bitmap gets no screen density of its own, so the target
			// density is set here to scale it to the device's dpi.
			d.setTargetDensity(displayMetrics.densityDpi);
			return d;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The probe stream is closed on every path, including after the early return inside
			// try; a close failure is ignored.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {

			}
		}
	}

	public static Drawable getBrandIcon(Context context) {
		// createFromPath returns null when the file is missing or cannot be decoded, which sends
		// the call to the ic_launcher fallback.
		Drawable d = Drawable.createFromPath(
				SkinManager.getIconPath(context)
		);

		if (d != null) {
			return d;
		} else {
			return context.getResources().getDrawable(R.drawable.ic_launcher);
		}
	}

	public static boolean isIconDownloaded(Context context) {
		// Counts the icon as downloaded if a file exists at either the current or the old icon
		// path; nothing checks that it decodes.
		boolean result = new File(
				SkinManager.getIconPath(context)
		).exists();

		if (!result) {
			result = new File(
					SkinManager.getOldIconPath(context)
			).exists();
		}
		return result;
	}

	public static boolean isLogoDownloaded(Context context) {
		boolean result = new File(
				SkinManager.getLogoPath(context)
		)
				.exists();

		if (!result) {
			result = new File(SkinManager.getOldLogoPath(context))
					.exists();
		}
		return result;
	}

	public static boolean isCoBranded(Context context) {
		// Only the exact, case-sensitive string "cobranded" counts; a missing partner type gives
		// false.
		if (getPartnerType(context) != null) {
			return getPartnerType(context).equals("cobranded");
		} else {
			return false;
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		// Every key in this class is stored in this one private preferences file.
		return context.getSharedPreferences(
				"globalPrefs",
				Context.MODE_PRIVATE
		);
	}

	public static String getSupportWebsite(Context context) {
		// Same rule as getSupportEmail: the stored site wins, reseller mode without one gives
		// null, otherwise the product_support_webpage template is filled with the domain.
		String site = getPrefs(context).getString(PRODUCT_SUPPORT_SITE, null);
		if (site == null) {
			if (enableResellerSkin(context)) {
				return null;
			} else {
				return String.format(
						context.getString(R.string.product_support_webpage),
						getProductDomain(context)
				);
			}
		} else {
			return site;
		}
	}

	public static String getPrivacyPolicy(Context context) {
		if (enableResellerSkin(context)) {
			return null;
		} else {
			return String.format(
					"http://www.%1$s/terms#privacy",
					getProductDomain(context)
			);
		}
	}
}
