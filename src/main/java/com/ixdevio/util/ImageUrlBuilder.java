/*
 * Builds an image URL by adding query parameters to an http or https address; any other string is
 * returned as given. A builder comes from makeBuilder and is configured with chained setters.
 * build then appends version, size, alt, and w and h, each only if set and in that order. orig
 * (-2) as a size adds size=orig.
 */
package com.ixdevio.util;

import android.net.Uri;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

public class ImageUrlBuilder {
	private String imageVersion = "";
	private final String rawUrl;
	/**
	 * -1 means no resource size has been set.
	 */
	private int sizeResourceID = -1;
	private boolean sizeIsInPixels = false;
	private int sizeInPixels = 0;
	private boolean full = false;
	
	private int width = -1;
	private int height = -1;
	
	public static int orig = -2;
	
	private ImageUrlBuilder(String rawUrl){
		this.rawUrl = rawUrl;
	}
	
	public static ImageUrlBuilder makeBuilder(String rawUrl){
		return new ImageUrlBuilder(rawUrl);
	}
	
	public ImageUrlBuilder setImageVersion(String imageVersion) {
		// Null is rejected here; an empty version, the default, adds no version parameter.
		if (imageVersion == null){
			throw new NullPointerException();
		}
		this.imageVersion = imageVersion;
		return this;
	}
	
	public ImageUrlBuilder setImageSizeResource(int sizeResourceID){	
		this.sizeResourceID = sizeResourceID;
		return this;
	}
	
	public ImageUrlBuilder setImageSizePixels(int sizeInPixels){
		this.sizeIsInPixels = true;
		this.sizeInPixels = sizeInPixels;
		return this;
	}
	
	public ImageUrlBuilder setImageSizePixels(int width, int height){
		this.width = width;
		this.height = height;
		return this;
	}
	
	public ImageUrlBuilder setImageFull(boolean full){
		this.full = full;
		return this;
	}
	
	
	public String build(){
		String myUrlStr;
		
		
		if ((rawUrl.toLowerCase().startsWith("http://")) || (rawUrl.toLowerCase().startsWith("https://"))) {
			Uri thumbUri = Uri.parse(PassportServer.addServerIfNeeded(rawUrl));
			Uri.Builder myThumbUri = thumbUri.buildUpon();
			if (!imageVersion.isEmpty()){
				myThumbUri.appendQueryParameter("version", imageVersion);
			}
			
			// A resource id equal to orig wins over any pixel size. Otherwise a pixel size wins
			// over a resource id, which is turned into pixels through the app's resources.
			if(sizeResourceID == orig){
				myThumbUri.appendQueryParameter("size","orig");
			} else if (sizeIsInPixels){
				if (sizeInPixels == orig){
					myThumbUri.appendQueryParameter("size","orig");
				} else {
					myThumbUri.appendQueryParameter("size",Integer.toString(sizeInPixels));
				}
			} else if (sizeResourceID != -1){
				myThumbUri.appendQueryParameter("size", Integer.toString( BaseApplication.getContext().getResources().getDimensionPixelSize(sizeResourceID)));
			}
			if (full){
				myThumbUri.appendQueryParameter("alt","full");
			}
			
			// h is added whenever w is; both come from the two-argument setImageSizePixels.
			if (width > -1){
				myThumbUri.appendQueryParameter("w",Integer.toString(width));
				myThumbUri.appendQueryParameter("h",Integer.toString(height));
			}
			
			myUrlStr = myThumbUri.toString();
		}
		
		
		else {
			myUrlStr = rawUrl;
		}
		return myUrlStr;
		
	}
}
