/*
 * Gets the user logged in for an activity, trying silent methods before showing the login screen.
 * logIn first asks PassportServer whether a user is logged in. If not, and silent login is
 * allowed, it signs in with stored credentials through LogInTask and an Otto bus result, or else
 * retries saved cookies against /home. A failure on either path opens LoginMethodActivity, and a
 * success calls the optional handler's loggedIn.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.ixdevio.lib.LogInTask;
import com.ixdevio.ixdevio.lib.LoginMethodActivity;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class LogIner {
	
	private final Activity activity;
	private final LogInerHandler handler;
	
	private boolean hasHeader = true;

	public LogIner(Activity activity, LogInerHandler handler){
		this.activity = activity;
		this.handler = handler;
	}
	
	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}
	
	/**
	 * noSlientLogIn true forces the login screen even when silent login is allowed; if already
	 * logged in, the handler is told at once.
	 */
	public void logIn(boolean noSlientLogIn){
		if (!isLoggedIn()){	
			if (shouldSilentLogIn() && !noSlientLogIn){	// if we are not forcing a regular logIn, try to log in silently.
				_silentLogIn();
			} else if (!isLoggedIn()){
				showLogInScreen();					// otherwise show the login screen.
			}
		} else {
			// we are already logged in
			if (handler != null){
				handler.loggedIn();
			}
		}
	}
	
	private boolean isLoggedIn(){
		PassportServer ps = new PassportServer(activity);
		return ps.isLoggedIn();
	}
	
	private void _silentLogIn(){
		VolleyBall.getInstance(); // make sure the bus is set for this.
		PersistedData pd = new PersistedData();
		// A stored username means a password sign-in; otherwise the saved cookies are tried.
		if(!TextUtils.isEmpty(pd.getLastUserName())){
			doPasswordSignIn(pd.getLastUserName(), pd.getLastPassword());
			// The stored credentials are cleared right after the sign-in starts, so a later silent
			// login finds an empty username and takes the cookie path.
			pd.putLastPassword("").putLastUsername("").commit();

		} else {
			doCookieLogin();
		}
	}
	
	private void doPasswordSignIn(String signerinerUserName, String signerinerPassword){
		// Registers on the bus so the LogInTask result reaches handleLoginResultOE, which
		// unregisters again.
		VolleyBall.getInstance().getBus().register(this);
		
		PassportServer ps = new PassportServer(BaseApplication.getContext());
		LogInTask logInTask = new LogInTask();
        logInTask.execute(ps.getSevererLoginer(signerinerUserName, signerinerPassword));
	}
	
	@Subscribe public void handleLoginResultOE(LogInTask.oeLoginResult olr){
		VolleyBall.getInstance().getBus().unregister(this); // we only want to change the display with this once.
		// Integer division groups results by hundreds: 200 to 299 give 2 and count as success,
		// while 401 gives 4 and opens the login screen.
		if (olr.getResultObject().getResult()/100 == 2){
			// happy
			SignInResultHandler signInResultHandler = new SignInResultHandler(olr.getResultObject());
			signInResultHandler.handleResult(null);
			
			if (handler != null){
				handler.loggedIn();
			}
		} else {
			// did not go so well:
			showLogInScreen();
		}
	}
	
	/**
	 * Reuses saved cookies to fetch /home. The user in the reply becomes the logged-in user, and
	 * the handler is notified before the followed pods and users are loaded.
	 */
	private void doCookieLogin(){
		PassportServer ps = new PassportServer(BaseApplication.getContext());
		ps.hookupSavedCookies();
		ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api("/home")
			.setResponceListner(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject userJSON = response.optJSONObject("user");
							String uuid = UserStore.getInstance().addUser(userJSON);
							PassportUser.setLoggedInUserUuid(uuid);
	            			if (handler != null){
	        					handler.loggedIn();
	        				} 
							FollowUtils.initFollowedPodsApiCall();
							FollowUtils.initFollowedUsersApiCall();
							
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				})
			.setErrorListner(new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Any request error sends the user to the login screen.
					showLogInScreen();
				}
			});
		VolleyBall.getInstance().getQueue().add(builder.build());
	}

	private boolean shouldSilentLogIn() {
		PersistedData pd = PersistedData.makePersistedData();
		if (pd.getShouldLogIn()){
			return true;
		} else {
			return false;
		}
	}
	
	private void showLogInScreen() {
		Intent i = new Intent(activity, LoginMethodActivity.class);
		activity.startActivityForResult(i, 1); // no specific RequestCode, we just care that the result is ok or not.
	}
	
	public interface LogInerHandler{
		void loggedIn();
	}
}
