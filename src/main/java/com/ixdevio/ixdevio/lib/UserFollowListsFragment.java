/*
 * List fragment that shows the users followed by a user or the users following them. onCreate
 * reads the uuid and the flag from the arguments and asks UserStore for that user. On success the
 * listener copies one of the two lists into the inherited users field and starts paging.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;

public class UserFollowListsFragment extends UserListFragment {
    static final String UUID_EXTRA = "scid_extra";
    static final String FOLLOWED_EXTRA = "followed_extra";

    String uuid;
    /**
     * true selects the users this user follows, false selects the users following this user.
     */
    boolean userFollowed = true;

    public static UserFollowListsFragment newInstance(String uuid, boolean usersFollowed) {
        UserFollowListsFragment f = new UserFollowListsFragment();

        Bundle args = new Bundle();
        args.putString(UUID_EXTRA, uuid);
        args.putBoolean(FOLLOWED_EXTRA, usersFollowed);
        f.setArguments(args);

        return f;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        this.uuid = getArguments().getString(UUID_EXTRA);
        this.userFollowed = getArguments().getBoolean(FOLLOWED_EXTRA);


        // The listener is kept in a field for the whole request, and the store calls it back once
        // the user is loaded.
        listener = new UserStoreListener();
        UserStore.getInstance().request(uuid,
                UserStore.getInstance().getGetter(uuid),
                listener);
    }
        
    UserStoreListener listener = null;
    class UserStoreListener implements Store.StoreListener<User> {

        @Override
        public void requestSuccess(User item) {
            if(userFollowed) {
                users = item.getUsersFollowedByThisUser();
            } else {
                users = item.getUsersFollowingThisUser();
            }
            
            // Paging starts only after users is filled, so the list has its data before the first
            // page loads.
            startPaging(UserListAdapterPaging.ACCEPT_HEADER_FOLLOWERS);


        }

        @Override
        public void requestFailed(int errorCode) {

        }
    }
}
