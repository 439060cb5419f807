/*
 * Shows a two-button alert through EventDialogFragment and forwards each outcome (positive,
 * negative or cancel) to an optional AlertDialogListener along with the request code. The static
 * helpers build the fragment and show it under TAG in the activity's support fragment manager. The
 * listener lives only in a field, and the no-argument constructor leaves it null, so after the
 * framework recreates the dialog the callbacks are dropped until setListener is called again.
 */
package com.norraria.lib.fragment;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;

public class AlertDialogFragment extends EventDialogFragment {
    public static String TAG = "alert_dialog";

    /**
     * May be null; each of the three callbacks checks it and does nothing when it is.
     */
    private AlertDialogListener mListener;

    public AlertDialogListener getListener() {
        return mListener;
    }

    public void setListener(AlertDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * For the framework alone, after the process was killed; see EventDialogFragment.
     */
    public AlertDialogFragment() {
        this(null, null, null, null, null, null);
    }

    /**
     * Passes false in the last superclass slot, the same slot the eight-argument constructor fills
     * from its cancelable parameter, so this constructor and the seven-argument one build
     * non-cancelable dialogs.
     */
    public AlertDialogFragment(String title, String message, String positiveText, String negativeText, BusEvent evt, AlertDialogListener listener) {
        super(title, message, positiveText, negativeText, evt, false);
        mListener = listener;
    }
    public AlertDialogFragment(String title, String message, String positiveText, String negativeText, int requestCode, BusEvent evt, AlertDialogListener listener) {
        super(title, message, positiveText, negativeText, requestCode, evt, false);
        mListener = listener;
    }

    public AlertDialogFragment(String title, String message, String positiveText, String negativeText, boolean cancelable, int requestCode, BusEvent evt, AlertDialogListener listener) {
        super(title, message, positiveText, negativeText, requestCode, evt, cancelable);
        mListener = listener;
    }

    public static void show(FragmentActivity fragmentActivity, String title, String message, String positiveText, String negativeText, BusEvent evt, AlertDialogListener listener) {
        AlertDialogFragment fragment = new AlertDialogFragment(title, message, positiveText, negativeText, evt, listener);
        fragment.show(fragmentActivity.getSupportFragmentManager(), TAG);
    }
    /**
     * Builds the same non-cancelable fragment as show, then calls setCancelable(true) before
     * showing it, so the user can dismiss this variant.
     */
    public static void showCancellable(FragmentActivity fragmentActivity, String title, String message, String positiveText, String negativeText, BusEvent evt, AlertDialogListener listener) {
        AlertDialogFragment fragment = new AlertDialogFragment(title, message, positiveText, negativeText, evt, listener);
        fragment.setCancelable(true);
        fragment.show(fragmentActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * The three overrides map one-to-one onto the listener methods and pass the request code
     * through unchanged, so a listener shared by several dialogs can tell which dialog answered.
     */
    @Override
    public void onCancelled(int requestCode) {
        if (mListener != null) {
            mListener.dialogCancelled(requestCode);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (mListener != null) {
            mListener.dialogAccepted(requestCode);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        if (mListener != null) {
            mListener.dialogNegative(requestCode);
        }
    }

    public interface AlertDialogListener {
        void dialogAccepted(int requestCode);
        void dialogNegative(int requestCode);
        void dialogCancelled(int requestCode);
    }
}
