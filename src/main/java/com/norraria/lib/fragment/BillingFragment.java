/*
 * Shows the account's billing history for a date range that defaults to the 365 days ending now,
 * and lets the user move either end of the range with a date picker. onActivityCreated sets the
 * range and date format, and onCreateView binds the views with the spinner showing. Each onResume
 * schedules updateDates, which hides the list and asks the API client for the history. The answer
 * comes back through gotBillingHistoryList, which fills the list adapter. Invoice buttons in the
 * rows share this fragment's onClick and open the invoice in a browser.
 */
package com.norraria.lib.fragment;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norraria.lib.R;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.webmodel.responses.flow.BillingHistoryResponse.BillingItem;
import com.norraria.util.ALog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillingFragment extends WebAPIFragment implements View.OnClickListener {
    /**
     * Start and end of the requested range, sent to the API by updateDates and used as each
     * picker's bounds; they are set in onActivityCreated and replaced only by the pickers.
     */
    private Date mStart;
    private Date mEnd;

    private Button mStartButton;
    private Button mEndButton;

    private ListView mList;
    private TextView mEmpty;
    private ProgressBar mProgress;

    /**
     * Locale date format for the button labels, created in onActivityCreated, so onResume and
     * updateDates depend on that having run first.
     */
    private DateFormat mFormat;

    private BillingListAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        mEnd = new Date();
        // 1000 * 60 * 60 * 24 * 365 is 31,536,000,000 ms, which is beyond the int range, so every
        // factor is a long literal; the span is a fixed 365 days, not a calendar year.
        mStart = new Date(mEnd.getTime() - 1000l * 60l * 60l * 24l * 365l);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_billing, container, false);

        this.mStartButton = rootView.findViewById(R.id.buttonStart);
        this.mStartButton.setOnClickListener(BillingFragment.this);

        this.mEndButton = rootView.findViewById(R.id.buttonEnd);
        this.mEndButton.setOnClickListener(BillingFragment.this);

        this.mList = rootView.findViewById(R.id.billing_list);
        this.mEmpty = rootView.findViewById(R.id.billing_empty);
        this.mProgress = rootView.findViewById(R.id.billing_progress);
        // The spinner shows until the first result arrives, because nothing is fetched until
        // onResume.
        this.mProgress.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mStartButton.setText(mFormat.format(mStart));
        mEndButton.setText(mFormat.format(mEnd));

        // Keeps this instance across configuration changes, so the chosen range survives rotation.
        setRetainInstance(true);

        // Posts the fetch 200 ms later on the current thread's Handler rather than calling it
        // directly; each resume starts a new request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDates();
            }
        }, 200l);
    }

    /**
     * Relabels the buttons, switches to the spinner, and starts a request for the current range;
     * its only result path is gotBillingHistoryList.
     */
    private void updateDates() {
        mStartButton.setText(mFormat.format(mStart));
        mEndButton.setText(mFormat.format(mEnd));

        mEmpty.setVisibility(View.GONE);
        mList.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        getApiClient().getBillingHistory(mStart, mEnd);
    }

    @Override
    public void gotBillingHistoryList(boolean success, List<BillingItem> items) {
        // Three outcomes: rows found (list shown), an empty success (the "nothing found" text), or
        // a failure or null list (the error text); every branch hides the spinner.
        if (success && items != null) {
            // The adapter is built on the first successful answer and reused after that, so later
            // results only replace its rows.
            if (mAdapter == null) {
                mAdapter = new BillingListAdapter(getActivity());
                mList.setAdapter(mAdapter);
            }

            mAdapter.update(items);

            if (items.size() == 0) {
                mEmpty.setText(R.string.nothing_found);
                mEmpty.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
            } else {
                mEmpty.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
        } else {
            mEmpty.setText(R.string.there_was_an_error_with_the_request_please_try_again_);
            mEmpty.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The start picker is bounded from the epoch (0) up to the current end date, so start
        // cannot pass end.
        if (v.getId() == R.id.buttonStart) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(mStart);

            DialogFragment date = new DatePickerFragment(new OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only year, month and day are replaced, so the time of day already held in
                    // cal carries into the new date.
                    cal.set(year, monthOfYear, dayOfMonth);
                    mStart = cal.getTime();
                    updateDates();
                }
            }, mStart, 0l, mEnd.getTime());

            ALog.out();
            date.show(getFragmentManager(), "datePicker");
        } else if (v.getId() == R.id.buttonEnd) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(mStart);

            // The end picker is bounded from the current start date up to now.
            DialogFragment date = new DatePickerFragment(new OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    cal.set(year, monthOfYear, dayOfMonth);
                    mEnd = cal.getTime();
                    updateDates();
                }
            }, mEnd, mStart.getTime(), new Date().getTime());

            date.show(getFragmentManager(), "datePicker");
        } else if (v.getId() == R.id.billing_invoice_btn) {
            ALog.out("" + v.getTag());
            if (v.getTag() != null) {
                String invid = (String) v.getTag();

                if (!TextUtils.isEmpty(invid)) {
                    // The URL puts "my." before the product domain and appends the invoice id as
                    // the last path segment; the empty-id check above keeps a bare path from being
                    // opened.
                    Uri invoiceURI = Uri.parse(String.format("https://my.%s/account/invoice/%s",
                            SkinManager.getProductDomain(getActivity()), invid));
                    // Build an intent for an action to view a URL
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Sets the data for the Intent as a Uri (URL)
                    intent.setData(invoiceURI);

                    // Tries to send the user to a Web browser
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Dialog that shows a DatePickerDialog opened at a given date, limited to a millisecond range,
     * and reports the pick to the listener it was given.
     */
    public static class DatePickerFragment extends DialogFragment {
        private OnDateSetListener mListener;
        private Date mDate;
        private long minimumDate;
        private long maximumDate;

        public DatePickerFragment(
                DatePickerDialog.OnDateSetListener listener, Date initialDate, long minimumDate, long maximumDate) {
            this.mListener = listener;
            this.mDate = initialDate;

            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;

            // Retaining the instance keeps the listener and bounds, which are held only in fields,
            // when the dialog is recreated.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the given date as the default date in the picker
            Calendar c = Calendar.getInstance();
            c.setTime(mDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), mListener, year, month, day);
            // setMinDate and setMaxDate exist from API 11; on older devices the picker has no
            // bounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog.getDatePicker().setMinDate(minimumDate);
                dialog.getDatePicker().setMaxDate(maximumDate);
            }

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView date;
        public TextView description;
        public TextView amount;
        public ImageButton btn;

        public ViewHolder(TextView date, TextView description, TextView amount, ImageButton btn) {
            this.date = date;
            this.description = description;
            this.amount = amount;
            this.btn = btn;
        }
    }

    /**
     * List adapter over a private copy of the billing items; rows show the date, description and
     * amount, plus an invoice button when the item has an invoice id.
     */
    private class BillingListAdapter extends BaseAdapter {
        private Context mContext;
        private List<BillingItem> mItems = new ArrayList<BillingItem>();
        private final DateFormat mFmt;

        public BillingListAdapter(Context context) {
            this.mContext = context;
            this.mFmt = android.text.format.DateFormat.getDateFormat(context);
        }

        /**
         * Clears the rows and then copies the new items, so later changes to the caller's list do
         * not reach the adapter.
         */
        public void update(List<BillingItem> items) {
            mItems.clear();

            if (items != null) {
                mItems.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, because the items expose no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            // Only a newly inflated row gets the click listener and holder; recycled rows already
            // have both.
            if (rowView == null) {
                rowView = View.inflate(mContext, R.layout.row_billing, null);

                ImageButton btn = rowView.findViewById(R.id.billing_invoice_btn);
                btn.setOnClickListener(BillingFragment.this);

                holder = new ViewHolder(
                        (TextView) rowView.findViewById(R.id.billing_date),
                        (TextView) rowView.findViewById(R.id.billing_description),
                        (TextView) rowView.findViewById(R.id.billing_amount),
                        btn);

                rowView.setTag(holder);
            }

            holder = (ViewHolder) rowView.getTag();

            BillingItem billingItem = mItems.get(position);
            holder.date.setText(mFmt.format(billingItem.getDate()));
            holder.description.setText(billingItem.getDescription());

            // The button's tag and visibility are set on every bind because a recycled row still
            // holds the last item's invoice id; INVISIBLE keeps the button's space in the layout.
            if (!TextUtils.isEmpty(billingItem.getInvid())) {
                holder.btn.setVisibility(View.VISIBLE);
                holder.btn.setTag(billingItem.getInvid()); // stash the invid number for when clicked
            } else {
                holder.btn.setVisibility(View.INVISIBLE);
                holder.btn.setTag(null);
            }
            holder.amount.setText(billingItem.getAmount());

            return rowView;
        }

    }
}
