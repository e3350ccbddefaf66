/*
 * Builds a list row with a thumbnail and one text view that holds a type label, optionally
 * followed by a gray description on a second line. The chainable setters store the type or
 * description, and each one rebuilds the text. They can therefore be called in any order, and the
 * last call leaves both values shown.
 */
package com.ixdevio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.squareup.picasso.Picasso;

public class AddNodeItemView extends RelativeLayout {
    View padding;
    TextView typeTV;
    ImageView imageView;

    String type = "";
    String description = "";

    @SuppressLint("NewApi")
    public AddNodeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_add_node_type, this, true);



        this.typeTV = (TextView) this.findViewById(R.id.nt_type);
        this.imageView = (ImageView)this.findViewById(R.id.nt_thumb);
        this.padding = this.findViewById(R.id.add_dialog_padding);
    }

    /**
     * Loads the drawable resource through Picasso, using the application context, into the
     * thumbnail.
     */
    public AddNodeItemView setThumb (int resourceID) {
        Picasso.with(BaseApplication.getContext()).load(resourceID).into(this.imageView);
        return this;
    }

    public AddNodeItemView setTypeString (final String type) {
        this.type = type;
        setTextViewText();
        return this;
    }

    public AddNodeItemView setDescritionString (final String desc) {
        this.description = desc;
        setTextViewText();
        return this;
    }

    /**
     * Nothing is written while the type is empty, so a description set first only appears once a
     * type arrives. With a description, type "Note" and description "Text" give "Note\nText", with
     * black over 0–4 and gray over 5–9, skipping the newline at index 4.
     */
    private void setTextViewText() {
        if (!this.type.isEmpty()) {
            if (description.isEmpty()) {
                this.typeTV.setText(this.type);
            }
            else {
                SpannableString disp;
                disp = new SpannableString(this.type + "\n" + this.description);
                disp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.type.length(), 0);
                disp.setSpan(new ForegroundColorSpan(Color.GRAY), type.length()+1, disp.length(), 0);

                this.typeTV.setText(disp);
            }
        }
    }
}
