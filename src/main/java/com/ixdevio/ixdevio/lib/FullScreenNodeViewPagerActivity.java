/*
 * Shows a swipeable full-screen pager over node ids passed in the launching intent, with header
 * buttons for settings, share, comments and likes, plus a hidden marker, that follow the visible
 * page. onCreate reads the ids and start index, counts a view for the starting page, then asks
 * NodeStore for all nodes at once; only when that request succeeds does setupViews build the
 * layout, adapter and header, so nodes and adapter stay null until then. The adapter's
 * setPrimaryItem keeps the header in step with the current page. Bus events for deleted nodes
 * prune the shared scids and nodes lists together before the pager is refreshed.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.LikeUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import solrebex.FullScreenNodeViewerFragment;

/**
 * Implements the delete dialog listener so a confirmed delete from
 * DeleteConfirmationDialogFragment reaches DeleteConfirmed below.
 */
public class FullScreenNodeViewPagerActivity extends FragmentBasedIxdevioActivity implements DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener {
	public static ActivityLauncher getLauncher(){
		return new ActivityLauncher();
	}
	
	/**
	 * ARRAY_EXTRA carries the string array of node ids and IMAGE_INDEX_EXTRA the page to open;
	 * VIEWED_NODES_ARRAY_INDEX_EXTRA is written only to saved instance state.
	 */
	private static final String ARRAY_EXTRA = "com.ixdevio.arrayExtra";
	private static final String IMAGE_INDEX_EXTRA = "image_index";
	private static final String VIEWED_NODES_ARRAY_INDEX_EXTRA = "viewednodes_index";
	
    /**
     * Node ids in page order; their count drives getCount, and they shrink on deletion in step
     * with nodes so positions in both lists match.
     */
    private ArrayList<String> scids;
    private MyPagerAdapter adapter;
    ViewPager myPager;
    View commentButton=null;
    View likeButton=null;
    View hiddenIcon=null;
    View shareButton=null;
    /**
     * Page that setupViews opens; it is updated on every page selection and saved across
     * recreation.
     */
    protected int imageIndex;
    boolean[] downloaded=null;
    /**
     * Filled from the store result in the same order as scids; it stays null until the request
     * succeeds, which the delete handler checks.
     */
    private List<Node> nodes=null;
    /**
     * Positions whose view count has already been sent; saved in instance state so each position
     * is counted once even across recreation.
     */
    private ArrayList<Integer> nodesViewed;
    /**
     * Starts at -1, which no page position equals, so the first primary page is always reported.
     */
    private int lastReportedNode=-1;
    
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Extras are checked before super.onCreate, so an intent without them fails at once
		// instead of leaving a half-built activity.
		if (getIntent().getExtras()==null){
			throw new IllegalArgumentException();
		}
		super.onCreate(savedInstanceState);

		// Ids are always re-read from the intent; only the index and viewed positions come from
		// saved state.
		scids=new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra(ARRAY_EXTRA)));
		if (savedInstanceState!=null){
			this.imageIndex=savedInstanceState.getInt(IMAGE_INDEX_EXTRA);
			this.nodesViewed=savedInstanceState.getIntegerArrayList(VIEWED_NODES_ARRAY_INDEX_EXTRA);
		}else{
			this.imageIndex=getIntent().getIntExtra(IMAGE_INDEX_EXTRA, 0);
			this.nodesViewed=new ArrayList<Integer>(scids.size());
		}
		// Counted against scids, which already exists, so the starting page is counted before its
		// node has loaded.
		incrementViewCount(imageIndex);
		if (!MusicPlayerService.isServiceStarted()){
			Intent intent = new Intent(this,MusicPlayerService.class);
			startService(intent);
		}
		makeSiblingNodes();
		
		// Delete events that arrive before the nodes load are ignored by oelNodeDeleted, since
		// nodes is still null.
		VolleyBall.getInstance().getBus().register(this);
		
	}
	@Override
	protected void onStart(){
		super.onStart();

		// adapter is null until setupViews has run, so a start before loading does nothing here;
		// later starts rebuild every page and have the visible fragment request its node again.
		if (this.adapter!=null){
			this.adapter.notifyDataSetChanged();
			if (this.adapter.currentFrag!=null){
				this.adapter.currentFrag.requestNode();
			}
		}
	
	}
	@Override
	public void onBackPressed(){
		// Back first navigates inside the current page fragment while it reports it can go back,
		// and leaves the activity only otherwise.
		if (this.adapter!=null && this.adapter.currentFrag!=null && this.adapter.currentFrag.canGoBack()){
			this.adapter.currentFrag.goBack();
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public void handleUserExit(){
		super.handleUserExit();
		// Clears the cache of the shared Picasso instance when the user leaves.
		PicassoTools.clearCache(VolleyBall.getInstance().getAPicasso());
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		VolleyBall.getInstance().getBus().unregister(this);
	}


	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt(IMAGE_INDEX_EXTRA,this.imageIndex);
		// Keeping nodesViewed here stops already counted positions from being counted again after
		// recreation.
		outState.putIntegerArrayList(VIEWED_NODES_ARRAY_INDEX_EXTRA, this.nodesViewed);
	}
	@Subscribe
	public void oelNodeDeleted(Node.oeNodeDeleted event){
		// Nodes and the adapter do not exist until loading finishes.
		if (this.nodes==null){
			return;
		}
		boolean relevant=false;
		for (String scid:event.scids){
			// The index is read before removal because shiftViewedPositions needs the position the
			// removed id had; ids not in this pager make remove return false and are skipped.
			int removedIndex=this.scids.indexOf(scid);
			if (this.scids.remove(scid)){
				shiftViewedPositions(removedIndex);
				// The matching node is removed from nodes as well, so both lists keep the same
				// positions.
				Iterator<Node> iNode =this.nodes.iterator();
				while (iNode.hasNext()){
					Node n=iNode.next();
					if (n.getScid().equals(scid)){
						iNode.remove();
						break;
					}
				}
				// Removing the last page finishes the activity, since the pager would have nothing
				// left to show.
				if (this.scids.size()==0){
					this.finish();
					return;
				}
				relevant=true;
			}
		}
		// One refresh covers every removal in the event; because getItemPosition returns
		// POSITION_NONE, each page is rebuilt for the id now at its position.
		if (relevant){
			this.adapter.notifyDataSetChanged();
		}
		
	}
	
    public List<Node> getSiblings(){
    	return this.nodes;

    }
    
    private void makeSiblingNodes(){
		// On success nodes and downloaded are sized from the returned array and setupViews builds
		// the UI; on failure only an error dialog is shown and no views are set up.
		NodeStore.getInstance().requestMany(scids, new NodeStore.StoreManyNodeListener(){
			@Override
			public void requestSuccess(Node[] items) {
				FullScreenNodeViewPagerActivity.this.nodes=new ArrayList<Node>(Arrays.asList(items));
				FullScreenNodeViewPagerActivity.this.downloaded=new boolean[items.length];
				setupViews();
				
			}
			@Override
			public void requestFailed() {
				AlertDialogFragment frag=AlertDialogFragment.newInstance("Could not load item",R.string.error);
				frag.setDismissesCaller(true);
				frag.show(FullScreenNodeViewPagerActivity.this.getFragmentManager(), "error");				
			}
		});
    }
    
    private void setupViews(){
		setContentView(R.layout.activity_full_screen_node_pager);

		this.adapter=new MyPagerAdapter(getSupportFragmentManager());
		myPager =(ViewPager)findViewById(R.id.imagepager);
		// 20 dp converted to pixels for the gap between pages; at a density of 2.0 this gives 40
		// px.
		int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()); 

		myPager.setPageMargin(spacing); 
		myPager.setAdapter(this.adapter);
		// The start page is set before the listener is installed, so this move fires no
		// onPageSelected and no second view count.
		myPager.setCurrentItem(this.imageIndex);
		myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int arg0) {
					getCommentCount(arg0);
					imageIndex=arg0;
					// A page selected again is not recounted, because incrementViewCount checks
					// nodesViewed first.
					incrementViewCount(arg0);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}
			
		});
        View menuButton=null;
        // The button type comes from the starting page's node only; the click handler re-checks
        // the node at adapter.currentIndex, so on other pages it opens edit or info according to
        // that node.
        if (this.nodes.get(this.imageIndex).isCanEdit()){
            menuButton = HeaderBarView.makeEditButton(this,R.string.edit);
        }else{
            menuButton = HeaderBarView.makeInfoButton(this); 
        }
        ViewTouchFader.fadeViewOnTouch(menuButton, .5f);
        menuButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("View Node Settings")
                        .setLocation("fullscreen viewer headerbar")
                        .addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
                        .queue(FullScreenNodeViewPagerActivity.this.getActivity());
                if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).isCanEdit()){
                    EditNodeActivity.getLauncherForEdit(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid()).launch(FullScreenNodeViewPagerActivity.this.getActivity());
                }else{
                    NodeInfoActivity.getLauncher().setPodScid(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid())
                            .launch(FullScreenNodeViewPagerActivity.this.getActivity());
                }
            }
        });
        this.getHeaderBar().addViewToRight(menuButton);

        this.shareButton = HeaderBarView.makeImageButton(this, R.drawable.header_new_share);
        ViewTouchFader.fadeViewOnTouch(shareButton, .5f);
        // 8 dp of padding in pixels, 16 px at density 2.0; it is reused for the hidden icon.
        int pxPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        shareButton.setPadding(0, 0, pxPadding, 0);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new NodeSharer(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid(), FullScreenNodeViewPagerActivity.this.getActivity());
            }
        });
        HeaderBarView.setOnLongClickListener(shareButton, R.string.share, this);
        this.getHeaderBar().addViewToRight(shareButton);

        this.commentButton= HeaderBarView.makeCustomViewButton(this, R.layout.view_comment_button_hb_new,R.string.button_hint_post_comment,true);
        ViewTouchFader.fadeViewOnTouch(this.commentButton, .5f);
        this.commentButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("Comment Clicked").setLocation("header")
                        .addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
                        .queue(v.getContext());
                CommentActivity.getLauncher(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid()).launch(FullScreenNodeViewPagerActivity.this);
            }
        });
        this.getHeaderBar().addViewToRight(this.commentButton);
        // Built from the node at adapter.currentIndex as it stands now; setPrimaryItem rewrites
        // its icon, count and listeners for each page shown.
        this.likeButton= HeaderBarView.makeCustomLikeButton(this, R.layout.view_like_button_hb_new,R.string.button_hint_like,true,this.nodes.get(this.adapter.currentIndex));
        this.getHeaderBar().addViewToRight(this.likeButton);

        this.hiddenIcon = HeaderBarView.makeImageButton(this, R.drawable.header_hidden);
        this.hiddenIcon.setPadding(pxPadding, 0, pxPadding, 0);
        // A node that is not enabled shows the hidden icon; setPrimaryItem repeats this check per
        // page.
        if (this.nodes.get(this.adapter.currentIndex).isEnabled()){
            this.hiddenIcon.setVisibility(View.GONE);
        }else{
            this.hiddenIcon.setVisibility(View.VISIBLE);
        }
        this.getHeaderBar().addViewToRight(this.hiddenIcon);
    }
    /**
     * The position indexes scids; a position already in nodesViewed sends nothing, so swiping back
     * and forth counts each page once.
     */
    private void incrementViewCount(int position){
	    if(!this.nodesViewed.contains(position)){
	        this.nodesViewed.add(position);
	        Node.addToViewCount(this.scids.get(position));
        }
    }
    /**
     * Renumbers viewed positions after the page at removedIndex is removed: lower positions stay,
     * the removed one is dropped, higher ones move down by one. For example, [0, 2, 3] with
     * removedIndex 2 becomes [0, 2].
     */
    private void shiftViewedPositions(int removedIndex){
        ArrayList<Integer> shifted=new ArrayList<Integer>(this.nodesViewed.size());
        for (Integer p:this.nodesViewed){
            if (p<removedIndex){
                shifted.add(p);
            }else if (p>removedIndex){
                shifted.add(p-1);
            }
        }
        this.nodesViewed=shifted;
    }
    private void getCommentCount(final int index){
    }
    @Override
	public void DeleteConfirmed(DialogFragment dialog) {
    	// The dialog's tag is passed on as the id of the node to delete.
    	Node.delete(dialog.getTag());
	}

	@Override
	public void DeleteCanceled(DialogFragment dialog) {}

	/**
	 * Creates one FullScreenNodeViewerFragment per id in scids and records the primary page in
	 * currentIndex and currentFrag, which the header handlers and onBackPressed read.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		public int currentIndex=0;
		FullScreenNodeViewerFragment currentFrag=null;
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return FullScreenNodeViewPagerActivity.this.scids==null ? 0 : FullScreenNodeViewPagerActivity.this.scids.size();
		}
		@Override
		public int getItemPosition(Object object){
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, so after
            // a deletion no page keeps a fragment for a removed id.
            return POSITION_NONE;
		}
		@Override
		public Fragment getItem(int position){
				FullScreenNodeViewerFragment frag= FullScreenNodeViewerFragment.makeFullScreenFragment(FullScreenNodeViewPagerActivity.this.scids.get(position));
				return frag;
		}
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            FullScreenNodeViewerFragment oldFrag=this.currentFrag;
            this.currentIndex=position;
            this.currentFrag=(FullScreenNodeViewerFragment) object;
			FullScreenNodeViewPagerActivity.this.setTitle(FullScreenNodeViewPagerActivity.this.nodes.get(position).getTitle());
           // The analytics event is sent only when the primary position differs from the last one
           // reported, not on every repeated call.
           if (lastReportedNode!=FullScreenNodeViewPagerActivity.this.adapter.currentIndex){
               lastReportedNode=FullScreenNodeViewPagerActivity.this.adapter.currentIndex;
               MyMixPanel.newEvent("View Node").setLocation("Leaf Viewer")
                       .addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
                       .queue(FullScreenNodeViewPagerActivity.this);
           }

            ((TextView) FullScreenNodeViewPagerActivity.this.commentButton.findViewById(R.id.comment_count_text)).setText((Integer.valueOf(nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getCommentCount())).toString());
            if(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked()){
                ((ImageView)FullScreenNodeViewPagerActivity.this.likeButton.findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_blue);
            }else{
                ((ImageView)FullScreenNodeViewPagerActivity.this.likeButton.findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_gray);
            }
            ((TextView)FullScreenNodeViewPagerActivity.this.likeButton.findViewById(R.id.like_count_text)).setText(Integer.toString(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getLikes()));
            FullScreenNodeViewPagerActivity.this.likeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The icon is swapped from the current liked state before LikeUtils.likeNode
                    // runs; its second argument works out to the opposite of that state (liked
                    // gives false, not liked gives true), and the count it returns is shown.
                    boolean like=true;
                    if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked()){
                        ((ImageView)v.findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_gray);
                    }else{
                        ((ImageView)v.findViewById(R.id.like_button_background)).setImageResource(R.drawable.star_blue);
                    }
                    MyMixPanel.newEvent("Toggle Like Node")
                            .setLocation("fullscreen viewer headerbar")
                            .addProp("is_liked", !FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked())
                            .addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
                            .queue(v.getContext());
                    ((TextView)v.findViewById(R.id.like_count_text)).setText(Integer.toString(LikeUtils.likeNode(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex),(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked()) ? false : like)));
                }
            });
            FullScreenNodeViewPagerActivity.this.likeButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A long press opens the user list for the current node's likers and consumes
                    // the event by returning true.
                    UserListActivity.getLauncher(LikeUtils.getLikersApiString(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid()))
                            .launch(FullScreenNodeViewPagerActivity.this);

                    return true;
                }
            });
            FullScreenNodeViewPagerActivity.this.commentButton.setVisibility(View.VISIBLE);
            FullScreenNodeViewPagerActivity.this.likeButton.setVisibility(View.VISIBLE);

            if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).isEnabled()){
                FullScreenNodeViewPagerActivity.this.hiddenIcon.setVisibility(View.GONE);
            }else{
                FullScreenNodeViewPagerActivity.this.hiddenIcon.setVisibility(View.VISIBLE);
            }
            // Only on a real change of fragment does the old one get rOnPauseFragment and the new
            // one rOnResumeFragment; the first call has no old fragment to pause.
            if (oldFrag!=this.currentFrag){
                if (oldFrag!=null){
                    oldFrag.rOnPauseFragment();
                }
                this.currentFrag.rOnResumeFragment();
            }
        }
	}
    /**
     * Builder that collects node ids and a start position, then packs them into the intent this
     * activity reads.
     */
    public static class ActivityLauncher {
		List<String> scids=new ArrayList<String>();
		private int startIndex=0;
		public ActivityLauncher addScid(String scid){
		    // Ids containing "pending" are not added, so the start index counts only accepted ids;
		    // each accepted id is requested from NodeStore before launch.
		    if (!scid.contains("pending")){
		        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid,0),null);
			    this.scids.add(scid);
            }
            return this;
		}

		public ActivityLauncher setStartingIndex(int index){
			this.startIndex=index;
			return this;
		}

		public Intent getIntent(){
			// The intent is built on the application context and started from the calling activity
			// in launch.
			Intent intent = new Intent(BaseApplication.getContext(),FullScreenNodeViewPagerActivity.class);
			String[] scidsArray= this.scids.toArray(new String[this.scids.size()]);
			intent.putExtra(ARRAY_EXTRA, scidsArray);
			intent.putExtra(IMAGE_INDEX_EXTRA, this.startIndex);
			return intent;
		}

		public void launch(Activity launchingActivty){
			launchingActivty.startActivity(getIntent());
		}
	}
}
