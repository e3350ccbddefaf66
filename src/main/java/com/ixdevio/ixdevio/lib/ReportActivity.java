/*
 * Lets the user write a report about a user, a content node or a comment, and posts it as a review
 * request. Callers build the launch intent with ActivityLauncher. Its report type string decides
 * which single identifier extra onCreate reads and which title it shows. Tapping accept sends the
 * report and finishes at once, so the request completes after the screen is gone and only its
 * error listener reacts.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.views.HeaderBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends ActivityBasedIxdevioActivity {

    /**
     * Report type values for ActivityLauncher.setReportType; onCreate accepts only these three.
     */
    public static final String USER_REPORT = "user_report";
    public static final String CONTENT_REPORT = "content_report";
    public static final String COMMENT_REPORT = "comment_report";


    private static final String COMMENT_SCID_EXTRA = "comment_scid_extra";
    private static final String REPORT_TYPE_EXTRA = "report_type_extra";
    private static final String SCID_EXTRA = "scid_extra";
    private static final String USERNAME_EXTRA = "username_extra";

    private String scid;
    private String username;
    private String commentScid;
    private View checkButton;

    private ReportType reportType;

    private EditText userInput;


    public static ActivityLauncher getLauncher(){
        return new ActivityLauncher();
    }

    private enum ReportType{
        userType, contentType, commentType;
    }


    /**
     * Fluent builder for the launch intent; each field not set is sent as an empty string, so all
     * four extras are always present.
     */
    public static class ActivityLauncher {
        private String reportType = "";
        private String scid = "";
        private String userName = "";
        private String commentScid = "";

        private ActivityLauncher(){

        }

        public ActivityLauncher setReportType(String reportType) {
            this.reportType = reportType;

            return this;
        }

        public ActivityLauncher setNodeScid(String scid) {
            this.scid = scid;

            return this;
        }

        public ActivityLauncher setUserName(String userName) {
            this.userName = userName;

            return this;
        }

        public ActivityLauncher setCommentScid(String commentScid) {
            this.commentScid = commentScid;
            return this;
        }

        public Intent getIntent() {
            Intent launch = new Intent(BaseApplication.getContext(), ReportActivity.class);
            launch.putExtra(REPORT_TYPE_EXTRA, reportType);
            launch.putExtra(SCID_EXTRA, scid);
            launch.putExtra(USERNAME_EXTRA, userName);
            launch.putExtra(COMMENT_SCID_EXTRA, commentScid);

            return launch;
        }

        public void launchForResult(Activity launchingActivty, int requestCode) {
            launchingActivty.startActivityForResult(getIntent(), requestCode);
        }

        public void launch(Activity launchingActivty) {
            launchingActivty.startActivity(getIntent());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already in place while the base activity's onCreate
        // runs.
        headerBarType = HeaderBarView.HeaderBarTypes.POD;

        super.onCreate(savedInstanceState);

        // Without any extras the activity refuses to start; an intent from ActivityLauncher always
        // carries them.
        if (this.getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }
        String reportType = this.getIntent().getStringExtra(REPORT_TYPE_EXTRA);

        // An empty type, the launcher's default, matches none of the branches and throws
        // IllegalArgumentException.
        if (reportType.equals(USER_REPORT)) {
            this.reportType = ReportType.userType;
            username = this.getIntent().getStringExtra(USERNAME_EXTRA);
            setTitle(getString(R.string.report_user));
        } else if (reportType.equals(CONTENT_REPORT)) {
            this.reportType = ReportType.contentType;
            scid = this.getIntent().getStringExtra(SCID_EXTRA);
            setTitle(getString(R.string.report_content));
        } else if (reportType.equals(COMMENT_REPORT)) {
            this.reportType = ReportType.commentType;
            commentScid = this.getIntent().getStringExtra(COMMENT_SCID_EXTRA);
            setTitle(getString(R.string.report_comment));
        } else {
            throw new IllegalArgumentException("must specify type of item being reported ex: userType, contentType, commentType");
        }

        setContentView(R.layout.activity_report);

        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        checkButton = HeaderBarView.makeAcceptButton(this);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userInput is assigned further down in onCreate, before any click can happen.
                sendReport(userInput.getText().toString());
                finish();
            }
        });
        getHeaderBar().addViewToRight(checkButton);


        userInput = (EditText) findViewById(R.id.user_text);
        userInput.requestFocus();
    }


    private void sendReport(String textVal) {

        Uri.Builder api = new Uri.Builder();

        // Segments by type, then review_requests, joined by slashes: a content report for scid abc
        // gives n/abc/_/review_requests, and a user report for name bob gives
        // u/bob/review_requests.
        if (reportType == ReportType.userType) {
            api.appendEncodedPath("u");
            api.appendEncodedPath(username);
        } else if (reportType == ReportType.contentType) {
            api.appendEncodedPath("n");
            api.appendEncodedPath(scid);
            api.appendEncodedPath("_");
        } else if (reportType == ReportType.commentType) {
            api.appendEncodedPath("comments");
            api.appendEncodedPath(commentScid);
        }


        api.appendEncodedPath("review_requests");

        JSONObject postBody = null;

        try {
            postBody = new JSONObject();
            // The reason field is always sent empty; the typed text goes in comment.
            postBody.put("reason", "");
            postBody.put("comment", textVal);

        } catch (JSONException e) {

        }


        // POSTs the JSON body with the review-request content type and accepts the error media
        // type; only failures get a listener, so a success has no visible effect.
        ApiWrapperFactory.RequestBuilder requestBuilder = ApiWrapperFactory.getBuilder_api(api.toString())
                .setMethod(Request.Method.POST)
                .setJsonPostBody(postBody)
                .setContentType("application/vnd.ixdevio-content-review-request.add+json")
                .setAcceptHeader("application/vnd.ixdevio-errors+json;v=1")
                .setErrorListner(new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The accept click has already finished this activity, so a dialog can
                        // no longer be shown on it; the failure is told in a toast.
                        if (isFinishing()) {
                            Toast.makeText(BaseApplication.getContext(), R.string.network_error_title, Toast.LENGTH_LONG).show();
                            return;
                        }
                        DialogFragment newFragment = new NetworkErrorDialogFragment();
                        newFragment.show(getFragmentManager(), "networkError");
                    }
                });
        VolleyBall.getInstance().getQueue().add(requestBuilder.build());

    }
}
