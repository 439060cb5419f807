/*
 * Renders an account settings screen that shows account details, storage use, cache size, passcode
 * state and camera-roll backup options, and lets the user edit email, name, phone, mobile number
 * and password. onCreate binds the views, hides rows according to skin and session state, and
 * sends four API requests. Their answers come back through the got* callbacks into mUsage,
 * mLicence and mDeviceLicence, and populateUsage draws the usage rows only once all three are
 * present. A broadcast receiver, registered in onResume and unregistered in onPause, keeps the
 * upgrade row's label current. Each profile edit goes through handleAccountUpdate, which uses its
 * own web client and listener.
 */
package com.norraria.lib.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListenerImpl;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.AccountDetailsResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import java.util.List;

/**
 * Serves as the click listener for every row and button in the layout and as the checked-change
 * listener for both sync checkboxes, branching on the view id in each case.
 */
public class Settings extends BaseAPIActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Item ids for the two overflow entries added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_LOGOUT = 0;
    private static final int MENU_ITEM_BONUS = 1;
    /**
     * Request code passed to requestPermissions when camera-roll backup is switched on; it returns
     * through onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;

    private TypedTextView tvSpaceUsed;
    private TypedTextView tvBackupSpaceUsed;
    private TypedTextView tvCacheSpace;
    private TypedTextView tvVersion;
    private TypedTextView tvEmail;
    private TypedTextView tvName;
    private TypedTextView tvPhone;
    private TypedTextView tvMobile;
    private TypedTextView tvPassword;
    private TypedTextView tvRate;
    private TypedTextView tvUpgrade;
    private CheckBox cbEnableCamRoll;
    private CheckBox cbWifiOnly;

    /**
     * These stay null until their API responses arrive. populateUsage reads all three and does
     * nothing while any one of them is missing.
     */
    private UsageFlowResponse mUsage;
    private LicenceFlowResponse mLicence;
    private DeviceLicenceFlowResponse mDeviceLicence;

    private TypedTextView tvPasscode;

    /**
     * Picks which argument slot of updateAccount carries the new value in handleAccountUpdate;
     * each constant maps to exactly one slot.
     */
    private enum UpdateType {
        Email,
        Name,
        Password,
        Phone,
        Mobile;
    }

    /**
     * Refreshes the upgrade label whenever the session broadcasts a licence change. It is active
     * only between onResume and onPause.
     */
    private BroadcastReceiver licenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.norraria.lib.web.websession.licence.change")) {
                // Guards against a broadcast that arrives before onCreate has looked up the
                // upgrade row.
                if (tvUpgrade != null) {
                    populateMyAccountButton();
                }
            }

        }
    };

    /**
     * Chooses the label in the same order as the upgrade click handler chooses its URL path. An
     * expired licence wins first ("renew"), then an unlimited device licence ("view"), and
     * otherwise "upgrade". mDeviceLicence is null until gotDeviceLicence runs, so early calls can
     * only produce renew or upgrade.
     */
    private void populateMyAccountButton() {
        if (WebSession.getInstance().isLicenceExpired()) {
            tvUpgrade.setText(R.string.renew_my_account);
        } else if (mDeviceLicence != null && mDeviceLicence.isUnlimited()) {
            tvUpgrade.setText(R.string.view_my_account);
        } else {
            tvUpgrade.setText(R.string.upgrade_my_account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvEmail = findViewById(R.id.tv_settings_email);
        tvName = findViewById(R.id.tv_settings_name);
        tvPassword = findViewById(R.id.tv_settings_password);
        tvPhone = findViewById(R.id.tv_settings_phone);
        tvMobile = findViewById(R.id.tv_settings_mobile);
        tvSpaceUsed = findViewById(R.id.tv_settings_space);
        tvBackupSpaceUsed = findViewById(R.id.tv_settings_backup_space);
        tvVersion = findViewById(R.id.tv_settings_version);
        tvCacheSpace = findViewById(R.id.tv_settings_cache_space);
        tvPasscode = findViewById(R.id.tv_passcode_status);
        tvRate = findViewById(R.id.rate_label);

        // The powered-by text from the session is shown here; gotDeviceLicence may later replace
        // it with the device licence's value.
        if (SkinManager.isCoBranded(this) && WebSession.getInstance().getPoweredBy() != null) {
            TypedTextView tvPoweredBy = findViewById(R.id.tv_powered_by);
            tvPoweredBy.setText(WebSession.getInstance().getPoweredBy());
            tvPoweredBy.setVisibility(View.VISIBLE);
        }

        // For this partner id a billing contact line is shown, with the billing address inside it
        // tinted in the action bar colour.
        if (SkinManager.getPartnerID(this).equals("5")) {
            TextView tvBilling = findViewById(R.id.tv_billing_contact);
            tvBilling.setVisibility(View.VISIBLE);

            // The billing_enquiries string must contain the literal address. Otherwise indexOf
            // returns -1, and setSpan is handed a negative start.
            int startPos = getString(R.string.billing_enquiries).indexOf("billing@vendor.example");
            final int length = "billing@vendor.example".length();
            SpannableString str = new SpannableString(getString(R.string.billing_enquiries));
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action_bar_color)), startPos, startPos+length, 0);
            tvBilling.setText(str);
        }

        if (!WebSession.getInstance().supportsInAppUpgrade()) {
            findViewById(R.id.ll_settings_upgrade).setVisibility(View.GONE);
        }
        if (WebSession.getInstance().hasErrorLog()) {
            findViewById(R.id.ll_settings_send_log).setVisibility(View.VISIBLE);
        }
        // The rate row is hidden on the BlackBerry runtime and under reseller skins. Elsewhere its
        // label is built by formatting the product name into rate_s.
        if(WebServiceClient.isBlackberryAndroidRuntime() || SkinManager.enableResellerSkin(this))
            findViewById(R.id.ll_settings_rate).setVisibility(View.GONE);
        else {
            findViewById(R.id.ll_settings_rate).setVisibility(View.VISIBLE);
            String prodName = getString(R.string.product_name);
            String rateLabel = String.format(getString(R.string.rate_s), prodName);
            tvRate.setText(rateLabel);
        }
        // The updates row is always hidden here, so its click branch in onClick is not reachable
        // from this layout state.
        findViewById(R.id.ll_settings_updates).setVisibility(View.GONE);
        if (SkinManager.getSupportWebsite(this) == null)
            findViewById(R.id.ll_settings_support_site).setVisibility(View.GONE);
        String email = SkinManager.getSupportEmail(this);
        // A null or empty support email hides the feedback row; onClick and sendLogs repeat the
        // same check before building an email.
        if (email == null || email.length() == 0)
            findViewById(R.id.ll_settings_feedback).setVisibility(View.GONE);

        TypedTextView prodSupportLabel = findViewById(R.id.settings_support_label);
        prodSupportLabel.setText(String.format(getString(R.string.prod_support), SkinManager.getProductName(this)));

        tvUpgrade = findViewById(R.id.tv_upgrade_row);

        cbEnableCamRoll = findViewById(R.id.cb_camera_sync);
        cbWifiOnly = findViewById(R.id.cb_wifi_sync);

        // The version name comes from the installed package info. A lookup failure only prints the
        // stack trace and leaves the label at its layout default.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // These are placeholders until gotAccountDetails arrives: the session's cached email, and
        // a fixed mask because the real password is never shown.
        tvEmail.setText(WebSession.getInstance().getEmailAddress());
        tvPassword.setText("********");

        // The cache size is measured once here; clearing the cache later sets the label directly
        // to zero instead of measuring again.
        tvCacheSpace.setText(Utils.readableFileSize(FileProxy.dirSize(FileProxy.getCacheRoot())));

        // The saved state is applied before the listeners are attached, so that these setChecked
        // calls do not fire onCheckedChanged and write back to the session.
        cbEnableCamRoll.setChecked(WebSession.getInstance().shouldBackupCameraRoll());
        cbWifiOnly.setChecked(WebSession.getInstance().wifiSyncOnly());
        // Wi-Fi-only is meaningful only while camera-roll backup is on, so it is enabled to match;
        // onCheckedChanged keeps the two in step after this.
        cbWifiOnly.setEnabled(cbEnableCamRoll.isChecked());
        cbEnableCamRoll.setOnCheckedChangeListener(this);
        cbWifiOnly.setOnCheckedChangeListener(this);

        // These requests are asynchronous. Each answer lands in gotUsage, gotDeviceLicence,
        // gotAccountLicence or gotAccountDetails, in any order.
        getApiClient().getDeviceUsage(null);
        getApiClient().getDeviceLicences(null);
        getApiClient().getAccountLicences();
        getApiClient().getAccountDetails();
        WebSession.getInstance().updateLicenceInfo();

        // At this point mDeviceLicence is still null, so the label reflects only whether the
        // licence has expired until the device licence arrives.
        populateMyAccountButton();

    }

    @Override
    public void gotAccountDetails(AccountDetailsResponse account, boolean success){

        if(success && account != null){
            tvName.setText(account.getName());
            tvPhone.setText(account.getPhone_number());
            tvMobile.setText(account.getPhone_number_alt());
            tvEmail.setText(account.getEmail());
            WebSession.getInstance().setEmailAddress(account.getEmail());
        }
    }
    
    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) {
        super.gotUsage(device, usage);
        
        mUsage = usage;
        populateUsage();
    }

    @Override
    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licence) {
        mDeviceLicence = licence;

        if(SkinManager.isCoBranded(this) && mDeviceLicence != null && mDeviceLicence.getPowered_by() != null) {
            TypedTextView tvPoweredBy = findViewById(R.id.tv_powered_by);
            tvPoweredBy.setText(mDeviceLicence.getPowered_by());
            tvPoweredBy.setVisibility(View.VISIBLE);
        }

        populateUsage();
        
        if (tvUpgrade != null) {
            populateMyAccountButton();
        }
    }
    
    @Override
    public void gotAccountLicence(LicenceFlowResponse licence) {
        super.gotAccountLicence(licence);
        
        mLicence = licence;
        populateUsage();
    }
    
    /**
     * Called from all three response callbacks. Whichever response arrives last performs the
     * actual rendering, so arrival order does not matter.
     */
    private void populateUsage() {
        if (mUsage == null || mLicence == null || mDeviceLicence == null)
            return;
        
        // The sync share is bytes stored divided by sync space, computed in float. For example,
        // 512 MiB stored of 2 GiB gives 0.25, which is formatted as 25 through x_of_y. Zero stored
        // with zero space gives 0/0 = NaN, shown as unavailable.
        float sync = (float) mUsage.getSync_bytes_stored() / (float) mLicence.getSync_space();
        if (Float.isNaN(sync))
            tvSpaceUsed.setText(R.string.unavailable);
        else
            tvSpaceUsed.setText(String.format(getString(R.string.x_of_y), sync*100.0f, Utils.readableFileSize(mLicence.getSync_space())));
        
        // An unlimited device licence has no meaningful percentage, so the row pairs the readable
        // backup bytes with the "unlimited" string.
        if (mDeviceLicence.isUnlimited()) {
            tvBackupSpaceUsed.setText(String.format(getString(R.string.x_of_y_str), Utils.readableFileSize(mUsage.getBackup_bytes_stored()), getString(R.string.unlimited)));
        } else {
            // The used share is (allocated - remaining) / allocated. For example, 10 GB allocated
            // with 4 GB remaining gives 6/10 = 0.6, shown as 60 of the readable allocation. Zero
            // allocated with zero remaining gives NaN and the unavailable text.
            float backup = (float) ((float)mDeviceLicence.getSpace_allocated() - mDeviceLicence.getSpace_remaining()) / (float) mDeviceLicence.getSpace_allocated();
            if (Float.isNaN(backup))
                tvBackupSpaceUsed.setText(R.string.unavailable);
            else
                tvBackupSpaceUsed.setText(String.format(getString(R.string.x_of_y), backup*100.0f, Utils.readableFileSize(mDeviceLicence.getSpace_allocated())));
        }
    }

    /**
     * Passcode state can change in the passcode screens launched from onClick, so its label is
     * refreshed on every resume rather than once in onCreate.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Registration here pairs with unregisterReceiver in onPause. Each resume must be matched
        // by a pause, or the second call would unregister a receiver that is not registered.
        registerReceiver(licenceReceiver, new IntentFilter("com.norraria.lib.web.websession.licence.change"));

        if (WebSession.getInstance().passcodeEnabled())
            tvPasscode.setText(R.string.enabled);
        else
            tvPasscode.setText(R.string.disabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(licenceReceiver);
    }
    
    /**
     * Both entries are added with SHOW_AS_ACTION_NEVER, so they appear only in the overflow menu,
     * after whatever items the base class adds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuItem logout = menu.add(0, MENU_ITEM_LOGOUT, 0, getString(R.string.logout));
        MenuItemCompat.setShowAsAction(logout, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItem bonus = menu.add(0, MENU_ITEM_BONUS, 0, getString(R.string.bonus_space));
        MenuItemCompat.setShowAsAction(bonus, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout breaks out and still falls through to the base handler. Bonus and home return
        // true and stop there. The home button opens the drawer activity with CLEAR_TOP, so an
        // existing instance is brought forward with the activities above it cleared.
        switch (item.getItemId()) {
            case MENU_ITEM_LOGOUT:
                WebSession.getInstance().logout(this, false);
                break;
            case MENU_ITEM_BONUS:
                startActivity(new Intent(this, BonusActivity.class));
                return true;
            case android.R.id.home:
                Intent home = new Intent(this, DrawerActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the branches below act only on ids that this
        // screen owns.
        super.onClick(v);

        if (v.getId() == R.id.btn_settings_clear_cache) {
            // The engine's cache is cleared, and the label is set to zero bytes without measuring
            // the cache directory again.
            DataEngine.getEngine().clearCache();
            tvCacheSpace.setText(Utils.readableFileSize(0L));
        }
        else if (v.getId() == R.id.ll_settings_feedback)
        {
            ALog.out();
            String email = SkinManager.getSupportEmail(this);
            if (email == null || email.length() == 0)
                return;

            // Sends to the support email with a feedback subject. The mailto URI with SENDTO
            // limits the chooser to email apps.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {SkinManager.getSupportEmail(this)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback));
            startActivity(emailIntent);
        }
        else if (v.getId() == R.id.ll_settings_passcode)
        {
            ALog.out();
            // With a passcode set, the user must first pass the passcode screen. Request code 10
            // is sent both as an extra and as the request code, so its result is matched in
            // onActivityResult. Without a passcode, the set-passcode screen opens with no result
            // expected.
            if (WebSession.getInstance().passcodeEnabled())
            {
                Intent passcode = new Intent(getApplicationContext(), PasscodeActivity.class);
                passcode.putExtra("request-sent", 10);
                startActivityForResult(passcode, 10);
            }
            else
            {
                Intent passcode = new Intent(getApplicationContext(), PasscodeSetActivity.class);
                startActivity(passcode);
            }
        }
        else if (v.getId() == R.id.ll_settings_support_site) {
            String supportSite = SkinManager.getSupportWebsite(this);
            if (supportSite == null)
                return;

            Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
            websiteIntent.setData(Uri.parse(supportSite));
            startActivity(websiteIntent);
        }
        else if (v.getId() == R.id.ll_privacy_policy) {
            // This branch uses the skin's privacy-policy URL; a null URL makes the click do
            // nothing.
            String supportSite = SkinManager.getPrivacyPolicy(this);
            if (supportSite == null)
                return;

            Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
            websiteIntent.setData(Uri.parse(supportSite));
            startActivity(websiteIntent);
        }
        else if (v.getId() == R.id.ll_settings_updates) {
            if(SkinManager.enableResellerSkin(this)) {
                return;
            }
            getApiClient().getApplicationVersion();
        }
        else if (v.getId() == R.id.ll_settings_rate) {
            rateApp();
        }
        else if (v.getId() == R.id.ll_settings_send_log)
        {
            sendLogs();
        }
        else if (v.getId() == R.id.ll_settings_upgrade)
        {
            // The URL path follows the same rule as populateMyAccountButton. An expired licence or
            // a licence that is not unlimited goes to "android-upgrade", and only an active
            // unlimited device licence goes to "account". The session turns the path into a full
            // endpoint URL.
            String upgradePath = "android-upgrade";

            if (!WebSession.getInstance().isLicenceExpired() && mDeviceLicence != null && mDeviceLicence.isUnlimited())
                upgradePath = "account";

            Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
            upgradeIntent.setData(Uri.parse(WebSession.getInstance().generateEndpointUrl(upgradePath)));
            startActivity(upgradeIntent);
        }
        else if (v.getId() == R.id.ll_settings_billing)
        {
            Intent intent = new Intent();
            intent.setClass(this, BillingActivity.class);
            startActivity(intent);
        }
        else if (v.getId() == R.id.email_edit_button)
        {
            // Each field has three ids: the edit button shows its inline editor, cancel hides it,
            // and ok submits its text through handleAccountUpdate. handleAccountUpdate hides the
            // editor again only after a successful update.
            findViewById(R.id.email_edit).setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.email_edit_cancel)
        {
            findViewById(R.id.email_edit).setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.email_edit_ok)
        {
            handleAccountUpdate(UpdateType.Email,
                                ((EditText)findViewById(R.id.email_edit_text)).getText(),
                                findViewById(R.id.tv_settings_email),
                                findViewById(R.id.email_edit));
        }
        else if (v.getId() == R.id.name_edit_button)
        {
            findViewById(R.id.name_edit).setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.name_edit_cancel)
        {
            findViewById(R.id.name_edit).setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.name_edit_ok)
        {
            handleAccountUpdate(UpdateType.Name,
                                ((EditText)findViewById(R.id.name_edit_text)).getText(),
                                findViewById(R.id.tv_settings_name),
                                findViewById(R.id.name_edit));
        }
        else if (v.getId() == R.id.phone_edit_button)
        {
            findViewById(R.id.phone_edit).setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.phone_edit_cancel)
        {
            findViewById(R.id.phone_edit).setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.phone_edit_ok)
        {
            handleAccountUpdate(UpdateType.Phone,
                                ((EditText)findViewById(R.id.phone_edit_text)).getText(),
                                findViewById(R.id.tv_settings_phone),
                                findViewById(R.id.phone_edit));
        }
        else if (v.getId() == R.id.mobile_edit_button)
        {
            findViewById(R.id.mobile_edit).setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.mobile_edit_cancel)
        {
            findViewById(R.id.mobile_edit).setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.mobile_edit_ok)
        {
            handleAccountUpdate(UpdateType.Mobile,
                                ((EditText)findViewById(R.id.mobile_edit_text)).getText(),
                                findViewById(R.id.tv_settings_mobile),
                                findViewById(R.id.mobile_edit));
        }
        else if (v.getId() == R.id.password_edit_button)
        {
            findViewById(R.id.password_edit).setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.password_edit_cancel)
        {
            findViewById(R.id.password_edit).setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.password_edit_ok)
        {
            // The old, new and confirmation fields are read as Editables; each may be null if its
            // field holds no text buffer.
            Editable old = ((EditText)findViewById(R.id.password_edit_text)).getText();
            Editable newPassword = ((EditText)findViewById(R.id.password_edit_text_new)).getText();
            Editable confirm = ((EditText)findViewById(R.id.password_edit_text_confirm)).getText();

            // The new and confirmation values must match exactly as strings; any mismatch, or a
            // null in either, shows the mismatch alert and sends nothing.
            if (newPassword == null ||
                confirm == null ||
                !(newPassword.toString().equals(confirm.toString())))
            {
                AlertDialogFragment.show(Settings.this,
                                         getString(R.string.error),
                                         getString(R.string.password_mismatch),
                                         getString(R.string.ok),
                                         null,
                                         null,
                                         null);
            }
            else if (old != null)
            {
                WebSession.getInstance().verifyUserCredentials(old.toString(),
                                                               new WebSession.AuthCheckListener() {
                                                                   @Override
                                                                   public void authConfirm(boolean success) {
                                                                       if (success) {
                                                                           // The new-password field is read again when the
                                                                           // check returns, so text typed while the check was
                                                                           // pending is what gets submitted.
                                                                           handleAccountUpdate(UpdateType.Password,
                                                                                               ((EditText)findViewById(R.id.password_edit_text_new)).getText(),
                                                                                               (TextView)findViewById(R.id.tv_settings_password),
                                                                                               findViewById(R.id.password_edit));
                                                                       }
                                                                       else {
                                                                           AlertDialogFragment.show(Settings.this,
                                                                                                    getString(R.string.error),
                                                                                                    getString(R.string.invalid_password),
                                                                                                    getString(R.string.ok),
                                                                                                    null,
                                                                                                    null,
                                                                                                    null);
                                                                       }
                                                                   }});

            }
        }
        else if (v.getId() == R.id.tv_billing_contact)
        {
            // Any failure to start the mail app, such as no app handling mailto, is swallowed, so
            // the tap simply does nothing. The subject carries the session's user id.
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
                                           Uri.parse("mailto:billing@vendor.example"));
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("Billing Inquiry, UserID: %s", WebSession.getInstance().getUserID()));
                startActivity(intent);
            } catch (Exception e) {}
        }
    }

    /**
     * These listener callbacks are not used on this screen, so their bodies are empty.
     */
    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) { }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) { }

    @Override
    public void removedShare(boolean success, ShareObject share) { }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

            // Every request code is handed to the session unchanged, including
            // STORAGE_PERMISSION_REQUEST from onCheckedChanged.
            WebSession.getInstance().handleStoragePermissionResult(requestCode, permissions, grantResults, this);

    }

    /**
     * Empty or null input shows an invalid-input alert and sends nothing. Otherwise a progress
     * dialog is shown, and a separate client whose listener is only this update's callback sends
     * the change. The result therefore does not reach the activity's shared API client listener.
     */
    private void handleAccountUpdate(final UpdateType type,
                                     final Editable newValue,
                                     final TextView valueLabel,
                                     final View view) {
        if (newValue == null || TextUtils.isEmpty(newValue.toString())) {
            AlertDialogFragment.show(this,
                                     getString(R.string.error),
                                     getString(R.string.invalid_input),
                                     getString(R.string.ok),
                                     null,
                                     null,
                                     null);
        }
        else {
            final ProgressDialogFragment dialog = ProgressDialogFragment.show(this, null);

            final String value = newValue.toString();
            WebServiceClient client = new WebServiceClient(WebSession.getInstance());
            client.setListener(new WebServiceClientListenerImpl(){
                @Override
                public void updatedAccount(boolean success){
                    // The dialog is dismissed whatever the outcome. On success, an email change
                    // also updates the session's cached address. The password label keeps its
                    // mask, and the inline editor is hidden. On failure the editor stays open with
                    // its text for a retry.
                    dialog.dismiss();
                    if(success){
                        // Update the ui
                        if(type == UpdateType.Email){
                            WebSession.getInstance().setEmailAddress(value);
                        }
                        if (type != UpdateType.Password)
                            valueLabel.setText(value);
                        view.setVisibility(View.GONE);
                    }
                    else{
                        AlertDialogFragment.show(Settings.this,
                                getString(R.string.error),
                                getString(R.string.there_was_an_error_with_the_request_please_try_again_),
                                getString(R.string.ok),
                                null,
                                null,
                                null);
                    }
                }
            });

            // updateAccount takes positional arguments in the order email, password, name, phone,
            // mobile. Only the chosen slot carries the value, for example a Phone update sends
            // (null, null, null, value, null).
            switch (type) {
                case Email:
                    client.updateAccount(value, null, null, null, null);
                    break;
                case Password:
                    client.updateAccount(null, value, null, null, null);
                    break;
                case Name:
                    client.updateAccount(null, null, value, null, null);
                    break;
                case Phone:
                    client.updateAccount(null, null, null, value, null);
                    break;
                case Mobile:
                    client.updateAccount(null, null, null, null, value);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);

        // Only result code 11 from the passcode screen launched with request 10 clears the stored
        // passcode; the label is refreshed by onResume when the screen returns.
        if (request == 10 && result == 11)
        {
            WebSession.getInstance().storePassCode(null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cb_camera_sync) {
            // Without the storage permission it is asked for, and the backup waits for it:
            // onRequestPermissionsResult starts it once granted.
            boolean storage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // The session is told the new choice and whether read-storage permission is already
            // granted. Both storage permissions are requested only when backup is being switched
            // on without that grant.
            WebSession.getInstance().setShouldBackupCameraRoll(isChecked, storage);
            if (isChecked && !storage) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST);
            }
            // Turning camera-roll backup off greys out Wi-Fi-only but leaves its stored value as
            // it was.
            cbWifiOnly.setEnabled(isChecked);
        }
        else if (buttonView.getId() == R.id.cb_wifi_sync) {
            // The Wi-Fi-only preference is stored in the session as soon as the box is toggled.
            WebSession.getInstance().setWifiSyncOnly(isChecked);
        }
    }

    /**
     * Kindle devices are sent to the Amazon store URI. Everywhere else the Play Store URI is used,
     * and only if some activity resolves it; otherwise the tap has no effect.
     */
    private void rateApp()
    {
        if (WebServiceClient.isKindleDevice()) {
            Uri uri = Uri.parse("amzn://apps/android?p=" + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } else {
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);

            ALog.out();
            //check whether Google Play store is installed or not:
            if (getPackageManager().queryIntentActivities(gotoMarket, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(gotoMarket);
            }
        }
    }

    /**
     * Returns without action when no support email is configured. Otherwise it builds a mailto
     * email whose subject is error_log_user formatted with the user id, and attaches the log file
     * as a file URI in EXTRA_STREAM.
     */
    private void sendLogs()
    {
        String support = SkinManager.getSupportEmail(this);
        if (support == null || support.length() == 0)
            return;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {SkinManager.getSupportEmail(this)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.error_log_user), WebSession.getInstance().getUserID()));
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(FileProxy.getLogFile()));
        startActivity(emailIntent);
    }

    /**
     * Version results are ignored here, so the updates request in onClick shows nothing on this
     * screen.
     */
    @Override
    public void gotVersion(String newVersionString, String url) { }
}
