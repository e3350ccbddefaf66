/*
 * Holds the ordered play queue and a cursor into it, with optional wrap-around when advancing past
 * the end. The cursor may point outside the list, for example after next() runs off the end, and
 * getCurrentTrack then returns null instead of throwing; the service uses that null to detect the
 * end of the queue.
 */
package com.ixdevio.audio;

import java.util.ArrayList;

public class TrackListManager{

    private ArrayList<PlayableAudioTrack> tracks = new ArrayList<>();
    /**
     * No setter range-checks this: setCurrentTrack(track) stores -1 when indexOf finds nothing,
     * and next() can leave it at size().
     */
    private int currentTrack = 0;
    private boolean repeat = false;

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int size(){
        return tracks.size();
    }

    public PlayableAudioTrack getTrack(int index){
        return tracks.get(index);
    }

    public PlayableAudioTrack getCurrentTrack(){
        if( currentTrack >= 0 && currentTrack < tracks.size() ){
            return tracks.get(currentTrack);
        }else{
            return null;
        }
    }

    public void setCurrentTrack(int index){
        currentTrack = index;
    }

    public int getCurrentTrackIndex(){
        return currentTrack;
    }

    public void addTrack(PlayableAudioTrack track){
        tracks.add(track);
    }

    /**
     * Example: with 2 tracks and the cursor at 2, the track is appended at index 2 and the cursor
     * set to 1, so the next next() lands on it; otherwise it is inserted at cursor + 1.
     */
    public void addTrackAfterCurrent(PlayableAudioTrack track) {
        if( currentTrack > (tracks.size()-1) ){
            tracks.add(track);
            currentTrack = tracks.size()-2; // point to the track before this one
        }else{
            tracks.add(currentTrack+1, track);
        }
    }

    public void clearTracks(){
        tracks.clear();
        currentTrack = 0;
    }

    /**
     * Removes from the end until the last index equals the cursor; with 5 tracks and the cursor at
     * 1, indices 4, 3 and 2 go, leaving 2 tracks.
     */
    public void clearTracksBelowPlaying() {
        int index = tracks.size()-1;
        while( index > getCurrentTrackIndex() ){
            tracks.remove(index);
            index = tracks.size()-1;
        }
    }

    public void setCurrentTrack(PlayableAudioTrack track){
        setCurrentTrack(tracks.indexOf(track));
    }

    public void resetTrackPosition(){
        currentTrack = 0;
    }

    public void setToLastTrack(){
        currentTrack = tracks.size()-1;
    }

    /**
     * Example: with 3 tracks and the cursor at 2 the cursor becomes 3; with repeat on it wraps to
     * 0 and returns the first track, and with repeat off it returns null and stays at 3.
     */
    public PlayableAudioTrack next(){
        currentTrack++;
        // check for end of playlist here
        PlayableAudioTrack track = getCurrentTrack();
        if (track == null && repeat){
            resetTrackPosition();
            track = getCurrentTrack();
        }
        return track;
    }

    /**
     * Clamps at 0, so calling it on the first track returns that same track again.
     */
    public PlayableAudioTrack previous(){
        currentTrack--;
        PlayableAudioTrack track;
        // check for start of playlist here
        if( currentTrack < 0){
            currentTrack = 0;
            track = getCurrentTrack();
        } else {
            track = getCurrentTrack();
        }
        return track;
    }
}
