package com.ixdevio.ixdevio.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdevio.stuff_from_passport_lib.model.PageableList;

/**
 * Lists the users who liked a node, paging from the likers URL (LikeUtils.getLikersApiString)
 * that UserListActivity was launched with.
 */
public class UserLikersListsFragment extends UserListFragment {
    static final String URL_EXTRA = "url_extra";

    String url;

    public static UserLikersListsFragment newInstance(String url) {
        UserLikersListsFragment f = new UserLikersListsFragment();

        Bundle args = new Bundle();
        args.putString(URL_EXTRA, url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present, so create this only through newInstance.
        this.url = getArguments().getString(URL_EXTRA);
        users = new PageableList(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The url is known at once, so paging starts as soon as the list exists: startPaging sets
        // its adapter only on a list that onCreateView has made.
        startPaging(UserListAdapterPaging.ACCEPT_HEADER_LIKERS);
        return view;
    }
}
