/*
 * A MediaGetter for photos. execute either shows a choice dialog or replays a preset choice.
 * handleMediaTypeDialog starts the camera or the gallery for the chosen index. _handleResults
 * turns the returned activity result into an image MediaNuggetUri. currentUri carries the camera
 * output location from launch to result.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaNuggetUri;
import com.ixdevio.mediagetters.MediaType;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.views.ThumbPickerView;

public class PictureGetter extends MediaGetter{
	/**
	 * When true, the dialog uses the option array that includes remove. Choosing that option calls
	 * removePhotoListener without a null check, so the listener must be set first.
	 */
	private boolean displayRemoveOption = false;
	private ThumbPickerView.RemovePhotoListener removePhotoListener = null;
	
	
	public PictureGetter(){
		//Empty constructor
	}
	
	
	
	/**
	 * Parcelable needs this static CREATOR. It rebuilds instances through the Parcel constructor,
	 * which restores the MediaGetter state.
	 */
	public static final Parcelable.Creator<PictureGetter> CREATOR = new Parcelable.Creator<PictureGetter>() {
		public PictureGetter createFromParcel(Parcel in) {
			return new PictureGetter(in);
		}
	
		public PictureGetter[] newArray(int size) {
			return new PictureGetter[size];
		}
	};
	
	public PictureGetter(Parcel in){
		super(in);
	}
	
	/**
	 * Name parts for photo files: a ".jpg" extension, an "IMG_" prefix and the shared Pictures
	 * directory.
	 */
	@Override protected String filenameExtension() {return ".jpg";}
	@Override protected String filenamePrefix() 	{return "IMG_";}
	@Override protected String mediaDirectory() 	{return Environment.DIRECTORY_PICTURES;}
	
	
	public void displayRemoveOption(boolean shouldDisplay){
		displayRemoveOption = shouldDisplay;
	}
	
	public void setRemovePhotoListener(ThumbPickerView.RemovePhotoListener listener){
		removePhotoListener = listener;
	}
		
	@Override
	public void execute(ChooseMediaDialogListener dialogListener) {
		// With no stored choice the user is asked. Otherwise the dialog is skipped and the stored
		// index is passed straight to the listener.
		if(preChoice == NOT_CHOOSEN){
			int optionsRes;
			if(displayRemoveOption){
				optionsRes = R.array.photo_options_with_remove;
			}else{
				optionsRes = R.array.photo_options;
			}
			
			// dialogListener must also be an Activity, or this cast throws ClassCastException.
			FragmentManager fm = ((Activity)dialogListener).getFragmentManager();
			ChooseMediaDialogFragment.newInstance(optionsRes, R.string.add_photo_title).show(fm, "dialog");
		}else{
			dialogListener.onChooseMediaDialogClick(preChoice);
		}
	}
	
	@Override
	public void handleMediaTypeDialog(Activity activity, int which){
		// Index 0 is the camera, 1 is the gallery, and any other index is treated as remove.
		if(which == 0) { //Camera
			// If no output URI can be made, nothing is launched. EXTRA_OUTPUT makes the camera
			// write the photo to currentUri.
			currentUri = getOutputMediaFileUriWithAlert(activity);
	        if(currentUri != null){
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra("return-data", false)
						.putExtra(MediaStore.EXTRA_OUTPUT, currentUri);
				activity.startActivityForResult(cameraIntent, MediaGetter.CAPTURE_MEDIA_REQUEST_ID);
	        }
		} else if (which == 1) { //Gallery
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(intent, MediaGetter.CHOOSE_MEDIA_REQUEST_ID);
		} else {//Remove
			removePhotoListener.rOnRemovePhoto();
		}
	}
	
	
	@Override 
	public MediaNugget _handleResults(int requestCode, int resultCode, Intent data) throws IncompatableTypeException{
		MediaNuggetUri nug = null;
		
		// Any result other than RESULT_OK, such as a cancel, returns null.
		if(resultCode == Activity.RESULT_OK){
			// A gallery result without data, or without a URI in it, also returns null.
			if(requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID && data != null) { //Gallery
				Uri selectedImageUri = data.getData();
				fileUri = selectedImageUri;
				if(fileUri != null){
					nug = new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.IMAGE));
				}
				
				
			}else  if (requestCode == MediaGetter.CAPTURE_MEDIA_REQUEST_ID) { //Camera	
			// Asks the media scanner to index the new photo file.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        mediaScanIntent.setData(currentUri);
	        BaseApplication.getContext().sendBroadcast(mediaScanIntent);
	        
	        fileUri = currentUri;
	        // Cleared after use, so a later result cannot pick up a stale camera URI.
	        currentUri = null;
	        if(fileUri != null){
	        	nug = new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.IMAGE));
	        }
			}
		}
		return nug;
	}
}
