/*
 * Runs as a dialog in which the user picks a destination: a pod list fragment comes first, and
 * clicking an item replaces it with a folder list for that scid on the back stack, which the
 * header back button pops. Launch extras must be present and supply the scid and top-level flag.
 * Subclasses in this document set titleIndex and moveButtonText, then call createFragment while
 * fragment is still null. The list fragments call back through the controller methods to show or
 * hide the back button.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Surface;
import android.view.View;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.views.HeaderBarView;

public abstract class DestinationSelectorActivity_Base extends FragmentBasedIxdevioActivity
		implements PodSelectorListFragment.PodSelectorItemController, FolderSelectorListFragment.FolderSelectorItemController
{

	/** The result key for a an item created as the destination for an action*/
	public static final String DESTINATION_SCID = "destination_scid";

	/** The key for a title to put in the header extra for this acitivty */
	protected static final String TITLE_EXTRA = "title_extra";

	/** The key for a scid to put in the header extra for this acitivty */
	protected static final String SCID_EXTRA = "scid_extra";

	/** The key for the top level flag extra for this activity */
	protected static final String TOP_LEVEL_EXTRA = "top_level_extra";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreateAsDialog(savedInstanceState);

		if (getIntent().getExtras() == null)
		{
			// Launching with no extras at all throws here, before any view is built.
			throw new IllegalAccessError("Use the launcher luke");
		}

		setTitle(R.string.choose_destination);
		scid = getIntent().getStringExtra(SCID_EXTRA);
		// The field's own value, false, is the default when the extra is absent.
		isTopLevel = getIntent().getBooleanExtra(TOP_LEVEL_EXTRA, isTopLevel);
		setContentView(R.layout.fragment_container);
		cancelButton = HeaderBarView.makeImageButton(this, R.drawable.btn_close);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		getHeaderBar().addViewToRight(cancelButton);

		backButton = HeaderBarView.makeImageButton(this, R.drawable.btn_back);
		// Stays hidden until showBackButton is called, since the root pod list sits below the back
		// stack.
		backButton.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Pops the folder list most recently added by rOnItemClicked.
				getSupportFragmentManager().popBackStack();
			}
		});

		if (savedInstanceState != null)
		{
			// After recreation the fragment manager restores the pod list, so it is found by the
			// tag createFragment gave it; a non-null result keeps subclasses from adding a second
			// one.
			fragment = (PodSelectorListFragment) getSupportFragmentManager().findFragmentByTag("customtag");
		}

		getHeaderBar().addViewToLeft(backButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/************
	 * Members
	 ************/

	protected Fragment					fragment			= null;

	/**
	 * Read on each item click to label the folder list's button, so a subclass's value must be set
	 * before the first click.
	 */
	protected int						moveButtonText		= R.string.move_here;

	/**
	 * Read only in createFragment, so a subclass must set it before that call.
	 */
	protected int						titleIndex			= R.string.choose_destination;

	private View						backButton			= null;
	private View						cancelButton		= null;
	private String						scid				= "";
	private boolean						isTopLevel			= false;


	@Override
	public void rOnItemClicked(String scid)
	{
		// Each pod or folder click opens a folder list for that scid and adds it to the back
		// stack, so back steps out one level at a time.
		FolderSelectorListFragment folderFrag = FolderSelectorListFragment.newInstance(scid, true);
		folderFrag.setButtonText(moveButtonText);

		if (folderFrag != null)
		{
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, folderFrag).addToBackStack("").commit();
		}
	}

	@Override
	public void hideBackButton()
	{
		backButton.setVisibility(View.GONE);
	}

	protected Fragment createFragment()
	{
		fragment = PodSelectorListFragment.newInstance();
		((PodSelectorListFragment) fragment).setTitleIndex(titleIndex);

		// Added without the back stack, so popping never removes the root list.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "customtag").commit();

		return fragment;
	}

	@Override
	public void rOnFolderItemClicked(String scid)
	{
		rOnItemClicked(scid);
	}

	@Override
	public void showBackButton()
	{
		backButton.setVisibility(View.VISIBLE);
	}

	private void disableRotation()
	{
		// Locks the orientation matching the current rotation, e.g. ROTATION_90 gives landscape
		// and ROTATION_180 reverse portrait, until enableRotation sets UNSPECIFIED and the system
		// chooses again.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation)
		{
			case Surface.ROTATION_0:
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
			case Surface.ROTATION_90:
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
			case Surface.ROTATION_180:
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			}
			case Surface.ROTATION_270:
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
		}
	}

	private void enableRotation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
