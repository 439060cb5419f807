/*
 * Draws a device's storage usage as a two-slice pie chart with a key layout. setDevice must be
 * called before the fragment resumes, because onResume requests usage only when a device is set.
 * The answer comes back through gotUsage, which builds the slices, or failedToGetDeviceUsage,
 * which clears the chart. The share callbacks are overridden with empty bodies, so share events
 * have no effect here.
 */
package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norraria.lib.R;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.view.PieChartView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class DashboardChartFragment extends WebAPIFragment {
    private DeviceObject mDevice;
    private PieChartView mPieChart;
    private LinearLayout mKeyLayout;

    public DashboardChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_dashboard_fragment_chart, container, false);
        mPieChart = rootView.findViewById(R.id.pie_dashboard);
        mKeyLayout = rootView.findViewById(R.id.key_dashboard);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ALog.out();
        // Without a device no request is made, and the chart keeps whatever data it had.
        if (mDevice != null) {
            getApiClient().getDeviceUsage(mDevice);
        }
    }

    /**
     * Empty on purpose: this chart ignores share results.
     */
    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {
    }

    @Override
    public void removedShare(boolean success, ShareObject share) {
    }

    public DeviceObject getDevice() {
        return mDevice;
    }

    public void setDevice(DeviceObject device) {
        ALog.out();
        mDevice = device;
    }


    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) {
        // One slice for the bytes in the sync folder and one for the device's backup. The null
        // check covers a callback arriving before the view exists.
        if (mPieChart != null) {
            List<PieChartView.PieChartDataPoint> data = new ArrayList<PieChartView.PieChartDataPoint>();
            data.add(mPieChart.new PieChartDataPoint(getString(R.string.sync_folder), usage.getSync_bytes_stored()));
            data.add(mPieChart.new PieChartDataPoint(getString(R.string.camera_sync), usage.getBackup_bytes_stored()));
            mPieChart.setData(data);
        }
    }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {
        if (mPieChart != null) {
            // Passing null clears the chart when the lookup fails.
            mPieChart.setData(null);
        }
    }
}
