/*
 * Specializes the sliding menu for the pullout_menu_ixdevio layout: the base constructor inflates
 * that layout and, once the logged-in user has loaded, calls setupYourWidgets, which here shows a
 * landscape-only spacer and makes the pods button queue the collections screen before closing the
 * menu.
 */
package com.ixdevio.slidingmenu;

import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.ixdevio.lib.CollectionsActivity;
import com.ixdevio.ixdevio.lib.R;

/**
 * Menu built from pullout_menu_ixdevio. It adds landscape spacing and wires the pods button.
 */
public class IxdevioSlidingMenu extends MySlidingMenu {

	public IxdevioSlidingMenu(IxdevioActivity inActivity) {
		super(inActivity, R.layout.pullout_menu_ixdevio);
	}

	@Override
	protected void setupYourWidgets() {
		// show the extra spacing in landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.sm_spacing_for_land).setVisibility(View.VISIBLE);
		}

		Button button = (Button) activity.findViewById(R.id.pm_pods);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside CollectionsActivity no intent is queued, so the tap only closes the menu.
				if (!(activity instanceof CollectionsActivity)) {
					menuIntent = CollectionsActivity.getLauncher().getIntent();
				}
				showContent(true);
			}
		});
	}
}
