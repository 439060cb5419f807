/*
 * Callback through which a finished photo scan hands back its list of library photos.
 */
package com.norraria;

import com.norraria.lib.model.LibraryPhoto;

import java.util.List;

public interface ImageFetchListener 
{
	public void fetchComplete (List<LibraryPhoto> photos);
}
