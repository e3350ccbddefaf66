/*
 * Hosts a FullScreenRssViewer for a single URL inside a support-library fragment. The URL goes
 * into the argument bundle through the factory method and is read back in onCreate, so it is still
 * there when the fragment is recreated. onCreateView builds a fresh viewer for that URL. The pause
 * and resume hooks only hide and show that viewer, so they must not be called before onCreateView.
 */
package solrebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FullScreenRssViewerFragment extends Fragment {
	
	/**
	 * Argument-bundle key under which the factory stores the URL.
	 */
	protected static final String URL_EXTRA = "com.ixdevio.url_extra";
	
	protected String url;
	FullScreenRssViewer view;

	
    /**
     * Build instances through this factory; onCreate reads the URL from the arguments and fails if
     * none were set.
     */
    public static FullScreenRssViewerFragment makeFullScreenFragment(String url) {
		FullScreenRssViewerFragment f = new FullScreenRssViewerFragment();
		Bundle b = new Bundle();
		b.putString(URL_EXTRA, url);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString(URL_EXTRA);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = new FullScreenRssViewer(getActivity());
        view.setUrl(url);
        return view;
    }
	
	public void rOnPauseFragment() {
		view.setVisibility(View.GONE);
	}
	
	public void rOnResumeFragment() {
		view.setVisibility(View.VISIBLE);
	}
	
}
