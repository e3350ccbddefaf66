/*
 * Builds Saripaar rules that ask the server whether a username or email is free, using
 * validateField, which blocks until the reply arrives. Each rule stores the server's message as
 * its failure message, so null means the value is available, and any exception becomes "Unknown
 * error". Because of the blocking call, isValid must run off the main thread, as ErrorWrapper does
 * with its AsyncTask.
 */
package com.ixdevio.text_validation;

import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.mobsandgeeks.saripaar.Rule;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniquenessRules {

    public static Rule<TextView> makeUsernameRule(final String errorMsg){
        // The errorMsg passed in is only the starting failure message; every isValid call
        // overwrites it with the server result.
        return new Rule<TextView>(errorMsg) {
            @Override
            public boolean isValid(TextView view) {
                boolean retV = false;

                try{
                    setFailureMessage(validateField("/username_available?username=", view.getText().toString()));
                    if(getFailureMessage() == null) retV = true;
                }catch (Exception e){
                    // This exact text is what ErrorWrapper checks for when it reports a network
                    // error.
                    setFailureMessage("Unknown error");
                }

                return retV;
            }
        };
    }

    public static Rule<TextView> makeEmailRule(final String errorMsg){
        return new Rule<TextView>(errorMsg) {
            @Override
            public boolean isValid(TextView view) {
                boolean retV = false;

                try{
                    setFailureMessage(validateField("/email_available?email=", view.getText().toString()));
                    if(getFailureMessage() == null) retV = true;
                }catch (Exception e){
                    setFailureMessage("Unknown error");
                }

                return retV;

            }
        };
    }

    /**
     *
     * @param api The api url
     * @param queryString The string for a query on the api url
     * @return The error message found or null;
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws JSONException
     */
    static String validateField(String api, String queryString) throws InterruptedException, ExecutionException, JSONException{
        String retV = null;
        String query = "";

        try {
            // The value is URL-encoded before it is appended, so "a b" is sent as "a+b". If
            // encoding fails, null is returned, which the rules read as no error.
            query = URLEncoder.encode(queryString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return retV;
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(PassportServer.getServerString() + api + query, null, future, future);
        VolleyBall.getInstance().getQueue().add(request);

        // Blocks the calling thread until the request completes; a failed request throws
        // ExecutionException, which the rules turn into "Unknown error".
        JSONObject response = future.get();

        JSONArray errors = response.getJSONArray("errors");
        if(errors.length() != 0) {
            //we have an error, take the first
            JSONObject firstError = (JSONObject)errors.get(0);
            // Only the first entry of the errors array is used; if it has no message field,
            // "Invalid" is returned.
            retV = JsonUtils.getStringIfExists(firstError, "message", "Invalid");
        }

        return retV;
    }


}
