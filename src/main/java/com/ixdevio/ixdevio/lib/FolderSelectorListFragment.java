/*
 * Shows the children of one node, whose scid comes from the fragment arguments, as a list of
 * folder rows. The host activity can open a child or pick the current node as a destination with
 * the move button. On each start a NodeStore request goes to NodeStoreListener, which sets the
 * title and isPod and then loads the children through ManyNodeListener; that fills childrenNodes
 * and calls displayData to refresh the adapter and the empty-state footer. Between onStart and
 * onStop the fragment listens on the VolleyBall bus for node deletions and on a local broadcast
 * that reloads the children after an upload completes.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.views.FolderListItemView;
import com.ixdevio.views.NodeListItemView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderSelectorListFragment extends PodHomeScreenFragment
    implements NodeListItemView.NodeListItemViewController,FolderListItemView.FolderListItemController {
  /**
   * Passes the clicked child's scid to the controller so the activity can open that folder;
   * nothing happens until onAttach has set controller.
   */
  @Override
  public void rOnItemClick(Node inNode) {
    if(controller != null){
        controller.rOnFolderItemClicked(inNode.getScid());
    }
  }



  /**
   * Same effect as rOnItemClick: both row callbacks end in rOnFolderItemClicked with the node's
   * scid.
   */
  @Override
  public void rOnViewClicked(Node mNode) {
    if(controller != null){
        controller.rOnFolderItemClicked(mNode.getScid());
    }
  }

  /**
   * Contract for the host activity; onAttach casts the activity to it, so an activity that lacks
   * it fails with ClassCastException on attach.
   */
  public interface FolderSelectorItemController {
    void rOnDestinationSelectedClicked(String dest_scid, String q_scid_name);

    void rOnFolderItemClicked(String dest_scid);

    void showBackButton();
  }

  /**
   * Reads childrenNodes directly, so any change to that list must be followed by
   * notifyDataSetChanged before the ListView sees it.
   */
  private class NodeListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return childrenNodes.size();
    }

    @Override
    public Object getItem(int i) {
      return childrenNodes.get(i);
    }

    @Override
    public long getItemId(int i) {
      // Every row reports id 0, so rows cannot be told apart by id.
      return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      FolderListItemView listItem;
      // A recycled row is cleared with recycle() before setNode binds the new child, so state from
      // the previous node is not carried over.
      if (view == null) {
        listItem = new FolderListItemView(getActivity());
        listItem.setController(FolderSelectorListFragment.this);
      } else {
        listItem = (FolderListItemView) view;
        listItem.recycle();
      }
      Node mNode = childrenNodes.get(i);
      listItem.setNode(mNode);
      return listItem;
    }

    @Override
    public boolean isEmpty() {
      return childrenNodes.isEmpty();
    }
  }

  /**
   * Derived from the loaded node's type; displayData uses it to choose between the pod-empty and
   * folder-empty text.
   */
  private boolean isPod = false;

  /**
   * Handles the single-node result requested in onStart and again after a folder is added in
   * instantAddNode.
   */
  class NodeStoreListener implements Store.StoreListener<Node> {

    @Override
    public void requestSuccess(Node inItem) {

      node = inItem;
      isPod = node.getType() == Node.POD_TYPE;
      getActivity().setTitle(node.getTitle());

      // With no children the second request is skipped and the empty state is shown at once;
      // otherwise ManyNodeListener fills the list and calls displayData.
      if (node.getChildren()
              .isEmpty()) {
        childrenNodes.clear();
        displayData();
      } else {
        NodeStore.getInstance()
                .requestManyNoCheck_hack(node.getChildren(), new ManyNodeListener());
      }
      listener = null;
    }

    /**
     * On failure an error dialog is shown with setDismissesCaller(true), and no list data is
     * changed.
     */
    @Override
    public void requestFailed(int inErrorCode) {
      listener = null;
      AlertDialogFragment
              frag =
              AlertDialogFragment.newInstance("Could not load item", R.string.error);
      frag.setDismissesCaller(true);
      frag.show(getActivity().getFragmentManager(), "error");
    }
  }

  private View header = null;
  private View footer = null;
  /**
   * Set from the activity in onAttach; the null checks in the click handlers cover calls made
   * before that.
   */
  FolderSelectorItemController controller = null;
  private Node node = null;
  /**
   * Backing list for the adapter; ManyNodeListener replaces its contents wholesale and
   * oelNodeDeleted removes single entries.
   */
  private List<Node> childrenNodes = new ArrayList<>();
  private NodeListAdapter adapter = new NodeListAdapter();

  private ListView list = null;
  private static final String SCID_EXTRA = "SCID_EXTRA";
  private static final String HAS_BANNER_EXTRA = "has_banner";
  private String scid;
  private NodeStoreListener listener = null;
  private MediaGetter mediaGetter = null;
  private static final int REQUEST_EDIT_POD = 1025;
    boolean canEdit;
  private static final String CAN_EDIT_EXTRA = "can_edit";

  /**
   * Stores scid and canEdit in the arguments Bundle so they survive fragment recreation; onCreate
   * reads them back, for example newInstance("abc", true) gives scid "abc" and canEdit true.
   */
  public static FolderSelectorListFragment newInstance(String scid, boolean canEdit) {
    FolderSelectorListFragment
        fragment =
        new FolderSelectorListFragment();
    Bundle args = new Bundle();
    args.putString(SCID_EXTRA, scid);

    args.putBoolean(CAN_EDIT_EXTRA, canEdit);

    fragment.setArguments(args);
    return fragment;
  }

  public FolderSelectorListFragment() {
    super();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    controller = (FolderSelectorListFragment.FolderSelectorItemController) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle b = this.getArguments();
    // Assumes the fragment was built through newInstance; without arguments getArguments returns
    // null and this line throws.
    scid = b.getString(SCID_EXTRA);

    canEdit = b.getBoolean(CAN_EDIT_EXTRA);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);

    View v = inflater.inflate(R.layout.activity_folder_node_move_btn, container, false);
    list = (ListView) v.findViewById(R.id.folder_list_view);

    // The footer is attached before setAdapter; displayData later removes it or adds it back
    // depending on whether there are children.
    footer = inflater.inflate(R.layout.footer_empty, null, false);
    list.addFooterView(footer, null, false);

    list.setAdapter(adapter);
    list.setClipToPadding(false);
    list.setOverscrollFooter(getResources().getDrawable(R.color.transparent));

    list.setFooterDividersEnabled(false);
    list.setHeaderDividersEnabled(false);

    // Raw pixel padding on both sides; with clipToPadding off, rows still draw into the padded
    // area while scrolling.
    int padding = 32;
    list.setPadding(padding, 0, padding, 0);

    // moveButtonText is read only here, so setButtonText must be called before the view is created
    // to change the label.
    moveButton = (Button) v.findViewById(R.id.move_btn);
    moveButton.setText(moveButtonText);
    moveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // node stays null until the first load succeeds, so early taps are ignored; the current
        // scid and title are reported as the destination.
        if (controller != null && node != null) {
          controller.rOnDestinationSelectedClicked(scid, node.getTitle());
        }
      }
    });

    return v;
  }

  private Button moveButton;

  @Override
  public void onStart() {
    super.onStart();

    // A fresh request on every start reloads the node whenever the fragment becomes visible again.
    listener = new NodeStoreListener();
    NodeStore.getInstance()
        .request(scid, NodeStore.getGetter(scid, 1), listener);

    // Paired with unregister in onStop so bus events reach the fragment only while it is started.
    VolleyBall.getInstance()
        .getBus()
        .register(this);

    IntentFilter messageFilter = new IntentFilter();
    messageFilter.addAction("upload-complete-event");

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(mMessageReceiver, messageFilter);

    if (controller != null) {
      controller.showBackButton();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    VolleyBall.getInstance()
        .getBus()
        .unregister(this);

    LocalBroadcastManager.getInstance(getActivity())
        .unregisterReceiver(mMessageReceiver);

    listener = null;
  }

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only an intent whose message is exactly "upload complete" reloads the children, and only
      // once the node itself has been loaded.
      if ("upload-complete-event".equals(action)) {
        String message = intent.getStringExtra("message");
        if (message != null) {
          if (message.equals("upload complete") && node != null) {
            NodeStore.getInstance()
                .requestMany(node.getChildren(), new ManyNodeListener());
          }
        }
      }
    }
  };

  /**
   * When a deletion event names the displayed node itself, handling stops at once; otherwise each
   * deleted scid that matches a child removes that child. Breaking right after remove leaves the
   * for-each before the iterator can see the changed list. For example, scids [a, b] with children
   * [a, c] remove a and refresh once.
   */
  @Subscribe
  public void oelNodeDeleted(Node.oeNodeDeleted event) {

    boolean didImpactMe = false;

    for (String scid : event.scids) {
      if (scid.equals(this.scid)) {
        return;
      }
      for (Node n : childrenNodes) {
        if (n.getScid()
            .equals(scid)) {
          childrenNodes.remove(n);
          didImpactMe = true;
          break;
        }
      }
    }
    if (didImpactMe) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Takes effect only for views created afterwards, because onCreateView applies the value.
   */
  public void setButtonText(int text) {
    moveButtonText = text;
  }

  private int moveButtonText = R.string.move_here;

  /**
   * Refreshes the rows, then shows the footer with the empty text when there are no children, or
   * hides and detaches it when there are.
   */
  private void displayData() {
    adapter.notifyDataSetChanged();

    if (adapter.isEmpty()) {
      //show 'your pod is empty' message
      if (isPod) {
        ((TextView) footer.findViewById(R.id.empty_text_sting)).setText(R.string.pod_is_empty);

      } else {
        ((TextView) footer.findViewById(R.id.empty_text_sting)).setText(R.string.folder_is_empty);
      }
      // The count check keeps the footer from being added twice when the list stays empty across
      // several loads.
      if (list.getFooterViewsCount() == 0) {
        list.addFooterView(footer, null, false);
      }
      footer.setVisibility(View.VISIBLE);
    } else {
      footer.setVisibility(View.GONE);
      list.removeFooterView(footer);
    }
  }

  /**
   * Inflates a header view; when canEdit is set, tapping it posts a new node of type FOLDER
   * through instantAddNode.
   */
  private View addItemHeader(int headerRes) {
    View mView;
    LayoutInflater
        mInflater =
        (LayoutInflater) BaseApplication.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mView = mInflater.inflate(headerRes, null, false);

    if (canEdit) {
      mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (canEdit) {
            JSONObject node = new JSONObject();
            try {
              node.put("type", "FOLDER");
            } catch (JSONException e) {
            }
            instantAddNode(node);
          }
        }
      });
    }
    return mView;
  }

  /**
   * Inflates a footer whose move_btn reports the current scid and node title as the chosen
   * destination.
   */
  private View selectDestinationFooter(int footerRes) {
    View mView;
    LayoutInflater
        mInflater =
        (LayoutInflater) BaseApplication.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mView = mInflater.inflate(footerRes, null, false);

    View moveButton = mView.findViewById(R.id.move_btn);
    moveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (controller != null) {
          controller.rOnDestinationSelectedClicked(scid, node.getTitle());
        }
      }
    });

    return mView;
  }

  /**
   * Shows a progress dialog, then POSTs the JSON body to a path built from the segments n, scid
   * and _. On success the returned node is added to NodeStore and the current node is requested
   * again, which reloads the children and so shows the new folder.
   */
  private void instantAddNode(JSONObject node) {

    final ProgressSpinnerDialogFragment
        frag =
        ProgressSpinnerDialogFragment.newInstance(R.string.adding, false);
    frag.show(getActivity().getFragmentManager(), "adding");

    Uri.Builder mBuilder = new Uri.Builder();
    mBuilder.appendEncodedPath("n")
        .appendEncodedPath(scid)
        .appendEncodedPath("_");

    ApiWrapperFactory.RequestBuilder
        builder =
        ApiWrapperFactory.getBuilder_api(mBuilder.toString())
            .setMethod(Request.Method.POST)
            .setJsonPostBody(node)
            .setAcceptHeader("application/vnd.ixdevio-node+json;v=1")
            .setContentType("application/vnd.ixdevio-node.add+json")
            .setResponceListner(new Response.Listener<JSONObject>() {

              @Override
              public void onResponse(JSONObject inJsonObject) {
                try {
                  final JSONObject nodeJson = inJsonObject.getJSONObject("node");
                  NodeStore.getInstance()
                      .addNode(nodeJson);

                  listener = new NodeStoreListener();
                  NodeStore.getInstance()
                      .request(scid, NodeStore.getGetter(scid, 1), listener);

                  // The spinner is dismissed only after the reload request has been issued.
                  frag.dismiss();

                } catch (JSONException e) {
                }
              }
            });
    VolleyBall.getInstance()
        .getQueue()
        .add(builder.build());
  }

  /**
   * Receives the children in request order; any child not yet complete gets a low-priority refresh
   * so its details can arrive later, then displayData redraws the list.
   */
  class ManyNodeListener implements NodeStore.StoreManyNodeListener {
    @Override
    public void requestSuccess(Node[] inItems) {

      // Clearing first keeps repeated loads, such as the reload after an upload, from duplicating
      // rows.
      childrenNodes.clear();

      for (int i = 0; i < inItems.length; i++) {

        Node n = inItems[i];
        childrenNodes.add(n);
        if (n.isComplete() == false) {
          NodeStore.getInstance()
              .refresh_lowPriority(n.getScid(), NodeStore.getGetter(n.getScid(), 1),
                  null);
        }
      }
      displayData();

      listener = null;
    }

    /**
     * A failed child load leaves childrenNodes unchanged and shows the same error dialog as a
     * failed node load.
     */
    @Override
    public void requestFailed() {
      listener = null;

      AlertDialogFragment
          frag =
          AlertDialogFragment.newInstance("Could not load item", R.string.error);
      frag.setDismissesCaller(true);
      frag.show(getActivity().getFragmentManager(), "error");
    }
  }
}
