/*
 * Runs the main screen: a navigation drawer fragment reports selections, and loadSection swaps the
 * matching section fragment into the container and records its title, which restoreActionBar shows
 * whenever the options menu is rebuilt. Picks made inside sections are routed on: a folder opens
 * ResourceActivity, music starts playback and opens the player, and any other file opens the
 * viewer. A boolean resource decides whether the drawer is fixed. When it is not, an
 * ActionBarDrawerToggle links the toolbar to the DrawerLayout. Two intent actions open the shares
 * section after creation and the backup welcome screen once per activity, and demo mode runs a
 * timed chain of drawer actions and screenshots.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.NavigationDrawerFragment;
import com.norraria.lib.fragment.SharesFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;
import com.norraria.util.MediaCreator;

import java.util.ArrayList;
import java.util.List;

public class DrawerActivity extends BaseFragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, WebAPIListFragment.RefreshListener,
        FolderBrowseFragment.OnResourceSelectedListener, SharesFragment.OnShareSelectedListener
{
    /**
     * With this action, onPostCreate selects the drawer's shared-by-me row.
     */
    public final static String INTENT_ACTION_SHOW_SHARES = "show_shares";
    /**
     * With this action, onResume opens the backup welcome screen the first time it runs.
     */
    public final static String INTENT_ACTION_FROM_LOGIN = "from_login";

	/**
	 * Every section fragment is added under this tag, so onCreate can find the current one again
	 * after recreation.
	 */
	private static final String TAG_CURRENT_FRAG = "aTag";

	/**
	 * The title is saved under this key as a plain String.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_SHOWN_BACKUP = "shown_backup";

	private NavigationDrawerFragment mNavigationDrawerFragment;
        
    /**
     * Holds the last selected item other than Upgrade.
     */
    private NavigationDrawerFragment.MenuItemType mCurrentMenuItem;
    
    /**
     * Starts as the product name and is replaced by each section's title or by the saved one. It
     * is only applied to the action bar in restoreActionBar.
     */
    private CharSequence mTitle;
    
    /**
     * Stays null until the first section loads, unless it was restored. While it is null,
     * loadSection commits without using the back stack.
     */
    private Fragment mCurrentFragment;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * When this is true, drawerLayout and drawerToggle stay null. Every use of them is guarded by
     * this flag.
     */
    private boolean isDrawerFixed;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_layout);

        isDrawerFixed = getResources().getBoolean(R.bool.isDrawerFixed);
        if (!isDrawerFixed)
        {
            drawerLayout = findViewById(R.id.drawer_layout);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is not null here, because setSupportActionBar has just installed the
        // toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!isDrawerFixed)
        {
            // The toggle listens to drawer open and close events and drives the toolbar's
            // navigation icon.
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.drawer_open,
                    R.string.drawer_close);

            // Without this listener, the toolbar icon would not follow drawer swipes.
            drawerLayout.addDrawerListener(drawerToggle);
        }

		// The drawer fragment comes from the layout, so it is looked up by id rather than created
		// here.
		mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = SkinManager.getProductName(this);

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));
		
		// On recreation the title, the welcome flag and the section fragment are restored. Keeping
		// mCurrentFragment non-null makes the next loadSection add to the back stack rather than
		// start a fresh one.
		if (savedInstanceState != null)
		{
			mShownBackupActivity = savedInstanceState.getBoolean(KEY_SHOWN_BACKUP);
			if (savedInstanceState.get(KEY_TITLE) != null)
			{
				// A String was saved under this key, so the cast to CharSequence holds.
				mTitle = (CharSequence)savedInstanceState.get(KEY_TITLE);
			}
			
            mCurrentFragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_FRAG);
		}

		// The timed chain adds up as follows: at 4 s close the drawer, at 5 s take a home
		// screenshot and open the drawer, at 7 s take a drawer screenshot and show the upload
		// menu, at 8 s take an upload screenshot and dismiss the dialog, at 9 s load Photos and
		// close the drawer, and at 19 s take a photos screenshot.
		if (GridApplication.currentApp().isDemoMode())
        {
            mNavigationDrawerFragment.getView().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mNavigationDrawerFragment.close();

                    mNavigationDrawerFragment.getView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            GridApplication.currentApp().takeScreenShot("home");
                            mNavigationDrawerFragment.open();

                            mNavigationDrawerFragment.getView().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    GridApplication.currentApp().takeScreenShot("drawer");
                                    MediaCreator.showUploadMenu(null, DrawerActivity.this, null);

                                    mNavigationDrawerFragment.getView().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            GridApplication.currentApp().takeScreenShot("upload");
                                            List<Fragment> fragList = getSupportFragmentManager().getFragments();
                                            // The last fragment in the manager's list is taken to
                                            // be the upload menu dialog shown a second earlier,
                                            // and the cast depends on that.
                                            DialogFragment frag = (DialogFragment) fragList.get(fragList.size() - 1);
                                            frag.dismiss();

                                            mNavigationDrawerFragment.getView().postDelayed(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    loadSection(NavigationDrawerFragment.MenuItemType.MediaPhotos, null);

                                                    mNavigationDrawerFragment.close();

                                                    mNavigationDrawerFragment.getView().postDelayed(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            GridApplication.currentApp().takeScreenShot("photos");
                                                        }
                                                    }, 10000);
                                                }
                                            }, 1000);
                                        }
                                    }, 1000);
                                }
                            }, 2000);
                        }
                    }, 1000);
                }
            }, 4000);
        }
	}

	@Override
	public void onNavigationDrawerItemSelected(NavigationDrawerFragment.MenuItemType menuItem, Object data)
	{
       ALog.out(menuItem.name());

        // Upgrade only opens an external URL. The current section, the title and mCurrentMenuItem
        // stay as they were.
        if (menuItem == NavigationDrawerFragment.MenuItemType.Upgrade)
        {
            // open the upgrade page
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The endpoint URL is built by WebSession from the key "android-upgrade".
            intent.setData(Uri.parse(WebSession.getInstance().generateEndpointUrl("android-upgrade")));
            startActivity(intent);
        }
        else
        {
            mCurrentMenuItem = menuItem;
            loadSection(menuItem, data);
        }
	}

    private boolean mShownBackupActivity = false;
    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag, kept in the saved state, limits the welcome screen to once per activity, a
        // recreation included. Without it, returning from the welcome screen would resume here
        // and open it again.
        if (!mShownBackupActivity && getIntent() != null && DrawerActivity.INTENT_ACTION_FROM_LOGIN.equals(getIntent().getAction()))
        {
            mShownBackupActivity = true;
            // Posting defers the launch until after the current resume pass has finished.
            findViewById(android.R.id.content).post(new Runnable()
            {
                @Override
                public void run()
                {
                    showBackupWelcome();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // open the shares section when the intent asks for it (here, once the drawer's rows exist)
        if (getIntent() != null && INTENT_ACTION_SHOW_SHARES.equals(getIntent().getAction()))
        {
            // This runs on every onPostCreate while the intent carries the action, a recreation
            // included.
            mNavigationDrawerFragment.selectItem(mNavigationDrawerFragment.getPositionOfSharedByMe(), true);
        }

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (!isDrawerFixed)
        {
            drawerToggle.syncState();
        }
    }

    private void showBackupWelcome()
    {
        Intent intent = new Intent(this, BackupWelcomeActivity.class);
        this.startActivity(intent);

        // The welcome screen slides up, and the dummy animation is used for the outgoing screen.
        overridePendingTransition(R.anim.slide_up_in, R.anim.dummy);
    }

    private void loadSection(NavigationDrawerFragment.MenuItemType item, Object data)
    {
        ALog.out(item.name());

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The helper builds the fragment for the item and its data. The title for the same pair is
        // fetched below.
        Fragment frag = NavigationDrawerFragment.NavigationHelper.getMenuFragmentForItem(item, data, this);
        // The first section replaces the container without a back-stack entry, and later ones push
        // one. Example: open Photos, then Shares. Back returns to Photos, and a second Back
        // reaches super.onBackPressed.
        if (mCurrentFragment == null)
            fragmentManager.beginTransaction().replace(R.id.container, frag, TAG_CURRENT_FRAG).commit();
        else
            fragmentManager.beginTransaction().replace(R.id.container, frag, TAG_CURRENT_FRAG).addToBackStack(TAG_CURRENT_FRAG).commit();

        // After this, every later loadSection call is recorded on the back stack.
        mCurrentFragment = frag;

        // The new title shows once the options menu is rebuilt, through onCreateOptionsMenu and
        // restoreActionBar.
        mTitle = NavigationDrawerFragment.NavigationHelper.getTitleForItem(item, data, this);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    // Only the string form of the title is saved. A null title writes nothing, so onCreate
	    // keeps the product name.
	    if (mTitle != null)
            outState.putString(KEY_TITLE, mTitle.toString());
	    // Saving the flag stops the welcome screen from opening again after a recreation.
	    outState.putBoolean(KEY_SHOWN_BACKUP, mShownBackupActivity);
	}

    @Override
    protected boolean shouldAllowMusicControl()
    {
        return true;
    }

    @Override
	public void refreshStateChanged(boolean inProgress)
	{
	    // Rebuilding the menu runs onCreateOptionsMenu again, which reapplies the title and the
	    // fragment's menu setting.
	    supportInvalidateOptionsMenu();
	}

    @Override
    public void onShareSelected(ShareObject shareObject)
    {
        Intent intent = new Intent(getBaseContext(), ShareDetailActivity.class);
        // ShareDetailActivity receives only the share key, under the extra "share_key".
        intent.putExtra("share_key", shareObject.getShare_key());
        startActivity(intent);
    }

    @Override
    public void onRootWasListed(ResourceObject root)
    {

    }

    @Override
    public void onResourceSelected(ResourceObject res)
    {
        // We need to push that sub resource
        if (res.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder)
        {
            pushSubResource(res);
        }
        else
        {
            // load viewer
            loadResourceViewer(res);
        }
    }

    private void pushSubResource(ResourceObject res)
    {
        // Only the resource ID is logged here. The sub-folder is opened as its own activity, not
        // as a fragment in this container.
        ALog.out(res.getResourceID());
        
        // open the sub resource in its own activity
        if (res != null)
        {
            ResourceActivity.start(this, res);
        }
        
    }

    private void loadResourceViewer(ResourceObject res)
    {
        ALog.out();

        if (res != null)
        {
            // if music...launch the music player
            if (res.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
            {
                // Start playing
                PlayItem item = new PlayItem(res, null);
                // Playback starts before the player screen opens, so the player shows a track that
                // is already queued.
                PlaybackService.playTrack(item, this);

                // MEDIA PLAYER - load the player view activity
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation
                        (this, R.anim.slide_up_in, R.anim.dummy);

                Intent intent = new Intent(this, MusicPlayerActivity.class);
                ActivityCompat.startActivity(this, intent, options.toBundle());
            }
            else
            {
                // load viewer
                ALog.out();
                // When there are sibling IDs, the viewer can page through them. If the resource is
                // missing from the list, indexOf gives -1 and Math.max turns it into 0. For
                // example, [a, b, c] with b opens at 1, and an absent ID opens at a.
                ArrayList<String> siblings = res.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
                if (siblings != null)
                {
                    Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
                    int index = siblings.indexOf(res.getResourceID());
                    intent.putStringArrayListExtra("res_key_array", siblings);
                    intent.putExtra("res_key_index", Math.max(0,index));
                    startActivity(intent);
                }
                else
                {
                    ALog.out();
                    Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
                    // Without a sibling list, the resource object itself goes to the viewer under
                    // "ser_key", not an ID list.
                    intent.putExtra("ser_key", res);
                    startActivity(intent);
                }
            }
        }
    }

    
    /**
     * Called from onCreateOptionsMenu while the drawer is closed. It puts back standard navigation
     * mode, the title display and the stored section title.
     */
    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);

        if (mTitle != null)
            setActionBarTitle(mTitle.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (mNavigationDrawerFragment != null)
        {
            if (!mNavigationDrawerFragment.isDrawerOpen())
            {
                // Only show items in the action bar relevant to this screen
                // if the drawer is not showing. Otherwise, let the drawer
                // decide what to show in the action bar.
                if (mCurrentFragment != null)
                    mCurrentFragment.setHasOptionsMenu(true);

                restoreActionBar();
            }
            else
            {
                if (mCurrentFragment != null)
                    mCurrentFragment.setHasOptionsMenu(false);
            }
        }

        // Returning true always shows the menu, even when it is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            // Settings opens as its own activity.
            Intent intent = new Intent(getBaseContext(), Settings.class);
            startActivity(intent);
            return true;
            
        }
        else if (id == R.id.action_upload)
        {
            // The same upload menu is used by the demo chain.
            MediaCreator.showUploadMenu(null, this, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
    {
        // Permission results are only passed on to the base class.
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        ALog.out();
        // Only successful results go to MediaCreator, along with their request codes. Cancelled or
        // failed results are dropped.
        if (resultCode == RESULT_OK)
        {
            MediaCreator.handleMediaCreateResult(requestCode, this, data, null);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, and only then goes to the back stack or finishes the
        // activity.
        if(mNavigationDrawerFragment.isDrawerOpen())
        {
            mNavigationDrawerFragment.close();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
