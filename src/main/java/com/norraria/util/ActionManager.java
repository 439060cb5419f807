/*
 * Runs a contextual action bar for a selection of resources shown by some screen. The screen calls
 * startActionMode with an ActionListener, reports checked-item changes through
 * handleSelectionChange and can end the bar with stopActionMode. The callback asks the listener
 * for the current selection to build the title and menu. It passes clicked items to MenuHandler
 * and routes delete, move and completion back to the listener. mActionMode is non-null only while
 * a bar is active.
 */
package com.norraria.util;

import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.fragment.DownloadDialogFragment;
import com.norraria.lib.model.ResourceObject;

import java.util.ArrayList;

public class ActionManager {

	private ActionMode mActionMode;
	private BaseFragmentActivity mContext;
	private ActionListener mActionListener;

	private ActionMode.Callback mActionCallback = new ActionMode.Callback() {
		// Returning false when there is no listener, or when MenuHandler builds no menu, keeps the
		// action mode from starting.
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean ret = false;

			if (mActionListener != null) {
				ArrayList<ResourceObject> selection = mActionListener.getSelectedResources();

				mode.setTitle(String.format(mContext.getString(R.string.selected_count), selection.size()));

				menu.clear();
				ret = MenuHandler.createActionMenu(menu, mContext, selection);
			}

			return ret;
		}

		// Runs again after each invalidate and rebuilds the title and a cleared menu, so both
		// track the selection size; a count of 3, for example, feeds the selected_count format.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mActionListener != null) {
				ArrayList<ResourceObject> selection = mActionListener.getSelectedResources();

				mode.setTitle(String.format(mContext.getString(R.string.selected_count), selection.size()));

				menu.clear();
				MenuHandler.createActionMenu(menu, mContext, selection);
				return true;
			} else {
				return false;
			}
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;
			if (mActionListener != null) {
				ret = true;

				ArrayList<ResourceObject> selectedOnes = mActionListener.getSelectedResources();

				MenuHandler.handleAction(item, selectedOnes, mContext, new MenuHandler.ActionMenuCallbackListener() {
					@Override
					public void executeApiDelete(ArrayList<ResourceObject> resourcesToDelete) {
						ALog.out();
						if (mActionListener != null) {
							mActionListener.removeItems(resourcesToDelete);
						}
					}

					@Override
					public void executeMove(ArrayList<ResourceObject> resourcesToMove) {
						if (mActionListener != null) {
							mActionListener.moveItems(resourcesToMove);
						}
					}

					@Override
					public void completeAction() {
						if (mActionListener != null) {
							ALog.out();
							mActionListener.clearSelection();
						}
						
						mActionListener = null;
					}
					
				},
				new DownloadDialogFragment.DownloadDialogListener() {

					@Override
					public void downloadComplete(ResourceObject resource, int action) {
						MenuHandler.handleResourceDownloadAction(mContext, resource, action);
					}

					@Override
					public void downloadFailed(ResourceObject resource, int action, boolean cancelled) {
						MenuHandler.handleResourceDownloadFailure(mContext, cancelled);
					}
				});

				// The bar is finished as soon as the action is handed off. Later delete, move and
				// completion callbacks still reach the listener through the field until
				// completeAction sets it to null.
				if (mActionMode != null) {
					mActionMode.finish();
					mActionMode = null;
				}
			}

			return ret;
		}

		public void onDestroyActionMode(ActionMode mode) {
			ALog.out();
			if (mActionListener != null) {
				ALog.out();
				mActionListener.clearSelection();
			}
			
			mActionMode = null;
		}
	};

	/**
	 * The context and listener are replaced even when a bar is already running; in that case no
	 * new bar starts and the method returns false.
	 */
	public boolean startActionMode(BaseFragmentActivity context, ActionListener listener) {
		mContext = context;
		mActionListener = listener;

		if (mActionMode == null) {
			mActionMode = mContext.startSupportActionMode(mActionCallback);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean actionsEnabled() {
		return (mActionMode != null);
	}

	/**
	 * Looks for any true value, because the array can hold unchecked entries; {0:false, 3:true},
	 * for example, stops at the second entry. mActionMode must be non-null when something is
	 * selected, because invalidate is called without a check.
	 */
	public void handleSelectionChange(SparseBooleanArray checkedItems) {
		boolean selected = false;
		
		for (int i = 0; (i < checkedItems.size()) && !selected; i++) {
			selected = checkedItems.valueAt(i);
		}

		if (selected) {
			mActionMode.invalidate();
		} else {
			// Nothing selected any more: always remove action mode
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	public void stopActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
	
	public static interface ActionListener {
		void moveItems(ArrayList<ResourceObject> resources);
		void removeItems(ArrayList<ResourceObject> resources);
		void clearSelection();
		ArrayList<ResourceObject> getSelectedResources();
	}
}
