/*
 * Collects a document link and an optional title from the user and returns them to the launching
 * activity. A caller starts it through ActivityLauncher with its own request code. The accept
 * button in the header bar checks the entered URL. When the URL is empty or cannot be parsed, it
 * shows an error dialog; otherwise it finishes with RESULT_OK and the extras "url" and "title".
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.views.HeaderBarView;

import java.net.URI;
import java.net.URISyntaxException;

public class GetDocumentUrlActivity extends ActivityBasedIxdevioActivity {
    EditText urlString = null;
    EditText titleString = null;

    public static ActivityLauncher newLauncher() {
        // Returns a new launcher on each call; the launcher holds no state.
        ActivityLauncher launcher = new ActivityLauncher();
        return launcher;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_document_url);

        setupHeaderBar();
        setTitle("Add Link");
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView in onCreate triggers onContentChanged, so these fields are set before
        // setupHeaderBar installs the click handler that reads them.
        urlString = (EditText)findViewById(R.id.ld_url);
        titleString = (EditText)findViewById(R.id.ld_title);
    }


    /** The parsed link, or null when it is not a valid URI. GetVideoUrlActivity checks with it too. */
    static URI parseUri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void setupHeaderBar() {
        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                String url =urlString.getText().toString();
                // The empty check below is needed because java.net.URI accepts an empty string, so
                // parseUri alone would not reject it. Text containing a space, by contrast, fails
                // parsing and yields null.
                URI uri = parseUri(url);
                // With an empty or invalid URL the activity stays open and shows only the dialog,
                // so no result is set.
                if (url.isEmpty() || uri == null) {
                    // wait, lets not launch

                    AlertDialog ad = new AlertDialog.Builder(GetDocumentUrlActivity.this)
                            .create();
                    ad.setCancelable(false); // This blocks the 'BACK' button
                    ad.setTitle(getResources().getString(R.string.error_invalid_url_title));
                    ad.setMessage(getResources().getString(R.string.error_invalid_url_message));
                    ad.setButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();

                } else {
                    if (uri.getScheme() == null) {
                        url = "http://" + url;
                    }
                    // The launching activity reads these two keys in onActivityResult; the title
                    // may be an empty string.
                    returnIntent.putExtra("url", url);
                    returnIntent.putExtra("title", titleString.getText().toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
        getHeaderBar().addViewToRight(acceptButton);
    }

    static public class ActivityLauncher {
        public void launchForResults(Activity launchingActivty, int requestId) {
            // The result returns to launchingActivty's onActivityResult under the requestId given
            // here.
            Intent intent = new Intent(BaseApplication.getContext(), GetDocumentUrlActivity.class);
            launchingActivty.startActivityForResult(intent, requestId);
        }
    }

}
