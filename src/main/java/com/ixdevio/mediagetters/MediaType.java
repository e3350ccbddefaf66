/*
 * Describes one supported kind of media (image, video, audio or PDF) as a bundle of fixed
 * attributes: file extensions, album and node type names, drawable ids, a generic MIME type and a
 * new MediaGetter for getting that kind. The public constructor fills every attribute through a
 * switch on the enum. newFromPath sorts a file path by trying each kind in declaration order, and
 * falls back to a private constructor that describes an unsupported "item". The extension list
 * drives both path matching in pathIsOne and the user-facing message built by getShortError.
 */
package com.ixdevio.mediagetters;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.PictureGetter;

import java.util.Locale;

public class MediaType {

    /* Media type definitions are centralized here*/
    public enum Type {
        IMAGE,
        VIDEO,
        AUDIO,
        PDF
    }

    private Type type;
    private final String[] allowedExtensions;
    private final String preferredAlbumType;
    private final String genericMimeType;
    private final int preferredButtonArt;
    private final int preferredModuleArt;
    private final MediaGetter preferredMediaGetter;
    private final String nodeTypeName;
    private final String shortName;

    /**
     * Each call builds a new getter instance, so two MediaType objects of the same kind never
     * share a getter. The default branch is reached only if a constant is added to Type without a
     * matching case; a null inType throws NullPointerException at the switch.
     */
    public MediaType(final Type inType){
        type = inType;
        switch (inType){
            case IMAGE:
                allowedExtensions = new String[]{".jpg", ".jpeg", ".gif", ".png", ".bmp", ".psd", ".icns", ".tiff", ".pct", ".ico"};
                preferredAlbumType = "IMAGE";
                preferredButtonArt = R.drawable.p2p_add_photo;
                preferredModuleArt = R.drawable.module_photo;
                preferredMediaGetter = new PictureGetter();
                nodeTypeName = "PHOTO";
                shortName = "image";
                genericMimeType = "image/*";
                break;
            case VIDEO:
                allowedExtensions = new String[]{".mp4", ".m4v"};
                preferredAlbumType = "VIDEO";
                preferredButtonArt = R.drawable.p2p_add_video;
                preferredModuleArt = R.drawable.module_video;
                preferredMediaGetter = new VideoGetter();
                nodeTypeName = "VIDEO";
                shortName = "video";
                genericMimeType = "video/*";
                break;
            case AUDIO:
                allowedExtensions = new String[]{".mp3"};
                preferredAlbumType = "AUDIO";
                preferredButtonArt = R.drawable.p2p_add_music;
                preferredModuleArt = R.drawable.module_music;
                preferredMediaGetter = new AudioGetter();
                nodeTypeName = "AUDIO";
                shortName = "audio";
                genericMimeType = "audio/*";
                break;
            case PDF:
                allowedExtensions = new String[]{".pdf"};
                preferredAlbumType = "WEB_GUIDE";
                preferredButtonArt = R.drawable.p2p_add_document;
                preferredModuleArt = R.drawable.module_document;
                preferredMediaGetter = new PdfGetter();
                nodeTypeName = "PDF";
                shortName = "document";
                genericMimeType = "application/pdf";
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Its empty extension list makes pathIsOne false for every path and gives getShortError an
     * empty extension text. Callers must handle the null type, getter and MIME type and the -1
     * drawable ids.
     */
    private MediaType(){ // returned by find fn to represent unsupported type
        type = null;
        allowedExtensions = new String[0];
        preferredAlbumType = "";
        preferredButtonArt = -1;
        preferredModuleArt = -1;
        preferredMediaGetter = null;
        nodeTypeName = "FILE";
        shortName = "item";
        genericMimeType = null;
    }

    /**
     * Kinds are tried as IMAGE, VIDEO, AUDIO, PDF and the first match wins; the four extension
     * lists share no entry, so at most one can match. Example: "clip.M4V" is lowercased, misses
     * every image extension, then matches VIDEO. Up to four MediaType objects, each with its own
     * getter, are built per call.
     */
    static public MediaType newFromPath(String inPath){
        for (Type itemType : Type.values()){
            final MediaType newType = new MediaType(itemType);
            if (newType.pathIsOne(inPath)){
                return newType;
            }
        }
        return new MediaType();
    }

    public String[] getAllowedExtensions(){
        return allowedExtensions;
    }

    public String getGenericMimeType(){return genericMimeType;}

    public String getPreferredAlbumType(){
        return preferredAlbumType;
    }

    public int getPreferredButtonArt(){
        return preferredButtonArt;
    }

    public int getPreferredModuleArt(){
        return preferredModuleArt;
    }

    public MediaGetter getPreferredMediaGetter(){
        return preferredMediaGetter;
    }

    /**
     * Strips the leading dot from each extension and joins them in plain English, then fills the
     * unsupported-type string resource with shortName and that list. Traced: AUDIO gives "mp3",
     * VIDEO gives "mp4 or m4v", and IMAGE gives "jpg, jpeg, ..., pct, or ico" with a comma before
     * the last "or".
     */
    public String getShortError(){
        StringBuilder extensionString = new StringBuilder();
        if (allowedExtensions.length == 1){
            extensionString.append(allowedExtensions[0].substring(1));
        } else if (allowedExtensions.length == 2){
            extensionString.append(allowedExtensions[0].substring(1)).append(" or ").append(allowedExtensions[1].substring(1));
        } else if (allowedExtensions.length > 2) {
            for (int i = 0; i < (allowedExtensions.length - 1); i++){
                final String realExtension = allowedExtensions [i].substring(1);
                extensionString.append(realExtension).append(", ");
            }
            extensionString.append("or ").append(allowedExtensions[allowedExtensions.length - 1].substring(1));
        }
        return BaseApplication.getContext().getString(R.string.unsupported_type_template, shortName, extensionString.toString());
    }

    public String getShortName() {
        return shortName;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public Type getType(){
        return type;
    }

    /**
     * The path is lowercased with the default locale before matching, so the lowercase extensions
     * also accept "PHOTO.JPG". The match is a plain suffix test. inPath must be non-null whenever
     * the extension list is non-empty.
     */
    public boolean pathIsOne(String inPath){
        Boolean isGoodExtension = false;
        for (String extension : allowedExtensions){
            isGoodExtension = inPath.toLowerCase(Locale.getDefault()).endsWith(extension);
            if (isGoodExtension){
                break;
            }
        }
        return isGoodExtension;
    }


}
