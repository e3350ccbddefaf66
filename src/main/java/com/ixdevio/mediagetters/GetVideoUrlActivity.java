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

public class GetVideoUrlActivity extends ActivityBasedIxdevioActivity {
    EditText urlString = null;

    public static ActivityLauncher newLauncher() {
        ActivityLauncher launcher = new ActivityLauncher();
        return launcher;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_video_url);

        setupHeaderBar();
        setTitle("Enter Link");
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs from setContentView, so urlString is set before the accept button can be clicked.
        urlString = (EditText)findViewById(R.id.video_url);
    }


    private void setupHeaderBar() {
        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                String url =urlString.getText().toString();
                // parseUri is package-private on GetDocumentUrlActivity, so this class must stay
                // in the same package.
                URI uri = GetDocumentUrlActivity.parseUri(url);
                // An empty or malformed entry leaves the activity open and sets no result.
                if (url.isEmpty() || uri == null) {
                    // wait, lets not launch

                    AlertDialog ad = new AlertDialog.Builder(GetVideoUrlActivity.this)
                            .create();
                    ad.setCancelable(false); // This blocks the 'BACK' button
                    ad.setTitle(getResources().getString(R.string.error_invalid_url_title));
                    ad.setMessage(getResources().getString(R.string.error_invalid_url_message));
                    ad.setButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing closes only the dialog; the user stays on this screen to
                            // correct the link.
                            dialog.dismiss();
                        }
                    });
                    ad.show();

                } else {
                    if (uri.getScheme() == null) {
                        // Only entries whose parse found no scheme are prefixed, so an entry
                        // beginning with https: is returned as typed.
                        url = "http://" + url;
                    }
                    returnIntent.putExtra("url", url);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
        getHeaderBar().addViewToRight(acceptButton);
    }

    static public class ActivityLauncher {
        public void launchForResults(Activity launchingActivty, int requestId) {
            Intent intent = new Intent(BaseApplication.getContext(), GetVideoUrlActivity.class);
            // The caller's onActivityResult receives the link under requestId.
            launchingActivty.startActivityForResult(intent, requestId);
        }
    }

}
