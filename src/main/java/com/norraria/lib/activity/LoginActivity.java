/*
 * onCreate either forwards a logged-in session to DrawerActivity or sets up the form. onClick
 * checks the fields in a fixed order and starts one WebSession request, showing a progress dialog
 * that the matching callback dismisses. A successful login registers for push messages and opens
 * DrawerActivity with the from-login action.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.norraria.lib.R;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;

/**
 * The launcher. A logged-in session goes straight on to DrawerActivity; otherwise the user logs in,
 * signs up (when the build allows it) or asks for a password reset. Request errors are shown by the
 * session's alert dialogs.
 */
public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener,
		WebSession.LoginListener, WebSession.PasswordResetListener {

	private EditText etEmail;
	private EditText etPassword;
	private ProgressDialogFragment mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checked before setContentView, so a logged-in user never sees the form.
		if (WebSession.getInstance().isLoggedIn()) {
			startActivity(new Intent(this, DrawerActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.layout_login);
		etEmail = findViewById(R.id.et_login_email);
		etPassword = findViewById(R.id.et_login_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_login_forgot).setOnClickListener(this);
		// With signup disabled, the signup and terms buttons are hidden and get no listener.
		if (SkinManager.enableSignup(this)) {
			findViewById(R.id.btn_login_signup).setOnClickListener(this);
			findViewById(R.id.btn_login_terms).setOnClickListener(this);
		} else {
			findViewById(R.id.btn_login_signup).setVisibility(View.GONE);
			findViewById(R.id.btn_login_terms).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The email is trimmed but the password is used exactly as typed, so spaces in it count.
		final String email = etEmail.getText().toString().trim();
		final String password = etPassword.getText().toString();

		// Terms is handled first so it works with empty fields; after that, forgot-password needs
		// only an email, while login and signup need both.
		if (v.getId() == R.id.btn_login_terms) {
			Intent intent = new Intent(this, ShowComplianceLinksActivity.class);
			intent.putExtra("PATH", SkinManager.getProductDomain(this));
			intent.putExtra("TITLE", getString(R.string.start_terms));
			intent.putExtra("COMPLIANCE_TYPE", "terms");
			startActivity(intent);
		} else if (email.length() == 0) {
			Toast.makeText(this, R.string.please_enter_email, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.btn_login_forgot) {
			// mProgress is replaced on each request, and the callbacks dismiss whichever dialog
			// was shown last.
			mProgress = ProgressDialogFragment.show(this, null);
			WebSession.getInstance().resetPassword(email, this);
		} else if (password.length() == 0) {
			Toast.makeText(this, R.string.enter_a_pass, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.btn_login) {
			mProgress = ProgressDialogFragment.show(this, null);
			WebSession.getInstance().login(email, password, this);
		} else if (v.getId() == R.id.btn_login_signup) {
			// email and password are final locals captured now, so edits made while the name
			// dialog is open are not used.
			InputDialogFragment.show(this, getString(R.string.start_your_name), getString(R.string.start_sign_up),
					getString(R.string.cancel), null, new InputDialogFragment.InputDialogListener() {
						@Override
						public void dialogSubmitted(String name) {
							mProgress = ProgressDialogFragment.show(LoginActivity.this, null);
							WebSession.getInstance().signup(email, password, name, LoginActivity.this);
						}

						@Override
						public void dialogCancelled() {
						}
					});
		}
	}

	@Override
	public void loginComplete(boolean success) {
		// Dismissing with state loss allowed avoids an exception when the result arrives after the
		// activity has saved its state.
		mProgress.dismissAllowingStateLoss();
		// On failure the form simply stays for another try.
		if (success) {
			// The push service answers with a registration id, which GCMIntentService sends to the server.
			GCMRegistrar.register(this, getString(R.string.gcm_sender_id));
			Intent intent = new Intent(this, DrawerActivity.class);
			intent.setAction(DrawerActivity.INTENT_ACTION_FROM_LOGIN);
			startActivity(intent);
			// Finishing removes the login screen, so Back from the drawer does not return to it.
			finish();
		}
	}

	@Override
	public void passwordResetComplete(boolean success, String message) {
		mProgress.dismissAllowingStateLoss();
		if (success) {
			AlertDialogFragment.show(this, null, getString(R.string.start_reset_sent), getString(R.string.ok), null, null, null);
		} else {
			AlertDialogFragment.show(this, getString(R.string.error), message, getString(R.string.ok), null, null, null);
		}
	}
}
