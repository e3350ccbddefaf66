package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdevio.applications.BaseApplication;

/**
 * Picker for a move target. It returns the chosen destination's scid and name to the caller as an
 * activity result.
 */
public class DestinationSelectorActivity_Move extends DestinationSelectorActivity_Base
{
	/** The result key for a an item created as the destination for an action*/
	public static final String DESTINATION_SCID 		= "destination_scid";
	/**
	 * Result key for the chosen destination's display name, set beside DESTINATION_SCID.
	 */
	public static final String DESTINATION_NAME			= "destination_name";

	/** The key for a title to put in the header extra for this acitivty */
	protected static final String TITLE_EXTRA = "title_extra";


	/********
	 * Extras
	 ********/

	/** The key for a scid to put in the header extra for this acitivty */
	protected static final String SCID_EXTRA = "scid_extra";

	/** The key for the top level flag extra for this activity */
	protected static final String TOP_LEVEL_EXTRA = "top_level_extra";



	/****************************
	 *  Static Launching Methods
	 ****************************/

	/**
	 * Creates an ActivityLauncher object and returns it.
	 *
	 * @param scid The scid passed to the activity
	 */
	public static ActivityLauncher getLauncher(String scid)
	{
		// The scid is fixed here; title and top-level flag are optional chained setters.
		return new ActivityLauncher(scid);
	}

	/**
	 * A launcher class used to start up the acitivty with the correct extras
	 *
	 */
	public static class ActivityLauncher
	{
		private final String scid;
		private String title	 	= "";
		private boolean isTopLevel	 = false;

		/**
		 * The Launcher constructor
		 *
		 * @param scid The scid passed to the activity
		 */
		public ActivityLauncher(String scid)
		{
			this.scid = scid;
		}

		/**
		 * Sets the title extra passed to the activity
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
			// Built from the application context, so an intent can be made without an Activity in
			// hand.
			Intent intent = new Intent(BaseApplication.getContext(), DestinationSelectorActivity_Move.class);
			intent.putExtra(SCID_EXTRA, scid);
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
			// Only this overload lets the caller read DESTINATION_SCID and DESTINATION_NAME in
			// onActivityResult.
			launchingActivty.startActivityForResult(getIntent(), requestCode);
		}
	}

	/***************************
	 * Overrided Super Functions
	 ***************************/


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Checked here too because extras are read before super.onCreate runs its own check.
		if (getIntent().getExtras() == null)
		{
			throw new IllegalAccessError("Use the launcher luke");
		}

		setTitle(R.string.choose_destination);
		scid = getIntent().getStringExtra(SCID_EXTRA);
		isTopLevel = getIntent().getBooleanExtra(TOP_LEVEL_EXTRA, isTopLevel);
		// Sets the content view and header, so it must run before createFragment fills the
		// container.
		super.onCreate(savedInstanceState);

		// Non-null only when the list was restored from saved state, so a recreated activity does
		// not add a duplicate.
		if (fragment == null)
		{
			createFragment();
		}

	}


	@Override
	public void rOnDestinationSelectedClicked(String destinationScid, String destinationName)
	{


		// Finishes with RESULT_OK, carrying the destination scid and name.
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		intent.putExtra(DESTINATION_SCID, destinationScid);
		intent.putExtra(DESTINATION_NAME, destinationName);
		finish();



	}

	/***********
	 * Members
	 ***********/

	private View						backButton			= null;
	private View						cancelButton		= null;
	private String						scid				= "";
	private boolean						isTopLevel			= false;



}
