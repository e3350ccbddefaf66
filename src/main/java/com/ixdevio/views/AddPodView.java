/*
 * Shows a fixed tile for creating a pod, with an image and a title set from resources at
 * construction. A tap on either is forwarded to the controller's addPodClicked. The controller is
 * optional and can be set at any time; until it is, taps do nothing.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ViewTouchFader;

public class AddPodView extends LinearLayout {

    private ImageView image;
    private TextView title;

    /**
     * Receives the add request; while it is null, taps are ignored.
     */
    private PodGridItemView.PodGridItemViewController controller = null;
    
    public AddPodView(Context context) {
        this(context, null);
    }

    public AddPodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWidgets();
        displayData();
    }

    public void setController (PodGridItemView.PodGridItemViewController controller) {
        this.controller = controller;
    }

    private void setupWidgets() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_add_pod, this, true);

        image = (ImageView)findViewById(R.id.image_view);

        // Only the image fades while pressed; the title has a click listener but no fade.
        ViewTouchFader.fadeViewOnTouch(image, 0.5f);

        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null)
                    controller.addPodClicked();
            }
        });

        title = (TextView)findViewById(R.id.body_text_view);

        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null)
                    controller.addPodClicked();
            }
        });
    }

    /**
     * Runs once from the constructor after setupWidgets, which has to come first because it
     * assigns the image and title fields.
     */
    private void displayData () {
        image.setImageResource(R.drawable.add_vault);
        title.setVisibility(VISIBLE);
        title.setText(R.string.create_pod_title);
    }

}
