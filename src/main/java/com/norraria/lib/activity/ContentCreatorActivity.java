/*
 * Abstract base for screens where the user picks content and then uploads it through a single Next
 * action in the options menu. Subclasses create that menu item, decide when it is enabled and
 * supply the file paths; selecting it passes those paths to goToNextStep in ContentUploadActivity.
 */
package com.norraria.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.norraria.lib.model.ResourceObject;

import java.util.ArrayList;

public abstract class ContentCreatorActivity extends ContentUploadActivity
{
	/**
	 * Used both as the item ID and, in onPrepareOptionsMenu, as a menu index, so the Next item
	 * must be the first one in the menu.
	 */
	private static final int MENU_ITEM_NEXT = 0;

	public static void startCreator(Context context, ResourceObject parent, Class<? extends ContentCreatorActivity> clazz)
	{
		Intent intent = createUploadIntent(context, parent, clazz);
		context.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menuForCompleteButton(menu, MENU_ITEM_NEXT);
		menuItem.setEnabled(enableCompleteButton());

		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.getItem(MENU_ITEM_NEXT);
		// Re-evaluated each time the menu is prepared, so subclasses can invalidate the menu to
		// refresh the enabled state.
		menuItem.setEnabled(enableCompleteButton());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_ITEM_NEXT:
				// After handling Next, the code still falls through to the superclass call.
				goToNextStep(prepareFilePaths());
				break;

			default:
		}

		return super.onOptionsItemSelected(item);
	}

	public abstract ArrayList<String> prepareFilePaths();

	public abstract MenuItem menuForCompleteButton(Menu menu, int id);

	/**
	 * Controls whether the Next button should be enabled
	 */
	public abstract boolean enableCompleteButton();
}
