/*
 * Handles content shared into the app: after login it reads the share intent, builds a media or a
 * text creator, and then shows the inherited destination picker. On a destination choice the
 * creator either queues the streamed media for the upload service or creates a link or video node
 * from the text's first URL. A toast is then shown and the activity finishes. A cancelled activity
 * result closes the screen, and any other result leads to loggedIn. Intents with neither stream
 * nor text, or text without "http", end in an error dialog instead of a picker.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.BatchUploadJob;
import com.ixdevio.content_uploader.BatchUploadJobStore;
import com.ixdevio.content_uploader.BatchUploadJob_node;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNuggetUri;
import com.ixdevio.model.node.Node;
import com.ixdevio.util.LogIner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DestinationSelectorActivity_Push extends DestinationSelectorActivity_Base implements LogIner.LogInerHandler, AddUrlDialogFragment.AddUrlDialogListener
{

	/************************
	 * Ovveriden Super Stuff
	 ************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Set before super.onCreate so the base class sees them; the button and title resources
		// are only read later, when the picker fragments are built.
		checkLoggedIn = false;
		moveButtonText = R.string.import_here;
		titleIndex = R.string.choose_destination_push;

		Intent intent = getIntent();

		// Writing these extras guarantees the base onCreate finds extras and does not throw.
		intent.putExtra(TITLE_EXTRA, "Select Destination");
		intent.putExtra(TOP_LEVEL_EXTRA, true);

		super.onCreate(savedInstanceState);

		setTitle(R.string.choose_destination_push);

		LogIner li = new LogIner(this, this);
		// The picker is not built here but waits for loggedIn.
		li.logIn(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result code, whatever the request code, counts as a successful login.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			finish();
		}
		else
		{
			loggedIn();
		}
	}

	/**********
	 * Loggedin
	 **********/

	private ShareNodeCreator getNodeCreatorCreator() throws NoLinkFoundException, InvalidIntent
	{
		Intent intent = getIntent();

		ShareNodeCreator lCreator;
		// Stream is checked first, so a share carrying both a stream and text is treated as media.
		if (intent.hasExtra(Intent.EXTRA_STREAM))
		{
			lCreator = new ShareNodeCreator_Media(intent);
		}
		else if (intent.hasExtra(Intent.EXTRA_TEXT))
		{
			lCreator = new ShareNodeCreator_Text(intent);
		}
		else
		{
			throw new InvalidIntent();
		}

		return lCreator;
	}

	/**
	 * Called when login is successful
	 */
	@Override
	public void loggedIn()
	{
		try
		{
			nodeCreator = getNodeCreatorCreator();
		}
		catch (DestinationSelectorActivity_Push.NoLinkFoundException e)
		{
			showTextError();
			return;
		}
		catch (DestinationSelectorActivity_Push.InvalidIntent invalidIntent)
		{
			// Raised when the intent has neither extra, so it is reported as missing media.
			showMediaError();
			return;
		}

		if (fragment == null)
		{
			createFragment();
		}
	}

	@Override
	public void rOnDestinationSelectedClicked(String destinationScid, String destinationName)
	{
	
		nodeCreator.createNode(getActivity(), destinationScid);
		// getToastString must follow createNode, because the text creator only learns there
		// whether the link was a video.
		Toast.makeText(this, nodeCreator.getToastString(), Toast.LENGTH_LONG).show();
		finish();
	}


	/********
	 * Error
	 ********/

	private void showMediaError()
	{
		AlertDialogFragment frag;
		frag = AlertDialogFragment.newInstance("No media found", R.string.error);
		frag.setDismissesCaller(true);
		frag.show(getFragmentManager(), "tagmetagme");
	}

	private void showTextError()
	{
		AlertDialogFragment frag;
		frag = AlertDialogFragment.newInstance("No link found", R.string.error);
		frag.setDismissesCaller(true);
		frag.show(getFragmentManager(), "tagmetagme");
	}

	/********************
	 * Create Node Stuff
	 ********************/

	private interface ShareNodeCreator
	{
		void createNode(Activity callingActivity, String destinationScid);

		String getToastString();
	}

	private static class ShareNodeCreator_Media implements ShareNodeCreator
	{
		private List<Uri> mediaUris;

		ShareNodeCreator_Media(Intent intent)
		{
			// ACTION_SEND carries one Uri; any other action is read as a Uri list.
			if (Intent.ACTION_SEND.equals(intent.getAction()))
			{
				mediaUris = new ArrayList<Uri>();
				mediaUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
			}
			else
			{
				mediaUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			}
		}

		@Override
		public void createNode(Activity callingActivity, String destinationScid)
		{
			BatchUploadJob job = new BatchUploadJob_node(destinationScid);
			for(Uri mediaUri : mediaUris)
			{
				try
				{
					// A Uri of an incompatible type is logged and skipped, so the batch holds only
					// the rest and may be empty.
					job.addNugget(new MediaNuggetUri(mediaUri,null),"", "not_pending");
				}
				catch (MediaGetter.IncompatableTypeException e)
				{
					e.printStackTrace();
				}
			}

			// The upload service receives only the batch number from the store, under "usbn", to
			// find the job.
			int batchNum = BatchUploadJobStore.getInstance().addbatchItem(job);
			Intent uploadIntent = new Intent(BaseApplication.getContext(), UploadService.class);
			uploadIntent.putExtra("usbn", batchNum);
			uploadIntent.putExtra("us_note", "");
			callingActivity.startService(uploadIntent);
		}

		@Override
		public String getToastString()
		{
			return "Uploaded started. Check progress in the notifications window.";
		}
	}

	private static class ShareNodeCreator_Text implements ShareNodeCreator
	{
		ShareNodeCreator_Text(Intent intent) throws DestinationSelectorActivity_Push.NoLinkFoundException
		{
			String stringData = intent.getStringExtra(Intent.EXTRA_TEXT);

			int starOfUrl  = stringData.indexOf("http");

			if (starOfUrl == -1)
			{
				throw new DestinationSelectorActivity_Push.NoLinkFoundException();
			}

			url = stringData.substring(starOfUrl);
			title = stringData.substring(0, starOfUrl);

		}

		@Override
		public void createNode(Activity callingActivity, String destinationScid)
		{

			String type = "LINK";
			if((url.matches("^https?://([^/?#]*\\.)?(youtu\\.be|youtube\\.com|youtube-nocookie\\.com)/.*")
				&& url.matches("^.*(youtu.be/|v/|u/w/|embed/|watch\\?v=|&v=)([^#&\\?]*).*")==true)
			|| url.matches("http.*vimeo.com.*/([0-9]+)$")==true)
			{
				type = "VIDEO";
				linkWasVideo = true;
				title="";
			}
			Map<String, String> dict = new HashMap<String, String>(1);

			dict.put("type", type);

			dict.put("content_url", url);
			// An empty title, as when the text starts with the link or the link is a video, is
			// left out of the node.
			if (!TextUtils.isEmpty(title))
			{
				dict.put("title", title);
			}

			Node.create(destinationScid, dict, null);
		}

		@Override
		public String getToastString()
		{
			return linkWasVideo ? "Video Added" : "Link Added";
		}



		private String url;
		private String title;
		boolean linkWasVideo = false;
	}

	private static class NotMediaShareException extends Exception {}

	private static class NotTextShareException extends Exception {}

	private static class NoLinkFoundException extends Exception {}

	private static class InvalidIntent extends Exception
	{
	}



	/***********
	 * Members
	 ***********/

	private ShareNodeCreator nodeCreator = null;



	/*******************************
	 * Edit Url Stuff
	 *******************************/
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String url, boolean isFeed)
	{
		// Adds the fragment under the same "customtag" tag the base class searches for on
		// recreation.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "customtag").commit();
	}
	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
		finish();
	}
}
