/*
 * Shows a fixed four-row list of ways to earn bonus storage, shows the backup bonus already
 * earned, and starts the matching referral action when a row is tapped. onCreate fills the list
 * from BonusListAdapter and asks the API client for account licences; gotAccountLicence stores the
 * backup bonus in mBonusSpace and redraws the label. The invite row offers contact email
 * addresses, with duplicates removed, in an autocomplete dialog and then sends an HTML invite. The
 * social row offers a Facebook or Twitter share. Share results come back through onActivityResult,
 * which asks WebSession to add a bonus and adds the granted amount to mBonusSpace before redrawing
 * the label.
 */
package com.norraria.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.AutoCompleteDialogFragment;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.util.ALog;
import com.norraria.util.ReferralHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BonusActivity extends BaseAPIActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Row positions shared by onItemClick and BonusListAdapter.getView, so both map a tap and a
	 * drawn row to the same meaning; they must stay 0 to 3 to match the adapter's fixed count of
	 * four.
	 */
	private static final int POS_INVITE = 0;
	private static final int POS_SHARE = 1;
	private static final int POS_SOCIAL = 2;
	private static final int POS_LOYALTY = 3;

	/**
	 * onActivityResult matches these codes to pick which bonus to request; the Facebook web
	 * fallback starts with code 0, so it matches neither and earns nothing.
	 */
	private static final int FB_REQUEST_CODE = 14242;
	private static final int TW_REQUEST_CODE = 14243;

	/**
	 * Bonus total shown in the label, passed to Utils.readableFileSize for display; it is replaced
	 * by the licence response and increased by each addBonus callback.
	 */
	private long mBonusSpace;

	private ListView mListView;
	private TextView mBonusText;

	public BonusActivity()
	{
		super();
		mBonusSpace = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bonus);
		mListView = findViewById(R.id.bonus_listview);

		mListView.setOnItemClickListener(this);
		BonusListAdapter adapter = new BonusListAdapter(this);
		mListView.setAdapter(adapter);

		mBonusText = findViewById(R.id.bonus_text);
		// The label stays empty until the licence response arrives and updateBonusSpaceString
		// fills it.
		mBonusText.setText(null);

		// The answer arrives later through gotAccountLicence, not as a return value.
		reloadBonusSpace();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		switch (position)
		{
			case POS_INVITE:
			{
				sendInviteEmail();

				break;
			}
			case POS_SHARE:
			{
				// This row only navigates; no bonus is requested from this screen for it.
				Intent shareIntent = new Intent(this, DrawerActivity.class);
				shareIntent.setAction("show_shares");
				startActivity(shareIntent);

				break;
			}
			case POS_SOCIAL:
			{
				String title = getString(R.string.bonus_title_social);
				// The positive button shares to Facebook and the negative one to Twitter;
				// cancelling does nothing.
				AlertDialogFragment.AlertDialogListener listener = new AlertDialogFragment.AlertDialogListener()
				{
					@Override
					public void dialogAccepted(int option)
					{
						facebookRefer();
					}

					@Override
					public void dialogNegative(int option)
					{
						twitterRefer();
					}

					@Override
					public void dialogCancelled(int option)
					{
						
					}
				};
				AlertDialogFragment.showCancellable(this, title, null, "Facebook", "Tweet", null, listener);

				break;
			}
			case POS_LOYALTY:
			{
				// The loyalty row has no tap action.
				break;
			}
		}
	}

	private void sendInviteEmail()
	{
		// Stays null below Honeycomb or when the contacts hold no email addresses, and is passed
		// to the dialog as null in those cases.
		ArrayAdapter<String> adapter = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Only the Email.DATA column is requested, so column 0 read below is the address
			// itself.
			Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
			
			if (emails != null && emails.getCount() > 0)
			{
				emails.moveToFirst();

				// Used as a set: the keys remove duplicates, so an address stored on two contacts
				// is offered once, and the values are never read.
				HashMap<String, String> emailAddresses = new HashMap<String, String>();
				do
				{
					String email = emails.getString(0);
					emailAddresses.put(email, "");

					ALog.out(email);
				}
				while (emails.moveToNext());
				emails.close();

				List<String> sortedArray = new ArrayList<String>();
				sortedArray.addAll(emailAddresses.keySet());
				Collections.sort(sortedArray);

				adapter = new ArrayAdapter<String>(this, R.layout.dialog_list_row_no_img, R.id.tv_dialog_list_row_title, sortedArray);
			}
			else if (emails != null)
			{
				// The empty cursor is closed as well as the filled one.
				emails.close();
			}
		}

		String title = getString(R.string.send_invite);
		String posButton = getString(R.string.ok);
		String negButton = getString(R.string.cancel);
		String hint = getString(R.string.please_enter_email);
		AutoCompleteDialogFragment.show(this, title, posButton, negButton, hint, adapter, new AutoCompleteDialogFragment.InputDialogListener()
		{
			@Override
			public void dialogSubmitted(String emailAddress)
			{
				// A null or empty submission shows a toast and sends nothing.
				if (emailAddress != null && emailAddress.length() > 0)
				{
					actuallySendEmail(emailAddress);
				}
				else
				{
					Toast.makeText(BonusActivity.this, R.string.please_enter_email, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void dialogCancelled()
			{

			}
		});
	}

	private void actuallySendEmail(String emailAddress)
	{
		Intent emailIntent = null;
		try
		{
			// The null branch cannot be reached from the dialog, which only calls this method with
			// a non-empty address.
			Uri uri = (emailAddress != null) ? Uri.parse("mailto:"+emailAddress) : Uri.parse("mailto:");
			emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
		}
		catch (Exception e)
		{
		}

		// If building the mailto intent threw, the exception is swallowed and no email is sent.
		if (emailIntent != null)
		{
			emailIntent.setType("text/html");

			String product_name = SkinManager.getProductName(this);

			String str_tell_friends_block_1 = getString(R.string.str_tell_friends_block_1);
			// The format arguments are the sender's account email followed by the product name
			// twice.
			String str_tell_friends_block_2 = String.format(getString(R.string.str_tell_friends_block_2), WebSession.getInstance().getEmailAddress(), product_name, product_name);
			String str_tell_friends_block_3 = getString(R.string.str_tell_friends_block_3);
			String str_tell_friends_block_4 = getString(R.string.str_tell_friends_block_4);
			String str_tell_friends_block_5 = String.format(getString(R.string.str_tell_friends_block_5), product_name);
			String str_url = SkinManager.getProductWebsite(this);

			String subject;

			if (emailAddress != null)
			{
				subject = String.format(getString(R.string.str_x_has_recommended_x), WebSession.getInstance().getEmailAddress(), SkinManager.getProductName(this));
				// The referral code is the first eight characters of Utils.md5 over the invitee
				// address followed by the user ID, so each sender and invitee pair gets its own
				// "/1gb-invite/?k=" link.
				String code = Utils.md5(emailAddress + WebSession.getInstance().getUserID()).substring(0, 8);
				str_url += "/1gb-invite/?k=" + code;
			}
			else
			{
				subject = String.format(getString(R.string.str_x_has_recommended_x), WebSession.getInstance().getEmailAddress(), SkinManager.getProductName(this));
			}
			// The six arguments fill the HTML template in this order: blocks 1 and 2, the link,
			// then blocks 3, 4 and 5.
			String message = String.format(getString(R.string.str_doctype_html_public_w3cdtd_html_401en_httpwwww3org), str_tell_friends_block_1, str_tell_friends_block_2, str_url, str_tell_friends_block_3, str_tell_friends_block_4, str_tell_friends_block_5);

			// The recipient array holds the single invitee address, or is null when there is no
			// address.
			ReferralHelper.sendEmail(this, subject, Html.fromHtml(message), (emailAddress != null) ? new String[]{emailAddress} : null);
		}
	}

	private void twitterRefer()
	{
		// For user ID 42 the link is the product website followed by "/rf/t-42".
		String link = SkinManager.getProductWebsite(this)+"/rf/t-"+WebSession.getInstance().getUserID();
		String twitterMessage = String.format("Try %s FREE, today! %s", SkinManager.getProductName(this), link);

		Intent twitter = new Intent(Intent.ACTION_SEND);
		twitter.putExtra(Intent.EXTRA_TEXT, twitterMessage);
		twitter.setType("text/plain");
		PackageManager pm = getPackageManager();
		// Only activities that can handle the plain-text ACTION_SEND as a default action are
		// listed; the loop then pins the intent to the first one whose package starts with
		// "com.twitter.android".
		List<ResolveInfo> activityList = pm.queryIntentActivities(twitter, PackageManager.MATCH_DEFAULT_ONLY);

		boolean didFindApp = false;
		for (final ResolveInfo app : activityList)
		{
			if (app.activityInfo.packageName.startsWith("com.twitter.android")) 
			{
				didFindApp = true;

				twitter.setClassName(app.activityInfo.packageName, app.activityInfo.name);

				break;
			}
		}

		// Without a matching app nothing is started and the user gets no message.
		if (didFindApp)
			startActivityForResult(twitter, TW_REQUEST_CODE);
	}

	private void facebookRefer()
	{
		// For user ID 42 the link is the product website followed by "/rf/f-42".
		String link = SkinManager.getProductWebsite(this)+"/rf/f-"+WebSession.getInstance().getUserID();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, link);

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		boolean didFindApp = false;
		for (final ResolveInfo app : activityList)
		{
			// The package name is lowercased before the prefix test, so case differences still
			// match.
			if (app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) 
			{
				didFindApp = true;

				// Restricting by package rather than by class lets the system choose the share
				// activity inside that app.
				shareIntent.setPackage(app.activityInfo.packageName);

				break;
			}
		}

		if (didFindApp)
		{
			startActivityForResult(shareIntent, FB_REQUEST_CODE);
		}
		else
		{
			// No Facebook app installed: fall back to the web sharer
			String shareUrl = "https://www.facebook.com/sharer/sharer.php?u="+link;

			Intent shareEmailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
			// Started with request code 0, so onActivityResult requests no bonus for the web
			// fallback.
			startActivityForResult(shareEmailIntent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int requestResult, Intent data)
	{
		super.onActivityResult(requestCode, requestResult, data);

		ALog.out(""+requestCode);
		ALog.out(""+requestResult);

		// The Facebook bonus (type 2) is requested for any result code, while the Twitter bonus
		// (type 3) needs RESULT_OK.
		if (FB_REQUEST_CODE == requestCode)
		{
			requestBonusSpace("Facebook post - From Android App", 2);
		}
		else if (TW_REQUEST_CODE == requestCode)
		{
			if (requestResult == RESULT_OK)
			{
				requestBonusSpace("Tweeted - From Android App", 3);
			}
		}
	}

	private void reloadBonusSpace()
	{
		getApiClient().getAccountLicences();
	}

	@Override
	public void gotAccountLicence(LicenceFlowResponse response)
	{
		super.gotAccountLicence(response);

		// When the response has no bonus space, mBonusSpace and the label keep their previous
		// values.
		if (response.getBonus_space() != null)
		{
			mBonusSpace = response.getBonus_space().getBackup();
			updateBonusSpaceString();
		}
	}

	private void updateBonusSpaceString()
	{
		// Zero or a negative total shows the not-earned text instead of a size.
		if (mBonusSpace > 0)
			mBonusText.setText(String.format(getString(R.string.space_earned), Utils.readableFileSize(mBonusSpace)));
		else
			mBonusText.setText(R.string.space_not_earned);
	}

	private void requestBonusSpace(String what, int type)
	{
		// The progress dialog is shown before the request and dismissed only inside the callback.
		final ProgressDialogFragment progress = ProgressDialogFragment.show(this, getString(R.string.loading));
		WebSession.getInstance().addBonus(type, what, new WebSession.BonusListener()
		{
			@Override
			public void addedBonus(boolean success, long bonusGB)
			{
				String size = Utils.readableFileSize(bonusGB);

				if (success)
					AlertDialogFragment.show(BonusActivity.this, getString(R.string.complete), String.format(getString(R.string.bonus_added), size), null, "OK", null, null);
				else
					AlertDialogFragment.show(BonusActivity.this, getString(R.string.error), getString(R.string.bonus_error), null, "OK", null, null);

				// Adding the returned amount here updates the label without reloading the
				// licences.
				mBonusSpace += bonusGB;
				updateBonusSpaceString();

				progress.dismiss();
			}
		});

	}

	/**
	 * Fixed four-row adapter whose content is chosen purely by position; getItem returns null and
	 * each row's ID is its position.
	 */
	private static class BonusListAdapter extends BaseAdapter
	{
		private Context mContext;

		public BonusListAdapter(Context context)
		{
			super();
			mContext = context;
		}

		@Override
		public int getCount()
		{
			// Must equal the number of POS_ constants, or onItemClick and getView would see
			// positions they do not handle.
			return 4;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			ViewHolder viewHolder = null;

			// Rows are inflated only when no recycled view is passed in, and their holder is
			// stored as the view's tag.
			if (null == rowView)
			{
				rowView = View.inflate(mContext, R.layout.row_bonus, null);
				viewHolder = new ViewHolder(
						rowView.findViewById(R.id.bonus_title),
						rowView.findViewById(R.id.bonus_subtitle),
						rowView.findViewById(R.id.bonus_amount),
						rowView.findViewById(R.id.bonus_amount_subtitle),
						rowView.findViewById(R.id.bonus_image));
				rowView.setTag(viewHolder);
			}

			// Read back from the tag for both new and recycled rows, so only one binding path
			// follows.
			viewHolder = (ViewHolder) rowView.getTag();

			// Each case sets all five views, so a recycled row never shows text or an image from
			// its previous position.
			switch (position)
			{
				case POS_INVITE:
				{
					viewHolder.image.setImageResource(R.drawable.bonus_invite);
					viewHolder.title.setText(R.string.bonus_title_invite);
					
					String subtitle = String.format(mContext.getString(R.string.bonus_subtitle_invite), SkinManager.getProductName(mContext));
					viewHolder.subtitle.setText(subtitle);
					viewHolder.amount.setText(R.string.hundred_mb);
					viewHolder.amountSubtitle.setText(R.string.per_referral);

					break;
				}
				case POS_SHARE:
				{
					viewHolder.image.setImageResource(R.drawable.bonus_share);
					viewHolder.title.setText(R.string.bonus_title_features);
					viewHolder.subtitle.setText(R.string.bonus_subtitle_features);
					viewHolder.amount.setText(R.string.fifty_mb);
					viewHolder.amountSubtitle.setText(R.string.per_feature);

					break;
				}
				case POS_SOCIAL:
				{
					viewHolder.image.setImageResource(R.drawable.bonus_message);
					viewHolder.title.setText(R.string.bonus_title_social);
					String subtitle = String.format(mContext.getString(R.string.bonus_subtitle_social), SkinManager.getProductName(mContext));
					viewHolder.subtitle.setText(subtitle);
					viewHolder.amount.setText(R.string.fifty_mb);
					viewHolder.amountSubtitle.setText(R.string.per_post);

					break;
				}
				case POS_LOYALTY:
				{
					viewHolder.image.setImageResource(R.drawable.bonus_loyalty);
					viewHolder.title.setText(R.string.bonus_title_loyalty);
					viewHolder.subtitle.setText(R.string.bonus_subtitle_loyalty);
					viewHolder.amount.setText(R.string.one_gb);
					viewHolder.amountSubtitle.setText(R.string.per_month);

					break;
				}
			}

			return rowView;
		}

		/**
		 * Caches the five child views of a row so binding avoids repeated findViewById lookups.
		 */
		private static class ViewHolder
		{
			public TextView title;
			public TextView subtitle;
			public TextView amount;
			public TextView amountSubtitle;
			public ImageView image;

			public ViewHolder(TextView title, TextView subtitle, TextView amount, TextView amountSubtitle, ImageView image)
			{
				super();

				this.title = title;
				this.subtitle = subtitle;
				this.amount = amount;
				this.amountSubtitle = amountSubtitle;
				this.image = image;
			}
		}
	}
}
