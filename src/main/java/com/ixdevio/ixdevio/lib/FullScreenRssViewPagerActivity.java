/*
 * Shows a pager of articles given by URL, one FullScreenRssViewerFragment per URL, with a dots
 * indicator and one shared title for every page. The launcher packs the URLs, the starting index
 * and the title into the intent. onCreate reads them, preferring the saved index and title on
 * recreation, and each onStart rebuilds the layout and adapter from those fields.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solrebex.FullScreenRssViewerFragment;

public class FullScreenRssViewPagerActivity extends FragmentBasedIxdevioActivity{

	public static ActivityLauncher getLauncher(){
		return new ActivityLauncher();
	}

	private static final String ARRAY_EXTRA = "com.ixdevio.arrayExtra";
	private static final String ARTICLE_INDEX_EXTRA = "article_index";
	private static final String TITLE_EXTRA = "title_extra";

    private ArrayList<String> urls;
    private MyPagerAdapter adapter;
    ViewPager myPager;
    /**
     * Page that setupViews opens; saved together with the title across recreation.
     */
    protected int articleIndex;
    int currentPosition=0;
    Node[] nodes=null;
    String title="";

    @Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt(ARTICLE_INDEX_EXTRA,this.articleIndex);
		outState.putString(TITLE_EXTRA,this.title);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Fails at once if the intent has no extras, before super.onCreate runs.
		if (getIntent().getExtras()==null){
			throw new IllegalArgumentException();
		}
		super.onCreate(savedInstanceState);

		// Saved state wins over the intent for index and title; the URL list always comes from the
		// intent.
		if (savedInstanceState!=null){
			this.articleIndex=savedInstanceState.getInt(ARTICLE_INDEX_EXTRA);
			this.title=savedInstanceState.getString(TITLE_EXTRA);
		}else{
			this.articleIndex=getIntent().getIntExtra(ARTICLE_INDEX_EXTRA, 0);
			this.title=getIntent().getStringExtra(TITLE_EXTRA);
		}
		this.urls=new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra(ARRAY_EXTRA)));
	}
	@Override
	protected void onStart(){
		super.onStart();

		// setupViews runs on every start, so layout, adapter and indicator are recreated each time
		// and the pager reopens at articleIndex.
		if (this.adapter!=null){
			this.adapter.notifyDataSetChanged();
		}
		setupViews();
	
	}

	private void setupViews(){
		setContentView(R.layout.activity_full_screen_node_pager);

		this.adapter=new MyPagerAdapter(getSupportFragmentManager());
		myPager =(ViewPager)findViewById(R.id.imagepager);

		myPager.setAdapter(this.adapter);
		myPager.setCurrentItem(this.articleIndex);
		myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int arg0) {

					getCommentCount(arg0);
					articleIndex=arg0;

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}

		});
		// The indicator is bound to the pager and moved to articleIndex, with onPageSelected
		// called directly so the filled dot matches the starting page.
		CirclePageIndicator circleIndicator  =(CirclePageIndicator)findViewById(R.id.dots);
		circleIndicator.setVisibility(View.VISIBLE);
		circleIndicator.setViewPager(myPager);
		circleIndicator.setFillColor(getResources().getColor(R.color.brand_color));
		circleIndicator.setRadius(7);
		circleIndicator.setCurrentItem(this.articleIndex);
		circleIndicator.onPageSelected(this.articleIndex);
	}

	private void handleError(){
		ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("saving");
		if (frag!=null){
			frag.dismiss();
		}
		AlertDialogFragment alert =AlertDialogFragment.newInstance(R.string.save_error, R.string.network_error_title);
		alert.show(getFragmentManager(),"error tag");
	}
    private void getCommentCount(final int index){
    }

	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		public int currentIndex=0;
		FullScreenRssViewerFragment currentFrag=null;
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			// urls is null only before onCreate has run, which gives zero pages.
			return FullScreenRssViewPagerActivity.this.urls==null ? 0 : FullScreenRssViewPagerActivity.this.urls.size();
		}
		@Override
		public int getItemPosition(Object object){
			// POSITION_NONE makes a data refresh rebuild every page fragment.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position){
			FullScreenRssViewerFragment frag= FullScreenRssViewerFragment.makeFullScreenFragment(FullScreenRssViewPagerActivity.this.urls.get(position));
			return frag;
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			this.currentIndex=position;
			this.currentFrag=(FullScreenRssViewerFragment) object;
			// Every page shows the same stored title, whatever its position.
			FullScreenRssViewPagerActivity.this.setTitle(FullScreenRssViewPagerActivity.this.title);
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Builder for the launch intent; it always sets the URL array, start index and title extras.
	 */
	public static class ActivityLauncher {
		List<String> urls=new ArrayList<String>();
		private int startIndex=0;
		private String title="";
		/**
		 * URLs keep the order they are added in, and the start index refers to that order.
		 */
		public ActivityLauncher addUrl(String url){
			this.urls.add(url);
			return this;
		}

		public ActivityLauncher setStartingIndex(int index){
			this.startIndex=index;
			return this;
		}
		public ActivityLauncher setTitle(String title){
			this.title=title;
			return this;
		}

		public Intent getIntent(){
			Intent intent = new Intent(BaseApplication.getContext(),FullScreenRssViewPagerActivity.class);
			String[] urlsArray= this.urls.toArray(new String[this.urls.size()]);
			intent.putExtra(ARRAY_EXTRA, urlsArray);
			intent.putExtra(ARTICLE_INDEX_EXTRA, this.startIndex);
			intent.putExtra(TITLE_EXTRA, this.title);
			return intent;
		}

		public void launch(Activity launchingActivty){
			launchingActivty.startActivity(getIntent());
		}
	}
}
