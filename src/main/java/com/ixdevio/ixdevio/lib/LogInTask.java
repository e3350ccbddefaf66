/*
 * Runs a ServerLoginer's login() on a background thread and then, back on the UI thread, posts the
 * same loginer wrapped in oeLoginResult on the VolleyBall bus, where subscribers such as
 * Login_Activity and LoginMethodActivity handle it. handleSuccessfulLogin stores a user's JSON in
 * UserStore and marks that user as the logged-in one.
 */
package com.ixdevio.ixdevio.lib;

import android.os.AsyncTask;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInTask extends AsyncTask<PassportServer.ServerLoginer, Void, PassportServer.ServerLoginer> {

    /**
     * Bus event carrying the loginer after its login() call has returned.
     */
    public static class oeLoginResult {
        private final PassportServer.ServerLoginer resultObject;

        public oeLoginResult(PassportServer.ServerLoginer resultObject) {
            this.resultObject = resultObject;
        }

        public PassportServer.ServerLoginer getResultObject() {
            return resultObject;
        }
    }

    public static void handleSuccessfulLogin(JSONObject userJsonObject) throws JSONException {

        User u = new User();

        u.setupUser(userJsonObject);
        u.setOtherInfo(userJsonObject);
        // The uuid returned by UserStore becomes the logged-in user, and shouldLogIn is then
        // persisted as true.
        String uuid = UserStore.getInstance().addUser(userJsonObject);

        PassportUser.setLoggedInUserUuid(uuid);

        PersistedData.makePersistedData().putShouldLogIn(true).commit();
    }

    @Override
    protected PassportServer.ServerLoginer doInBackground(PassportServer.ServerLoginer... params) {
        // Only the first argument is used; any further loginers are ignored.
        PassportServer.ServerLoginer serverLogIner = params[0];
        serverLogIner.login();
        return serverLogIner;
    }

    @Override
    protected void onPostExecute(PassportServer.ServerLoginer serverLogIner) {
        super.onPostExecute(serverLogIner);
        VolleyBall.getInstance().getBus().post(new oeLoginResult(serverLogIner));
    }
}
