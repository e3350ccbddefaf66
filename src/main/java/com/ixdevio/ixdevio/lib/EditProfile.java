/*
 * Loads one user's profile from the user store into an editable form, lets the user pick a new
 * profile photo, and posts the edited fields back to the server. Setting the layout triggers
 * onContentChanged, which binds the fields, attaches local validation rules and builds the photo
 * picker before onCreate continues. Saving runs in two stages: the local MyValidator checks the
 * required fields, and only then does a Saripaar Validator run a single rule whose check performs
 * the upload and reports the server's answer as pass or fail. Media and permission results are
 * cached in fields so that a call held up by a permission request can be replayed once it is
 * granted.
 */
package com.ixdevio.ixdevio.lib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.makeramen.RoundedTransformationBuilder;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.getters.MultipartRequest;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.text_validation.AsyncFocusChangeRule;
import com.ixdevio.text_validation.ErrorWrapper;
import com.ixdevio.text_validation.MyValidator;
import com.ixdevio.text_validation.UniquenessRules;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ThumbPickerView;
import com.ixdevio.mediagetters.MediaGetter;
import com.squareup.picasso.Transformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends ActivityBasedIxdevioActivity implements ChooseMediaDialogListener, ThumbPickerView.RemovePhotoListener {

    private static final String SAVED_BANNER_PATH_KEY = "saved_banner_path";
    private static final String SAVED_BANNER_URL_KEY = "saved_banner_url";

    /**
     * Created in onContentChanged, so it stays null until the layout is set; onSaveInstanceState
     * writes empty strings while it is null.
     */
    private ThumbPickerView.BannerPicker bannerPicker = null;

    private ImageView imageView;

    private EditText fullNameView;
    private EditText usernameView;
    private EditText cityView;
    private EditText titleView;
    private EditText companyView;
    private EditText websiteView;
    private EditText bioView;

    /**
     * Identifies the user being edited; it is read from the "uuid" intent extra and used both to
     * fetch the profile and in the update URL.
     */
    private String uuid;

    private String savedBannerUrl = "";
    private String savedBannerPath = "";

    /**
     * Holds the local per-field rules built in onContentChanged; handleAcceptClick checks them
     * before any network save.
     */
    private MyValidator vlad;

    private User user = null;

    /**
     * Kept in a field while the store request is pending, and cleared when the request succeeds or
     * fails.
     */
    private UserStoreListener userListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView calls onContentChanged, so the views, the validator and bannerPicker all
        // exist after this line, and the restore branch below relies on that.
        setContentView(R.layout.activity_edit_profile);
        setTitle(getString(R.string.edit_profile_title));
        uuid = getIntent().getStringExtra("uuid");
        // On recreation, the previously chosen photo path and URL are put back into the picker and
        // the user is not fetched again; on a first start, the profile is requested from the store
        // and filled in by UserStoreListener.
        if (savedInstanceState != null) {
            savedBannerPath = savedInstanceState.getString(SAVED_BANNER_PATH_KEY);
            savedBannerUrl = savedInstanceState.getString(SAVED_BANNER_URL_KEY);
            bannerPicker.setThumbPath(savedBannerPath);
            bannerPicker.setThumbUrl(savedBannerUrl);
        } else {
            userListener = new UserStoreListener();
            UserStore.getInstance().request(uuid, UserStore.getInstance().getGetter(uuid), userListener);
        }
        setupHeader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picker's current photo path and URL so that a photo chosen before recreation
        // is still there afterwards.
        outState.putString(
            SAVED_BANNER_PATH_KEY, bannerPicker == null ? "" : bannerPicker.getThumbPath());
        outState.putString(
            SAVED_BANNER_URL_KEY, bannerPicker == null ? "" : bannerPicker.getThumbUrl());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        vlad = new MyValidator();

        fullNameView = (EditText) findViewById(R.id.fullName);
        // The wrapper ties the field to its error TextView; rules added to it are checked by
        // vlad.validateAll.
        ErrorWrapper ew = vlad.getAWrapper(fullNameView, (TextView) findViewById(R.id.fullName_error), true);
        ew.addRule(Rules.required("Name is required", true));

        usernameView = (EditText) findViewById(R.id.userName);
        ew = vlad.getAWrapper(usernameView, (TextView) findViewById(R.id.userName_error), true);
        ew.addRule(Rules.required("Username is required", true));
        // Besides the required check, the username gets an AsyncFocusChangeRule built from
        // UniquenessRules, with the invalid-name string and the available string as its messages.
        ew.setAsyncFocusChangeRule(new AsyncFocusChangeRule(UniquenessRules.makeUsernameRule(getString(R.string.usename_invalid)), getString(R.string.available)));

        cityView = (EditText)findViewById(R.id.city);
        titleView = (EditText)findViewById(R.id.title);
        companyView = (EditText)findViewById(R.id.company);
        websiteView = (EditText)findViewById(R.id.website);
        bioView = (EditText)findViewById(R.id.bio);
        imageView = (ImageView)findViewById(R.id.profilePicIV);
        // Applies rounded corners of 58 dp, rather than an oval, to the picker's thumbnail.
        Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(58).oval(false).build();
        // The picker draws into profilePicIV and tags its photo as user_photo.
        bannerPicker = new ThumbPickerView.BannerPicker(imageView);
        bannerPicker.setPhotoType("user_photo");
        bannerPicker.setTransformatio(transformation);
        View pd = findViewById(R.id.photoDisplayArea);
        // The photo area fades to half opacity while touched, and its clicks are passed to the
        // picker.
        ViewTouchFader.fadeViewOnTouch(pd, 0.5f);
        pd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerPicker.handleClick(v,EditProfile.this);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The arguments are stored before they go to the picker, so onRequestPermissionsResult can
        // replay this call once a media permission is granted.
        activityResultRequestCode = requestCode;
        activityResultCode = resultCode;
        activityResultIntent = data;
        bannerPicker.handleResult(EditProfile.this, requestCode, resultCode, data);
    }

    private void setupHeader() {
        HeaderBarView hb = getHeaderBar();
        hb.addViewToLeft(HeaderBarView.makeCancelButton(this));

        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMixPanel.newEvent("Save User Settings")
                        .setLocation("Save User Settings")
                        .queue(v.getContext());

                handleAcceptClick();
            }
        });
        hb.addViewToRight(acceptButton);
    }

    private void setUserData() {

        if (user != null) {
            fullNameView.setText(user.getDisplayName());
            usernameView.setText(user.getUserName());
            cityView.setText(user.getCity());
            titleView.setText(user.getTitle());
            companyView.setText(user.getCustomer());
            websiteView.setText(user.getWebsite());
            bioView.setText(user.getBio());

            // The profile picture URL is rebuilt at the list thumbnail size and given the server
            // prefix when it lacks one, and the result is shown in the picker.
            String acceptHeader = ImageUrlBuilder.makeBuilder(user.getPicURL())
                    .setImageSizeResource(R.dimen.list_thumbnail_size)
                    .build();
            String withServer = PassportServer.addServerIfNeeded(
                    PassportServer.addServerIfNeeded(
                            acceptHeader));
            bannerPicker.setThumbUrl(withServer);
        }

    }

    private void handleAcceptClick() {

        // The save is attempted only when every local rule passes; the Saripaar validator gets a
        // single rule on usernameView, and that rule performs the upload, so its pass or fail is
        // the outcome of the save.
        if (vlad.validateAll()) {
            Validator accountCreationValidator = new Validator(this);
            accountCreationValidator.setValidationListener(new UserEditingListener());
            accountCreationValidator.put(usernameView, new EditUserRule());
            // Drives UserEditingListener: preValidation shows the progress dialog, and then
            // onSuccess or onFailure dismisses it.
            accountCreationValidator.validateAsync();
        }
    }

    @Override
    public void onChooseMediaDialogClick(int which){
        // Stored so the same choice can be replayed from onRequestPermissionsResult.
        chooseMediaDialogWhich = which;
        bannerPicker.handleTypeClicked(this, chooseMediaDialogWhich);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the first grant result is checked; on a grant, the call that needed the permission
        // is replayed with its saved arguments, either the media type choice or the stored
        // activity result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case MediaGetter.HANDLE_MEDIA_TYPE_DIALOG_PERMISSION_REQUEST_ID :
                    bannerPicker.handleTypeClicked(this, chooseMediaDialogWhich);
                    break;

                case MediaGetter.HANDLE_RESULTS_PERMISSION_REQUEST_ID :
                    onActivityResult(activityResultRequestCode, activityResultCode, activityResultIntent);
                    break;
            }
        }
    }

    /**
     * Last arguments seen by onChooseMediaDialogClick and onActivityResult, kept so they can be
     * replayed after a permission grant.
     */
    private int chooseMediaDialogWhich;
    private int activityResultCode;
    private Intent activityResultIntent;
    private int activityResultRequestCode;

    //our custom rule for validating edits to the user.
    private class EditUserRule extends Rule<EditText> {

        public EditUserRule() {
            // This message is replaced through setFailureMessage before any failure is reported.
            super("Probably won't use this string");
        }

        @Override
        public boolean isValid(EditText editText) {
            // Builds a JSON body from every form field, adding profile_pic only when the user
            // picked a new photo, then posts it with the banner file as a multipart request and
            // waits for the reply.
            boolean rval = true;
            JSONObject json = new JSONObject();
            try {
                json.put("user_name", usernameView.getText().toString());
                json.put("display_name", fullNameView.getText().toString());
                json.put("title", titleView.getText().toString());
                json.put("company_name", companyView.getText().toString());
                json.put("bio", bioView.getText().toString());
                json.put("website", websiteView.getText().toString());
                json.put("city", cityView.getText().toString());
                if (bannerPicker.userChangedBanner()) {
                    String toSend = bannerPicker.getEncodedBannerString();
                    json.put("profile_pic", toSend);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same future serves as both the success and the error listener, so future.get
            // either returns the body or throws, and a throw ends in the catch below.
            RequestFuture<String> future = RequestFuture.newFuture();

            MultipartRequest request = new MultipartRequest(
                        Request.Method.POST,
                        PassportServer.getServerString() + "/user_profile/update/" + uuid,
                        future,
                        future,
                        bannerPicker.getBannerFile(),
                        json.toString());

            request.setAcceptHeader("");
            VolleyBall.getInstance().getQueue().add(request);

            try {
                // A reply that has a user object counts as success and updates that user's entry
                // in UserStore; otherwise the whole reply becomes the failure message, which
                // onFailure parses for an errors array.
                JSONObject response = new JSONObject(future.get());
                String user = JsonUtils.getString(response, "user");

                if (user == null) {
                    rval = false;
                    setFailureMessage(response.toString());
                } else {
                    JSONObject user_info = response.getJSONObject("user");
                    UserStore.getInstance().addOrUpdateFromJson(user_info.getString("uuid"), user_info);
                }

            } catch (Exception e) {
                // onFailure compares against this exact text to show the generic error toast
                // instead of parsing JSON.
                setFailureMessage("Unknown error");
                rval = false;
            }
            return rval;
        }

    }

    @Override
    public void rOnRemovePhoto() {

    }

    private class UserEditingListener implements Validator.ValidationListener {

        private ProgressDialog pd = null;

        @Override
        public void preValidation() {
            pd = ProgressDialog.show(EditProfile.this, "Edit profile", "Saving user");
        }

        @Override
        public void onSuccess() {
            cancelProgressDialog();
            // A successful save closes the editor.
            finish();
        }

        @Override
        public void onFailure(View failedView, Rule<?> failedRule) {
            cancelProgressDialog();
            String errorString = failedRule.getFailureMessage();
            // Any other message is the server reply, and the first entry of its errors array
            // decides what happens: a reply such as {"errors":[{"code":125}]} marks the username
            // field as taken, while any other code or unparsable text shows the generic toast.
            if ("Unknown error".equals(errorString)){
                Toast.makeText(EditProfile.this,
                        R.string.edit_profile_error_toast, Toast.LENGTH_SHORT)
                        .show();
            }
            else {
                try {
                    JSONObject error = new JSONObject(errorString);
                    JSONArray errors = error.getJSONArray("errors");
                    JSONObject oneError = errors.getJSONObject(0);
                    int errorCode =
                        JsonUtils.getIntIfExists(oneError, "code");
                    switch (errorCode) {
                        case 125:
                            vlad.setErrorOnView(usernameView, "Username already in use.");
                            break;
                        default:
                            Toast.makeText(EditProfile.this,
                                    R.string.edit_profile_error_toast, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                    }
                } catch (JSONException e) {
                    Toast.makeText(EditProfile.this,
                            R.string.edit_profile_error_toast, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }

        @Override
        public void onValidationCancelled() {
        }

        private void cancelProgressDialog() {
            // Checks for null, so it can run from either outcome even when no dialog is showing.
            if (pd != null)
                pd.cancel();
            pd = null;
        }
    }

    class UserStoreListener implements Store.StoreListener<User> {
        @Override
        public void requestSuccess(User u) {
            // The form is filled only when the fetch returns, so the fields stay empty until the
            // store answers; the listener reference is dropped on success and on failure alike.
            user = u;
            setUserData();
            userListener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            userListener = null;
        }

    }
}
