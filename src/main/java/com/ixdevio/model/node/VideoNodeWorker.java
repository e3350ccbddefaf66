/*
 * Derives a video node's subtype by matching its absolute content URL first against a YouTube
 * pattern and then against a Vimeo pattern. That subtype picks the small and large icons and the
 * label, while the medium thumbnail is the same for all videos.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

public class VideoNodeWorker extends NodeWorker {

    /**
     * String.matches needs the whole URL to fit, hence the leading and trailing .*; a URL
     * containing watch?v= followed by an id matches.
     */
    private static String youtubePattern = "^.*(youtu.be/|v/|u/w/|embed/|watch\\?v=|&v=)([^#&\\?]*).*" ;
    /**
     * Needs a string that starts with http, contains vimeo.com and ends in a slash followed by
     * digits, such as /12345.
     */
    private static String vimeoPattern = "http.*vimeo.com.*/([0-9]+)$" ;

    VideoNodeWorker () {
    }

    /**
     * YouTube is tested first, so a URL that fits both patterns is reported as YOUTUBE.
     */
    @Override
    int getSubtype(Node node) {

        if (node.getAbsoluteContentUrl().matches(youtubePattern)) {
            return Node.YOUTUBE ;
        } else if (node.getAbsoluteContentUrl().matches(vimeoPattern)) {
            return Node.VIMEO ;
        }

        return Node.NO_SUBTYPE;
    }

    @Override
    int getDefaultThumbSmall(Node node) {
        int subtype = this.getSubtype(node);
        int res ;

        if (subtype == Node.YOUTUBE)
            res = R.drawable.type_icon_youtube;
        else if (subtype == Node.VIMEO)
            res =  R.drawable.type_icon_vimeo;
        else
            res =  R.drawable.type_icon_video;

        return res ;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_video;
    }

    @Override
    int getDefaultThumbLarge(Node node) {
        int subtype = this.getSubtype(node);
        int res ;

        if (subtype == Node.YOUTUBE)
            res = R.drawable.leaf_item_youtube;
        else if (subtype == Node.VIMEO)
            res =   R.drawable.leaf_item_vimeo;
        else
            res =   R.drawable.leaf_item_video;

        return res ;
    }

    /**
     * Generic text wins over the subtype, so a YouTube node asked for generic text gets the plain
     * video label.
     */
    @Override
    int getDisplayText(Node node, boolean shouldBeGeneric) {
        int subtype = this.getSubtype(node);
        int res ;

        if (shouldBeGeneric)
            res = R.string.video;
        else if (subtype == Node.YOUTUBE)
            res = R.string.node_youtube;
        else if (subtype == Node.VIMEO)
            res =   R.string.node_vimeo;
        else
            res =   R.string.video;

        return res ;
    }

    @Override
    boolean isComplete(Node node) {
        return true;
    }
}
