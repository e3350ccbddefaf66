/*
 * Callback contract for the activity that hosts the media choice dialog and receives its
 * permission results.
 */
package com.ixdevio.mediagetters;

public interface ChooseMediaDialogListener {
    void onChooseMediaDialogClick(int which);
    void onRequestPermissionsResult (int type, String[] permission, int[] grants);
}
