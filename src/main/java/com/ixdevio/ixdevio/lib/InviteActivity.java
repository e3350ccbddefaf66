/*
 * Lets the user invite someone to the item named by scid with view or edit permission.
 * ActivityLauncher packs scid and the public flag into the intent, and onCreate reads them back
 * and preselects a radio button. Accept shows an "invite" spinner and hands the typed user id and
 * level to PermissionsUtils.addPermission, whose answer arrives in requestSuccess. Any error
 * clears the field, drops the spinner and shows an alert; full success shows a toast and, for a
 * non-empty scid, reloads the node through NodeStoreListener, which asks PermissionsUtils for that
 * node's permissions; updatedPermissions then removes the spinner and finishes.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.PermissionsUtils;
import com.ixdevio.views.HeaderBarView;

import java.util.Map;

public class InviteActivity extends ActivityBasedIxdevioActivity implements PermissionsUtils.UserPermissionsListener {

    // extras
    private static final String SCID_EXTRA = "scid_extra";
    private static final String PUBLIC_EXTRA = "public_extra";

    // intent data
    private String scid = "";
    private boolean isPublic = false;

    // views
    private EditText editText;
    private RadioGroup radioGroup;
    private View acceptButton = null;

    private NodeStoreListener listener = null;

    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The current field values act as defaults, so a missing key leaves scid empty or
            // isPublic false.
            scid = extras.getString(SCID_EXTRA, scid);
            isPublic = extras.getBoolean(PUBLIC_EXTRA, isPublic);
        }

        setContentView(R.layout.invite_activity);
        setTitle(R.string.invite_people);

        editText = (EditText) findViewById(R.id.invite_edit_text);
        // Focus is requested from a posted Runnable, so it runs on a later turn of the UI thread,
        // after the layout set above is in place.
        editText.post(new Runnable() {
            public void run() {
                editText.requestFocus();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.invite_radio_group);
        // A public item starts on the first radio child and any other item on the third; the group
        // needs at least three children, and the cast requires each chosen child to be a
        // RadioButton.
        if (isPublic) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        } else {
            ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
        }

        // Setup Header Bar
        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAccept();
            }
        });
        getHeaderBar().addViewToRight(acceptButton);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    private void handleAccept() {
        String userId = editText.getText().toString();

        int permissionLevel;
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        // Only the radio_edit button grants edit; every other checked button, or none at all (-1),
        // means view.
        if (radioButtonID == R.id.radio_edit) {
            permissionLevel = PermissionsUtils.PERMISSION_EDIT;
        } else {
            permissionLevel = PermissionsUtils.PERMISSION_VIEW;
        }

        ProgressSpinnerDialogFragment dialog = ProgressSpinnerDialogFragment.newInstance(R.string.invite_people_progress, false);
        // The "invite" tag is how requestSuccess and updatedPermissions find this spinner to
        // dismiss it.
        dialog.show(getFragmentManager(), "invite");

        PermissionsUtils.addPermission(this, scid, userId, permissionLevel);
    }

    @Override
    public void requestSuccess(Map<String, String> results) {
        StringBuffer message = new StringBuffer();
        Object[] userIdArray = results.keySet().toArray();
        boolean isError = false;

        for (int i = 0; i < userIdArray.length; i++) {
            String error = results.get(userIdArray[i]);
            if (!error.isEmpty()) {
                isError = true;
                String userId = (String) userIdArray[i];
                // A null or empty key is reported as "No username provided" in place of its id.
                if (userId != null && !userId.isEmpty()) {
                    // there was a username associated with this
                    message.append(userIdArray[i] + ": " + error);
                } else {
                    // user id was empty.
                    message.append("No username provided");
                }

                // A newline follows each error entry unless that entry sits at the last index of
                // the key array.
                if (i != userIdArray.length - 1) {
                    message.append("\n");
                }
            }
        }

        if (isError) {

            // clear edittext
            editText.setText("");

            // dismiss the progress dialog
            ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("invite");
            if (frag != null) {
                frag.dismiss();
            }

            // something failed
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(message.toString(), -1);
            dialog.show(getFragmentManager(), "error");
        } else {
            // everything was successful
            Toast.makeText(this, R.string.invite_sent, Toast.LENGTH_SHORT).show();

            // With no scid there is no node to reload, so only the toast is shown.
            if (!scid.isEmpty()) {
                // reload the node
                listener = new NodeStoreListener();
                // The listener is held in a field while the request runs and is cleared in either
                // callback.
                NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
            }
        }
    }

    @Override
    public void requestFailed() {
        //TODO Display message to the user.
    }

    @Override
    public void updatedPermissions() {
        // dismiss the progress dialog
        ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("invite");
        if (frag != null) {
            frag.dismiss();
        }

        finish();
    }


    /**
     * Receives the reloaded node: success passes it to PermissionsUtils.getPermissions with this
     * screen as listener, and failure shows a "Could not load item" alert.
     */
    class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node node) {
            PermissionsUtils.getPermissions(InviteActivity.this, node);
            listener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            listener = null;
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getFragmentManager(), "error");
        }
    }

    /**
     * Builder for the launch intent: the constructor takes scid, isPublic defaults to false, and
     * setIsPublic returns the builder for chaining.
     */
    public static class ActivityLauncher {
        private String scid;
        private boolean isPublic;

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        public ActivityLauncher setIsPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        public Intent getIntent() {
            // Built against the application context, so the intent can be made before any
            // launching activity is involved.
            Intent intent = new Intent(BaseApplication.getContext(), InviteActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(PUBLIC_EXTRA, isPublic);
            return intent;
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }


    }
}
