/*
 * Builds the tiles of a five-entry grid for picking a module type. recycleView inflates a tile
 * once and caches its image and text children as tags keyed by their own ids. setDataInView reads
 * those tags to set the label, icon, a cycling background and a height derived from screen width.
 * So every view must pass through recycleView before it is bound.
 */
package com.ixdevio.view_creators;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

public class AddModuleViewCreator extends ViewCreator {
    private final String TAG = "TileViewCreator";
    private final int TILE_TEXT = R.id.tile_text;
    private final int TILE_IMAGE = R.id.tile_image;

    private final int viewId;

    /**
     * viewId is the layout inflated for new tiles; the no-argument constructor uses grid_pod_tile.
     */
    public AddModuleViewCreator(int viewId) {
        this.viewId = viewId;
    }

    public AddModuleViewCreator() {
        this(R.layout.grid_pod_tile);
    }


    @Override
    public View recycleView(View convertView, ViewGroup parent) {
        View tileView = convertView;
        if (tileView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Passing false leaves attaching to the grid, while parent still supplies the layout
            // parameters.
            tileView = inflater.inflate(viewId, parent, false);

            tileView.setTag(TILE_IMAGE, tileView.findViewById(TILE_IMAGE));
            tileView.setTag(TILE_TEXT, tileView.findViewById(TILE_TEXT));
        }
        return tileView;
    }

    @Override
    public void setDataInView(int position, View view) {
        ImageView image = (ImageView) view.getTag(TILE_IMAGE);
        TextView textView = (TextView) view.getTag(TILE_TEXT);

        // Positions 0 to 4 map to photos, videos, audio, feeds and documents. Any other position
        // leaves the text and icon as they were on the reused view.
        if(position == 0) {
            textView.setText(R.string.module_type_title_photos);
            image.setImageResource(R.drawable.btn_module_photo);
        }
        else if(position == 1) {
            textView.setText(R.string.module_type_title_videos);
            image.setImageResource(R.drawable.btn_module_video);
        }
        else if(position == 2) {
            textView.setText(R.string.module_type_title_audio);
            image.setImageResource(R.drawable.btn_module_music);
        }
        else if(position == 3) {
            textView.setText(R.string.module_type_title_feeds);
            image.setImageResource(R.drawable.btn_module_rss);
        }
        else if(position == 4) {
            textView.setText(R.string.module_type_title_documents);
            image.setImageResource(R.drawable.btn_module_document);
        }
        textView.setPadding(20, 0, 0, 10);

        //Set colors for the text (text color, color and background)
        view.getContext().getAssets();
        int draw, text = Color.BLACK;

        // Backgrounds cycle through three drawables; position 4 gives 4 % 3 = 1 and so tile_2. The
        // default branch is reached only for a negative position, whose remainder is negative.
        switch(position % 3) {
            case 0:
                draw = R.drawable.tile_1;
                break;
            case 1:
                draw = R.drawable.tile_2;
                break;
            case 2:
                draw = R.drawable.tile_3;
                break;
            default:
                draw = R.drawable.background;
                break;
        }
        textView.setBackgroundResource(0);

        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setBackgroundResource(draw);

        textView.setTextColor(text);


        //Set the tile dimensions to fill the width of the grid panel.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int ncols = view.getContext().getResources().getInteger(R.integer.grid_num_columns);
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        // Each tile is as tall as one column is wide. For example, a screen 1080 pixels wide with
        // 3 columns gives text and image views 360 pixels high.
        lp.height = metrics.widthPixels/ncols;
        textView.setLayoutParams(lp);

        lp = image.getLayoutParams();
        lp.height = metrics.widthPixels/ncols;
        image.setLayoutParams(lp);
    }

    public interface DataMapper {
        String getItemsDisplayString(int itemsIndex);
        int getItemsDisplayImage(int itemsIndex);
        String getItemsDisplayUrl(int itemsIndex);
        boolean thumbUrlExists(int itemsIndex);
        boolean canEdit();
    }
}
