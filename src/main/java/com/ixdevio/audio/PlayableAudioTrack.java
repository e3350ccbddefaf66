/*
 * Adapts a content Node and its optional parent Node into the fields the player and notification
 * need, reading each value from the nodes on every call. Image URLs fall back from the track to
 * the parent, and two tracks match when all three scids agree.
 */
package com.ixdevio.audio;

import android.text.TextUtils;

import com.ixdevio.model.node.Node;

public class PlayableAudioTrack{
    private Node track;
    private Node parentNode;

    public PlayableAudioTrack(Node track, Node parentNode){
        this.track = track;
        this.parentNode = parentNode;
    }

    public String getAudioUrl(){
        return track.getAbsoluteContentUrl();
    }

    public String getTitle(){
        return track.getTitle();
    }

    public String getDescription(){
        return track.getSummary();
    }

    public String getArtist(){
        return track.getArtist();
    }

    public String getImageUrl(){
        // if there is an image on the track use that
        if( !track.getAbsoluteImageUrl().isEmpty() ){
            return track.getAbsoluteImageUrl();
        }
        // otherwise fall back to the parent's image unless the parent is of type 0
        if( parentNode != null && parentNode.getType() != Node.POD_TYPE ){
            return parentNode.getAbsoluteImageUrl();
        }
        // Returns an empty string rather than null, which the service's cover-art loader tests
        // with isEmpty().
        return "";
    }

    public String getTrackScid(){
        return track.getScid();
    }

    public String getParentScid(){
        return track.getParentScid();
    }

    public String getParentTitle() {
        if( parentNode != null ){
            return parentNode.getTitle();
        }
        return "";
    }

    public String getPodScid(){
        return track.getPodScid();
    }

    public int getCommentCount() {
        return track.getCommentCount();
    }

    /**
     * The parameter type makes this an overload of Object.equals, not an override, so
     * ArrayList.indexOf still compares by reference. TextUtils.equals treats two null scids as
     * equal.
     */
    public boolean equals(PlayableAudioTrack b) {
        return TextUtils.equals(track.getScid(), b.getTrackScid()) &&
                TextUtils.equals(track.getParentScid(), b.getParentScid()) &&
                TextUtils.equals(track.getPodScid(), b.getPodScid());
    }


}
