/*
 * Builds and drives a sectioned navigation drawer list, and turns a tap on one of its rows into a
 * menu item type plus optional data for the host activity. The inner adapter lays out four
 * sections: the current device, the other known devices followed by a sync folder row, two sharing
 * rows, and three media rows plus an optional upgrade row. Device rows are rebuilt from the data
 * engine into mDevices on create and whenever a device list request finishes, after which the
 * adapter is told to redraw. The host must implement NavigationDrawerCallbacks and call setUp
 * after its layout exists so the drawer layout and action bar toggle are wired; without a drawer
 * layout the list still works but no toggle is made. NavigationHelper then maps the reported item
 * type to the screen fragment and title to show.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.ListPosition;
import com.norraria.lib.view.SectionedAdapter;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends WebAPIFragment implements Refreshable {

    /**
     * Tracks whether the user has manually opened the drawer; until then it is shown on launch.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Bundle key under which onSaveInstanceState stores the flat list index of the checked row and
	 * onCreate reads it back.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Known devices except the one this session runs on, in data engine order; row r of section 1
     * shows mDevices.get(r), and the sync folder row follows at index mDevices.size().
     */
    private ArrayList<DeviceObject> mDevices = new ArrayList<>();

    /**
     * Kinds of drawer destinations reported to the host; selectItem picks one per row and
     * NavigationHelper builds a fragment and title from it, while Placeholder has no drawer row.
     */
    public enum MenuItemType
    {
        ThisDevice,
        AllDevices,
        SyncFolder,
        SharesIn,
        SharesOut,
        MediaPhotos,
        MediaVideos,
        MediaMusic,
        Upgrade,
        Placeholder;

        /**
         * Returns the constant's declared name, such as "SharesIn", not a localized label; the
         * displayed titles come from NavigationHelper.getTitleForItem.
         */
        public String getTitle()
        {
            return name();
        }
    }
    
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Set by setUp and left null when setUp receives no DrawerLayout; isDrawerOpen,
	 * onCreateOptionsMenu and selectItem check for that case.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The inflated root of this fragment; it holds the menu rows and their checked state.
	 */
	private ListView mDrawerListView;
	/**
	 * The view found by the id given to setUp; the open, close and isDrawerOpen calls all target
	 * this view.
	 */
	private View mFragmentContainerView;

	/**
	 * Flat list index of the checked row, counting header slots; -1 means nothing has been chosen
	 * yet, which makes onResume select the default row.
	 */
	private int mCurrentSelectedPosition = -1;
	/**
	 * True when onCreate restored state, which stops setUp from opening the drawer automatically
	 * again after a recreate.
	 */
	private boolean mFromSavedInstanceState;
	/**
	 * Mirrors the stored preference; once it is true, setUp no longer opens the drawer by itself.
	 */
	private boolean mUserLearnedDrawer;

    /**
     * Created in onActivityCreated, so it is null before then; selectItem, gotDevicesList and
     * getDevicesFailed check for null before using it.
     */
    MenuAdapter mAdapter;
	public NavigationDrawerFragment()
    {
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setRetainInstance(true); // keep this fragment across configuration changes

        ALog.out();
		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = getActivity().getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
		// Defaults to false when the key has never been written, so the first launch opens the
		// drawer in setUp.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null)
		{
			// Restores the checked index so onResume does not replace it with the default row.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		// Fills the device rows from whatever the data engine already holds, so the drawer can
		// show them before any network reply.
		updateDevices();

        // Requests a fresh device list when none is cached or the cached one is older than 5 * 60
        // * 1000 = 300000 ms; a list updated 360000 ms ago triggers a refresh, one updated 240000
        // ms ago does not.
        if (DataEngine.getEngine().getDevices().size() == 0 || System.currentTimeMillis() - DataEngine.getEngine().getDevicesLastUpdate() > 5 * 60 * 1000)
        {
            ALog.out();
            refresh();
        }
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Only when no row was chosen or restored does this select index 1, which with section
        // headers shown is the row after the section 0 header, the current device; the drawer is
        // left as it is.
        if (mCurrentSelectedPosition < 0)
        {
            selectItem(1, false);
        }
    }

    private void updateDevices()
    {
        // Cleared and refilled rather than replaced, because the adapter reads this same list
        // object.
        mDevices.clear();

        for (DeviceObject deviceObject : DataEngine.getEngine().getDevices())
        {
            // Skips the device equal to the session's current one, since section 0 already shows
            // that device.
            if (deviceObject.equals(WebSession.getInstance().getCurrentDeviceOrNull()))
            {
                continue;
            }
            mDevices.add(deviceObject);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout's root must be a ListView, or this cast fails.
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		
		return mDrawerListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        // Lets onCreateOptionsMenu add the global actions to the action bar.
        setHasOptionsMenu(true);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
				// Taps always close the drawer; the default selection made in onResume does not.
				selectItem(position, true);


                ALog.out("" + position);
                ALog.out("" + getPositionOfSharedByMe());
			}
		});

		// Uses the action bar's themed context so inflated rows match the action bar theme.
		mAdapter = new MenuAdapter(getActionBar().getThemedContext());
		mDrawerListView.setAdapter(mAdapter);
		if (mDrawerListView != null)
        {
			// Re-applies the stored index after the adapter is set, so a restored selection shows
			// as checked again.
			mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		}
	}

	/**
	 * Also false when setUp was given no drawer layout.
	 */
	public boolean isDrawerOpen()
    {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * 
	 * @param fragmentId The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout)
	{
		// Must run after the activity's layout exists, since the container view is looked up
		// there.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		// A null layout means there is no drawer to slide; the toggle is cleared so
		// onConfigurationChanged and onOptionsItemSelected skip it.
		if (drawerLayout == null)
        {
            mDrawerToggle = null;
            mDrawerLayout = null;
        }
        else
        {
            mDrawerLayout = drawerLayout;

            // set a custom shadow that overlays the main content when the drawer opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // Makes the home icon clickable so the toggle can open and close the drawer from it.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the navigation drawer and the action bar app icon.
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
            mDrawerLayout, /* DrawerLayout object */
            R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
            R.string.open, /* "open drawer" description for accessibility */
            R.string.cancel /* "close drawer" description for accessibility */
            ) {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                    // Drawer events can arrive after the fragment is removed, when getActivity()
                    // may return null.
                    if (!isAdded())
                    {
                        return;
                    }

                    if (!mUserLearnedDrawer)
                    {
                        // The user manually opened the drawer; store this flag to prevent auto-showing
                        // the navigation drawer automatically in the future.
                        mUserLearnedDrawer = true;
                        SharedPreferences sp = getActivity().getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the flag is stored before the menu is
                        // rebuilt.
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                    }

                    // Rebuilding the menu lets onCreateOptionsMenu switch between the global
                    // actions and the screen's own actions.
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    if (!isAdded())
                    {
                        return;
                    }

                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            };

            // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
            if (!mUserLearnedDrawer && !mFromSavedInstanceState)
            {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }

            // Defer code dependent on restoration of previous instance state.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run()
                {
                    // syncState sets the toggle icon to match the drawer's open state; posting it
                    // runs it after the layout has restored its own state.
                    if (mDrawerToggle != null)
                    {
                        mDrawerToggle.syncState();
                    }
                }
            });

            // Registers the toggle so the open and close overrides above receive drawer events.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }

	}

	/**
	 * Precondition: the host must be an AppCompatActivity, or this cast throws.
	 */
	private ActionBar getActionBar()
	{
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// Fails at attach time, so that while attached the host is known to accept selections.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
        ALog.out();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so selections made while detached are not sent to the old activity; selectItem
		// checks for null.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so a recreate restores the same checked row.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component, if setUp was given a drawer.
		if (mDrawerToggle != null)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// If the drawer is open or there is no drawer, show the global app actions in the action bar.
		// See also showGlobalContextActionBar, which controls the top-left area of the action bar.
		if ((mDrawerLayout != null && isDrawerOpen()) || mDrawerLayout == null)
		{
			// The test above reduces to no drawer or an open drawer; the screen's upload and
			// settings items are removed so only the global actions remain.
			menu.removeItem(R.id.action_upload);
			menu.removeItem(R.id.action_settings);
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}
	}

	/**
	 * Requires setUp to have been given a drawer layout; otherwise mDrawerLayout is null here.
	 */
	public void open()
	{
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

    /**
     * Same precondition as open: setUp must have received a drawer layout.
     */
    public void close()
    {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle consumes taps on the home icon to open or close the drawer; other items go to
		// the default handling.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
        {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the action bar to show the global app 'context', rather than just what's in the
	 * current screen.
	 */
	private void showGlobalContextActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		// Standard navigation mode drops any tab or list navigation a screen had set on the action
		// bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((BaseFragmentActivity)getActivity()).setActionBarTitle(SkinManager.getProductName(getActivity()));
	}

    /**
     * Counts one header slot before each section: header 0, section 0 rows, header 1, section 1
     * rows, header 2. With two other devices, section 1 has 3 rows, giving 1 + 1 + 1 + 3 + 1 = 7,
     * and index 7 is the "share by me" row.
     */
    public int getPositionOfSharedByMe()
    {
        return mAdapter.getRowCountForSection(0) + 1 + 1 + mAdapter.getRowCountForSection(1) + 1;
    }

	public void selectItem(int position, boolean closeDrawer)
	{
        ALog.out();
        // Before onActivityCreated there is no adapter, so the selection is dropped.
        if (mAdapter != null)
        {
            ALog.out();
            // Converts the flat index into a section and a row within it.
            ListPosition lp = mAdapter.getListPositionForIndex(position);

            // A row of -1 marks an index that is not a menu row; such taps change neither the
            // check mark nor the stored position.
            if (lp.row != -1)
            {
                // Kept so the upgrade branch can put back the selection that was current before
                // this tap.
                int previousPosition = mCurrentSelectedPosition;
                mCurrentSelectedPosition = position;
                if (mDrawerListView != null)
                {
                    mDrawerListView.setItemChecked(position, true);
                }

                if (closeDrawer && mDrawerLayout != null)
                {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                if (mCallbacks != null)
                {
                    ALog.out();
                    if (lp.section == 0)
                    {
                        // Passes the current device, which is null when the session has none;
                        // NavigationHelper then builds the screen with null data.
                        mCallbacks.onNavigationDrawerItemSelected(MenuItemType.ThisDevice, WebSession.getInstance().getCurrentDeviceOrNull());
                    }
                    else if (lp.section == 1)
                    {
                        // Rows below mDevices.size() are devices and the row at that index is the
                        // sync folder; with two devices, rows 0 and 1 are devices and row 2 is the
                        // sync folder.
                        if (lp.row < mDevices.size())
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.AllDevices, mDevices.get(lp.row));
                        }
                        else // SYNC
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.SyncFolder, DataEngine.getEngine().getSyncFolder());
                        }
                    }
                    else if (lp.section == 2)
                    {
                        // Row 0 is "share by me" (SharesOut) and row 1 is "shared with me"
                        // (SharesIn), matching the order in getRowView.
                        if (lp.row == 0)
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.SharesOut, null);
                        }
                        else
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.SharesIn, null);
                        }
                    }
                    else if (lp.section == 3)
                    {
                        // Rows 0 to 2 are media; row 3 exists only when getRowCountForSection(3)
                        // returns 4.
                        if (lp.row == 0)
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.MediaPhotos, null);
                        }
                        else if (lp.row == 1)
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.MediaVideos, null);
                        }
                        else if (lp.row == 2)
                        {
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.MediaMusic, null);
                        }
                        else
                        {
                            // The upgrade row opens a purchase flow rather than a screen, so its
                            // check mark is cleared straight after being set, and the check mark and
                            // stored selection go back to the screen still shown.
                            mCurrentSelectedPosition = previousPosition;
                            if (mDrawerListView != null)
                            {
                                mDrawerListView.setItemChecked(position, false);
                                if (previousPosition >= 0)
                                {
                                    mDrawerListView.setItemChecked(previousPosition, true);
                                }
                            }
                            mCallbacks.onNavigationDrawerItemSelected(MenuItemType.Upgrade, null);

                        }
                    }
                }
            }
        }
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks
    {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(MenuItemType itemType, Object data);
	}

    @Override
    public void refresh()
    {
        // The flag stops a second request while one is outstanding; gotDevicesList or
        // getDevicesFailed clears it.
        if (!isRefreshing())
        {
            setRefreshing(true);

            // The result comes back later through gotDevicesList or getDevicesFailed, not as a
            // return value.
            getApiClient().getDevicesList();
        }
    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices)
    {
        // The devices argument is not read, because updateDevices reloads from the data engine;
        // clearing the flag first lets the redrawn header show the refresh button again.
        setRefreshing(false);

        updateDevices();

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getDevicesFailed()
    {
        setRefreshing(false);

        // Even on failure, the rows are rebuilt from the engine's cached devices and the header is
        // redrawn, so the spinner stops.
        updateDevices();

        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row counts are read from mDevices and the session on every call, so notifyDataSetChanged
     * alone reflects new devices or licence changes.
     */
    private class MenuAdapter extends SectionedAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public MenuAdapter(Context context)
        {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getNumberOfSections() {
            // Section 0 is this device, 1 is the other devices plus the sync folder, 2 is sharing
            // and 3 is media.
            return 4;
        }

        @Override
        public int getRowCountForSection(int section)
        {
            switch (section)
            {

                case 0:
                    return 1;

                case 1:
                    return 1 + mDevices.size(); // other devices plus the sync folder

                case 2:
                    return 2; // Shares

                case 3:
                    // The fourth, upgrade row appears only when the session supports in-app
                    // upgrade and holds no valid licence; both are read on each call.
                    if (WebSession.getInstance().supportsInAppUpgrade() && !WebSession.getInstance().hasValidLicence())
                    {
                        return 4;
                    }
                    return 3; // media photos, video, music

                default:
                    return 0;
            }
        }

        @Override
        public boolean itemSelectedAtPosition(int position)
        {
            // Checked state lives in the ListView; before onCreateView there is no view, so
            // nothing counts as selected.
            if (mDrawerListView != null)
            {
                return mDrawerListView.isItemChecked(position);
            }
            return false;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent,
                                   boolean drawDivider) {
            // A recycled header view may be passed in, so every visibility and listener below is
            // reset on each call.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.row_section_header_refresh, parent, false);
            }

            final ProgressBar refreshProgress = convertView.findViewById(R.id.refresh_progress);
            final ImageButton refreshButton = convertView.findViewById(R.id.refresh_button);

            refreshProgress.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);

            // Drops any listener left on a reused section 1 header, so other headers cannot start
            // a refresh.
            refreshButton.setOnClickListener(null);

            TextView titleView = convertView.findViewById(R.id.menu_header_title);

            switch (section)
            {
                case 0:
                    titleView.setText(mContext.getString(R.string.this_device));
                    break;

                case 1:
                {
                    // While a request runs, the header shows progress and no button, so repeated
                    // taps cannot queue another request.
                    if (isRefreshing())
                    {
                        refreshProgress.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        refreshButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Swaps to the spinner at once, without waiting for the adapter to
                                // redraw the header.
                                refreshProgress.setVisibility(View.VISIBLE);
                                refreshButton.setVisibility(View.GONE);

                                refresh();
                            }
                        });
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                    titleView.setText(mContext.getString(R.string.all_devices));
                    break;
                }
                case 2:
                    // Shares
                    titleView.setText(mContext.getString(R.string.sharing));
                    break;

                case 3:
                    // Media
                    titleView.setText(mContext.getString(R.string.media));
                    break;

                default:
                    break;
            }
            return convertView;
        }

        @Override
        public View getRowView(ListPosition position, View convertView,
                               ViewGroup parent, boolean drawDivider)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.row_menu, parent, false);
            }

            // The last row of a section depends on the live count; with three media rows row 2 is
            // last, but when the upgrade row is shown row 3 is.
            boolean isLastRow = position.row == getRowCountForSection(position.section) - 1;

            // the last row of a section hides its divider
            convertView.findViewById(R.id.menu_row_divider).setVisibility(isLastRow ? View.INVISIBLE : View.VISIBLE);

            // The selection arrow follows the drawDivider flag passed in, not the divider
            // visibility set above.
            convertView.findViewById(R.id.menu_row_selected_arrow).setVisibility(drawDivider ? View.VISIBLE : View.GONE);


            TextView titleView = convertView.findViewById(R.id.menu_row_title);
            TextView subtitleView = convertView.findViewById(R.id.menu_row_subtitle);
            ImageView iconView = convertView.findViewById(R.id.menu_row_icon);

            // Hidden by default and shown only for media rows, because a recycled view may still
            // carry a media subtitle.
            subtitleView.setVisibility(View.GONE);

            switch (position.section)
            {
                case 0:
                {
                    DeviceObject deviceObject = WebSession.getInstance().getCurrentDeviceOrNull();
                    if (deviceObject != null)
                    {
                        titleView.setText(deviceObject.getComputerName());
                        iconView.setImageResource(getDrawableIDForDeviceType(deviceObject.getComputerType()));
                    }
                    else
                    {
                        // With no session device, the hardware model name is shown instead.
                        String nameStr = Build.MODEL;
                        // Names over 34 characters are cut to their first 33; a 40-character model
                        // shows 33 characters, while one of exactly 34 stays whole.
                        if (nameStr.length() > 34)
                        {
                            nameStr = nameStr.substring(0, 33);
                        }
                        titleView.setText(nameStr);
                    }
                    break;
                }
                case 1:
                {
                    // Same split as in selectItem: rows below mDevices.size() are devices and the
                    // next row is the sync folder.
                    if (position.row < mDevices.size())
                    {
                        DeviceObject deviceObject = mDevices.get(position.row);
                        if (deviceObject != null)
                        {
                            titleView.setText(deviceObject.getComputerName());
                            iconView.setImageResource(getDrawableIDForDeviceType(deviceObject.getComputerType()));
                        }
                    }
                    else
                    {
                        titleView.setText(R.string.sync_folder);
                        iconView.setImageResource(R.drawable.device_sync);
                    }
                    break;
                }
                case 2:
                {
                    switch (position.row)
                    {
                        case 0:
                        {
                            // Capitalized the same way as the SharesOut title in getTitleForItem,
                            // so the row and the screen title match.
                            titleView.setText(Utils.capitalize(getString(R.string.share_by_me)));
                            iconView.setImageResource(R.drawable.device_share_other);
                            break;
                        }

                        case 1:
                        {
                            titleView.setText(Utils.capitalize(getString(R.string.shared_with_me)));
                            iconView.setImageResource(R.drawable.device_shared);
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                case 3:
                {
                    subtitleView.setVisibility(View.VISIBLE);
                    switch (position.row)
                    {
                        case 0:
                        {
                            titleView.setText(R.string.my_photos);
                            subtitleView.setText(R.string.shortcut_my_photo);
                            iconView.setImageResource(R.drawable.media_photo);
                            break;
                        }

                        case 1:
                        {
                            titleView.setText(R.string.my_videos);
                            subtitleView.setText(R.string.shortcut_my_video);
                            iconView.setImageResource(R.drawable.media_video);
                            break;
                        }

                        case 2:
                        {
                            titleView.setText(R.string.my_music);
                            subtitleView.setText(R.string.shortcut_my_music);
                            iconView.setImageResource(R.drawable.media_music);
                            break;
                        }
                        case 3:
                        {
                            // Reached only when getRowCountForSection(3) returns 4.
                            titleView.setText(mContext.getString(R.string.upgrade_your_account));
                            subtitleView.setText(mContext.getString(R.string.get_more_storage_today));
                            iconView.setImageResource(R.drawable.upgrade_star);
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;

            }

            return convertView;
        }

        /**
         * Matches case-insensitively: "ipad", "iphone", "android" and "blackberry" share
         * device_iphone, "laptop" gets device_laptop, and any other value, including null, falls
         * back to device_pc.
         */
        private int getDrawableIDForDeviceType(String deviceType)
        {
            if (deviceType != null)
            {
                if (deviceType.equalsIgnoreCase("ipad"))
                {
                    return R.drawable.device_iphone;
                }
                else if (deviceType.equalsIgnoreCase("iphone"))
                {
                    return R.drawable.device_iphone;
                }
                else if (deviceType.equalsIgnoreCase("android"))
                {
                    return R.drawable.device_iphone;
                }
                else if (deviceType.equalsIgnoreCase("blackberry"))
                {
                    return R.drawable.device_iphone;
                }
                else if (deviceType.equalsIgnoreCase("laptop"))
                {
                    return R.drawable.device_laptop;
                }
                else
                {
                    return R.drawable.device_pc;
                }
            }
            else
            {
                return R.drawable.device_pc;
            }
        }
        @Override
        public boolean showHeaders() {
            // Header slots are counted by getPositionOfSharedByMe and by the default index used in
            // onResume.
            return true;
        }
    }

    /**
     * Static helpers that turn a type reported through NavigationDrawerCallbacks into the screen
     * to show and its title.
     */
    public static class NavigationHelper
    {
        /**
         * Builds the screen for a drawer selection. For ThisDevice and AllDevices, data must be a
         * DeviceObject or null. Upgrade falls through to default and returns null, so callers must
         * handle a null fragment.
         */
        public static Fragment getMenuFragmentForItem(MenuItemType itemType, Object data, Context context)
        {
            // Each folder and shares screen is created with its options menu turned on; the photo
            // grid and placeholder screens are returned as constructed.
            FolderBrowseFragment folderFrag;
            SharesFragment shares;

            switch (itemType)
            {
                case ThisDevice:
                {
                    folderFrag = FolderBrowseFragment.newDeviceInstance((DeviceObject) data);
                    folderFrag.setHasOptionsMenu(true);

                    return folderFrag;
                }

                case AllDevices:
                {
                    folderFrag = FolderBrowseFragment.newDeviceInstance((DeviceObject) data);
                    folderFrag.setHasOptionsMenu(true);

                    return folderFrag;
                }
                case SyncFolder:
                {
                    folderFrag = FolderBrowseFragment.newSyncInstance();
                    folderFrag.setHasOptionsMenu(true);

                    return folderFrag;
                }

                case SharesIn:
                {
                    shares = SharesFragment.newSharesInInstance();
                    shares.setHasOptionsMenu(true);

                    return shares;
                }
                case SharesOut:
                {
                    shares = SharesFragment.newSharesOutInstance();
                    shares.setHasOptionsMenu(true);

                    return shares;
                }

                case MediaPhotos:
                {
                    return new PhotoGridFragment();
                }

                case MediaVideos:
                {
                    // Videos and music reuse the folder browser filtered by file type, titled with
                    // the same text getTitleForItem gives for that type.
                    folderFrag = FolderBrowseFragment.newMediaInstance(ViewableFile.ViewableFileType.ViewFileTypeMovie, NavigationHelper.getTitleForItem(itemType, null, context));
                    folderFrag.setHasOptionsMenu(true);

                    return folderFrag;
                }

                case MediaMusic:
                {
                    folderFrag = FolderBrowseFragment.newMediaInstance(ViewableFile.ViewableFileType.ViewFileTypeMusic, NavigationHelper.getTitleForItem(itemType, null, context));
                    folderFrag.setHasOptionsMenu(true);

                    return folderFrag;
                }
                case Placeholder:
                {
                    // Placeholder maps to a progress screen showing the updating message.
                    return new ProgressDialogFragment(context.getString(R.string.updating), null, null, null, null);
                }
                default:
                {
                    return null;
                }
            }
        }

        /**
         * Device types use the device's computer name and return null without data; SyncFolder,
         * shares and media return localized text, and Placeholder, Upgrade or any other type
         * returns null, so callers must accept null.
         */
        public static String getTitleForItem(MenuItemType itemType, Object data, Context context)
        {
            switch (itemType)
            {
                case ThisDevice:
                    if (data != null)
                    {
                        return ((DeviceObject)data).getComputerName();
                    }
                    break;
                case AllDevices:
                    if (data != null)
                    {
                        return ((DeviceObject)data).getComputerName();
                    }
                    break;
                case SyncFolder:
                    return context.getString(R.string.sync_folder);

                case SharesIn:
                    return Utils.capitalize(context.getString(R.string.shared_with_me));

                case SharesOut:
                    return Utils.capitalize(context.getString(R.string.share_by_me));

                case MediaPhotos:
                    return context.getString(R.string.my_photos);

                case MediaVideos:
                    return context.getString(R.string.my_videos);

                case MediaMusic:
                    return context.getString(R.string.my_music);

                case Placeholder:
                    break;

                default:
                    break;
            }
            return null;
        }
    }
}
