/*
 * Static helpers for grid column counts, file-type icons, timestamped file names, MD5 hex digests,
 * readable sizes and durations, word capitalisation, a launcher check and collection lookups. The
 * only shared state is the atomic counter behind uniqueInt and a lazily filled cache for
 * isSenseUI; the rest works from its arguments, and generateFilename also reads strings through
 * WebSession's context.
 */
package com.norraria.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.web.WebSession;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
	
	/**
	 * Starts at 10, so the first uniqueInt call returns 10; past Integer.MAX_VALUE it wraps to
	 * negative values.
	 */
	private static final AtomicInteger counter = new AtomicInteger(10);

	
	/**
	 * Widths under 500 get a fixed 2 or 3 columns; from 500 on it is one column per 160, so 500
	 * gives 3, 640 gives 4 and 800 gives 5.
	 */
	public static int getNumberOfColumnsForWidth(int width) {
		
		int numberOfColumns;

		if (width < 300) {
			// screen size < 300
			// use 2 columns
			numberOfColumns = 2;
		}
		else if (width < 500) {
			// screen size < 500
			// use 3 columns
			numberOfColumns = 3;
		}
		else {
			// compute how many columns we would like
			numberOfColumns = width / 160;
		}
	
		return numberOfColumns;
	}
	
	
	/**
	 * Folder and media type checks run before the extension checks, so a photo named .pdf still
	 * gets the image icon. Extensions match ignoring case, and a null extension falls through to
	 * the blank icon.
	 */
	public static int getIconForViewableFile(ViewableFile file) {
		
		if (file.isFolder()) {
			// set the image to folder icon
			return R.drawable.file_type_folder;
		}
		
		// check the file type
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
			// set the image for photo icon
			return R.drawable.file_type_image;
		}
		
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
			// set the image for music icon
			return R.drawable.file_type_music;
		}
		
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) {
			// set the image for movie icon
			return R.drawable.file_type_movie;
		}		
		
		
		// .txt icon
		if (file.extension() != null && file.extension().equalsIgnoreCase("txt")) {
			return R.drawable.file_type_txt;
		}
		// .pdf icon
		if (file.extension() != null && file.extension().equalsIgnoreCase("pdf")) {
			return R.drawable.file_type_pdf;
		}
		// .zip icon
		if (file.extension() != null && file.extension().equalsIgnoreCase("zip")) {
			return R.drawable.file_type_zip;
		}
		
		
		// check against others
		return R.drawable.file_type_blank;
	}


	/**
	 * Same order as getIconForViewableFile, but folders are detected by fileType and not isFolder,
	 * and photos keep the normal image icon.
	 */
	public static int getLargeIconForViewableFile(ViewableFile file) {
		
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeFolder) {
			// set the image to folder icon
			return R.drawable.file_type_folder;
		}
		
		// check the file type
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
			// set the image for photo icon
			return R.drawable.file_type_image;
		}
		
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
			// set the image for music icon
			return R.drawable.file_type_music_large;
		}
		
		if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) {
			// set the image for movie icon
			return R.drawable.file_type_movie_large;
		}

		// .txt large icon
		if (file.extension() != null && file.extension().equalsIgnoreCase("txt")) {
			return R.drawable.file_type_txt_large;
		}
		// .pdf large icon
		if (file.extension() != null && file.extension().equalsIgnoreCase("pdf")) {
			return R.drawable.file_type_pdf_large;
		}
		// .zip large icon
		if (file.extension() != null && file.extension().equalsIgnoreCase("zip")) {
			return R.drawable.file_type_zip_large;
		}
		
		// check against others
		return R.drawable.file_type_blank_large;
	}

	
	/**
	 * The result is prefix + "dd-MM-yy HHmmss" timestamp + "." + extension, with the extension
	 * kept in its given case. Any other extension, "jpg" included, returns null, and a null
	 * extension throws. Two names of one type made in the same second are equal.
	 */
	public static String generateFilename(String extension) {
		// generate the filename
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd-MM-yy HHmmss");
		
		Context context = WebSession.getSessionContext();
		
		// note file type
		if (extension.equalsIgnoreCase("txt")) {
			return context.getString(R.string.note_file_prefix) + dtFormat.format(new Date()) + "." + extension;
		}
		// video file type
		else if (extension.equalsIgnoreCase("3gp")) {
			return context.getString(R.string.video_file_prefix) + dtFormat.format(new Date()) + "." + extension;
		}
		// photo file type
		else if (extension.equalsIgnoreCase("jpeg")) {
			return context.getString(R.string.photo_file_prefix) + dtFormat.format(new Date()) + "." + extension;
		}
		// doodle file type
		else if (extension.equalsIgnoreCase("png")) {
			return context.getString(R.string.doodle_file_prefix) + dtFormat.format(new Date()) + "." + extension;
		}
		else if (extension.equalsIgnoreCase("m4a")) {
			return context.getString(R.string.recording_) + dtFormat.format(new Date()) + "." + extension;
		}
		else {
			return null;
		}
				
	}
	
	
	
	/**
	 * Reads in 8 KB blocks until read returns 0 or -1, and pads to 32 hex digits because
	 * BigInteger drops leading zeros. Returns null if reading fails; the stream is left open.
	 */
	public static String MD5fromInputStream(InputStream is) {
		
		String md5 = null;
		
		MessageDigest digest;
		
		int BUFFER = 8192;
		
		byte bytes[] = null;
		
		try {
			digest = MessageDigest.getInstance("MD5");
	        byte[] buffer = new byte[BUFFER];
	        int read = 0;
	        while((read = is.read(buffer)) > 0) {
	            digest.update(buffer, 0, read);
	        }
	        bytes = digest.digest();
		    BigInteger bigInt = new BigInteger(1,bytes);
		    md5 = bigInt.toString(16);
		    while(md5.length() < 32 ){
		      md5 = "0"+md5;
		    }
		    
	   }
	   catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}

		
		return md5;
	}
	
	
    public static int uniqueInt() {
    	return counter.getAndIncrement();
    }

    
	/**
	 * Uses the platform default charset. Each byte becomes two lowercase hex digits, giving 32
	 * characters, or "" if MD5 is unavailable.
	 */
	public static String md5(String s) {
	    try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	
	
	/**
	 * Units switch at 1023 and values round to whole units: 1022 gives "1022 bytes", 1023 gives "1
	 * KB", and 1,572,864 is 1.5 MB, printed as "2 MB".
	 */
	public static String readableFileSize(long size) {
	    if(size < 1023) {
	    	return String.format("%d bytes", size);
	    }

	    float kbytes  = size / 1024f;
	    
	    if (kbytes < 1023) {
	    	return String.format("%1.0f KB", kbytes);
	    }

	    float mbytes = kbytes / 1024;
	    
	    if (mbytes < 1023) {
	    	return String.format("%1.0f MB", mbytes);
	    }

	    float gbytes = mbytes / 1024;
	    return String.format("%1.0f GB", gbytes);
	}
	
	
	   // formats milliseconds as mm:ss
	   public static String getElapsedTimeMinutesSecondsString(long totalTime){
	        // The pattern is "%02d". Hours are dropped by the modulo: 3,725,000 ms is 3725 s and
	        // prints "02:05".
	        String format = String.format("%%0%dd", 2);
	        long totalSeconds = totalTime / 1000;
	        
	        String seconds = String.format(format, totalSeconds % 60);
	        
	        return String.format(format, totalSeconds % 3600 / 60) + ":" + seconds;
	    }
    
	    // Capitalizes the first letter of each word and lowercases the rest
	    public static String capitalize(String line){
	    	
	    	if (line == null || line.length() == 0)
	    		return line;

	    	
	    	// Splitting on single spaces keeps repeated spaces as empty tokens but loses trailing
	    	// ones: "hELLO  world " becomes "Hello  World".
	    	String[] tokens = line.split(" ");
		    StringBuilder builder = new StringBuilder();
		    if (tokens[0].length() > 0)
			    builder.append(Character.toUpperCase(tokens[0].charAt(0)) + tokens[0].subSequence(1, tokens[0].length()).toString().toLowerCase());
		    for (int i = 1; i < tokens.length; i++) {
		        builder.append(" ");
		        if (tokens[i].length() > 0)
		        	builder.append(Character.toUpperCase(tokens[i].charAt(0)) + tokens[i].subSequence(1, tokens[i].length()).toString().toLowerCase());
		    }
		    return builder.toString();
	    }
	    
		private static Boolean senseUI;
		private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";
	
		public static final boolean isSenseUI(Context context) {
			// Computed on the first call and then cached for the process, so later calls ignore
			// their context; true only if an installed home activity has the class name
			// SENSE_UI_LAUNCHER_NAME.
			if (senseUI == null) {
				senseUI = Boolean.FALSE;
				// Use packageManager so we don't need permissions
				final PackageManager packageManager = context.getPackageManager();
				final Intent launcherIntent =
						new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
				final List<ResolveInfo> launchers =
						packageManager.queryIntentActivities(launcherIntent,
								PackageManager.MATCH_DEFAULT_ONLY);
				for (final ResolveInfo launcher : launchers) {
					if (launcher.activityInfo != null &&
							SENSE_UI_LAUNCHER_NAME.equals(launcher.activityInfo.name)) {
						senseUI = Boolean.TRUE;
						break;
					}
				}
			}

			return senseUI;
		}
		
		/**
		 * Searches collection for an object equal to the given one
		 * @param object object to search for
		 * @param collection Collection to search
		 * @return the equal object from the collection, or null if not found
		 */
		public static <T> T objectIfContained(T object, Collection<T> collection) {
			// Returns the collection's own element, not the argument; a null object throws
			// NullPointerException once the collection is non-empty.
			for (T contained : collection) {
				if (object.equals(contained)) {
					return contained;
				}
			}
			
			return null;
		}


		/**
		 * Keeps list order; a null list gives an empty list, never null.
		 */
		public static <T extends RemoteResource> ArrayList<T> getResourcesWithoutThumbs(final List<? extends T> resources) {
			final ArrayList<T> resourcesWithoutThumbs = new ArrayList<T>();
			if (resources != null) {
				for (final T res : resources) {
					if (res.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto && res.isThumbExpired())
						resourcesWithoutThumbs.add(res);
				}
			}

			return resourcesWithoutThumbs;
		}
	
}
