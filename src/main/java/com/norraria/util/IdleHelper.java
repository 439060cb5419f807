/*
 * Static helpers for the empty state of list screens: setupIdleView fills the idle title, subtitle
 * and image according to the first flag that is set, and updateIdleView shows or hides four child
 * views depending on whether the adapter is null, empty or filled. isSharingAllowed decides which
 * share-out subtitle is used, based on the session's licence type.
 */
package com.norraria.util;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;

public class IdleHelper {
    

	/**
	 * The flags are tested in the order sync, shared out, shared in, and the first true one wins.
	 * When none is set, the subtitle and image are cleared and the title depends on resourceType,
	 * with any type other than file or folder getting the combined message. The view must contain
	 * idle_title, idle_subtitle and idle_image.
	 */
	public static void setupIdleView(View view, Context context,  BaseResourceObject.ResourceType resourceType,
									boolean isSync,boolean isSharedOut,boolean isSharedIn
									 ){
		
		TextView idleTitle = view.findViewById(R.id.idle_title);
		TextView idleSubTitle = view.findViewById(R.id.idle_subtitle); 
		ImageView idleImage = view.findViewById(R.id.idle_image);
		
		if(isSync){
			idleTitle.setText(context.getString(R.string.idle_sync));
			idleSubTitle.setText(context.getString(R.string.idle_sync_sub));
			idleImage.setImageResource(R.drawable.idle_sync);
		}else if(isSharedOut){
			idleTitle.setText(context.getString(R.string.idle_share_out));			
			idleSubTitle.setText(isSharingAllowed() ? context.getString(R.string.idle_share_out_title) : context.getString(R.string.idle_share_out_title_modified));
			idleImage.setImageResource(R.drawable.idle_share_out);
		}else if(isSharedIn){
			idleTitle.setText(context.getString(R.string.idle_share_in));
			// The product name from SkinManager is inserted into the format string.
			idleSubTitle.setText(String.format(context.getString(R.string.idle_share_in_sub),SkinManager.getProductName(context)));
			idleImage.setImageResource(R.drawable.idle_sad_face);
		}
		else{
			idleSubTitle.setText(null);
			idleImage.setImageDrawable(null);
			if(resourceType == BaseResourceObject.ResourceType.ResourceTypeFile){
				idleTitle.setText(R.string.no_files_found);
			}else if(resourceType == BaseResourceObject.ResourceType.ResourceTypeFolder){
				idleTitle.setText(R.string.no_folders_found);
			}else{
				idleTitle.setText(R.string.no_files_or_folders_found);
			}
		}
		
		
	}
	
    /**
     * Any licence type other than "free", compared case-insensitively, allows sharing.
     */
    public static boolean isSharingAllowed() {
        return !WebSession.getInstance().getLicenceType().equalsIgnoreCase("free");
	}
	
	/**
	 * A null adapter shows the idle view with the progress spinner. An empty adapter shows the
	 * idle view, with idle_container visible only when idleStatus is false. Otherwise only the
	 * list container is shown; every branch sets all four views, so earlier calls leave no stale
	 * visibility.
	 */
	public static void updateIdleView(View view,  Adapter adapter, boolean idleStatus){
		//nothing to update without a view
		if(view == null){
			return;
		}
		//is the object still processing?
		if(adapter != null){
			//do we have anything to show?
			if(adapter.getCount() == 0){
				//display idle screen
				if(idleStatus){
					view.findViewById(R.id.idle_view).setVisibility(View.VISIBLE);
					view.findViewById(R.id.listview_container).setVisibility(View.GONE);
					view.findViewById(R.id.idle_container).setVisibility(View.GONE);
					view.findViewById(R.id.progress_view).setVisibility(View.GONE);
				}else{
					view.findViewById(R.id.idle_view).setVisibility(View.VISIBLE);
					view.findViewById(R.id.listview_container).setVisibility(View.GONE);
					view.findViewById(R.id.idle_container).setVisibility(View.VISIBLE);
					view.findViewById(R.id.progress_view).setVisibility(View.GONE);
				}
			}else{
				//display the list
				view.findViewById(R.id.idle_view).setVisibility(View.GONE);
				view.findViewById(R.id.listview_container).setVisibility(View.VISIBLE);
				view.findViewById(R.id.idle_container).setVisibility(View.GONE);
				view.findViewById(R.id.progress_view).setVisibility(View.GONE);
			}
		}else{
			//display idle spinner
			view.findViewById(R.id.idle_view).setVisibility(View.VISIBLE);
			view.findViewById(R.id.listview_container).setVisibility(View.GONE);
			view.findViewById(R.id.idle_container).setVisibility(View.GONE);
			view.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
			
		}
	}

}
