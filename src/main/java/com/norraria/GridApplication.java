/*
 * Application subclass that keeps a static reference to itself so any code can reach the app
 * context, and installs multidex before startup. In onCreate it builds the shared WebSession from
 * the production endpoint string and initialises it. It also records the last pause time, opens
 * the passcode screen when the session has passcodes enabled, and lazily creates one SharedWorker.
 * In demo mode it can save a screenshot by running screencap through an su shell.
 */
package com.norraria;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.norraria.lib.R;
import com.norraria.lib.activity.JDIFragmentActivity;
import com.norraria.lib.activity.PasscodeActivity;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class GridApplication extends MultiDexApplication
{
	/**
	 * 3000 ms, that is three seconds.
	 */
	public static long PASSCODE_TIMEOUT = 3000L;
	private long timeOfLastPause = 0;
	private boolean isDebug = false;
	private boolean demoMode = false;
	private SharedWorker mSharedWorker;

	
	public boolean isDebugging ()
	{
		return isDebug;
	}
	
	public boolean isDemoMode ()
	{
		return demoMode;
	}

	private static GridApplication instance;

	public GridApplication()
    {
    	// The platform constructs the application, so currentApp and getGlobalContext return null
    	// only before that happens.
    	instance = this;
    }

    public static GridApplication currentApp()
    {
    	return instance;
    }

	public static Context getGlobalContext()
	{
		return instance;
	}

	public void takeScreenShot (String label)
	{
		if (isDemoMode ())
		{
			ALog.outForce ();
			
			// su
			
			Process sh = null;
			try
			{
				sh = Runtime.getRuntime().exec("su", null,null);
			
			
				OutputStream os = sh.getOutputStream();
				
				// Example: product name "My App" and label "home" give /sdcard/myapp-home.png,
				// since the name is lowercased and its spaces are removed.
				String cmd = "/system/bin/screencap -p " + String.format ("/sdcard/%s-%s.png", SkinManager.getProductName(this).toLowerCase().replace(" ", ""), label);
						
				ALog.outAll (cmd);
				// The command goes to the su process's standard input, and closing that stream
				// ends its input so the shell can exit and waitFor can return.
				os.write(cmd.getBytes("ASCII"));
				 
				os.flush();
			    os.close();
				
				sh.waitFor();
				   
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}			
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

			ALog.outForce ();
		}
	}
	
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes in
        // secondary dex files can be loaded.
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // The builder has no detections enabled, so this replaces any earlier VM policy with an
        // empty one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        
        ALog.outAll ("no updates");
        // Set on every start, so isDebugging returns true once onCreate has run.
        isDebug = true;
        
        WebSession.setSharedSession(new WebSession(getResources().getString(R.string.server_endpoint_prod), getApplicationContext()));
        		
    	WebSession.getInstance().initialise();
    }
    
	public long getTimeOfLastPause() 
	{
		return timeOfLastPause;
	}
	
	/**
	 * Stored as given, in milliseconds, and 0 until first set.
	 */
	public void setTimeOfLastPause(long pauseTimeMs) 
	{
		this.timeOfLastPause = pauseTimeMs;
	}
	

	/**
	 * Does nothing when passcodes are disabled, and SINGLE_TOP stops a second PasscodeActivity
	 * being stacked when one is already on top.
	 */
	public void presentPassCode (JDIFragmentActivity activity)
	{
		if (WebSession.getInstance().passcodeEnabled())
		{
			final Intent passcodeIntent = new Intent(activity, PasscodeActivity.class);
		    passcodeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivityDefaultAnim(passcodeIntent);
		}		
	}

	/**
	 * Created with the global context on the first call and reused afterwards.
	 */
	public SharedWorker getSharedWorker ()
	{
		if (mSharedWorker == null)
			mSharedWorker = new SharedWorker (getGlobalContext());
		
		return mSharedWorker;
	}
}
