package com.ixdevio.ixdevio.lib;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixdevio.util.PixelScrollDetector;
import com.ixdevio.views.BanneredListView;

/**
 * This could be a content fragment or any other fragment that needs to report a position before and/or during
 * a scroll user interation. The fragment will instantiate a PixelScrollDetector and report when the view
 * should be scrolled.
 */
public class PodHomeScreenFragment extends Fragment implements PixelScrollDetector.PixelScrollListener {
	
	//===============================================
	// Interface implemented by the container activity
	//===============================================
	
	interface RefreshListener {
		public void fragmentRefreshed(Fragment refreshedFrag);
	}
	
	//==================================
	// Instance variables
	//==================================
	
	//-----------------------------------
	// Instance variables for fragment positions
	//-----------------------------------
	
	private int fragPosition;
	
	//-----------------------------------
	// Instance variables for swipe and margins
	//-----------------------------------
	
	protected View bottomPaddingInner = null;
	protected View bottomPadding = null;
	
	protected boolean footerSizeCalculated = false;
	
	private PixelScrollDetector pixelScrollDetector = null;
		
	//-----------------
	// view instance variables
	//-----------------
	private ListView list = null;
	
	//=============================
	// interface method
	//=============================

	public void comingOnScreen(){
		
	}
	
	/**
	 * Must use the same numbering as the activity's getCurrentFragPosition, or translations are
	 * never forwarded.
	 */
	public void setPosition(int position){
		fragPosition = position;
	}
	
	
	/**
	 * Acts only under PodHomeScreenActivity, and the view must then be a BanneredListView. Under
	 * any other host no detector is made, so getScrolledToPosition cannot be used.
	 */
	protected void setupListView(ListView view){
		if(getActivity() instanceof PodHomeScreenActivity){
			this.list = view;
			
			((BanneredListView) list).setBannerView(View.inflate(getActivity(), R.layout.list_header_scrolling_tech, null), null, false); // banner
			View topPadding = View.inflate(getActivity(), R.layout.list_header_fake_tab, null);
			list.addHeaderView(topPadding, null, false);
			
			pixelScrollDetector = new PixelScrollDetector(this, getActivity());
			list.setOnScrollListener(pixelScrollDetector);
		}
	}
	
	/**
	 * Only the page the activity is currently showing moves the shared banner. The host must be a
	 * PodHomeScreenActivity for the cast to hold.
	 */
	protected void translateView(int verticalTranslation){
		if(this.fragPosition == ((PodHomeScreenActivity) getActivity()).getCurrentFragPosition()){
			((PodHomeScreenActivity) getActivity()).rOnTranslateBanner(verticalTranslation);
		}
	}
	
	/**
	 * Keeps the first visible row and shifts its top by deltaY. For example, a top of -40 and a
	 * deltaY of 10 place the row at -30.
	 */
	public void moveWithBanner(int deltaY){
		if(list != null && list.getChildAt(0) != null){
			int first = list.getFirstVisiblePosition();
		    View child = list.getChildAt(0);
		    int scrolly = child.getTop();
		    this.list.setSelectionFromTop(first, scrolly + deltaY);
		}
	}

	@Override
	public void onScroll(AbsListView view, float deltaY) {
		// The cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
		translateView((int) deltaY);
	}
	
	public int getScrolledToPosition() {
		return(int) this.pixelScrollDetector.getScrolledToPosition();
	}
	
	/**
	 * Position 0 counts headers, so this is true only when the first header is fully shown. It is
	 * false when there is no list or no rows.
	 */
	public boolean atTopOfList(){
		boolean noListOrNoTop = this.list == null || this.list.getChildAt(0) == null; 
		boolean atTop = !noListOrNoTop && this.list.getFirstVisiblePosition() == 0 && this.list.getChildAt(0).getTop() == 0;
		return atTop;
	}

}
