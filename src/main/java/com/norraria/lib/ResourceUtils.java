/*
 * Turns a ResourceObject's local file, or a request to share it, into Android intents and dialogs.
 * Opening and exporting take a MIME type from the resource's file type or extension, then hand a
 * file URI either to a viewer or to SaveToSDActivity. loadIntentList shows a list dialog of the
 * activities matching an intent, optionally headed by an entry with its own intent, and starts
 * whichever is tapped. Sharing needs READ_CONTACTS first: the resource is parked in a static field
 * and the permission is requested. The host activity must then forward the result to
 * handleReadContactsPermissionResult, which opens ShareDetailActivity or explains the denial.
 */
package com.norraria.lib;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.activity.SaveToSDActivity;
import com.norraria.lib.activity.ShareDetailActivity;
import com.norraria.lib.activity.UploadActivity;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceUtils {

	/**
	 * Request code given to requestPermissions; the host activity should pass results for this
	 * code to handleReadContactsPermissionResult.
	 */
	public static final int PERMISSION_ID_READ_CONTACTS_REQUEST = 111;

	// resource waiting for the contacts permission before it can be shared
	private static ResourceObject pendingShareResource;


	/**
	 * Does nothing when the extension is null or the local file is missing. Movies and music get
	 * wildcard video or audio types. Anything else is looked up by extension, with "jpg" rewritten
	 * to "jpeg" first, and that lookup may give null. If no installed activity resolves the
	 * ACTION_VIEW intent, an error alert is requested through WebSession instead of starting it.
	 */
	public static void openResource(ResourceObject resource, Activity activity) {
		String ext = resource.extension();
		if (ext != null) {
			// check if the file exists
			File f = new File(resource.localPath());
			if (f.exists()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String type; 
				
				if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) 
					type = "video/*";
				else if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
					type = "audio/*";
				else {
					// other types
					ALog.out(resource.extension());
					if (ext.equalsIgnoreCase("jpg"))
						ext = "jpeg";
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				}
				
				ALog.out(type);
				
				i.setDataAndType(Uri.fromFile(new File(resource.localPath())), type);
				
				// test if file type can be opened
		        PackageManager packageManager = activity.getPackageManager();
		        // Checking for a handler first avoids startActivity failing because nothing can
		        // handle the intent.
		        ComponentName info = i.resolveActivity(packageManager);
		        if (info != null) {
		        	activity.startActivity(i);
		        }
		        else {
					ALog.out("file not supported");
					WebSession.getInstance().requestAlertDialog(activity.getString(R.string.error), activity.getString(R.string.file_type_not_supported));
		        }
			}
		}
	}
	
	/**
	 * Keeps the same guards and MIME choice as openResource. It always targets SaveToSDActivity,
	 * passing the file URI with its type, and the external storage root as the path extra.
	 */
	public static void exportResource(ResourceObject resource, FragmentActivity activity) {
		String ext = resource.extension();
		if (ext != null) {
			// check if the file exists
			File f = new File(resource.localPath());
			if (f.exists()) {
				
				String type;
				if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) 
					type = "video/*";
				else if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
					type = "audio/*";
				else {
					// other types
					ALog.out(resource.extension());
					if (ext.equalsIgnoreCase("jpg"))
						ext = "jpeg";
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				}
				
				ALog.out(type);

				Uri data = Uri.fromFile(new File(resource.localPath()));

				
		        Intent intent = new Intent(activity, SaveToSDActivity.class);
				intent.setDataAndType(data, type);
				intent.putExtra(SaveToSDActivity.EXTRA_KEY_FILE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
				activity.startActivity(intent);

			}
		}
	}

	
	/**
	 * Shows the "send to" list for currentIntent, headed by an SD card entry; picking that entry
	 * starts SaveToSDActivity with currentIntent's data and type.
	 */
	public static void findViewers(Intent currentIntent, FragmentActivity activity) {
		ActivityIntentWrapper intentWrapper = new ActivityIntentWrapper();
		intentWrapper.title = activity.getResources().getString(R.string.sd_card);
		intentWrapper.icon = activity.getResources().getDrawable(R.drawable.ic_sd_card);
		/// create custom intent
		Intent intent = new Intent(activity, SaveToSDActivity.class);
		intent.setDataAndType(currentIntent.getData(), currentIntent.getType());
		intent.putExtra(SaveToSDActivity.EXTRA_KEY_FILE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
		intentWrapper.overrideIntent = intent;
		
		ResourceUtils.loadIntentList(currentIntent, activity.getResources().getString(R.string.send_to), intentWrapper, activity);

	}

	
	
    /**
     * lastIntent, when not null, goes first, and wrapperList is the very list the adapter shows,
     * so a tapped index maps straight back to its wrapper. With no matches and no lastIntent, an
     * empty dialog is still shown.
     */
    public static void loadIntentList(final Intent currentIntent, String title, final ActivityIntentWrapper lastIntent, final FragmentActivity activity) {

    	final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(currentIntent, 0);


        final List<ActivityIntentWrapper> wrapperList = new ArrayList<ActivityIntentWrapper>();
        
        // prepend an extra icon to the beginning of the list
        if (lastIntent != null)
        	wrapperList.add(lastIntent);
        
        // Each wrapper keeps its package and class name so the selection can target that exact
        // component; UploadActivity's own entry is skipped, with names compared ignoring case.
        for (ResolveInfo ri : list) {
        	ActivityIntentWrapper wrapper = new ActivityIntentWrapper();
        	wrapper.icon = ri.loadIcon(packageManager);
        	
        	if (ri.loadLabel(packageManager) != null) 
        		wrapper.title = ri.loadLabel(packageManager).toString();
        	wrapper.activityName = ri.activityInfo.name;
        	wrapper.packageName = ri.activityInfo.packageName;
        	
        	// leave our own upload activity out of the list
        	if (wrapper.activityName.equalsIgnoreCase(UploadActivity.class.getName()))
        		continue;
        	else
        		wrapperList.add(wrapper);
        }
        
        
        ListDialogFragment.show(activity, title, null, null, new PackageListAdapter(activity, R.layout.dialog_list_row, R.id.tv_dialog_list_row, wrapperList), new ListDialogFragment.ListDialogListener() {
			        	
        	
			public void itemSelected(int index) {

				ActivityIntentWrapper selectedItem = wrapperList.get(index);
				
				// an override intent is started as is, otherwise the original intent is sent to the chosen activity
				if (selectedItem.overrideIntent != null) {
					activity.startActivity(selectedItem.overrideIntent);
				}
				else {
					// This makes the caller's currentIntent explicit, so the same Intent object
					// now points at the chosen component.
					currentIntent.setClassName(selectedItem.packageName, selectedItem.activityName);
					activity.startActivity(currentIntent);
				}
			}

			public void dialogCancelled() {
				
			}
			
		});
        
        
        ALog.out(list.toString());
    }
	
    
    
	public static void shareResource(ResourceObject resource, Activity activity) {
		shareResourceLink(resource, activity);
	}

	/**
	 * The resource is stored before the check, because a requested permission answers later in
	 * handleReadContactsPermissionResult with no resource attached. A newer call overwrites it, so
	 * only the latest request is shared.
	 */
	public static void shareResourceLink(ResourceObject resource, Activity activity) {

		// android permissions stuff    
		pendingShareResource = resource;

		checkContactsReadPermission(activity, PERMISSION_ID_READ_CONTACTS_REQUEST,pendingShareResource);

    } 
	
	
	private static void shareResourceLinkAfterPermissions(ResourceObject resource, Activity activity) {

        Intent resourceShareDetailIntent = new Intent(activity, ShareDetailActivity.class);
        resourceShareDetailIntent.putExtra(ShareDetailActivity.EXTRA_KEY_RESOURCE_ID,resource.getResourceID());
        activity.startActivity(resourceShareDetailIntent);

	}
	
	
	
	/*
	This method initializes the request for permission on READ_CONTACTS
	*/
	private static void checkContactsReadPermission(Activity activity, int permission_id, ResourceObject resource) {
		// If the permission is already granted, the share screen opens at once. If it is not
		// granted on API 23 or later, it is requested with permission_id and the result callback
		// continues the flow. Below API 23 an ungranted permission leads to nothing.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				activity.requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, permission_id);
			}
		} else {
			shareResourceLinkAfterPermissions(resource, activity);
		}
	}
	
	
	
    /**
     * Shows the "share via" list for currentIntent. When a sharing URL can be built, a first entry
     * with the product name and launcher icon opens that URL with ACTION_VIEW; otherwise only the
     * matching activities are listed.
     */
    private static  void findSharers(Intent currentIntent, String urlPath, FragmentActivity activity) {      
        ActivityIntentWrapper intentWrapper = new ActivityIntentWrapper();
        intentWrapper.title = SkinManager.getProductName(activity);
        intentWrapper.icon = activity.getResources().getDrawable(R.drawable.ic_launcher);
        Intent shareIntent = null;
        
        ALog.out();
        
        String sharingUrl = constructSharingURL(urlPath, activity);
        
		ALog.out(sharingUrl);

		if (sharingUrl != null) {
	        shareIntent = new Intent(Intent.ACTION_VIEW);
	        shareIntent.setData(Uri.parse(sharingUrl));
	        
	        intentWrapper.overrideIntent = shareIntent;
	        
	        loadIntentList(currentIntent, activity.getString(R.string.share_via), intentWrapper, activity);
		}
		else {
			loadIntentList(currentIntent, activity.getString(R.string.share_via), null, activity);
		}
        
    }
	
	
	/**
	 * Returns null when there is no user ID. Otherwise the result has the form
	 * <website>/appaccess?ui=<n>&va=<hex>&ep=/folder-share?<urlPath>, with urlPath inserted as
	 * given.
	 */
	private static String constructSharingURL(String urlPath, Context context) {
		ALog.out();
		
		if (WebSession.getInstance().getUserID() == null)
			return null;
		
		ALog.out(WebSession.getInstance().getUserID());

		
		// The user ID is parsed as an int plus a fixed offset, so "5" gives 38781301; a
		// non-numeric ID makes parseInt throw NumberFormatException.
		int uiHash = 38781296+Integer.parseInt(WebSession.getInstance().getUserID());
		// va is the 32-character lowercase MD5 hex of a fixed prefix, the user ID, a hyphen and
		// the email address.
		String vaHash = Utils.md5("SHARE_SALT_PLACEHOLDER" + WebSession.getInstance().getUserID() + "-" + WebSession.getInstance().getEmailAddress());


		String ep =	String.format("/folder-share?%s",  	urlPath);
				
		String params = String.format("ui=%d&va=%s&ep=%s", uiHash, vaHash, ep);
        
		ALog.out(params);
		
        return String.format("%s/appaccess?%s", SkinManager.getProductWebsite(context), params);
	}
	
	


	/**
	 * requestCode is not checked, so callers should pass only results for
	 * PERMISSION_ID_READ_CONTACTS_REQUEST. Only the first result is read: a grant resumes with
	 * pendingShareResource, while a denial or an empty array goes to the explanation dialogs.
	 */
	public static void handleReadContactsPermissionResult(int requestCode, String[] permissions, int[] grantResults, FragmentActivity activity) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			shareResourceLinkAfterPermissions(pendingShareResource, activity);
		} else {
			showDialogIfUserDenied(activity , permissions, requestCode);
		}
	}

	private static void showDialogIfUserDenied(FragmentActivity activity, String[] permissions, int requestCode) {

		Resources resources = activity.getResources();
		// Entry 0 is used as the title and entries 7 and 8 as messages, so this array needs at
		// least nine entries.
		final String[] permissionMessages = resources.getStringArray(R.array.permission);


		// An interrupted request gives empty arrays and shows nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0) {
			// False here after a denial means the system will no longer prompt, so the user is
			// sent towards app settings instead of being asked again.
			if (!activity.shouldShowRequestPermissionRationale(permissions[0])) {
				// user checking the 'never ask again' option

				showDialogWhenPermissionRejectedWithDontAskAgainChecked(activity, permissionMessages[0], permissionMessages[8] );
			} else {
				showDialog(activity, permissionMessages[0], permissionMessages[7] );
			}
		}
	}


	/**
	 * The only button opens the app's settings page; otherwise the dialog is simply dismissed.
	 */
	private static void showDialogWhenPermissionRejectedWithDontAskAgainChecked(final FragmentActivity activity, String title,  CharSequence msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.accept_permission, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int which) {
				// User clicked OK button
				openAppSettings(activity.getApplicationContext());
			}
		});
		builder.show();

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because an application context, not an Activity, starts the
	 * settings screen.
	 */
	public static void openAppSettings(Context applicationContext) {
		Uri packageUri = Uri.fromParts("package", applicationContext.getPackageName(), null);
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(packageUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		applicationContext.startActivity(intent);
	}

	/**
	 * Accepting re-runs the permission check for pendingShareResource, which can lead back here
	 * through the result callback; Cancel drops the share.
	 */
	private static void showDialog(final FragmentActivity activity, String title,  CharSequence msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.accept_permission, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int which) {
				// User clicked OK button
				checkContactsReadPermission(activity, PERMISSION_ID_READ_CONTACTS_REQUEST, pendingShareResource);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int which) {
				// User cancelled the dialog
			}
		});
		builder.show();

	}



	/***** Custom dialog methods ****/
    
    public static class PackageListAdapter extends ArrayAdapter<ActivityIntentWrapper> {  
        private Context mContext; 

        public PackageListAdapter(Context context, int resource,  
            int textViewResourceId, List<ActivityIntentWrapper> packageList) 
        {  
          super(context, resource, textViewResourceId, packageList);
          mContext = context; 
        }     
           
        /**
         * Reuses convertView when given one, else inflates dialog_list_row without a parent, then
         * binds the wrapper's title and icon, either of which may be null.
         */
        public View getView(int position, View convertView, ViewGroup parent){ 
          
          if (convertView == null) { 
            LayoutInflater inflater = (LayoutInflater) mContext 
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            convertView = inflater.inflate(R.layout.dialog_list_row, null); 
          }  
             
          TextView appName = convertView 
              .findViewById(R.id.tv_dialog_list_row); 
           
          ImageView appIcon = convertView 
              .findViewById(R.id.iv_dialog_list_row); 
           
          ActivityIntentWrapper info = getItem(position);
           
          appName.setText(info.title); 
          appIcon.setImageDrawable(info.icon); 
           
          return convertView; 
        } 
    } 
    
}
