/*
 * Upgrade prompt whose positive button opens a web page whose URL the session builds from an
 * endpoint chosen in build. A notification event with a push payload uses the push body as the
 * message and the push endpoint, or "account" when the push has none. Any other case keeps
 * "android-upgrade". The page opens only when SkinManager.enableResellerSkin returns false.
 * Pausing clears the session's flag that an expired dialog is showing.
 */
package com.norraria.lib.fragment;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class UpgradeDialogFragment extends EventDialogFragment {
	public static String TAG = "upgrade_dialog";
	
	/**
	 * Filled in build and read by the positive button; null until build has run.
	 */
	private String mEndpoint;

	public static void show(FragmentActivity activity, String title, String message, String positiveButton, String negativeButton, BusEvent event) {
		UpgradeDialogFragment frag = new UpgradeDialogFragment(title, message, positiveButton, negativeButton, event);
		frag.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * For the framework alone, after the process was killed; see EventDialogFragment.
	 */
	public UpgradeDialogFragment() {
		this(null, null, null, null, null);
	}

	public UpgradeDialogFragment(String title, String message, String positiveButton, String negativeButton, BusEvent event) {
		super(title, message, positiveButton, negativeButton, event, false);
	}
	
	public UpgradeDialogFragment(String title, String message, String positiveButton, String negativeButton, int requestCode, BusEvent event) {
		super(title, message, positiveButton, negativeButton, requestCode, event, false);
	}
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		super.build(builder);
		// Kept for events without a push payload, for OutOfSpace events and when no event is set.
		String endpoint = "android-upgrade";
		
		if (getSourceEvent() != null) {
			if (getSourceEvent().getEventType() == BusEvent.BusEventType.Notification) {
				// For example, a notification whose push has a body but no endpoint shows that
				// body and uses "account".
				if (getSourceEvent().getPush() != null) {
					if (getSourceEvent().getPush().getBody() != null) {
						builder.setMessage(getSourceEvent().getPush().getBody());
					}
					if (getSourceEvent().getPush().getEndpoint() != null) {
						endpoint = getSourceEvent().getPush().getEndpoint();
					}
					else {
						endpoint =  "account";
					}
				}
			}
			else if (getSourceEvent().getEventType() == BusEvent.BusEventType.OutOfSpace) {
				// do nothing
			}
		}
		
		mEndpoint = endpoint;
		return builder;
	}

	@Override
	public void onCancelled(int requestCode) {
		super.onCancelled(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (!SkinManager.enableResellerSkin(getActivity())) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(WebSession.getInstance().generateEndpointUrl(mEndpoint)));
			startActivity(i);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ALog.out();
		// Clears the session's flag that an expired-account dialog is showing.
		WebSession.getInstance().setDisplayingExpiredDialog(false);
	}
}
