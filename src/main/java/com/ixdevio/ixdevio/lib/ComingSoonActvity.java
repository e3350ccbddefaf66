/*
 * Displays a coming-soon empty view under the unsupported-module title, with the pod header bar
 * type set before the base onCreate runs.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.views.HeaderBarView;

public class ComingSoonActvity extends ActivityBasedIxdevioActivity {
    @Override
    public void onCreate(Bundle savedInstanceState){
        this.headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);

        setEmptyView(R.string.coming_soon);
        setTitle(getString(R.string.unsupported_module_type_title));
    }
}
