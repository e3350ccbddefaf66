/*
 * Shows one row of a user list. Given a UUID, it requests the user from UserStore and, when the
 * reply arrives, fills in the avatar, display name, @username and follow toggle. Checking the
 * toggle follows the user at once, but unchecking it opens an UnfollowDialogFragment whose buttons
 * either confirm the unfollow or restore the toggle. Tapping the row opens UserProfileActivity for
 * that UUID. Only the listener from the latest setUser call may apply its reply, so a row reused
 * for another user never shows stale data.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UnfollowDialogFragment;
import com.ixdevio.ixdevio.lib.UserProfileActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

public class UserListItemView extends FrameLayout
		implements UnfollowDialogFragment.UnfollowDialogFragmentListener {
	private ImageView		thumb;
	private TextView		displayName;
	private TextView		userName;
	private ToggleButton	followButton;
	private UserStoreListener	listener = null;
	private User			user = null;
	
	/**
	 * Takes an Activity because showUnfollowDialog casts the context to one to get its fragment
	 * manager.
	 */
	public UserListItemView(Activity context) {
		this(context, null);
	}
	public UserListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) BaseApplication.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.row_user_list_item, this, true);
		thumb = (ImageView)findViewById(R.id.image_view);
		displayName = (TextView)findViewById(R.id.header_one_text_view);
		userName = (TextView)findViewById(R.id.body_text_view);
		followButton = (ToggleButton)findViewById(R.id.follow);
		ViewTouchFader.fadeViewOnTouch(followButton, 0.5f);
	}
	
	public void setUser(String userUuid) {
		// Replaces any pending listener. Replies to older requests are then dropped by the
		// identity check in UserStoreListener.
		listener = new UserStoreListener();
		UserStore.getInstance().request(
				userUuid,
				UserStore.getInstance().getGetter(userUuid).setCheckForComplete(false), 
				listener);
	}

	private void displayData() {
		if (user != null) {
			// On the signed-in user's own row the button is INVISIBLE rather than GONE, so it
			// keeps its space in the layout.
			if (user.getUserUUID().equals(PassportUser.getLoggedInUserUuid())) {
				followButton.setVisibility(View.INVISIBLE);
			}
			else {
				followButton.setVisibility(View.VISIBLE);
			}
			// Read from FollowUtils on every redraw, so the toggle reflects the latest follow
			// state.
			followButton.setChecked(FollowUtils.amFollowingUser(user.getUserUUID()));
			followButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton tb = (ToggleButton)v;
					// The toggle has already flipped when onClick runs, so "checked" means the
					// user has just asked to follow.
					if(tb.isChecked()) {
						FollowUtils.followUser(user.getUserUUID(), tb.isChecked());
						displayData();
					}
					else {
						// An unfollow waits for the dialog's answer. The toggle stays unchecked
						// until then.
						showUnfollowDialog();
					}
				}
			});

			setBackgroundResource(R.drawable.clickable_row_background);

			// Null names show as empty text, and the "@" prefix is added only when a username
			// exists.
			displayName.setText((user.getDisplayName() == null) ? ""
					: user.getDisplayName());
			userName.setText((user.getUserName() == null) ? "" : "@" + user.getUserName());

			if (user.getPicURL() != null && !user.getPicURL().isEmpty()) {
				ImageUrlBuilder iub = ImageUrlBuilder.makeBuilder(
						PassportServer.addServerIfNeeded(user.getPicURL()))
						.setImageSizeResource(R.dimen.album_thumbnail_size);
				Picasso.with(BaseApplication.getContext()).load(iub.build()).into(thumb);
			}
			else {
				// Cancelling the load stops an earlier user's picture from arriving after the
				// placeholder is set.
				Picasso.with(BaseApplication.getContext()).cancelRequest(thumb);
				thumb.setImageResource(R.drawable.missing_userpic);
			}

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent launch = new Intent(getContext(), UserProfileActivity.class);
					launch.putExtra("uuid", user.getUserUUID());
					getContext().startActivity(launch);
				}
				
			});

		}
	}
	public void showUnfollowDialog(){
		UnfollowDialogFragment unFolloweDialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.USER_TYPE, user.getDisplayName());
		unFolloweDialog.setCancelable(false);
		unFolloweDialog.setListener(this);
		unFolloweDialog.show(((Activity)getContext()).getFragmentManager(), "UnfollowDialogFragment");
	}
	@Override
	public void onUserPositiveClick(DialogFragment dialog) {
		FollowUtils.followUser(user.getUserUUID(), false);
		displayData();
	}
	@Override
	public void onUserNegativeClick(DialogFragment dialog) {
		// The click had unchecked the toggle, so flipping it here restores the checked state after
		// a cancelled unfollow.
		followButton.setChecked(!followButton.isChecked());
	}
	@Override
	public void onPodPositiveClick(DialogFragment dialog) {
	}
	@Override
	public void onPodNegativeClick(DialogFragment dialog) {}


	class UserStoreListener implements Store.StoreListener<User> {

		@Override
		public void requestSuccess(User item) {
			// Only the most recent request may fill the row, which drops replies to earlier
			// setUser calls.
			if (listener != this) {
				return;
			}
			user = item;
			displayData();
			// Cleared after use so this listener cannot apply a second reply.
			listener = null;
		}

		@Override
		public void requestFailed(int errorCode) {
			// A failure keeps whatever user data the row already shows.
			if (listener == this) {
				listener = null;
			}
		}
	}
}
