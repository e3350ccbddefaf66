/*
 * Hosts a single user list, chosen from the launch extras. A missing or empty url gives a
 * UserFollowListsFragment built from the uuid and the followed flag, titled with people_title.
 * Otherwise it is a UserLikersListsFragment for the url, titled with likes_title. ActivityLauncher
 * builds the intent. On first creation the fragment is added under the tag "customtag", and on
 * recreation it is found again by that tag.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;

/**
 * Displays a list of users either followed or following a user. or showing likes
 *
 */
public class UserListActivity extends FragmentBasedIxdevioActivity {

    private static final String UUID_EXTRA = "uuid_extra";
    private static final String URL_EXTRA = "url_extra";
    private static final String FOLLOWED_EXTRA = "followed_extra";
    String url = "";
    private UserListFragment firstFragment = null;

    public static ActivityLauncher getLauncher(String uuid, boolean shouldShowFollowedBy){
        return new ActivityLauncher(uuid, shouldShowFollowedBy);

    } public static ActivityLauncher getLauncher(String url){
        return new ActivityLauncher(url);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intents with no extras are rejected, so the activity expects to be started through
        // ActivityLauncher.
        if(getIntent().getExtras() == null){
            throw new IllegalAccessError("Use the launcher luke");
        }
        url = getIntent().getExtras().getString(URL_EXTRA);

        // Title and fragment choice use the same test, so "" and null both mean the follow list.
        if (url == null ||
            url.isEmpty()){
            setTitle(R.string.people_title);
        } else {
            setTitle(R.string.likes_title);
        }


        setContentView(R.layout.fragment_container);


        // On recreation the fragment manager restores the fragment itself, and only the reference
        // is looked up again by its tag.
        if(savedInstanceState != null){
            //We have been around before and something else is restoring us?
            firstFragment = (UserListFragment) getSupportFragmentManager().findFragmentByTag("customtag");

        } else {
            if (url == null ||
                url.isEmpty()){
                //Then via uuid
                firstFragment = UserFollowListsFragment.newInstance(
                        getIntent().getExtras().getString(UUID_EXTRA),
                        getIntent().getExtras().getBoolean(FOLLOWED_EXTRA));
            } else {
                firstFragment = UserLikersListsFragment.newInstance(url);
            }

            // The "customtag" tag here must match the tag used for the lookup above.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, firstFragment, "customtag")
                    .commit();

        }




    }

    /**
     * Passes the user exit on to the hosted list fragment.
     */
    @Override
    public void handleUserExit() {
        super.handleUserExit();

        // Relies on firstFragment having been set in onCreate.
        firstFragment.handleUserExit();
    }

    public static class ActivityLauncher{
        private final String uuid;
        private final boolean followed;
        private final String url;

        public ActivityLauncher(String uuid,
                                boolean followed){
            this.uuid = uuid;
            this.followed = followed;
            // The follow launcher sets url to "", which onCreate reads as the follow list.
            url = "";
        } public ActivityLauncher(String url){
            // The url launcher has no uuid and a false flag, which are unused when a url is
            // present.
            this.uuid = null;
            this.followed = false;
            this.url = url;
        }

        /**
         * All three extras are always set, so getExtras() is never null for intents built here.
         */
        public Intent getIntent(){
            final Intent intent = new Intent(BaseApplication.getContext(), UserListActivity.class);
            intent.putExtra(UUID_EXTRA, uuid);
            intent.putExtra(FOLLOWED_EXTRA, followed);
            intent.putExtra(URL_EXTRA, url);
            return intent;
        }

        public void launch(Activity launchingActivty){
            launchingActivty.startActivity(getIntent());
        }

    }
}
