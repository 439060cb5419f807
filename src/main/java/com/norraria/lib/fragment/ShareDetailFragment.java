/*
 * Shows and edits the sharing settings of one resource or share: a public link, an optional
 * password on it, and a private list of member e-mails. onCreate resolves mShare from the fragment
 * arguments through DataEngine and WebSession, or builds a fresh ShareObject from the resource
 * when no share exists yet. Every user change is sent as a request through getApiClient() while
 * one progress dialog is shown. The updatedShare, removedMember and removedShare callbacks close
 * that dialog, update mShare and redraw. populateView is the single place that copies mShare into
 * the widgets, and it is called again after each cancel or failure to undo a toggle the user made.
 */
package com.norraria.lib.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.BetterCheckBox;
import com.norraria.lib.view.FadeAnimation;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;
import com.norraria.util.IdleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both listener interfaces so that the three check boxes report to onCheckedChanged and
 * the link and add buttons report to onClick; each handler tells its sources apart by comparing
 * the view or its id.
 */
public class ShareDetailFragment extends WebAPIFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Argument keys: newResourceInstance sets the first and newInstance sets the second. onCreate
     * reads both, and the resource key is tried first.
     */
    private static final String ARG_RESOURCE_ID = "arg_resource_id";
    private static final String ARG_SHARE_ID = "arg_share_id";

    private ImageButton mShareLinkButton;
    private TypedTextView mTitleView;
    private TypedTextView mLinkLabel;
    private ImageView mIconView;
    private TypedTextView mProtectedTitle;

    private Button mAddPrivateButton;

    private TypedTextView mEmptyList;

    private TypedTextView mPrivateTitleView;
    private TypedTextView mPublicTitleView;

    /**
     * mResource stays null when the fragment was opened by share id; it is then passed as null to
     * every updateOrCreateShare call.
     */
    private ResourceObject mResource;
    private ShareObject mShare;
    /**
     * At most one progress dialog is open at a time: requests create it only when this field is
     * null, and each result callback dismisses it and clears the field.
     */
    private ProgressDialogFragment mProgressDialog;
    private ListView mPrivateList;

    private NetThumbnailManager mThumbnailManager;

    private BetterCheckBox mPublicCheckBox;
    private BetterCheckBox mProtectedCheckBox;
    private BetterCheckBox mPrivateCheckBox;

    /**
     * E-mail suggestions taken from WebSession on each resume, offered together with contact
     * e-mails when adding a private member.
     */
    private List<String> members = new ArrayList<String>();

    /**
     * Factory for a resource that may or may not already have a share; setRetainInstance(true)
     * keeps this instance and its fields across configuration changes.
     */
    public static ShareDetailFragment newResourceInstance(String resourceId) {
        ShareDetailFragment fragment = new ShareDetailFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString(ARG_RESOURCE_ID, resourceId);
        fragment.setArguments(args);
        return fragment;
    }

    public static ShareDetailFragment newInstance(String shareId) {
        ShareDetailFragment fragment = new ShareDetailFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString(ARG_SHARE_ID, shareId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One thumbnail manager per fragment, used by populateView for photo shares.
     */
    public ShareDetailFragment() {
        mThumbnailManager = new NetThumbnailManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolution order: a resource id loads the resource and any share WebSession holds for
        // it. A share id is used only if that left mShare null. The mResource null check keeps an
        // already loaded resource when onCreate runs again on the same instance.
        if (getArguments() != null) {
            String resourceId = getArguments().getString(ARG_RESOURCE_ID);
            if (mResource == null && resourceId != null) {
                mResource = DataEngine.getEngine().resourceForID(resourceId);
                if (mResource != null) {
                    mShare = WebSession.getInstance().getShareForResource(
                            mResource.getResourceID());
                }
            }

            String shareId = getArguments().getString(ARG_SHARE_ID);
            ALog.out(shareId);
            if (mShare == null && shareId != null) {
                ALog.out();
                mShare = WebSession.getInstance()
                        .getShareForShareID(shareId);
            }
        }

        // If neither lookup gave a share but the resource exists, a local ShareObject is built
        // with only its id, name and type. For example, a folder gives resource_type "folder". It
        // has not been sent to the server, so its share key may be null until updatedShare
        // replaces it.
        if (mShare != null) {
            ALog.out();
        } else if (mResource != null) {
            mShare = new ShareObject();
            mShare.setResource_id(mResource.getResourceID());
            mShare.setResource_name(mResource.readableName());
            mShare.setResource_type(mResource.isFolder() ? "folder" : "file");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_share_detail_fragment,
                container, false);

        mIconView = view.findViewById(R.id.iv_share_icon);

        mTitleView = view.findViewById(R.id.tv_share_title);
        mLinkLabel = view.findViewById(R.id.tv_public_link);
        mProtectedTitle = view
                .findViewById(R.id.tv_protected_title);

        mPublicCheckBox = new BetterCheckBox(getActivity(),
                view.findViewById(R.id.cb_public_share));
        mPublicCheckBox.setOnCheckedChangeListener(this);

        mProtectedCheckBox = new BetterCheckBox(getActivity(),
                view.findViewById(R.id.cb_protected_share));
        mProtectedCheckBox.setOnCheckedChangeListener(this);
        mShareLinkButton = view
                .findViewById(R.id.btn_share_link);
        mShareLinkButton.setOnClickListener(this);

        mPrivateList = view.findViewById(R.id.lv_private_shares);
        mPrivateCheckBox = new BetterCheckBox(getActivity(),
                view.findViewById(R.id.cb_private_share));
        mPrivateCheckBox.setOnCheckedChangeListener(this);
        mAddPrivateButton = view.findViewById(R.id.btn_private_add);
        mAddPrivateButton.setOnClickListener(this);

        mEmptyList = view.findViewById(R.id.tv_empty_members);
        mPrivateTitleView = view
                .findViewById(R.id.private_title_view);
        mPublicTitleView = view
                .findViewById(R.id.public_title_view);

        // When IdleHelper reports that sharing is not allowed, the public and private check boxes
        // are disabled and their titles greyed out. The view is still built and filled as usual.
        if (!IdleHelper.isSharingAllowed()) {
            disableAllSharing(view);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before refilling so that repeated resumes do not pile up duplicate suggestions.
        members.clear();
        members.addAll(WebSession.getInstance().getShareMemberEmails());

        populateView();
    }

    /**
     * Does nothing when mShare is null. Otherwise each widget is set from mShare, so calling it
     * again throws away any check box state the user changed but the server has not confirmed.
     */
    private void populateView() {
        ALog.out();
        if (mShare != null) {
            mTitleView.setText(mShare.readableName());

            // Photo shares load a network thumbnail into the icon view; every other type gets a
            // fixed large icon chosen by Utils.
            if (mShare.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
                mThumbnailManager.loadThumbnail(mShare, mIconView);
            } else {
                mIconView.setImageResource(Utils
                        .getLargeIconForViewableFile(mShare));
            }

            mPublicCheckBox.silentlySetChecked(mShare.isAcl_public());
            // The label shows the URL only when the share is public and has a URL. A public share
            // with a null URL, or a share that is not public, shows the "disabled" text instead.
            mLinkLabel
                    .setText((mShare.isAcl_public() && mShare.getShare_url() != null ? mShare
                            .getShare_url() : getString(R.string.public_share_disabled)));
            mLinkLabel.setTextColor(mShare.isAcl_public() ? GridApplication
                    .getGlobalContext().getResources()
                    .getColor(R.color.share_title_enabled) : GridApplication
                    .getGlobalContext().getResources()
                    .getColor(R.color.share_title_disabled));

            // The visibility checks make the fade run only on a real change, so a refresh with the
            // same public state starts no animation. Fading out sets INVISIBLE, not GONE, once the
            // animation completes, so the button keeps its place in the layout.
            if (mShare.isAcl_public() && mShareLinkButton.getVisibility() != View.VISIBLE) {
                mShareLinkButton.setVisibility(View.VISIBLE);
                mShareLinkButton.startAnimation(FadeAnimation.createFadeAnimation(true,
                        new FadeAnimation.OnCompletionListener() {

                            @Override
                            public void animationComplete() {
                            }
                        }));
            } else if (!mShare.isAcl_public()
                    && mShareLinkButton.getVisibility() == View.VISIBLE) {
                mShareLinkButton.startAnimation(FadeAnimation.createFadeAnimation(false,
                        new FadeAnimation.OnCompletionListener() {

                            @Override
                            public void animationComplete() {
                                mShareLinkButton.setVisibility(View.INVISIBLE);
                            }
                        }));
            }

            // The password option depends on the public link. Its title colour and enabled state
            // follow isAcl_public, and it shows as checked only when the share is both protected
            // and public.
            mProtectedTitle.setTextColor(mShare.isAcl_public() ? GridApplication
                    .getGlobalContext().getResources()
                    .getColor(R.color.share_title_enabled) : GridApplication
                    .getGlobalContext().getResources()
                    .getColor(R.color.share_title_disabled));
            mProtectedCheckBox.getCheckBox().setEnabled(mShare.isAcl_public());
            mProtectedCheckBox
                    .silentlySetChecked(mShare.isAcl_password_protected() && mShare.isAcl_public());

            // The add-member button is enabled only while private sharing is on.
            mPrivateCheckBox.silentlySetChecked(mShare.isAcl_private());
            mAddPrivateButton.setEnabled(mShare.isAcl_private());

            if (mShare.isAcl_private()) {
                // A new adapter is built on every refresh from the current member list. Each row
                // puts the e-mail into the label and wires a remove button.
                mPrivateList
                        .setAdapter(new ArrayAdapter<String>(getActivity(),
                                R.layout.row_share_member, R.id.tv_share_email,
                                mShare.getMembersStringArray()) {

                            // Each row shows a member e-mail with a remove button.
                            @Override
                            public View getView(int position, View convertView,
                                    ViewGroup parent) {
                                // Rows are inflated here only when no recycled view is given; a
                                // recycled row keeps its listener, which is replaced below.
                                if (convertView == null) {
                                    LayoutInflater inflater = (LayoutInflater) getActivity()
                                            .getSystemService(
                                                    Context.LAYOUT_INFLATER_SERVICE);
                                    convertView = inflater.inflate(
                                            R.layout.row_share_member, null);
                                }

                                TextView label = convertView
                                        .findViewById(R.id.tv_share_email);

                                label.setText(this.getItem(position));

                                ImageButton btn = convertView
                                        .findViewById(R.id.btn_share_member_remove);
                                // The tag is set on every call because recycled rows move between
                                // positions; the click handler reads the position from the tag,
                                // not from the row it was first made for.
                                btn.setTag(position);

                                btn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Integer index = (Integer) view.getTag();
                                        deleteMember(index);
                                        // This only refreshes the list. The member is removed from
                                        // mShare in removedMember after the server replies, and
                                        // populateView then rebuilds the adapter.
                                        notifyDataSetChanged();
                                    }
                                });

                                return convertView;
                            }
                        });
                // A private share with no members shows the empty label in place of the list.
                if (mShare.getMembers().size() > 0) {
                    mPrivateList.setVisibility(View.VISIBLE);
                    mEmptyList.setVisibility(View.GONE);
                } else {
                    mPrivateList.setVisibility(View.GONE);
                    mEmptyList.setVisibility(View.VISIBLE);
                }
            } else {
                // Not private: the adapter is dropped and the empty label shown.
                mPrivateList.setAdapter(null);
                mPrivateList.setVisibility(View.GONE);
                mEmptyList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each branch sends the whole desired share state to updateOrCreateShare. The toggled value
     * comes from isChecked and all other values come from mShare, or from false, null or the null
     * key when mShare is null. mShare itself changes only when updatedShare returns the server's
     * copy.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            final boolean isChecked) {
        ALog.out();
        if (buttonView == mPublicCheckBox.getCheckBox()) {
            // Turning public off while private is also off would leave no access, so the user is
            // asked to delete the share instead. Example: public on, private off, uncheck public,
            // and the delete confirmation opens. With private on, the same action sends an update
            // with public false.
            if (!isChecked && !mShare.isAcl_private()) {
                initiateDeleteShare();
            } else {
                // Here the password setting is passed as Keep with a null password, unlike the
                // password branch, which sends On or Off.
                getApiClient().updateOrCreateShare(
                        mShare != null ? mShare.getShare_key() : null,
                        mResource,
                        isChecked,
                        (mShare != null ? mShare.isAcl_private() : false),
                        WebServiceClient.WebSetting.Keep, null,
                        (mShare != null ? mShare.getMembersStringArray() : null),
                        false);

                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialogFragment.show(
                            getActivity(), getString(R.string.updating));
                }
            }
        } else if (buttonView == mProtectedCheckBox.getCheckBox()) {
            // Checking the password box asks for a password first. isChecked is true throughout
            // this branch, so the request carries WebSetting.On with the entered text.
            if (isChecked) {
                InputDialogFragment
                        .show(getActivity(),
                                getString(R.string.share_pass),
                                getString(R.string.set),
                                getString(R.string.cancel),
                                getString(R.string.enter_a_pass),
                                new InputDialogFragment.InputDialogListener() {

                                    @Override
                                    public void dialogSubmitted(String input) {
                                        // An empty or null entry sends nothing: a toast asks for a
                                        // password and populateView unchecks the box again.
                                        // Cancelling the dialog restores the box in the same way.
                                        if (input != null && input.length() > 0) {
                                            getApiClient()
                                                    .updateOrCreateShare(
                                                            mShare != null ? mShare
                                                                    .getShare_key()
                                                                    : null,
                                                            mResource,
                                                            (mShare != null ? mShare
                                                                    .isAcl_public()
                                                                    : false),
                                                            (mShare != null ? mShare
                                                                    .isAcl_private()
                                                                    : false),
                                                            (isChecked ? WebServiceClient.WebSetting.On
                                                                    : WebServiceClient.WebSetting.Off),
                                                            input,
                                                            (mShare != null ? mShare
                                                                    .getMembersStringArray()
                                                                    : null),
                                                            false);

                                            if (mProgressDialog == null) {
                                                mProgressDialog = ProgressDialogFragment
                                                        .show(getActivity(),
                                                                getString(R.string.updating));
                                            }
                                        } else {
                                            Toast.makeText(getActivity(),
                                                    R.string.enter_a_pass,
                                                    Toast.LENGTH_SHORT).show();
                                            populateView();
                                        }
                                    }

                                    @Override
                                    public void dialogCancelled() {
                                        populateView();
                                    }
                                });
            } else {
                // Unchecking sends Off with a null password and keeps the current public, private
                // and member values.
                getApiClient().updateOrCreateShare(
                        mShare != null ? mShare.getShare_key() : null,
                        mResource,
                        (mShare != null ? mShare.isAcl_public() : false),
                        (mShare != null ? mShare.isAcl_private() : false),
                        (WebServiceClient.WebSetting.Off), null,
                        (mShare != null ? mShare.getMembersStringArray() : null),
                        false);

                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialogFragment.show(
                            getActivity(), getString(R.string.updating));
                }
            }
        } else if (buttonView == mPrivateCheckBox.getCheckBox()) {
            // Mirror of the public rule: turning private off while public is off goes to the
            // delete confirmation instead of an update.
            if (!isChecked && !mShare.isAcl_public()) {
                initiateDeleteShare();
            } else {
                getApiClient().updateOrCreateShare(
                        mShare != null ? mShare.getShare_key() : null,
                        mResource,
                        (mShare != null ? mShare.isAcl_public() : false),
                        isChecked, WebServiceClient.WebSetting.Keep, null,
                        (mShare != null ? mShare.getMembersStringArray() : null),
                        false);

                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialogFragment.show(
                            getActivity(), getString(R.string.updating));
                }
            }
        }
    }

    /**
     * Disables the raw check box views found by id, the same views wrapped by the public and
     * private BetterCheckBox fields.
     */
    private void disableAllSharing(View view) {
        view.findViewById(R.id.cb_private_share).setEnabled(false);
        view.findViewById(R.id.cb_public_share).setEnabled(false);
        mPrivateTitleView
                .setTextColor(getResources().getColor(R.color.share_title_disabled));
        mPublicTitleView
                .setTextColor(getResources().getColor(R.color.share_title_disabled));
    }

    /**
     * Asks before removing the whole share. Cancel and the negative button both call populateView
     * to re-check the box the user just cleared; accepting sends the delete request.
     */
    private void initiateDeleteShare() {
        AlertDialogFragment.show(getActivity(),
                getString(R.string.are_you_sure_),
                getString(R.string.this_will_remove_share),
                getString(R.string.ok), getString(R.string.cancel),
                null,
                new AlertDialogFragment.AlertDialogListener() {

                    @Override
                    public void dialogCancelled(int requestCode) {
                        populateView();
                    }

                    @Override
                    public void dialogNegative(int requestCode) {
                        dialogCancelled(requestCode);
                    }

                    @Override
                    public void dialogAccepted(int requestCode) {
                        deleteShare();
                    }
                });
    }

    /**
     * The outcome arrives in removedShare.
     */
    private void deleteShare() {
        getApiClient().removeShare(mShare);

        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialogFragment.show(getActivity(),
                    getString(R.string.updating));
        }
    }

    /**
     * On success the server's ShareObject replaces mShare, which gives a new share its key and
     * URL. On failure, or a null share, an alert is raised through WebSession and the old mShare
     * is kept, so populateView undoes the user's toggle.
     */
    @Override
    public void updatedShare(boolean success, ShareObject share) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (!success || share == null) {
            WebSession
                    .getInstance()
                    .requestAlertDialog(
                            getString(R.string.error),
                            getString(R.string.there_was_an_error_with_the_request_please_try_again_));
        } else {
            mShare = share;
        }

        populateView();
    }

    /**
     * The link button sends the share URL as plain text, with the share name as subject, through
     * the system chooser.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share_link) {
            ALog.out();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mShare.readableName());
            intent.putExtra(Intent.EXTRA_TEXT, mShare.getShare_url());
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        } else if (v.getId() == R.id.btn_private_add) {
            // Reads every contact e-mail address, using a projection with only the e-mail data
            // column, so getString(0) is the address.
            ContentResolver resolver = getActivity().getContentResolver();
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.DATA };
            Cursor emailCur = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection, null, null, null);

            // moveToFirst is called before the count check, and the do-while runs only when the
            // count is above zero, so an empty cursor reads no rows.
            emailCur.moveToFirst();
            // Used as a set: keys drop repeated contact addresses and the empty-string values are
            // never read.
            HashMap<String, String> emails = new HashMap<String, String>();
            if (emailCur.getCount() > 0) {
                do {
                    String email = emailCur.getString(0);
                    emails.put(email, "");
                    ALog.out(email);
                } while (emailCur.moveToNext());
            }

            emailCur.close();

            // Known member e-mails come first, then the contact addresses. Collections.sort uses
            // String order, which is case-sensitive, so "Zoe@x" sorts before "adam@x".
            List<String> emailList = new ArrayList<String>(members);
            emailList.addAll(emails.keySet());
            Collections.sort(emailList);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.dialog_list_row_no_img, R.id.tv_dialog_list_row_title, emailList);
            AutoCompleteDialogFragment.show(getActivity(),
                    getString(R.string.add_to_share),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    getString(R.string.please_enter_email),
                    adapter,
                    new AutoCompleteDialogFragment.InputDialogListener() {

                        @Override
                        public void dialogSubmitted(String input) {
                            // A non-empty entry is appended to the list from
                            // getMembersStringArray, and the whole list is sent while the public,
                            // private and password settings stay as they are. This local members
                            // is not the field of the same name. An empty entry shows a toast and
                            // redraws.
                            if (input != null && input.length() > 0) {
                                List<String> members = mShare.getMembersStringArray();
                                members.add(input);

                                getApiClient().updateOrCreateShare(
                                        mShare != null ? mShare
                                                .getShare_key() : null,
                                        mResource,
                                        (mShare != null ? mShare
                                                .isAcl_public() : false),
                                        (mShare != null ? mShare
                                                .isAcl_private() : false),
                                        WebServiceClient.WebSetting.Keep,
                                        null,
                                        members, false);

                                if (mProgressDialog == null) {
                                    mProgressDialog = ProgressDialogFragment
                                            .show(getActivity(), getString(R.string.updating));
                                }
                            } else {
                                Toast.makeText(getActivity(),
                                        R.string.please_enter_email,
                                        Toast.LENGTH_SHORT).show();
                                populateView();
                            }
                        }

                        @Override
                        public void dialogCancelled() {
                            populateView();
                        }
                    });
        }
    }

    /**
     * Looks up the e-mail at the row position in the current member list and asks the server to
     * remove it; the result arrives in removedMember.
     */
    private void deleteMember(int position) {
        String email = mShare.getMembersStringArray().get(position);
        getApiClient().removeMemberFromShare(mShare, email);

        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialogFragment.show(getActivity(),
                    getString(R.string.updating));
        }
    }

    /**
     * Closes the dialog first. On success only the named member is dropped from mShare; on failure
     * an alert is raised and the list is redrawn unchanged.
     */
    @Override
    public void removedMember(boolean success, String member) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (!success) {
            WebSession
                    .getInstance()
                    .requestAlertDialog(
                            getString(R.string.error),
                            getString(R.string.there_was_an_error_with_the_request_please_try_again_));
        } else {
            mShare.removeMember(member);
        }

        populateView();
    }

    /**
     * On success the share is removed from WebSession and the hosting activity is finished, since
     * nothing is left to show. On failure only an alert is raised.
     */
    @Override
    public void removedShare(boolean success, ShareObject share) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (!success || share == null) {
            WebSession
                    .getInstance()
                    .requestAlertDialog(
                            getString(R.string.error),
                            getString(R.string.there_was_an_error_with_the_request_please_try_again_));
        } else {
            WebSession.getInstance().removeShare(share);
            getActivity().finish();
        }
    }

    /**
     * This screen takes no action on these two results.
     */
    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {
    }

    /**
     * Each time the fragment stops, WebSession.updateShares is called, after whatever changes were
     * made on this screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        WebSession.getInstance().updateShares();
    }


}
