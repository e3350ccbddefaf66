/*
 * Builds the sign-up form: it looks up the four input fields, gives each validation rules through
 * `vlad`, and wires up the sign-up button, the terms text and the back button. Username and email
 * also get asynchronous uniqueness checks that run when focus changes. A click on sign up passes
 * the email field and the map from getParams_2 to handleSignUpClick. The results come back through
 * rOnValidationFail, which puts server field errors on the email and username views, and through
 * rOnUserCreated, which shows a verification dialog. The activity is on the event bus only between
 * onResume and onPause, so handleLoginResultOE gets login events only while the screen is in the
 * foreground.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobsandgeeks.saripaar.Rules;
import com.ixdevio.clickers.ClickableBasedSpan;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.text_validation.AsyncFocusChangeRule;
import com.ixdevio.text_validation.ErrorWrapper;
import com.ixdevio.text_validation.UniquenessRules;
import com.ixdevio.util.SpanSetter;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity_ixdevio extends SignUpActivity_base implements AlertDialogFragment.AlertDismmisedHandler{

    private EditText password;
    private EditText userName;
    private EditText fullName;
    private EditText eMailAddress;

    @SuppressWarnings("ResourceType")
    @Override
    public void onContentChanged() {
        // Runs after the layout chosen through layoutID is attached, so the findViewById calls
        // below find their views.
        super.onContentChanged();
        fullName = (EditText) findViewById(R.id.fullName);
        // Each getAWrapper call pairs an input with the TextView that shows its error, and ew is
        // reused for each field in turn.
        ErrorWrapper ew =  vlad.getAWrapper(fullName, (TextView) findViewById(R.id.fullName_error), false);
        ew.addRule(Rules.required("Full name is required", true));

        userName = (EditText) findViewById(R.id.userName);
        ew =  vlad.getAWrapper(userName, (TextView) findViewById(R.id.userName_error), false);
        ew.addRule(Rules.required("Username is required", true));
        // The pattern uses `*`, so it also matches empty text, and the required rule above covers
        // that case. For example, "jo_smith1" passes and "jo.smith" fails on the dot.
        ew.addRule(Rules.regex("Username can only contain letters, numbers, and underscore a-z,0-9,_",
                "^[a-zA-Z0-9_]*$", true));
        // Besides the local rules, the username gets a uniqueness rule from makeUsernameRule with
        // the usename_invalid text, paired with the available string.
        ew.setAsyncFocusChangeRule(new AsyncFocusChangeRule(UniquenessRules.makeUsernameRule(getString(R.string.usename_invalid)),
                                                            getString(R.string.available)) );

        eMailAddress = (EditText) findViewById(R.id.email);
        ew =  vlad.getAWrapper(eMailAddress, (TextView) findViewById(R.id.email_error), false);
        ew.addRule(Rules.required("Email is required", true));
        ew.addRule(Rules.regex("Must be a valid email address", "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$", true));
        ew.setAsyncFocusChangeRule(new AsyncFocusChangeRule(UniquenessRules.makeEmailRule(getString(R.string.email_invalid)),
                                                            getString(R.string.available)) );

        password = (EditText) findViewById(R.id.password);
        // Sets the default typeface on the password field, in place of any typeface its layout or
        // input type gave it.
        password.setTypeface(Typeface.DEFAULT);
        ew =  vlad.getAWrapper(password, (TextView) findViewById(R.id.password_error), false);
        ew.addRule(Rules.required("Password is required", false));


        Button signUpBtn = (Button) findViewById(R.id.signUpButton);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParams_2 runs at click time, so the map holds whatever the fields contain
                // when the button is pressed.
                handleSignUpClick(eMailAddress, getParams_2());
            }
        });

        //=== Terms Init

        CharSequence termsMessage = getResources().getString(R.string.terms_checkbox_string);
        // Tapping the span opens the terms page with an ACTION_VIEW intent, which is handled by
        // whichever app takes web links.
        ClickableBasedSpan clickSpan = new ClickableBasedSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.signup-terms.example/software-service-agreement/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }).setColor(getResources().getColor(R.color.black));

        // Hands the "##" token and the clickable span to SpanSetter to build the text of the terms
        // label.
        final CharSequence checkBoxCharSeq = SpanSetter.setSpanBetweenTokens(termsMessage, "##", clickSpan);

        final ToggleButton termCb = (ToggleButton) findViewById(R.id.signup_terms_checkbox);
        final TextView terms = (TextView) findViewById(R.id.signup_terms_text);

        // LinkMovementMethod lets touches on the span reach its click listener. The touch listener
        // below relies on this for taps that land on the link.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setText(checkBoxCharSeq);
        // Makes the label act as part of the checkbox. A touch on plain text drives termCb and is
        // consumed. A touch on the link returns false, so the movement method handles it instead.
        terms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                CharSequence text = terms.getText();
                // Character offset under the finger, used to test whether the touch is inside the
                // clickable span.
                int offset = terms.getOffsetForPosition(event.getX(), event.getY());
                text = (Spanned) text;
                ClickableBasedSpan[] types = ((Spanned) text).getSpans(offset, offset,
                        ClickableBasedSpan.class);
                // With no span at the offset, ACTION_DOWN shows termCb as pressed, ACTION_UP
                // toggles it and clears the pressed state, and any other action, such as a move or
                // a cancel, just clears the pressed state.
                if (types.length <= 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            termCb.setPressed(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            termCb.setChecked(!termCb.isChecked());
                            termCb.setPressed(false);
                            break;

                        default:
                            termCb.setPressed(false);
                            break;
                    }
                    ret = true;
                }
                return ret;
            }
        });

        // The back view simply closes the activity.
        View myView = findViewById(R.id.back);

        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ViewTouchFader.fadeViewOnTouch(myView, 0.25f);


    }
    /**
     * Only gets Otto events between onResume and onPause, while this activity is registered on the
     * bus, and hands them to the base class.
     */
    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {

        _handleLoginResultOE(event);

    }

    @Override
    public void alertDismissed(String tag) {
        // Dismissing any dialog except the one tagged "signuptermsalert" ends the flow with
        // done(). This includes the "user_created" dialog added in rOnUserCreated.
        if(!"signuptermsalert".equals(tag)) {
            done();
        }
    }

    @Override
    protected void rOnValidationFail(JSONObject errorObject) throws JSONException {

        // Stays true unless the error object names the email or the username. In that case the
        // problem is shown on the field and not as a toast.
        boolean itWasARandomNetworkError = true;

        // The keys "email_address" and "user_name" match the keys sent in getParams_2, so each
        // server error lands on the field that produced it.
        if(JsonUtils.getString(errorObject, "email_address") != null ) {
            vlad.setErrorOnView(eMailAddress, JsonUtils.getString(errorObject, "email_address"));
            itWasARandomNetworkError = false;
        }

        if(JsonUtils.getString(errorObject, "user_name") != null ) {
            vlad.setErrorOnView(userName, JsonUtils.getString(errorObject, "user_name"));
            itWasARandomNetworkError = false;
        }

        if(itWasARandomNetworkError) {
            Toast.makeText(SignUpActivity_ixdevio.this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();    // Must be a network thing.
        }




    }

    @Override
    protected void rOnUserCreated() {

        AlertDialogFragment adf = AlertDialogFragment.newInstance(R.string.verify_prompt,
                                                                  R.string.sign_up_verify_title);

        // A non-cancelable dialog can't be closed with back or an outside tap.
        adf.setCancelable(false);

        // commitAllowingStateLoss lets the dialog be added even if the server reply arrives after
        // the activity saved its state. A plain commit would throw in that case.
        getFragmentManager().beginTransaction().add(adf, "user_created").commitAllowingStateLoss();


    }

    //--- OVERRIDDES
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Has to be set before super.onCreate, so the base class already has the layout id when it
        // runs.
        layoutID = R.layout.activity_sign_up_ixdevio;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each registration is matched by one
        // unregister.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }


    /**
     * Keys are the server's field names. password2 carries the same text as password, and platform
     * is always "android".
     */
    private Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<>();

        params.put("display_name", fullName.getText().toString());
        params.put("user_name", userName.getText().toString());
        params.put("email_address", eMailAddress.getText().toString());
        params.put("password", password.getText().toString());
        params.put("password2", password.getText().toString());
        params.put("platform", "android");
        params.put("website", "");

        return params;
    }
}
