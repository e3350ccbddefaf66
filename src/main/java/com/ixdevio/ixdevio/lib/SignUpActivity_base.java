/*
 * Base for sign-up screens. Subclasses supply the layout through layoutID, the form rules checked
 * by vlad, and the reactions to success and to server-side validation errors. A sign-up click
 * first runs the local form checks and the terms toggle, then submits the account through a
 * Saripaar Validator whose single rule posts the parameters and blocks on the server's reply. An
 * AccountCreationListener receives the outcome: on success it broadcasts the reply locally, and
 * the activity's receiver completes the login and calls rOnUserCreated. Failures become
 * rOnValidationFail calls or a toast, and the listener is carried across configuration changes and
 * re-pointed at the new activity.
 */
package com.ixdevio.ixdevio.lib;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.text_validation.MyValidator;

import java.net.CookieManager;
import java.net.CookieStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SignUpActivity_base extends ActivityBasedIxdevioActivity {
	
	protected final String  ERROR_ALERT_TAG = "signuptermsalert";
	
	
	/**
	 * Layout resource passed to setContentView in onCreate. Subclasses must assign it before
	 * calling super.onCreate, because 0 is not a valid resource id.
	 */
	protected int layoutID = 0;
	
	
	/**
	 * Local broadcast action that carries a successful creation reply from the listener to this
	 * activity's receiver.
	 */
	private static final String BM_USER_CREATED = "com.ixdevio.user_created";
	protected MyValidator vlad;
	
	private AccountCreationListener listener;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Assigned ahead of super.onCreate, so it is already false for anything the base class
		// does in its own onCreate.
		checkLoggedIn  = false;
		super.onCreate(savedInstanceState);
		vlad = new MyValidator();
		setShouldHavePullout(false);
		setContentView(layoutID);
		getHeaderBar().setVisibility(View.GONE);
		hideDivider();
		IntentFilter bmReceviers = new IntentFilter();
		bmReceviers.addAction(BM_USER_CREATED);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, bmReceviers);
		
		// A listener retained across a configuration change is reattached to this new instance, so
		// a sign-up still in progress reports here.
		Object obj =  getLastNonConfigurationInstance();
		if(obj != null)
		{
			listener = (AccountCreationListener) obj;
			listener.setActivity(this);
		}
		
	}

	  @Override
	  public void onResume(){
	      super.onResume();
	      

	  }

	  

	  
	@Override
	protected void onStart() {
		super.onStart();
		// Rebinding in onStart as well covers a listener that was detached after onCreate.
		if(listener != null)
		{
			listener.setActivity(this);
		}
		
	}

@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	

	
	/**
	 * The receiver is registered between onCreate and onDestroy, so a broadcast sent while
	 * paused is still delivered.
	 */
	private	BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	          String action = intent.getAction();
	          // Other actions are ignored.
	          if(BM_USER_CREATED.equals(action)){ 
	        	
	        	  // State loss is allowed because the broadcast can arrive after the activity has
	        	  // saved its instance state.
	        	  Fragment frag = getFragmentManager().findFragmentByTag("createuserprog");
	        	  if(frag != null)
	        	  {
	        		  ((DialogFragment)frag).dismissAllowingStateLoss();
	        	  }
	        	  
	        	  
	        	  try {
					JSONObject json = new JSONObject(intent.getStringExtra("createSuccessResponse"));
					// is_logged_in defaults to true when absent. Only an explicit false skips the
					// login and stores shouldLogIn as false instead.
					boolean loggedIn = json.optBoolean("is_logged_in", true);
					if(loggedIn)
					{
						LogInTask.handleSuccessfulLogin(json.getJSONObject("user"));
						// The default CookieHandler is assumed to be a CookieManager. Its stored
						// cookies are handed to spreadVolleyCookies before rOnUserCreated runs.
						CookieManager cm = (CookieManager) java.net.CookieHandler.getDefault();
			    		CookieStore javaCookieStore = cm.getCookieStore();

			    		
			    		PassportServer ps = new PassportServer(BaseApplication.getContext());
			    		ps.spreadVolleyCookies(javaCookieStore.getCookies());
					
						rOnUserCreated();
					}
					else
					{
						PersistedData.makePersistedData().putShouldLogIn(false).commit();
					}
	        	  } catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	          }
	        }
	      };
      
      
      /**
       * Called by the receiver once a created user has been logged in.
       */
      abstract protected void rOnUserCreated();
      
      /**
       * Receives the "errors" object taken from the server's failure reply.
       */
      abstract protected void rOnValidationFail(JSONObject errors) throws JSONException;
      
      
      private void handleValidationFail(View failedView, Rule<?> failedRule)  {
    	  Fragment frag = getFragmentManager().findFragmentByTag("createuserprog");
	        	  if(frag != null)
	        	  {
	        		  ((DialogFragment)frag).dismiss();
	        	  }
	        	  String errorString = failedRule.getFailureMessage();
	        	  JSONObject json;
	        	  // The rule uses "Unknown error" when the reply is not JSON. Any other message is
	        	  // parsed as the full reply; for example, {"errors":{...}} passes the inner
	        	  // object to rOnValidationFail.
	        	  if("Unknown error".equals(errorString))
	        	  {
        			  Toast.makeText(this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();
        			  
	        	  }
	        	  else
	        	  {
	        		  try {
	        			  json = new JSONObject(errorString).getJSONObject("errors");
	        			  rOnValidationFail(json);
	        			  
						
					} catch (JSONException e) {
						
						  Toast.makeText(this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();
					}
	        	  }
        	  
      }
      
    	
	  /**
	   * A rule whose check is the account-creation request itself: isValid posts params to
	   * /post_user and blocks on a RequestFuture until the reply arrives. For that reason it is
	   * run through validateAsync rather than on the UI thread.
	   */
	  protected static class CreateUserRule extends Rule<EditText>
      {

		private final Map<String, String> params;
		private final AccountCreationListener listener;

		public CreateUserRule(Map<String, String> params, AccountCreationListener listener) {
			super("Probably won't use this string");
			this.params = params;
			this.listener = listener;
		}

		@Override
		public boolean isValid(EditText view) {
			 RequestFuture<String> future = RequestFuture.newFuture();
			 StringRequest request = new StringRequest(Request.Method.POST, PassportServer.getServerString()+"/post_user", future, future){
		            @Override
		            public Map<String, String> getHeaders() throws AuthFailureError {
		                Map<String, String> headers = new HashMap<String, String>();
		                headers.put("User-Agent", "SolraRex/1 (Android)");
		                
		               

		                return headers;
		            }

					@Override
					protected Map<String, String> getParams() {
						return params;
					}
		            
		        };
		        request.setShouldCache(false);
		        // A 10 s timeout with zero retries means the POST is sent once. Caching is also
		        // disabled.
		        request.setRetryPolicy(new DefaultRetryPolicy(10000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		        
		        VolleyBall.getInstance().getQueue().add(request);
		        
		        try {
		        	String response = future.get();
		        	JSONObject json;
		        	try {
		        		json = new JSONObject(response);
		        		// A reply without a "user" value counts as a failure, and the whole reply
		        		// becomes the failure message that handleValidationFail parses.
		        		String errors = JsonUtils.getString(json, "user");
		        		if(errors == null)
		        		{
		        			this.setFailureMessage(response);
		        			return false;
		        		}
		        		// Kept on the listener so onSuccess can broadcast it.
		        		listener.setSuccessResponse(response);
		        		
		        	} catch (JSONException e) {
		        		this.setFailureMessage("Unknown error");
		        		return false;
					}
				} catch (InterruptedException e) {
					
					// On interruption or a request error, the failure message stays the
					// constructor's text. That text is not JSON, so handleValidationFail ends with
					// the error toast.
					return false;
				} catch (ExecutionException e) {
					
					return false;
				}
		        
			return true;
		}
      }
      
    	/**
    	 * Static so it holds no implicit reference to an activity. Its activity field is cleared
    	 * and reset across configuration changes.
    	 */
    	private static class AccountCreationListener implements Validator.ValidationListener{

    		private SignUpActivity_base activity;
    		private String successResponse = null;
    		
    		public AccountCreationListener(SignUpActivity_base activity)
    		{
    			this.activity = activity;
    		}
    		
    		
    		public void setActivity(SignUpActivity_base activity)
    		{
    			this.activity = activity;
    		}
    		

			@Override
			public void onValidationCancelled() {
				
			}

			public void setSuccessResponse(String successResponse) {
				this.successResponse = successResponse;
			}


			@Override
			public void preValidation() {
				// Shows the progress dialog tagged "createuserprog", which the receiver and
				// handleValidationFail later dismiss. Nothing is shown while the listener is
				// detached.
				if(activity != null)
				{
		        	  ProgressSpinnerDialogFragment frag = ProgressSpinnerDialogFragment.newInstance(R.string.creating_user, false);
		        	  frag.show(activity.getFragmentManager(), "createuserprog");

			        	
				}
				
			}

			@Override
			public void onSuccess() {
				// The broadcast goes through the application context rather than a direct call, so
				// whichever activity instance currently has its receiver registered handles the
				// reply.
				Intent intent = new Intent(BM_USER_CREATED);
			
				
				intent.putExtra("createSuccessResponse", successResponse);
				LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
			}

			@Override
			public void onFailure(View failedView, Rule<?> failedRule) {
				activity.handleValidationFail(failedView, failedRule);
				
			}

    		
    	}
    	
    	
    	
      
    	  
      	/**
      	 * Created lazily, so the Validator and the rule built in handleSignUpClick share one
      	 * listener, which is also the instance retained across configuration changes.
      	 */
      	protected AccountCreationListener getListener() {
      		if(listener == null)
      		{
      			listener = new AccountCreationListener(this);
      		}
			return listener;
			
		}

		@Override
		public Object onRetainNonConfigurationInstance() {
			// The activity is detached before the listener is handed over, so the old instance is
			// not kept. onCreate and onStart attach the new one.
			if(listener != null)
			{
				listener.setActivity(null);
			}
			
			return listener;
		}

		protected void handleSignUpClick(View errorView, Map<String, String> params)
    	  {
	              // Local field rules run first. The server request starts only if they pass and
	              // the terms toggle is checked.
	              if (vlad.validateAll())
                  {
                      // all validations have passed
                  	ToggleButton button = (ToggleButton) findViewById(R.id.signup_terms_checkbox);
                  	  if(!button.isChecked())
                  	  {
                  		  
                		// With the terms unchecked, an alert is shown and nothing is sent.
                		AlertDialogFragment.newInstance(R.string.terms_alert_string, R.string.terms_title).show(getFragmentManager(), ERROR_ALERT_TAG);  
                  	  }
                  	  else
                  	  {
                  		  
                  		  Validator accountCreationValidator = new Validator(SignUpActivity_base.this);
                  		  accountCreationValidator.setValidationListener(getListener());
                  		  
	                        // The creation rule is attached to errorView, which the Validator
	                        // reports as the failed view if the request fails.
	                        accountCreationValidator.put(errorView, new CreateUserRule(params, getListener()));
	                        
	                        
	                        accountCreationValidator.validateAsync();

	                        
                  	  }
                  	  
                  	  
                  }
                
	              }
    		
    	   
	    protected void doLogin(PassportServer.ServerLoginer serverLoginer)
	    {
	   	 
	    	// The "spinning" dialog shown here is dismissed in _handleLoginResultOE once the login
	    	// result arrives.
	    	ProgressDialogFragment pd = ProgressDialogFragment.newInstance("Signing in", -1);
	    	pd.show(getFragmentManager(), "spinning");
	   	 

	   	 new PassportServer(BaseApplication.getContext());




	   	 new LogInTask().execute(serverLoginer);
	    }
	    
	    
	    
	      
   	 /**
   	  * Closes the login progress dialog, if it is still present, and hands the result object to
   	  * SignInResultHandler.
   	  */
   	 protected void _handleLoginResultOE(LogInTask.oeLoginResult event){
        DialogFragment df =(DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if(df != null){
          df.dismiss();
        }
        
        SignInResultHandler handler = new SignInResultHandler(event.getResultObject());
        handler.handleResult(this);
      }
	    
	    
	    
	    /**
	     * Ends the screen with RESULT_OK and an empty result intent.
	     */
	    protected void done()
	    {
	    	Intent intent = new Intent();
	    	setResult(RESULT_OK, intent);
	    	finish();
	    }
	    
	    
	
             
	    
	    
	

}
