package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXUser;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.NetworkUtil;
import net.qualavik.naturalforms.util.StringUtil;

/** Deal with login dialogs */

public class LoginDialog  {

	private AlertDialog mLoginDialog = null;
	
	private Activity  activity;

	private static SimpleDateFormat RFC1123_FORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz"); 
	public static final int TIMEOUT_MODE = 0;
	public static final int RESYNC_MODE = 1;
    public static final int SUBMIT_MODE = 2;
    public static final int SUBMIT_MULTI_MODE = 3;
    public static final int SUBMIT_BACKGROUND_MODE = 4;
	

	public static final int SUCCESS_RETURN = 0;
	public static final int OFFLINE_RETURN = 1;
    public static final int PASSWORD_RETURN = 2;
    public static final int SERVER_RETURN = 3;
    public static final int NETWORK_RETURN = 4;
    public static final int OFFLINE_ERROR_RETURN = 5;
    public static final int OFFLINE_TIME_ERROR_RETURN = 6;
	
	public LoginDialog(Activity activity) {
		this.activity = activity;
	}

	// Display login dialog box if time out is specified
	public AlertDialog checkTimeOut() {
		if (SharedPreferenceManager.getPreference(R.string.preference_demo) != null && SharedPreferenceManager.getPreference(R.string.preference_demo).equals("false") && 
				!SharedPreferenceManager.getBooleanPreference(R.string.preference_security_time_out_not_required) && 
				SharedPreferenceManager.getBooleanPreference(R.string.preference_is_paused) &&
				SharedPreferenceManager.getPreference(R.string.preference_timeout) != null &&
				SharedPreferenceManager.getPreference(R.string.preference_timeout).equals("true")) {
			String timeOut = SharedPreferenceManager.getPreference(R.string.preference_radio_checked);
			if (timeOut != null && mLoginDialog == null) {
				Date currentDate;
				java.util.Date date = new java.util.Date();
				String stored = SharedPreferenceManager.getPreference(R.string.preference_stored_date);
				long diff = 0;
				try {
					currentDate = RFC1123_FORMAT.parse(stored);
					diff = date.getTime() -  currentDate.getTime();
				} catch (ParseException e) { 
					e.printStackTrace();
					diff = Long.MAX_VALUE;
				}
				if ((timeOut.equals("2") && diff >= 120000) || (timeOut.equals("5") && diff >= 300000) || (timeOut.equals(("10")) && diff >= 600000) 
						|| timeOut.equals("always")) {
					// Allow user to enter credentials for an existing user
					return buildLoginPopup(TIMEOUT_MODE);
				}
			}
		}
		if (SharedPreferenceManager.getBooleanPreference(R.string.preference_security_time_out_not_required)) {
			SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, false);
		}
		return null;
	}

	/** Launches log in view */
	public AlertDialog buildLoginPopup(final int submitMode) {
		String tempPwd = "";
		if (submitMode == RESYNC_MODE || submitMode == SUBMIT_MODE || submitMode == SUBMIT_MULTI_MODE ) {
			if (NaturalFormsApplication.getSupplyPassword() == true) {
				tempPwd = NaturalFormsApplication.getPassword();
			}
		}
		if (checkPassword(tempPwd, submitMode) == SUCCESS_RETURN) {
			return null;
		}
		// Allow user to enter credentials for an existing user
		final View loginView = LayoutInflater.from(activity).inflate(R.layout.submit_login, null);
		final EditText usernameEditText = (EditText) loginView.findViewById(R.id.username);
		final EditText passwordEditText = (EditText) loginView.findViewById(R.id.password);
		final Button loginButton = (Button) loginView.findViewById(R.id.login);
		usernameEditText.setText(SharedPreferenceManager.getPreference(R.string.preference_username));
		passwordEditText.setText(tempPwd);
		// Disable login button if user name or password is blank
		usernameEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkLoginImageAvailability(usernameEditText, passwordEditText, loginButton, loginView, submitMode);
			}
			public void afterTextChanged(Editable s) { }
		});
		passwordEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkLoginImageAvailability(usernameEditText, passwordEditText, loginButton, loginView, submitMode);
			}
			public void afterTextChanged(Editable s) { }
		});
		checkLoginImageAvailability(usernameEditText, passwordEditText, loginButton, loginView, submitMode);
		
		String mLoginHint;
		if (NaturalFormsApplication.getSupplyPassword() == true) {
			mLoginHint = activity.getResources().getString(R.string.signin_credentials_title);
		} else {
			mLoginHint = activity.getResources().getString(R.string.signin_credentials_title);
		}
		mLoginDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setTitle(mLoginHint).setView(loginView).create();
		mLoginDialog.show();
        return mLoginDialog;
	}
	/** Enables or disables login button based on user name and password */
	private void checkLoginImageAvailability(final EditText usernameEditText, final EditText passwordEditText, final Button loginButton, final View loginView, final int submitMode) {
		String username = usernameEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		if ((username.trim().length() > 0) && (password.trim().length() > 0) ) {
			loginButton.setEnabled(true);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
		        	InputMethodManager imm = (InputMethodManager)activity.getSystemService(
		        		Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(loginView.getWindowToken(), 0);
		        	EditText passwordEditText = (EditText) mLoginDialog.findViewById(R.id.password);
		        	String password = passwordEditText.getText().toString();
		        	int checkResult = checkPassword(password, submitMode);
		        	if (checkResult == NETWORK_RETURN) {
		        		 showNetworkError();
		        		 mLoginDialog.dismiss();
		        		 mLoginDialog = null;
		        	} else if (checkResult == SUCCESS_RETURN) {
	        			mLoginDialog.dismiss();
	        			mLoginDialog = null;
		        	} else if (checkResult == PASSWORD_RETURN) {
		        		buildAlertMessagePopup(activity.getResources().getString(R.string.signin_badpassword_msg));
		        		passwordEditText.setText("");
		        	}
			}
		});
		} else {
			loginButton.setEnabled(false);
			loginButton.setOnClickListener(null);
		}
	}

	/**
	 * Check if password entered is correct
	 * 
	 * <p>Check password against users in database and if it is correct, resume submitting
	 * 
	 * @param password String entered as password
	 * 
	 * @return integer SUCCESS_RETURN or next action to be taken
	 */
	private int checkPassword(final String password, final int submitMode) {
		NFXUser user = NFXUser.queryForId(SharedPreferenceManager.getPreference(R.string.preference_userId));
		String encryptedPassword = StringUtil.MD5(password);
		if (submitMode != TIMEOUT_MODE && NetworkUtil.isOnline(activity.getApplicationContext()) == false) {
			return NETWORK_RETURN;
		} else {
			if (user != null && encryptedPassword.equals(user.getPassword())) {
				NaturalFormsApplication.setPassword(password);
				switch (submitMode) {
				case TIMEOUT_MODE:
					SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
					break;
				case RESYNC_MODE:
					((DocumentActivity) activity).resyncLogin();
					break;
				case SUBMIT_MODE:
					((FormActivity) activity).submitAndReviewTask();
					break;
				case SUBMIT_MULTI_MODE:
					((DocumentReviewListActivity) activity).submitChecked(SharedPreferenceManager.getPreference(R.string.preference_username), password);
					break;
				case SUBMIT_BACKGROUND_MODE:
			        	NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(null, "background");
			        	if (nfRequestBackground != null) {
			        		nfRequestBackground.setUsePassword(true);
			        		nfRequestBackground.backgroundSubmit();
			        	}
					break;
				}
				return SUCCESS_RETURN;
			} else {
				return PASSWORD_RETURN;
			}
		}
	}

	/**
	 * Check user entries and log in if credentials are correct
	 * 
	 * <p>If user name and password have been entered and either we are online and agree with server address or if we are not online but 
	 * the password is correct then log user in
	 * 
	 * @param username String entered as user name
	 * @param password String entered as password
	 * @param server String entered as server address
	 * @param testSubmit boolean to indicate we are checking for time out or a submit request
	 * 
	 * @return integer code indicating UserId and password are correct or next action to be taken
	 */
	public int checkLoginInputs(final String username, final String password, final String server, final boolean testSubmit) {
		NFXUser user = null;
		String mode = "OFF";
		if (SharedPreferenceManager.getPreference(R.string.preference_offline) != null) {
			mode = SharedPreferenceManager.getPreference(R.string.preference_offline);
		}
		SharedPreferenceManager.setPreference(R.string.preference_username, username.toLowerCase());
		SharedPreferenceManager.setPreference(R.string.preference_userId, StringUtil.MD5(username.toUpperCase()));
		user = NFXUser.queryForId(SharedPreferenceManager.getPreference(R.string.preference_userId));
		if (testSubmit == false && user == null && mode.equals("ON")) {
			// Offline mode but no stored credentials for this user
			buildAlertMessagePopup(activity.getResources().getString(R.string.signin_credentials_msg));
			return OFFLINE_TIME_ERROR_RETURN;
		} else {
			if (mode.equals("ON")) {
				try {
					if (NFXUser.validateCredentials(username, password)) {
						NaturalFormsApplication.setPassword(password);
						NaturalFormsApplication.setServer(server);
						return OFFLINE_RETURN;
					} else {
						buildAlertMessagePopup(activity.getResources().getString(R.string.server_offlinefailed_msg));
						return OFFLINE_ERROR_RETURN;
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					return OFFLINE_ERROR_RETURN;
				}
			} else {
				if (server.startsWith("http://") || server.startsWith("https://")) {
					if (Patterns.WEB_URL.matcher(server).matches() && !server.endsWith(",") && !server.endsWith(".") && !server.endsWith(";")) {
						if (NetworkUtil.isOnline(activity.getApplicationContext()) == false) {
							if (testSubmit == false) {
								// In ON-line mode if server address is correct but we are not on-line either offline validate or return error if unsuccessful
								if (NFXUser.validateCredentials(username, password)) {
									NaturalFormsApplication.setPassword(password);
									NaturalFormsApplication.setServer(server);
									return OFFLINE_RETURN;
								} else { // Cannot validate offline
									buildAlertMessagePopup(activity.getResources().getString(R.string.server_offlinefailed_msg));
									return OFFLINE_ERROR_RETURN;
								}
							} else { 
								showNetworkError();
								return NETWORK_RETURN;
							}
						} else {
							NaturalFormsApplication.setPassword(password);
							NaturalFormsApplication.setServer(server);
							return SUCCESS_RETURN;
						}
					} else {
						buildAlertMessagePopup(activity.getResources().getString(R.string.server_verifysyncserverfailed_msg));
						return SERVER_RETURN;
					}
				} else {
					buildAlertMessagePopup(activity.getResources().getString(R.string.server_invalidaddress_msg));
					return SERVER_RETURN;
				}
			}
		}
	}

	/**
	 * Builds and displays a dialog box with an alert message to the user.
	 * @param alertMessage the message to be displayed.
	 */
	private void buildAlertMessagePopup(final String alertMessage){
		AlertDialog aDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
		.setCancelable(false)
		.setMessage(alertMessage)
		.setPositiveButton(activity.getResources()
				.getString(R.string.action_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// Nothing to do; the dialog just closes
			}
		})
		.create();
		aDialog.setCanceledOnTouchOutside(false);
		aDialog.show();
	}

	protected void showNetworkError() {
		buildAlertMessagePopup(activity.getResources().getString(R.string.server_nonetwork_msg));
	}

}
