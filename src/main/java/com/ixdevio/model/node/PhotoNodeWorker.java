/*
 * Maps a photo node to a subtype taken from the last dot-separated part of its original file name,
 * then uses that subtype to choose icons and labels. Only PSD changes the result: it gets its own
 * small and large icon and, unless generic text is asked for, its own label. Every other subtype
 * shares the plain photo resources.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

class PhotoNodeWorker extends NodeWorker {

    /**
     * A null or empty name gives NO_SUBTYPE. The comparison is exact and case-sensitive:
     * report.psd gives PSD, while report.PSD and report.jpg give NO_SUBTYPE. A name with no dot is
     * compared whole, so README also gives NO_SUBTYPE.
     */
    public int getSubtype(Node node) {

        int returnTypeID = Node.NO_SUBTYPE ;

        if(node.getOriginalFilename() != null &&
                !node.getOriginalFilename().isEmpty()) {
            // split takes a regular expression, so the dot is escaped to split on literal dots.
            ArrayList<String> splitUrl = new ArrayList<String>(Arrays.asList(node.getOriginalFilename().split("\\."))); ;
            String fileExtention = splitUrl.get(splitUrl.size() -1) ;

            if (fileExtention.equals("psd")) {
                returnTypeID = Node.PSD ;
            } else if (fileExtention.equals("bmp")) {
                returnTypeID = Node.BMP ;
            } else if (fileExtention.equals("icns")) {
                returnTypeID = Node.ICNS ;
            } else if (fileExtention.equals("tiff")) {
                returnTypeID = Node.TIFF ;
            } else if (fileExtention.equals("pct")) {
                returnTypeID = Node.PCT ;
            } else if (fileExtention.equals("ico")) {
                returnTypeID = Node.ICO ;
            }
        }

        return returnTypeID;
    }

    /**
     * Only PSD picks a different drawable; the five other named subtypes return the same icon as
     * the final else.
     */
    @Override
    public int getDefaultThumbSmall(Node node) {
        int subtype = this.getSubtype(node);
        int res ;

        if (subtype == Node.PSD)
            res = R.drawable.leaf_item_psd;
        else if (subtype == Node.BMP)
            res =  R.drawable.type_icon_photo;
        else if (subtype == Node.ICNS)
            res =  R.drawable.type_icon_photo;
        else if (subtype == Node.TIFF)
            res =  R.drawable.type_icon_photo;
        else if (subtype == Node.PCT)
            res =  R.drawable.type_icon_photo;
        else if (subtype == Node.ICO)
            res =  R.drawable.type_icon_photo;
        else
            res =  R.drawable.type_icon_photo;

        return res ;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_photo;
    }

    /**
     * As with the small icon, only PSD leads to a distinct drawable; every other case returns the
     * same large photo image.
     */
    @Override
    int getDefaultThumbLarge(Node node) {
        int subtype = this.getSubtype(node);
        int res ;

        if (subtype == Node.PSD)
            res = R.drawable.leaf_item_psd;
        else if (subtype == Node.BMP)
            res =   R.drawable.leaf_item_photo;
        else if (subtype == Node.ICNS)
            res =   R.drawable.leaf_item_photo;
        else if (subtype == Node.TIFF)
            res =   R.drawable.leaf_item_photo;
        else if (subtype == Node.PCT)
            res =   R.drawable.leaf_item_photo;
        else if (subtype == Node.ICO)
            res =   R.drawable.leaf_item_photo;
        else
            res =   R.drawable.leaf_item_photo;

        return res ;
    }

    /**
     * The shouldBeGeneric flag is read only for PSD, which gets the photo label when generic text
     * is asked for and the photoshop label otherwise; every other case gives the photo label.
     */
    @Override
    int getDisplayText(Node node, boolean shouldBeGeneric) {
        int subtype = this.getSubtype(node);
        int res ;

            if (subtype == Node.PSD) {
                if (shouldBeGeneric)
                    res = R.string.photo;
                else
                    res = R.string.photoshop;
            } else if (subtype == Node.BMP) {
                res = R.string.photo;
            } else if (subtype == Node.ICNS) {
                res = R.string.photo;
            } else if (subtype == Node.TIFF) {
                res = R.string.photo;
            } else if (subtype == Node.PCT) {
                res = R.string.photo;
            } else if (subtype == Node.ICO) {
                res = R.string.photo;
            } else {
                res = R.string.photo;
            }

        return res ;
    }

    @Override
    boolean isComplete(Node node) {
        // This worker doesn't know the children, that is the job of the parent Node
        return true;
    }
}
