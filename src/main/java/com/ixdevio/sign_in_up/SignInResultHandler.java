/*
 * Interprets the result of a passport server login and tells the caller whether sign-in is
 * complete. A 2xx response carrying a "user" object registers that user, marks them as logged in,
 * starts the followed-pods and followed-users requests, and returns true. A 401 shows an alert
 * dialog. Any other status shows a short toast, choosing between a generic failure and an
 * internet-required message based on connectivity.
 */
package com.ixdevio.sign_in_up;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.util.FollowUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInResultHandler {

	private final PassportServer.ServerLoginer serverLogIner;

	public SignInResultHandler(PassportServer.ServerLoginer serverLogIner) {
		this.serverLogIner = serverLogIner;
	}

	public boolean handleResult(Activity activity) {
		// Stays false on every path except a 2xx response with a user object, including responses
		// with signup_data and bodies that fail to parse.
		boolean finished = false;

		// any 2xx status
		if (serverLogIner.getResult() / 100 == 2) {
			// Integer division buckets the status code: 201 / 100 is 2 and counts as success,
			// while 301 / 100 is 3 and goes on to the later checks.
			try {
				JSONObject responseJsonObject = new JSONObject(serverLogIner.getResponse());
				JSONObject userJsonObject = responseJsonObject.optJSONObject("user");
				if (userJsonObject != null) {
					handleSuccessfulLogin(userJsonObject);
					finished = true;
				} else {
					// A 2xx response without a user leaves finished false and shows no message.
					responseJsonObject.optJSONObject("signup_data");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (serverLogIner.getResult() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.login_failed_text, R.string.login_failed_title);
			// commitAllowingStateLoss lets the dialog be added even after the activity has saved
			// its state, at the cost of the dialog not being restored.
			activity.getFragmentManager().beginTransaction().add(alert, "error tag").commitAllowingStateLoss();
		} else {
			ConnectivityManager cm = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// No active network gives the internet-required toast; any active or connecting
			// network gives the generic login-failure toast.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			Toast toast = Toast.makeText(activity, (isConnected) ? R.string.login_failed_error_toast : R.string.internet_required_error_toast, Toast.LENGTH_SHORT);
			// Places the toast at the top centre, moved down by the standard margin in pixels.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (activity.getResources().getDimension(R.dimen.standard_margin)));
			toast.show();
		}

		return finished;
	}

	/**
	 * The user is stored first to obtain its uuid, the uuid is set as the logged-in user and the
	 * log-in flag is persisted, and only then do the follow requests start.
	 */
	public void handleSuccessfulLogin(JSONObject uJsonObject) throws JSONException {
		String loggedInUserUuid = UserStore.getInstance().addUser(uJsonObject);
		PassportUser.setLoggedInUserUuid(loggedInUserUuid);
		PersistedData.makePersistedData().putShouldLogIn(true).commit();
		FollowUtils.initFollowedPodsApiCall();
		FollowUtils.initFollowedUsersApiCall();

	}

}
