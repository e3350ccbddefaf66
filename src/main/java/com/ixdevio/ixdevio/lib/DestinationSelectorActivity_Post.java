package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdevio.applications.BaseApplication;

/**
 * Picker for where to post. Unlike the move picker, it is launched without a scid.
 */
public class DestinationSelectorActivity_Post extends DestinationSelectorActivity_Base
{
	/** The result key for a an item created as the destination for an action*/
	public static final String DESTINATION_SCID = "destination_scid";
	public static final String DESTINATION_NAME = "destination_name";

	/********
	 * Extras
	 ********/

	/** The key for a title to put in the header extra for this acitivty */
	protected static final String TITLE_EXTRA = "title_extra";

	/** The key for the top level flag extra for this activity */
	protected static final String TOP_LEVEL_EXTRA = "top_level_extra";

	/****************************
	 *  Static Launching Methods
	 ****************************/

	/**
	 * Creates an ActivityLauncher object and returns it.
	 */
	public static ActivityLauncher getLauncher()
	{
		return new ActivityLauncher();
	}

	/**
	 * A launcher class used to start up the acitivty with the correct extras
	 *
	 */
	public static class ActivityLauncher
	{
		private String title	 = "";
		private boolean isTopLevel	 = false;

		/**
		 * Sets the title extra passed to the activity
		 *
		 * @param title The title
		 * @return This launcher
		 */
		public ActivityLauncher setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public ActivityLauncher setIsTopLevel(boolean isTopLevel)
		{
			this.isTopLevel = isTopLevel;
			return this;
		}


		/**
		 * Gets the intent to launch the activity with
		 *
		 * @return The intent
		 */
		public Intent getIntent()
		{
			// No scid extra is put, so the base reads a null scid.
			Intent intent = new Intent(BaseApplication.getContext(), DestinationSelectorActivity_Post.class);
			intent.putExtra(TITLE_EXTRA, title);
			intent.putExtra(TOP_LEVEL_EXTRA, isTopLevel);
			return intent;
		}

		/**
		 * Launches the activity
		 *
		 * @param launchingActivty The Activty to launch the activity from
		 */
		public void launch(Activity launchingActivty)
		{
			launchingActivty.startActivity(getIntent());
		}

		public void launch(Activity launchingActivty, int requestCode)
		{
			launchingActivty.startActivityForResult(getIntent(), requestCode);
		}
	}

	/***************************
	 * Overridden Super Functions
	 ***************************/


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (getIntent().getExtras() == null)
		{
			throw new IllegalAccessError("Use the launcher luke");
		}


		// getStringExtra returns null for a missing key; this check keeps the "" default in that
		// case.
		if (getIntent().getStringExtra(TITLE_EXTRA) != null)
		{
			title = getIntent().getStringExtra(TITLE_EXTRA);
		}
		isTopLevel = getIntent().getBooleanExtra(TOP_LEVEL_EXTRA, isTopLevel);
		// Runs the base setup: header buttons, content view and any restored fragment.
		super.onCreate(savedInstanceState);
		// Set after super.onCreate but before createFragment, which passes titleIndex to the list.
		// moveButtonText is read when folder lists open.
		titleIndex = R.string.choose_where_to_post;
		moveButtonText = R.string.post_here;

		// Skipped when the list was restored, so it is never added twice.
		if (fragment == null)
		{
			createFragment();
		}
	}


	@Override
	public void rOnDestinationSelectedClicked(String destinationScid, String destinationName)
	{
		// Returns RESULT_OK with the chosen destination's scid and name.
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		intent.putExtra(DESTINATION_SCID, destinationScid);
		intent.putExtra(DESTINATION_NAME, destinationName);
		finish();
	}

	/***********
	 * Members
	 ***********/

	private View backButton = null;
	private View cancelButton = null;
	private String title = "";
	private boolean isTopLevel = false;



}
