/*
 * Shows a swipe-refreshable news feed for one uuid and parse type, and sends taps on feed items to
 * other screens. One shared news list, taken from ActivityItemListsStore in onCreate, feeds the
 * mapper, both adapters and both request callbacks, which change it in place and then notify an
 * adapter. onCreateView builds the adapter chain and loads the first page only when hosted by
 * PodHomeScreenActivity. onStart and the upload-complete broadcast fetch only items newer than the
 * list head. Deleting goes through a confirmation dialog whose tag carries the node's scid.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.ixdevio.activity_feed.ActivityItem_NodeView;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.adapters.ActivityFeedItemAdapter;
import com.ixdevio.adapters.EnhancedFeedDataMapper;
import com.ixdevio.getters.ActivityRequest;
import com.ixdevio.model.ActivityItemListsStore;
import com.ixdevio.model.ImagePathStore;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.BanneredListView;
import com.ixdevio.views.CheckableRelativeView;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesFragment extends PodHomeScreenFragment
        implements DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener,
                   ActivityItem_NodeView.ActivityItemNodeViewController,
                   SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code matched in onActivityResult; the posting screen must be started with this code
     * for the upload toast to appear.
     */
    public static int POST_TO_FEED_REQUEST_ID = 55;

    private static String LIST_KEY_EXTRA = "01";

    /**
     * Outer adapter set on the ListView; it wraps the inner adapter, the shared list and the feed
     * API URI, and owns the appending of further pages.
     */
    private ActivityAdapter aAdapter;
    /**
     * Inner adapter that receives this fragment as controller, so item taps come back to the
     * r-prefixed methods below.
     */
    private ActivityFeedItemAdapter adapter;
    private ListView list;
    /**
     * Assigned once in onCreate and afterwards only cleared and inserted into, never replaced, so
     * the mapper and adapters built in onCreateView keep pointing at the current contents.
     */
    private List<News> newsItems;
    /**
     * Default only; onCreate overwrites it with the "parse_type" argument.
     */
    private ActivityAdapter.ParsingFor parseType = ActivityAdapter.ParsingFor.App;
    private String uuid = null;

    private SwipeRefreshLayout listFreshener = null;

    /**
     * Held from rOnNodeDelete until DeleteConfirmed for the analytics event only; the deletion
     * itself uses the dialog tag.
     */
    private Node nodeToDelete = null;

    /**
     * Pulls newer items when an "upload-complete-event" broadcast arrives; any other action is
     * ignored. The receiver is handed out through getBmReceiver for registration.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "upload-complete-event".equals( action )) {
                getLatestNews();
            }
        }
    };

    /**
     * Lets comingOnScreen restart appending on its first call only.
     */
    private boolean haveBeenOnScreen = false;

    /**
     * The "uuid" and "parse_type" keys must match the ones read back in onCreate.
     */
    public static ActivitiesFragment newInstance( String uuid, ActivityAdapter.ParsingFor parseType ) {
        ActivitiesFragment f = new ActivitiesFragment();
        Bundle b = new Bundle();
        b.putString( "uuid", uuid );
        b.putSerializable( "parse_type", parseType );
        f.setArguments( b );
        return f;
    }

    @Override
    public void onRefresh() {

        // A swipe reloads the whole first page, and a host implementing RefreshListener is told
        // which fragment refreshed.
        refreshList();
        if( getActivity() instanceof RefreshListener ) {
            ( (RefreshListener)getActivity() ).fragmentRefreshed( this );
        }
    }

    public BroadcastReceiver getBmReceiver() {
        return mMessageReceiver;
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Assumes an OK result always carries an Intent; only when it has a "type" extra is the
        // toast shown and ImagePathStore freed.
        if( requestCode == POST_TO_FEED_REQUEST_ID ){
            if( resultCode == Activity.RESULT_OK ) {
                if( data.getStringExtra( "type" ) != null ){
                    Toast.makeText( getActivity(), R.string.photo_upload_toast, Toast.LENGTH_SHORT ).show();
                    ImagePathStore.freeInstance();
                }
            }
        }
    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Requires the arguments set by newInstance; a fragment created any other way has none
        // here.
        parseType = (ActivityAdapter.ParsingFor)( getArguments().getSerializable( "parse_type" ));
        uuid = getArguments().getString( "uuid" );

        // The list may start empty, in which case getLatestNews sends no request until a full
        // refresh fills it.
        newsItems = ActivityItemListsStore.getInstance().getActivityListAtKey( uuid );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView( inflater, container, savedInstanceState );
        View v =  inflater.inflate( R.layout.activity_activity_feed, container, false );

        EnhancedFeedDataMapper mapper = new EnhancedFeedDataMapper( getActivity(), newsItems );
        adapter = new ActivityFeedItemAdapter( mapper, newsItems );
        adapter.setController( this );
        aAdapter = new ActivityAdapter( getActivity(), adapter, newsItems, ActivityRequest.getApiUri( parseType, uuid, true ) );
        // Appending stays off until comingOnScreen runs for the first time or a refresh returns a
        // full page.
        aAdapter.stopAppending();

        listFreshener = (SwipeRefreshLayout)v.findViewById( R.id.nll_swiper );
        listFreshener.setColorSchemeResources( R.color.light_gray );
        listFreshener.setOnRefreshListener( this );

        list = (ListView)v.findViewById( R.id.feed_list );

        // Only under PodHomeScreenActivity does creation start the first-page load and list setup;
        // elsewhere the list shows stored items until onStart, a broadcast or a swipe adds more.
        if( getActivity() instanceof PodHomeScreenActivity ) {

            refreshList();
            setupListView( list );
        }

        list.setAdapter( aAdapter );
        // The cast requires feed_list to be a BanneredListView whenever the host is
        // PodHomeScreenActivity.
        if( getActivity() instanceof PodHomeScreenActivity ) {
            ( (BanneredListView)list ).setToGray();
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen picks up items posted meanwhile.
        getLatestNews();
    }

    @Override
    public void comingOnScreen() {
        if( ! haveBeenOnScreen ) {
            aAdapter.restartAppending();
            haveBeenOnScreen = true;
        }
    }

    /**
     * Asks only for items newer than the current head by passing the head's paging id as offset
     * with direction NEWER_THAN; an empty list sends nothing.
     */
    private void getLatestNews() {
        if( newsItems.size() > 0 ) {
            List<News> wrkNewsItems = new ArrayList<News>();
            // Treats item 0 as the newest, the order both callbacks keep by inserting at the head.
            int offset = newsItems.get( 0 ).getPagingId();
            ActivityRequest.RequestBuilder builder = ActivityRequest.getBuilder(
                    ActivityRequest.getApiUri( parseType, uuid, true ),
                    new Response.Listener<News[]>() {
                        @Override
                        public void onResponse( News[] wrkNewsItems ) {

                            // Walking the response backwards while inserting at index 0 keeps the
                            // server order at the head. A response [A, B, C] ahead of old item X
                            // gives [A, B, C, X]. Null entries and items already in the list are
                            // skipped.
                            for( int i = wrkNewsItems.length - 1; i >= 0; i-- ) {
                                if( wrkNewsItems[ i ] != null && ! News.containsPagingId( newsItems, wrkNewsItems[ i ].getPagingId() )) {
                                    newsItems.add( 0, wrkNewsItems[ i ] );
                                }
                            }

                            // Only the inner adapter is notified here, while refreshList notifies
                            // the outer one.
                            adapter.notifyDataSetChanged();
                        }
                    }
            ).setOffset(offset).setDirection("NEWER_THAN");

            VolleyBall.getInstance().getQueue().add( builder.Build());
        }
    }

    private void setAllTracksPlayState( String playingTrackUuid ) {
        ListView lv = (ListView)getActivity().findViewById( android.R.id.list );

        for( int i = 0; i < lv.getChildCount(); i++ ) {
            View view = lv.getChildAt( i );
            if( view != null ) {
                LinearLayout ll = (LinearLayout)view.findViewById( R.id.track_list );
                if( ll != null ) {
                    for( int j = 0; j < ll.getChildCount(); j++ ) {
                        View trackView = ll.getChildAt( j );
                        if( trackView != null ) {
                            CheckableRelativeView checkable = (CheckableRelativeView)trackView;
                            String viewsTrack = (String)(trackView.getTag( R.id.track_uuid_tag ));
                            checkable.setChecked( playingTrackUuid.equals( viewsTrack ));
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole list with the first page of at most 10 items, reusing the same URI as
     * getLatestNews but with a limit instead of an offset.
     */
    private void refreshList() {
        if( parseType == ActivityAdapter.ParsingFor.App ) {

        } else if( parseType == ActivityAdapter.ParsingFor.User );
        else if( parseType == ActivityAdapter.ParsingFor.Logged );

        ActivityRequest.RequestBuilder builder = ActivityRequest.getBuilder(
                ActivityRequest.getApiUri( parseType, uuid, true ),
                new Response.Listener<News[]>() {
                    @Override
                    public void onResponse( News[] wrkNewsItems ) {
                        // Clearing first and then walking backwards with inserts at index 0 leaves
                        // the list in server order; nulls are dropped, so 10 returned slots with
                        // one null give 9 items.
                        newsItems.clear();
                        for( int i = wrkNewsItems.length - 1; i >= 0; i-- ) {
                            if( wrkNewsItems[ i ] != null ) {
                                newsItems.add( 0, wrkNewsItems[ i ] );
                            }
                        }
                        // A page of exactly 10, the requested limit, may have more behind it, so
                        // appending is turned back on; a response of 7 leaves appending as it was.
                        if( wrkNewsItems.length == 10 ) {
                            aAdapter.restartAppending();
                        }
                        adapter.setGotFirstPage();
                        aAdapter.notifyDataSetChanged();
                        // Stops the swipe spinner once the new page is in place.
                        listFreshener.setRefreshing( false );
                    }
                }
        ).setLimit( 10 );

        VolleyBall.getInstance().getQueue().add( builder.Build() );
    }



    /******************* USER VIEW CONTROLLER METHODS ********************/

    @Override
    public void rOnUserClick( UserInfo user ) {
        // Opens UserProfileActivity with the user's UUID under the "uuid" extra, built on the
        // application context with FLAG_ACTIVITY_NEW_TASK.
        Intent launch = new Intent( Intent.ACTION_MAIN );
        launch.setClass( PassportApplication.getContext(), UserProfileActivity.class );
        launch.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        launch.putExtra( "uuid", user.getUserUUID());
        startActivity( launch );
    }

    @Override
    public void rOnUserFollow( UserInfo user, boolean isFollowing ) {
        FollowUtils.followUser( user.getUserUUID(), isFollowing );
    }

    /********* POD &FOLDER VIEW CONTROLLER METHODS ************/

    @Override
    public void rOnPodNodeClick ( Node node ) {

        // A pod opens alone: the launcher gets its single scid and starts at index 0.
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        int startingIndex = 0;

        launcher.addScid(node.getScid());

        launcher.setStartingIndex( startingIndex );
        launcher.launch( getActivity() );
    }

    @Override
    public void rOnPodNodeFollow( Node node, boolean isFollowing ) {
        FollowUtils.followPod( node, isFollowing );
    }

    @Override
    public void rOnFolderNodeClick ( Node node ) {

        // Folders open the same way as pods, one scid at index 0.
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        int startingIndex = 0;

        launcher.addScid(node.getScid());

        launcher.setStartingIndex( startingIndex );
        launcher.launch( getActivity() );
    }


    /******* LEAF VIEW CONTROLLER METHODS *************/
    @Override
    public void rOnLeafNodeClick ( Node[] feedItems, int selectedItemIndex ) {

        // Every item's scid is added in feed order and the viewer starts at the tapped one; for
        // three items with index 1 it opens on the second.
        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        int startingIndex = selectedItemIndex;
        for( int i = 0; i < feedItems.length; i++ ) {

            String scid = feedItems[ i ].getScid();

            launcher.addScid( scid );
        }

        launcher.setStartingIndex( startingIndex );
        launcher.launch( getActivity() );
    }
    @Override
    public void rOnLeafNodeClick ( List feedItems ) {

        NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
        int startingIndex = 0;
        for( int i = 0; i < feedItems.size(); i++ ) {

            // Each element must be a String scid; any other type throws ClassCastException here.
            String scid = (String)feedItems.get( i );

            launcher.addScid( scid );
        }

        launcher.setStartingIndex( startingIndex );
        launcher.launch( getActivity() );
    }

    /******* GENERAL CONTROLLER METHODS **************/

    @Override
    public void rOnNodeComment( Node node ) {

        // The analytics event is queued before the comment screen opens.
        MyMixPanel.newEvent( "Comment Clicked" )
                .setLocation( "Activity Feed" )
                .addNodeToProps( node )
                .queue( getActivity() );

        CommentActivity.getLauncher( node.getScid() ).launch( getActivity() );
    }
    @Override
    public void rOnNodeShare( Node node ) {
        NodeSharer sharer = new NodeSharer( node.getScid(), getActivity() );
    }

    @Override
    public void rOnNodeEdit( Node node ) {

        // Logs the settings view, then opens the edit screen for this node's scid.
        MyMixPanel.newEvent( "View Node Settings" )
                .setLocation( "Activity Feed" )
                .addNodeToProps( node )
                .queue( getActivity() );

        EditNodeActivity.getLauncherForEdit( node.getScid() ).launch( getActivity() );
    }

    @Override
    public void rOnNodeDelete( Node node ) {
        nodeToDelete = node;
        int prompt;
        // Folders get their own prompt; every other node type shares the generic one.
        switch( node.getType() ) {

            case Node.FOLDER_TYPE:
                prompt = R.string.delete_folder_prompt;
                break;
            default:
                prompt = R.string.delete_item_prompt;
                break;
        }

        DeleteConfirmationDialogSupportFragment frag =
                DeleteConfirmationDialogSupportFragment.newInstance( prompt, this );
        // The scid becomes the dialog tag, which DeleteConfirmed reads back to know what to
        // delete.
        frag.show( getActivity().getSupportFragmentManager(), node.getScid() );
    }

    @Override
    public void DeleteConfirmed( DialogFragment dialog ) {
        MyMixPanel.newEvent( "Delete Node" )
                .setLocation( "Activity Feed" )
                .addNodeToProps( nodeToDelete )
                .queue( dialog.getActivity());
        String nodeScid = dialog.getTag();
        Node.delete( nodeScid );
        // Reloads the first page so the deleted node drops out of the feed.
        refreshList();
    }

    /**
     * Cancelling does nothing; nodeToDelete stays set until the next delete request overwrites it.
     */
    @Override
    public void DeleteCanceled( DialogFragment dialog ) {

    }
}
