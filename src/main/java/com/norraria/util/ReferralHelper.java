package com.norraria.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * Handles default email clients
 */
public class ReferralHelper {

    private final static String TAG = "JDI";

    /**
     * Attempts to resolve app for email, and will present a dialog for
     * app selection if multiple apps are present.
     */
    public static void sendEmail(final Context context, String subject, CharSequence emailBody,
            String[] emailTo) {
        try {
            // The user can choose the email client
            // find all the apps that handle emails
            final List<ResolveInfo> emailActivitiesForDialog;
            final PackageManager packageManager = context.getPackageManager();

            // Set data so only email apps respond
            final Intent i = new Intent(Intent.ACTION_SENDTO);
            // A mailto URI limits resolution to apps that handle the mailto scheme.
            i.setData(Uri.parse("mailto:someone@mail.example"));
            List<ResolveInfo> emailActivities = packageManager.queryIntentActivities(i, 0);
            // If nothing handles SENDTO, the query falls back to apps accepting message/rfc822 for
            // SEND_MULTIPLE.
            if (emailActivities == null || emailActivities.size() == 0) {
                // use send multiple
                Intent sendMultipleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendMultipleIntent.setType("message/rfc822");
                emailActivities = packageManager.queryIntentActivities(sendMultipleIntent, 0);
            }

            emailActivitiesForDialog = emailActivities;

            // With no list at all, the email is sent through the system chooser.
            if (emailActivitiesForDialog == null) { // no email clients
                sendEmailUsingSelectedEmailApp(context, subject, emailBody, null,
                        emailTo);
            } else {
                ResolveInfo chosenEmailClient = null;
                if (emailActivitiesForDialog.size() == 1) {
                    // only one
                    chosenEmailClient = emailActivitiesForDialog.get(0);
                } else {
                    // find the default one
                    for (ResolveInfo ri : emailActivitiesForDialog) {
                        // If several apps are marked default, the last one in the list wins.
                        if (true == ri.isDefault) {
                            chosenEmailClient = ri;
                        }
                    }
                }

                if (chosenEmailClient != null) {
                    // send email with the selected app
                    sendEmailUsingSelectedEmailApp(context, subject, emailBody,
                            chosenEmailClient, emailTo);
                } else {
                    // no default set, let the user pick an email client
                    String[] labels = new String[emailActivitiesForDialog.size()];
                    // Labels use the same order as the list, so the dialog's "which" index maps
                    // back to the chosen ResolveInfo.
                    for (int index = 0; index < emailActivitiesForDialog.size(); index++) {
                        labels[index] = emailActivitiesForDialog.get(index).activityInfo.applicationInfo
                                .loadLabel(packageManager).toString();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(labels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // clicked on an email client
                            final ResolveInfo emailActivity = emailActivitiesForDialog
                                    .get(which);
                            sendEmailUsingSelectedEmailApp(context, subject, emailBody,
                                    emailActivity, emailTo);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }

            }

        } catch (Exception e) {
            // Failures are only logged, and the user sees nothing.
            Log.e(TAG, "Can't send email", e);
        }
    }

    /**
     * Sends email with the passed app, or through a chooser if no app is passed.
     */
    protected static void sendEmailUsingSelectedEmailApp(final Context context, final String subject,
            CharSequence emailBody,
            final ResolveInfo resolved,
            final String[] addresses) {
        try {
            ComponentName cn;
            // SEND_MULTIPLE is used even when the app was found through the SENDTO query. Its type
            // is the one the fallback query asks for, so mail apps and the chooser match it.
            final Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("message/rfc822");
            if (addresses != null) {
                i.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
            }
            // A null subject or body is sent as an empty string.
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
            i.putExtra(android.content.Intent.EXTRA_TEXT, emailBody == null ? "" : emailBody);
            if (resolved != null) {
                Log.d(TAG, "Sending email using " + resolved);
                // An explicit component bypasses the system chooser.
                cn = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
                i.setComponent(cn);
                context.startActivity(i);
            } else {
                context.startActivity(Intent.createChooser(i, "Select Email app"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending email", e);
        }
    }

}
