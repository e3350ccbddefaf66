/*
 * Lazily created single shared list of media nuggets, plus the media type they belong to. Callers
 * add, index, remove and clear entries by position. freeInstance drops the object, so the next
 * getInstance starts with an empty list and a null media type.
 */
package com.ixdevio.model;

import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaType;

import java.util.ArrayList;
import java.util.List;

public class ImagePathStore {
	private static ImagePathStore _instance = null;

	List<MediaNugget> imageNuggets = new ArrayList<MediaNugget>();
	MediaType mediaType = null;

	private ImagePathStore() {

	}

	public static ImagePathStore getInstance() {
		if (_instance == null) {
			_instance = new ImagePathStore();
		}

		return _instance;
	}

	public static void freeInstance() {
		_instance = null;
	}

	public MediaType getMediaType() {
		return mediaType;
	}
	
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public void add(MediaNugget nugget) {
		// Null nuggets are rejected, so get never returns null.
		if (nugget == null)
			throw new NullPointerException();
		imageNuggets.add(nugget);
	}

	public int size() {
		return imageNuggets.size();
	}

	public void clear() {
		imageNuggets.clear();
	}

	/**
	 * Removing shifts later nuggets down one index; an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(final int index) {
		imageNuggets.remove(index);
	}

	public MediaNugget get(final int Index) {
		return (imageNuggets.get(Index));
	}

}
