/*
 * Shows a pull-to-refresh list of pods in two sections, "Mine" and "Editable", each with a header
 * row, and passes the scid of a tapped pod to the host activity. Two PodListGetter instances start
 * on create and again on every pull. Each success callback only tells the adapter that its data
 * changed. The sections read their scid lists from UuidListList under the same keys the getters
 * were created with. GroupedListAdapter joins the section adapters in the order they were added
 * and maps a flat list position onto one section.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.PodListGetter;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.views.PodSelectorListItemView;

import java.util.ArrayList;
import java.util.List;

public class PodSelectorListFragment extends Fragment implements PodSelectorListItemView.PodListItemController, PodListGetter.PodListGetterListener {

    /**
     * View type ids returned by SectionListAdapter; they must stay distinct and below
     * getViewTypeCount (2), because the ListView reuses a row only for a slot of the same type and
     * getPodView casts the reused view.
     */
    private final int HEADER_VIEW_TYPE = 0;
    private final int POD_VIEW_TYPE = 1;

    /**
     * Set in onAttach by casting the host activity, so any activity hosting this fragment must
     * implement PodSelectorItemController or attaching throws ClassCastException.
     */
    private PodSelectorItemController controller = null;

    private Node node = null;

    private GroupedListAdapter adapter = new GroupedListAdapter();
    private PullToRefreshListView listFreshener = null;
    private ListView list = null;

    /**
     * String resource set as the activity title on every onStart; setTitleIndex must be called
     * before the fragment starts for the new title to show at that start.
     */
    private int titleIndex = R.string.choose_destination;

    private View spinner;
    private View emptyView;
    private View header;

    public interface PodSelectorItemController {
        public void rOnItemClicked(String scid);
        public void hideBackButton();
    }

    public PodSelectorListFragment() {
    }

    public static PodSelectorListFragment newInstance() {
        PodSelectorListFragment fragment = new PodSelectorListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        controller = (PodSelectorItemController) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "mine_tab" is also the key of the matching SectionListAdapter below, which looks up its
        // scids in UuidListList by that key; up to 100 pods are requested per page.
        PodListGetter getter = new PodListGetter("mine_tab", "/vaults/mine");
        getter.setPodsPerPage(100);
        getter.setListener(this);
        getter.getPage(false);
        // Sections are drawn in the order they are added, so Mine comes before Editable.
        adapter.addSection(new SectionListAdapter("mine_tab", "Mine"));

        PodListGetter editableGetter = new PodListGetter("my_editable", "/vaults/shared_with_edit");
        editableGetter.setPodsPerPage(100);
        editableGetter.setListener(this);
        editableGetter.getPage(false);
        adapter.addSection(new SectionListAdapter("my_editable", "Editable"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.activity_folder_node, container, false);

        listFreshener = (PullToRefreshListView) view.findViewById(R.id.folder_list);
        listFreshener.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                PodListGetter getter = new PodListGetter("mine_tab", "/vaults/mine");
                getter.setPodsPerPage(100);
                getter.setListener(PodSelectorListFragment.this);
                // A pull asks for the page with true, where onCreate passes false; both success
                // callbacks end in pageDownloadSuccess, which calls onRefreshComplete to stop the
                // pull indicator.
                getter.getPage(true);

                PodListGetter editableGetter = new PodListGetter("my_editable", "/vaults/shared_with_edit");
                editableGetter.setPodsPerPage(100);
                editableGetter.setListener(PodSelectorListFragment.this);
                editableGetter.getPage(true);
            }
        });

        list = listFreshener.getRefreshableView();
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        list.setHeaderDividersEnabled(false);
        // Padding is 32 pixels on each side; with clipping off, rows are still drawn inside the
        // padded area while scrolling.
        list.setPadding(32, 0, 32, 0);


        spinner = inflater.inflate(R.layout.small_progress_bar, container, false);

        // The spinner serves as the empty view until a page arrives; pageDownloadSuccess then
        // swaps in emptyView, so a load with no pods shows the empty layout instead of the
        // progress bar.
        listFreshener.setEmptyView(spinner);


        emptyView = inflater.inflate(R.layout.empty_pod_selector_view, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(titleIndex);
        if(controller != null) {
            controller.hideBackButton();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void pageDownloadSuccess(boolean wasFullPage) {
        // Each getter calls this on its own, so the list redraws once for each section that
        // finishes.
        adapter.notifyDataSetChanged();
        if(listFreshener != null) {
            listFreshener.onRefreshComplete();
        }
        spinner.setVisibility(View.GONE);
        listFreshener.setEmptyView(emptyView);
    }

    @Override
    public void pageResetDownloadSuccess(boolean wasFullPage) {
        pageDownloadSuccess(wasFullPage);
    }

    @Override
    public void pageDownloadError() {
        if(listFreshener != null) {
            listFreshener.onRefreshComplete();
        }
        // On failure the spinner is hidden but stays the empty view, and emptyView is not set.
        spinner.setVisibility(View.GONE);
    }

    public void setTitleIndex(int titleIndex) {
        this.titleIndex = titleIndex;
    }


    @Override
    public void rOnViewClicked(Node node) {
        if(controller != null) {
            controller.rOnItemClicked(node.getScid());
        }
    }

    private static class GroupedListAdapter extends BaseAdapter {

        List<SectionListAdapter> sections = new ArrayList<SectionListAdapter>();

        public void addSection(SectionListAdapter section) {
            sections.add(section);
        }

        @Override
        public int getCount() {
            int total = 0;
            boolean nonTriavial = false;
            for (SectionListAdapter adapter : sections) {
                total += adapter.getCount();
                // A section's count is either 0 or its pod count plus a header, so a count above 1
                // means it has pods; with 3 Mine pods and no Editable pods the total is 4 + 0 = 4,
                // with both empty it is 0.
                if(adapter.getCount() > 1){
                    nonTriavial = true;
                }
            }

            //TODO: this works right now because we dont actually show any empty record list views.
            // if we ever do, the draw of this will have to handle several cases
            if(nonTriavial == false){
                return 0;
            }

            return total;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int pos) {
            SectionListAdapter section = null;
            // Subtracts each earlier section's count until pos falls inside one; with counts 4 and
            // 3, flat position 5 becomes position 1 of the second section, its first pod.
            for (SectionListAdapter ad : sections) {
                if (pos < ad.getCount()) {
                    section = ad;
                    break;
                }
                pos -= ad.getCount();
            }
            return section.getItemViewType(pos);
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            SectionListAdapter adapt = null;

            for (SectionListAdapter ad : sections) {
                if (pos < ad.getCount()) {
                    adapt = ad;
                    break;
                }
                pos -= ad.getCount();
            }

            return adapt.getView(pos, convertView, parent);
        }

    }

    /**
     * Non-static so it can use the fragment's view type constants and hand the fragment to each
     * row as its controller.
     */
    private class SectionListAdapter extends BaseAdapter {

        private final String listKey;
        private final String sectionTitle;

        private SectionListAdapter(String listKey, String sectionTitle){
            this.listKey = listKey;
            this.sectionTitle = sectionTitle;
        }

        private View getSectionHeaderView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) BaseApplication.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.row_header_item, parent, false);
            }

            TextView txtTitle = (TextView) v.findViewById(R.id.header);
            txtTitle.setText(sectionTitle);

            return v;

        }

        @Override
        public int getCount() {
            // An absent or empty list gives 0, so the section shows no header either; otherwise
            // one extra row is counted for the header at position 0.
            if(UuidListList.getInstance().getList(listKey) == null
                    || UuidListList.getInstance().getList(listKey).size() == 0){
                return 0;
            }
            return UuidListList.getInstance().getList(listKey).size() + 1;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER_VIEW_TYPE;
            } else {
                return POD_VIEW_TYPE;
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            int type = getItemViewType(pos);

            if (type == HEADER_VIEW_TYPE) {
                return getSectionHeaderView(pos, convertView, parent);
            } else {
                // Takes off the header row so that the first pod row reads index 0 of the stored
                // list.
                return getPodView(pos - 1, convertView, parent);
            }
        }

        private View getPodView(int convertedPos, View convertView, ViewGroup parent) {
            PodSelectorListItemView r = null;
            if (convertView == null) {
                r = new PodSelectorListItemView(PodSelectorListFragment.this.getActivity());
                r.setController(PodSelectorListFragment.this);
            } else {
                r = (PodSelectorListItemView) convertView;
                // A reused row is reset with recycle before the new scid is set on it.
                r.recycle();
            }
            // The pod is looked up by index at draw time, so the list under listKey must still
            // hold convertedPos + 1 entries, as it does while getCount reads the same list.
            String scid = UuidListList.getInstance().getList(listKey).get(convertedPos);
            r.setScid(scid);


            return r;
        }
    }

}
