/*
 * Lists the child nodes of one node, named by the scid in the arguments, in a swipe-to-refresh
 * list with an optional banner header and two footers: an add-item prompt and an empty-list
 * message. Loading runs in two stages. NodeStoreListener receives the parent node, then
 * ManyNodeListener receives its children, fills childrenNodes and calls displayData, and
 * NodeListAdapter reads from that list. onStart starts the load and registers for bus events and
 * local upload broadcasts, and onStop unregisters them. New items come from a type picker dialog
 * or from a MediaGetter, whose activity and permission results are routed back through
 * handleOnActivityResult.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.ContainerBannerView;
import com.ixdevio.views.NodeListItemView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PodHomeScreenNodeListFragment extends PodHomeScreenFragment implements
		NodeListItemView.NodeListItemViewController,
		DeleteConfirmationDialogSupportFragment.DeleteConfirmationDialogFragmentListener,
		ChooseNodeTypeDialogFragment.NodeTypePickerListener,
		ChooseMediaDialogListener
	{
	
	
	
	//=======================================
	// Static Classes
	//=======================================
	
	public interface FolderRefreshListener {
		/**
		 * displayData calls this with the parent node after each redraw, but only when the hosting
		 * activity implements the interface.
		 */
		public void rOnFolderRefresh(Node refreshedNode);
	}
	
	//================================
	// Static Extras Keys
	//================================
	
	private static final String SCID_EXTRA = "SCID_EXTRA";
	/**
	 * When this argument is true, onCreateView adds a ContainerBannerView header, and displayData
	 * fills it with the loaded node.
	 */
	private static final String HAS_BANNER_EXTRA = "has_banner";
	
	//================================
	// Instance variables
	//================================
	
	
	// NodeStore
    private Node node = null;
    /**
     * Backing list for NodeListAdapter. ManyNodeListener refills it, and the bus handlers edit it
     * in place. Each change is followed by notifyDataSetChanged so the rows match.
     */
    private List<Node> childrenNodes = new ArrayList<Node>();
    
    private String scid;
    boolean hasBanner;
	
	private NodeListAdapter adapter = new NodeListAdapter();
	
	/**
	 * Set only by rOnMediaGetterCreated. onChooseMediaDialogClick and the permission handler use
	 * it without a null check, so they rely on that callback having run first.
	 */
	private MediaGetter mediaGetter = null;
	
	// view instance variables
	private ListView list;
	private SwipeRefreshLayout swiper = null;
	
	// more variables for view (custom list scrolling list header and footers)
	private ContainerBannerView header = null;

    private ViewGroup addFooter;
    private View addFooterContent;
    
    private ViewGroup viewIsEmptyFooter;
    private View viewIsEmptyFooterContent;
    
    /**
     * Holds the most recent NodeStoreListener. Each new request replaces it, and the callbacks and
     * onStop set it back to null.
     */
    private NodeStoreListener listener = null;
    
    /**
     * These three fields keep the last activity result so onRequestPermissionsResult can replay
     * handleOnActivityResult once the permission is granted.
     */
    private int activityResultRequestCode;
    private int activityResultCode;
    private Intent activityResultIntent;
    
    /**
     * Recomputed from the node type on every successful parent load. It only chooses which
     * empty-list text displayData shows.
     */
    private boolean isPod = false;
    

	//==============================================
	// Static Constructors
	//=============================================
	
	public static PodHomeScreenNodeListFragment newInstance(
			String scid, boolean hasBanner) {
		PodHomeScreenNodeListFragment f = new PodHomeScreenNodeListFragment();
		
		// Supply some extras as arguments.
		Bundle args = new Bundle();
		args.putString(SCID_EXTRA, scid);
		args.putBoolean(HAS_BANNER_EXTRA, hasBanner);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Stops at this fragment's own node; children removed before it are still announced to the
	 * adapter.
	 */
	@Subscribe
	public void oelNodeDeleted(Node.oeNodeDeleted event) {
		// Tracks whether any child was removed, so the adapter redraws at most once per event.
		boolean hasNotified = false;
		
		for(String orphan : event.scids) {
			if(orphan.equals(scid)) {
				break;
			}
			
			// Removes at most one matching child per orphan. The break right after remove is
			// needed, because continuing a for-each over an ArrayList after removing from it
			// throws ConcurrentModificationException. Example: with scids [a, own, b] and children
			// a and b, a is removed, the outer loop stops at own, and b stays listed.
			for(Node node : childrenNodes) {
				if(node.getScid().equals(orphan)) {
					childrenNodes.remove(node);
					hasNotified = true;
					break;
				}
			}
		}
		
		if(hasNotified) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Subscribe
	public void oelNodePendingFinished(Node.oeNodePendingFinished event) {
		String pendingScid = event.getScid();
		
		// A value of -1 means the pending node is not in the list yet.
		int childIndex = -1;
		for(Node node : childrenNodes) {
			if(node.getScid().equals(pendingScid)) {
				childIndex = childrenNodes.indexOf(node);
				break;
			}
		}
		
		if(childIndex >= 0) {
			// On success the replacement is inserted at the same index, so a pending row at
			// position 2 stays at position 2. On failure the row is dropped and a toast is shown.
			childrenNodes.remove(childIndex);
			
			if(event.isSuccess()) {
				childrenNodes.add(childIndex, event.getReplacementNode());
			} else {
				Toast.makeText(getActivity(), "There was an error making node, please try again later.", Toast.LENGTH_SHORT).show();
			}
			
			adapter.notifyDataSetChanged();
		} else if(event.isSuccess() && node != null
				&& node.getChildren().contains(event.getReplacementNode().getScid())) {
			// A pending child of this node that was not listed yet. Just add it.
			childrenNodes.add(event.getReplacementNode());
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Handles media picker results in the context of this fragment.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true if this was a result for this.
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		// The arguments are stored before anything else so a later permission grant can replay
		// this exact result.
		activityResultRequestCode = requestCode;
		activityResultCode = resultCode;
		activityResultIntent = data;
		
		boolean result = false;
		// MediaGetter
		if(resultCode == Activity.RESULT_OK) {
			// With no media getter the method returns false and nothing is uploaded.
			if(mediaGetter != null) {
				try {
					List<MediaNugget> nuggets = mediaGetter.handleResults(getActivity(), requestCode, resultCode, data);
					// An empty nugget list skips the upload and the refresh, and false is
					// returned.
					if(!nuggets.isEmpty()) {
						UploadService.sendNuggets(nuggets, getActivity(), scid);
						
						// refresh
						listener = new NodeStoreListener();
						// The parent is fetched again so the new uploads appear, through the same
						// two-stage NodeStoreListener path.
						NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
						
						// if pod screen, do a hack.
						if(getActivity() instanceof PodHomeScreenActivity) {
							((PodHomeScreenActivity) getActivity()).rOnHackNodeCreate();
						}
						
						result = true;
					}
				} catch(MediaGetter.IncompatableTypeException e) {
					// Alert user of error
					AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.unsupported_image_type, -1);
					// The alert uses the activity's platform fragment manager, while the type
					// picker uses the support manager.
					frag.show(getActivity().getFragmentManager(), "error");
				}
			}
		}
		
		return result;
	}

	/**
	 * Requires a loaded node and the footer views from onCreateView, since both are used without
	 * checks. If the node allows adding, the add footer shows and the empty footer hides. If it
	 * does not allow adding and there are no children, the empty footer shows pod or folder text.
	 * If it does not allow adding and there are children, both footers hide.
	 */
	private void displayData() {
		adapter.notifyDataSetChanged();
		if(header != null) {
			header.setNode(node);
		}
		if(node.isCanAdd() == true){
			((TextView) addFooterContent.findViewById(R.id.add_text)).setText(R.string.add_item);
			addFooterContent.setVisibility(View.VISIBLE);
			viewIsEmptyFooterContent.setVisibility(View.GONE);
		}
		else {
			addFooterContent.setVisibility(View.GONE);
			//display you don't have permission message here
			if(adapter.isEmpty()){
				if(isPod){
					((TextView) viewIsEmptyFooterContent.findViewById(R.id.empty_text_sting)).setText(R.string.empty_pod_alert_text);
				}
				else{
					((TextView) viewIsEmptyFooterContent.findViewById(R.id.empty_text_sting)).setText(R.string.empty_folder_alert_text);
				}
				viewIsEmptyFooterContent.setVisibility(View.VISIBLE);
			} else {
				viewIsEmptyFooterContent.setVisibility(View.GONE);
			}
			
		}
		if(getActivity() instanceof FolderRefreshListener) {
			((FolderRefreshListener) getActivity()).rOnFolderRefresh(node);
		}
	}
	
    /**
     * Both footers are built here, so they share one click handler. That handler does nothing
     * unless the loaded node allows adding and the network is available.
     */
    private View addItemFooter(int layout) {
		
    	View addModuleView;
        
        LayoutInflater vi = (LayoutInflater) BaseApplication.getContext().getSystemService(
      	      Context.LAYOUT_INFLATER_SERVICE);
		addModuleView = vi.inflate(layout, null, false);

		addModuleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(node.isCanAdd() == true){
					if(!PassportServer.isNetworkAvailable()) {
						Toast.makeText(getActivity(), "No network connection, please try again later.", Toast.LENGTH_SHORT).show();
					} else {
						// The analytics event is queued before the picker opens.
						MyMixPanel.newEvent("Add Node Clicked").setLocation("Node list item").addNodeToProps(node).queue(v.getContext());
						
						ChooseNodeTypeDialogFragment frag = ChooseNodeTypeDialogFragment.newInstance(PodHomeScreenNodeListFragment.this);
						frag.show(getActivity().getSupportFragmentManager(), "choose type");
						// Running pending transactions makes show() finish now, so getDialog()
						// below returns the created dialog instead of null.
						getActivity().getSupportFragmentManager().executePendingTransactions();

						Dialog d = frag.getDialog();
						// Clearing these window flags lets the dialog window take focus and
						// receive input from the soft keyboard.
						d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					}
				}
			}
		});
		
		return addModuleView;
	}
	
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super. Media results reach the getter through handleOnActivityResult
        // instead.
        super.onActivityResult(requestCode, resultCode, data);
    }

	//========================================
	// Activity lifecycle callbacks
	//========================================
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance, because getArguments() is null without them.
        scid = getArguments().getString(SCID_EXTRA);
        hasBanner = getArguments().getBoolean(HAS_BANNER_EXTRA);

    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.node_list_layout, container, false);
		this.swiper = (SwipeRefreshLayout) view.findViewById(R.id.nll_swiper);
		this.list = (ListView) this.swiper.findViewById(R.id.nll_list);
		
		// Every header and footer is added before setAdapter at the end of this method. Older
		// ListView versions require addHeaderView and addFooterView to come before setAdapter.
		if(hasBanner) {
			this.header = new ContainerBannerView(getActivity());
			list.addHeaderView(this.header, null, false);
		}
		
		// add footer
    	this.addFooter = (ViewGroup) addItemFooter(R.layout.footer_add_item);
		// Each footer layout wraps its content in a ViewGroup. Only the inner child's visibility
		// is toggled, so the footer row itself stays in the list.
		this.addFooterContent = this.addFooter.getChildAt(0);
		this.addFooterContent.setVisibility(View.GONE);
		list.addFooterView(addFooter);
		
		this.viewIsEmptyFooter = (ViewGroup) addItemFooter(R.layout.footer_empty);
		this.viewIsEmptyFooterContent = this.viewIsEmptyFooter.getChildAt(0);
		
		this.viewIsEmptyFooterContent.setVisibility(View.GONE);
		list.addFooterView(this.viewIsEmptyFooter);
		
		// The superclass adds the scrolling banner, a fake tab header and a scroll detector only
		// when the host is PodHomeScreenActivity.
		setupListView(list);

		// setup swiper
		this.swiper.setColorSchemeResources(R.color.light_gray);
		this.swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// The spinner is turned off again by NodeStoreListener on either success or
				// failure.
				swiper.setRefreshing(true);
				listener = new NodeStoreListener();
		        NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, 1), listener);
		        
		        // Propagate this to parent
		        if(getActivity() instanceof RefreshListener) {
		        	((RefreshListener)getActivity()).fragmentRefreshed(PodHomeScreenNodeListFragment.this);
		        }

			}
		});
		
        list.setAdapter(adapter);

	    list.setClipToPadding(false);
	    list.setOverscrollFooter(getResources().getDrawable(R.color.transparent));
	    list.setFooterDividersEnabled(false);
	    list.setHeaderDividersEnabled(false);
	    list.setDivider(null);
	    list.setDividerHeight(0);
	    
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The parent and its children are reloaded on every start, not only on the first.
		listener = new NodeStoreListener();
		NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
		// Registering makes the @Subscribe handlers receive bus events. onStop unregisters, so no
		// events arrive while the fragment is stopped.
		VolleyBall.getInstance().getBus().register(this);
	
		//This intent filter listens to messages passed within our app
		IntentFilter bmActions = new IntentFilter();
	    bmActions.addAction("upload-complete-event");
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, bmActions);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		VolleyBall.getInstance().getBus().unregister(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		listener = null;
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("upload-complete-event".equals(action)) {
				String message = intent.getStringExtra("message");
				// Reacts only to the exact message "upload complete" and only after the parent has
				// loaded. It reloads just the children with requestMany, not the parent.
				if(message != null && message.equals("upload complete") && node != null){
					NodeStore.getInstance().requestMany(
						node.getChildren(),
						new ManyNodeListener());
				}
			}
		}
	};

	//=================================================
	// Listeners
	//=================================================
	
	class ManyNodeListener implements NodeStore.StoreManyNodeListener {

		@Override
		public void requestSuccess(Node items[]) {
			// The list is rebuilt in the order the store returns the items.
			childrenNodes.clear();

			
			for(Node node : items) {
				childrenNodes.add(node);
				// A child that is neither complete nor pending gets a low-priority refresh with no
				// listener, so this fragment gets no callback for it.
				if(!node.isComplete() && !node.getIsPending()) {
					NodeStore.getInstance().refresh_lowPriority(node.getScid(), NodeStore.getGetter(node.getScid(), 1), null);
				}
			}
			
			displayData();
			
			listener = null;
		}

		@Override
		public void requestFailed() {
			listener = null;
			
			AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
			frag.setDismissesCaller(true);
			frag.show(getActivity().getFragmentManager(), "error");
		}
		
	}
	
	class NodeStoreListener implements Store.StoreListener<Node> {
		@Override
		public void requestSuccess(Node item) {
			node = item;
			
			// isPod is recomputed here because a refresh can return a node of a different type.
			isPod = (node.getType() == Node.POD_TYPE) ? true : false;
			
			// With no children, the list is cleared and shown at once with no second request.
			// Otherwise displayData runs later, in ManyNodeListener.
			if(node.getChildren().isEmpty()) {
				childrenNodes.clear();
				displayData();
			} else {
				NodeStore.getInstance().requestManyNoCheck_hack(
						node.getChildren(),
						new ManyNodeListener());
			}
			// parent
			swiper.setRefreshing(false);
			listener = null;
		}
		@Override
		public void requestFailed(int errorCode) {
			listener = null;
			
			AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
			frag.setDismissesCaller(true);
			frag.show(getActivity().getFragmentManager(), "error");
			swiper.setRefreshing(false);
		}
	}

	
	// ListAdapter for the List View
	private class NodeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return childrenNodes.size();
		}

		@Override
		public Object getItem(int position) {
			return childrenNodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			NodeListItemView rowView = null;
			
			// A new row gets the controller once. A recycled row keeps its controller and is reset
			// with recycle() before the new node is bound.
			if(convertView == null) {
				rowView = new NodeListItemView(getActivity());
				rowView.setController(PodHomeScreenNodeListFragment.this);
			} else {
				rowView = (NodeListItemView) convertView;
				rowView.recycle();
			}
			
			rowView.setNode(childrenNodes.get(position));
			
			return rowView;
		}
		
		@Override
		public boolean isEmpty() {
			return childrenNodes.isEmpty();
		}
	}
	
    // The user confirmed a delete, actually delete it.
    public void DeleteConfirmed(DialogFragment dialog) {
       // The dialog's tag is used as the identifier of the node to delete.
       Node.delete(dialog.getTag());
    }
    public void DeleteCanceled(DialogFragment dialog) { /* NOP */ }

	
	//========================================
	// NodeListItemViewController implementation
	//========================================

	@Override
	public void rOnItemClick(Node inNode) {
		
		// If we can deal with clicks at this level, then it's on an actual item
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		
		// Every child scid of the parent is queued in the parent's order, and the starting index
		// is the clicked node's position. Example: for children [a, b, c], clicking b starts at 1.
		// If no child matches, the index stays 0. The local scid shadows the field.
		ArrayList<String> children = this.node.getChildren();
		int index = 0;
		for(int i = 0; i < children.size(); i++){
			String scid = children.get(i);
			launcher.addScid(scid);
			if(scid.equals(inNode.getScid())){
				index=i;
			}
		}
		
		launcher.setStartingIndex(index);
		launcher.launch(getActivity());
		
}

	@Override
	public void rOnCreateNode(Map<String, String> data) {
		// The node is created first, then the parent is fetched again so the list picks up the new
		// child.
		Node.create(scid, data, null);
		listener = new NodeStoreListener();
		NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
	}
	
	@Override
	public void onChooseMediaDialogClick(int which) {
		mediaGetter.handleMediaTypeDialog(getActivity(), which);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A denial, or an empty result array from a cancelled request, returns without doing
		// anything.
		if(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			return;
		}
		
		switch(requestCode) {
			// Once permission is granted, the media action that asked for it runs again.
			case MediaGetter.HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID: {
				mediaGetter.execute(this);
				break;
			}
			case MediaGetter.HANDLE_RESULTS_PERMISSION_REQUEST_ID: {
				// Replays the result stored by the earlier handleOnActivityResult call that asked
				// for permission.
				handleOnActivityResult(activityResultRequestCode, activityResultCode, activityResultIntent);
				break;
			}
		}
		
	}
	
	@Override
	public void rOnMediaGetterCreated(MediaGetter mediaGetter) {
		Log.d("MediaGetter", "Created");
		this.mediaGetter = mediaGetter;
		
		// The media getter runs as soon as it is handed over, with this fragment as its host.
		this.mediaGetter.execute(this);
	}
	
}
