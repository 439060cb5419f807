package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norraria.lib.R;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;

/**
 * Shows the device's last known location on a map. The MapView needs this fragment's lifecycle
 * calls forwarded to it.
 */
public class DashboardLocationFragment extends WebAPIFragment {

    private DeviceObject mDevice;
    private MapView mMapView;
    private Bundle mBundle;
    private GoogleMap mMap;
    private DeviceInfoFlowResponse mDeviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is kept here because MapView.onCreate is called later, from onCreateView.
        mBundle = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.layout_dashboard_fragment_location, container, false);

        // A recreated view has a map of its own; the old view's map went with that view.
        mMap = null;
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Without Play services no map is set up. mMapView and mMap stay null, the forwarded
        // lifecycle calls are skipped, and no marker is drawn.
        if (errorCode == ConnectionResult.SUCCESS) {
            // Gets to GoogleMap from the MapView and does initialization stuff
            MapsInitializer.initialize(getActivity());
            mMapView = rootView.findViewById(R.id.map_view);
            mMapView.onCreate(mBundle);

            setUpMapIfNeeded(rootView);
        }

        return rootView;
    }

    public void setDevice(DeviceObject device) {
        mDevice = device;
    }

    private void setUpMapIfNeeded(View v) {
        if (mMap == null) {
            // A map that comes after device/info places the marker then; only the first answer counts.
            ((MapView) v.findViewById(R.id.map_view)).getMapAsync(googleMap -> {
                if (mMap == null) {
                    mMap = googleMap;
                    placeMarker();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();

        if (mDevice != null) {
            getApiClient().getDeviceInfo(mDevice);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed before the fragment's own teardown.
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {
        // The map lookup runs again, because the map may not be ready yet when the view is created.
        mDeviceInfo = info;
        setUpMapIfNeeded(this.getView());
        placeMarker();
    }

    private void placeMarker() {
        LatLng latLng = mDeviceInfo == null ? null : mDeviceInfo.getLastKnownCoords();

        // Each callback adds another marker; earlier markers stay. The camera zooms to level 12 on
        // the new point.
        if (latLng != null && mMap != null) {
            mMap.addMarker(new MarkerOptions().position(latLng).title(mDeviceInfo.getLast_known_ip()));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        }
    }
}
