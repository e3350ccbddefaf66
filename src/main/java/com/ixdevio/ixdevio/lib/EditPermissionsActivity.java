package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.PermissionsUtils;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * Changes or deletes one user's permission through editUrl. It then re-fetches the item by scid
 * and closes once permissions are updated.
 */
public class EditPermissionsActivity extends ActivityBasedIxdevioActivity implements PermissionsUtils.UserPermissionsListener
{

	/****************************
	 *  Static Launching Methods
	 ****************************/

	/**
	 * Creates an ActivityLauncher object and returns it.
	 *
	 * @param scid The scid of the item to re-request after editing
	 */
	public static ActivityLauncher getLauncher(String scid, String editUrl, String thumbUrl, String title, int permission)
	{
		return new ActivityLauncher(scid, editUrl, thumbUrl, title, permission);
	}

	/**
	 * A launcher class used to start up the acitivty with the correct extras
	 *
	 */
	public static class ActivityLauncher
	{
		private String scid;
		private String editUrl;
		private String thumbUrl;
		private String title;
		private int permission;

		/**
		 * The Launcher constructor
		 *
		 * @param scid The scid of the item to re-request after editing
		 * @param editUrl The edit url
		 */
		public ActivityLauncher(String scid, String editUrl, String thumbUrl, String title, int permission)
		{
			this.scid = scid;
			this.editUrl = editUrl;
			this.thumbUrl = thumbUrl;
			this.title = title;
			this.permission = permission;
		}

		/**
		 * Gets the intent to launch the activity with
		 *
		 * @return The intent
		 */
		public Intent getIntent()
		{
			Intent intent = new Intent(BaseApplication.getContext(), EditPermissionsActivity.class);
			intent.putExtra(SCID_EXTRA, scid);
			intent.putExtra(EDIT_URL_EXTRA, editUrl);
			intent.putExtra(THUMB_URL_EXTRA, thumbUrl);
			intent.putExtra(TITLE_EXTRA, title);
			intent.putExtra(PERMISSION_EXTRA, permission);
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

	}

	/***************************
	 * Overridden Super Functions
	 ***************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Bundle extras = getIntent().getExtras();

		// Without extras, the fields keep their defaults: empty strings and permission 0.
		if (extras != null)
		{
			scid = extras.getString(SCID_EXTRA);
			editUrl = extras.getString(EDIT_URL_EXTRA);
			thumbUrl = extras.getString(THUMB_URL_EXTRA);
			title = extras.getString(TITLE_EXTRA);
			permission = extras.getInt(PERMISSION_EXTRA);
		}

		setContentView(R.layout.edit_permissions_activity);
		setTitle(R.string.edit);

		iconView = (ImageView) findViewById(R.id.edit_permission_icon);
		titleView = (TextView) findViewById(R.id.edit_permission_text);
		radioGroup = (RadioGroup) findViewById(R.id.edit_radio_group);

		getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
		acceptButton = HeaderBarView.makeAcceptButton(this);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleAccept();
			}
		});

		getHeaderBar().addViewToRight(acceptButton);

	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// An empty built url becomes null, because Picasso rejects an empty path but shows the
		// placeholder for null.
		String url = ImageUrlBuilder.makeBuilder(thumbUrl).setImageSizeResource(R.dimen.activity_header_largeThumb_size).build();
		if (url.isEmpty())
		{
			url = null;
		}
		Picasso.with(BaseApplication.getContext())
			   .load(url)
			   .placeholder(R.drawable.missing_userpic)
			   .resizeDimen(R.dimen.activity_header_largeThumb_size, R.dimen.activity_header_largeThumb_size)
			   .into(iconView);
		titleView.setText(title);
		// Radio buttons are picked by position: child 0 for edit, child 2 for view. Any other
		// permission value leaves the group unchecked.
		if(permission==PermissionsUtils.PERMISSION_EDIT)
		{
			((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
		}
		else if(permission==PermissionsUtils.PERMISSION_VIEW)
		{
			((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
		}

	}

	private void handleAccept()
	{
		// With nothing checked the id is -1, which falls through to PERMISSION_VIEW.
		int radioButtonID = radioGroup.getCheckedRadioButtonId();
		//Show dialog.
		ProgressSpinnerDialogFragment dialog = ProgressSpinnerDialogFragment.newInstance(R.string.edit_users_progress, false);
		// The "edit" tag is how requestFailed and updatedPermissions find this spinner to dismiss
		// it.
		dialog.show(getFragmentManager(), "edit");

		// Delete goes through deletePermission; every other choice becomes an edit with a level.
		if(radioButtonID==R.id.radio_delete)
		{
			PermissionsUtils.deletePermission(this, editUrl);
		}
		else
		{
			int permissionLevel;
			if(radioButtonID==R.id.radio_edit)
			{
				permissionLevel = PermissionsUtils.PERMISSION_EDIT;
			}
			else
			{
				permissionLevel = PermissionsUtils.PERMISSION_VIEW;
			}

			PermissionsUtils.editPermission(this, editUrl, permissionLevel);

		}

		//use static callbacks in PermissionsUtils to determine when to dismiss the dialog
	}


	/*****************
	 * Member Objects
	 *****************/

	private ImageView iconView;
	private TextView titleView;
	private RadioGroup radioGroup;


	/***********
	 * Members
	 ***********/

	private String scid = "";
	private String editUrl = "";
	private String thumbUrl = "";
	private String title = "";
	private int permission = 0;
	private View acceptButton = null;
	private NodeStoreListener listener = null;

	/**********************
	 * USER Permissions Listener Interface
	 **********************/

	@Override
	public void requestSuccess(Map<String, String> values)
	{
		//once permissions are changed, re-request the node
		//use a listener to wait until we have the node, progress dialog is needing dismissal
		if(scid != null && !scid.isEmpty())
		{
			// Kept in a field until either callback clears it. With no scid nothing is
			// re-requested, and the screen is updated at once.
			listener = new NodeStoreListener();
			NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
		}
		else
		{
			updatedPermissions();
		}
	}

	@Override
	public void requestFailed()
	{
		// The spinner may no longer be attached, so it is only dismissed when found.
		ProgressSpinnerDialogFragment frag =  (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("edit");
		if(frag!=null)
		{
			frag.dismiss();
		}

		AlertDialogFragment dialog;
		dialog = AlertDialogFragment.newInstance("Request failed. Try again later.",-1);
		dialog.show(getFragmentManager() , "error");
	}

	@Override
	public void updatedPermissions()
	{

		// Dismisses the spinner shown by handleAccept before closing the screen.
		ProgressSpinnerDialogFragment frag =  (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("edit");
		if(frag!=null)
		{
			frag.dismiss();
		}
		finish();
	}


	/**********************
	 * NodeStoreListener Interface
	 **********************/
	class NodeStoreListener implements Store.StoreListener<Node>
	{
		@Override
		public void requestSuccess(Node node)
		{
			// With the refreshed node, permissions are fetched again and reported back to this
			// activity.
			PermissionsUtils.getPermissions(EditPermissionsActivity.this, node);
			listener = null;
		}

		@Override
		public void requestFailed(int errorCode)
		{
			// Cleared on failure too, so no listener outlives the request.
			listener = null;
			AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
			frag.setDismissesCaller(true);
			frag.show(getFragmentManager(), "error");
		}
	}


	/********
	 * Extras
	 ********/
	/** The key for a scid to put in the header extra for this acitivty */
	private static final String SCID_EXTRA = "scid_extra";

	/** The key for a edit url to put in the header extra for this acitivty */
	private static final String EDIT_URL_EXTRA = "edit_url_extra";

	/** The key for a thumbnail url extra for this activity */
	private static final String THUMB_URL_EXTRA = "thumb_url_extra";

	/** The key for a title to put in the header extra for this acitivty */
	private static final String TITLE_EXTRA = "title_extra";

	/** The key for permission */
	private static final String PERMISSION_EXTRA = "permission_extra";


}
