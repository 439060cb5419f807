/*
 * Shows the dashboard for one device, chosen by an ID in the launching intent. The layout provides
 * a summary fragment, a location fragment and a backup list fragment, and each one that is used
 * receives the DeviceObject. The location fragment is hidden when Google Play services is
 * unavailable or when the device is this phone. Picking a non-folder resource in the backup list
 * opens ViewerActivity. For this phone, an overflow item renames the device through WebSession,
 * and the home button returns to DrawerActivity.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norraria.lib.R;
import com.norraria.lib.fragment.BackupListFragment;
import com.norraria.lib.fragment.DashboardLocationFragment;
import com.norraria.lib.fragment.DashboardSummaryFragment;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

public class DashboardActivity extends BaseFragmentActivity implements BackupListFragment.OnResourceSelectedListener
{
    public static final String EXTRA_KEY_DEVICE_ID = "dev_key";
    
    /**
     * Item ID for the rename entry; onOptionsItemSelected matches on it.
     */
    private static final int MENU_ITEM_DEVICE_NAME = 1;

    /**
     * Set only when onCreate finds the device; if the device is not found the activity finishes
     * and this stays null.
     */
    private DeviceObject mDevice;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String deviceId = getIntent().getStringExtra(EXTRA_KEY_DEVICE_ID);
        DeviceObject device = DataEngine.getEngine().deviceForID(deviceId);
        
        // An unknown or missing ID logs the error and closes the screen at once.
        if (device != null)
        {
            mDevice = device;
            setActionBarTitle(getString(R.string.dashboard) + " : " + mDevice.getComputerName());
            
            // The fragments are declared in the layout and looked up by ID, and each cast assumes
            // the layout's fragment types.
            DashboardSummaryFragment dashboardSummaryFragment = (DashboardSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dash_summary);
            dashboardSummaryFragment.setDevice(mDevice);
            
            DashboardLocationFragment dashboardLocationFragment = (DashboardLocationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dash_location);
            // Either condition hides the panel: no usable Play services, or the dashboard is for
            // the phone it is running on.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS || WebSession.getInstance().isThisDevice(mDevice))
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The fragment is hidden rather than removed, and in this branch it is never given
                // the device.
                transaction.hide(dashboardLocationFragment);
                transaction.commit();

                ALog.out();
            }
            else
            {
                dashboardLocationFragment.setDevice(mDevice);

                ALog.out();
            }

            BackupListFragment backupFragment = (BackupListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dash_list);
            backupFragment.setDevice(mDevice);
        }
        else
        {
            ALog.out("Error : device not found "+deviceId);
            
            finish();
        }
    }
    
    @Override
    public void onResourceSelected(ResourceObject resource)
    {
        // Folder selections are ignored here; only other resource types open the viewer.
        if (resource.getResourceType() != BaseResourceObject.ResourceType.ResourceTypeFolder)
        {
            ALog.out();

            Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
            // The resource travels as an extra under "ser_key", so the viewer must read that same
            // key.
            intent.putExtra("ser_key", resource);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The rename option is added only for the phone running the app, because the name override
        // belongs to this installation's WebSession.
        boolean isMyDevice = WebSession.getInstance().isThisDevice(mDevice);
        if (isMyDevice)
        {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_ITEM_DEVICE_NAME, Menu.NONE, "Change device name");
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    private void changeDeviceName()
    {
        String title = getString(R.string.change_device_name);
        String posButton = getString(R.string.ok);
        String negButton = getString(R.string.cancel);
        // The input starts filled with the current name override.
        InputDialogFragment.show(this, title, posButton, negButton, WebSession.getInstance().getDeviceNameOverride(), new InputDialogFragment.InputDialogListener()
        {
            @Override
            public void dialogSubmitted(String string)
            {
                // An empty entry is ignored; otherwise the override is stored first and then sent
                // by updateDeviceName.
                if (string.length() > 0)
                {
                    WebSession.getInstance().setDeviceNameOverride(string);
                    WebSession.getInstance().updateDeviceName();
                }
            }

            @Override
            public void dialogCancelled()
            {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ITEM_DEVICE_NAME:
            {
                changeDeviceName();
                return true;
            }
            case android.R.id.home:
            {
                Intent intent = new Intent(this, DrawerActivity.class);
                // CLEAR_TOP closes any activities above an existing DrawerActivity instead of
                // stacking a new drawer on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            default:
        }

        // Unhandled items, and items matched by neither case, go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
