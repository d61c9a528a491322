/*
 * Decides on launch which entry screen to show, and runs the enterprise login form. onCreate first
 * handles a repeat launch from the launcher or a deep link: "signin" supplies the credentials, and
 * "addDocument" passes a documents parameter to CsvImport. It then writes the mode preferences and
 * shows one of three things: the login form built by goToLoginMain, DocumentActivity directly when
 * a user is already logged in, or the two-tab first-run screen whose button enters demo mode. On
 * the login form, every text change calls checkLoginImageAvailability, and handleLoginClick acts
 * on the result code returned by LoginDialog.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.imaging.ImageService;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.CsvImport;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.PermissionUtil;

/**
 * [MainActivity] is a wrapper class that provides the screens for logging into the app
 * and also managing account credentials.
 *
 */

public class MainActivity extends NaturalFormsActivity {

	/**
	 * Set to this activity in onCreate, then passed to NFRequestBackground when a login succeeds
	 * online or offline.
	 */
	private Activity webViewActivity = null;

	public MainActivity() {
	}

	/**
	 * Empties the form PDF folder and the form image folder. handleLoginClick calls this before
	 * demo mode is entered again.
	 */
	public static void cleanUpDemo()
	{
			FileUtil.deleteDirectoryContent(FileUtil.getFormPdfPath());
			FileUtil.deleteDirectoryContent(FileUtil.getFormImageFolderPath());
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Any exception during setup is only printed. The activity then stays open with whatever
		// content view had been set before the failure.
		try {

			super.onCreate(savedInstanceState);

			this.webViewActivity = this;

			// Check for deep link with username/server
			Intent intent = getIntent();
			// The action can be null, so every comparison below either checks for null or calls
			// equals on the constant.
			String strIntentAction = intent.getAction();

			String user = null;
			String password = null;
			String server = null;

			// Launched again from the launcher while the task already exists:
			// just close this instance.
			boolean isComingFromProToForm = (!this.isTaskRoot()
					&& intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& strIntentAction != null && strIntentAction
					.equals(Intent.ACTION_MAIN));

			// Returning here skips every preference write and screen setup below, so this
			// duplicate instance changes no state.
			if (isComingFromProToForm) {
				finish();
				return;
			} else if (strIntentAction != null
					&& Intent.ACTION_VIEW.equals(strIntentAction)) {
				// A missing data string is parsed as an empty URI, whose last path segment is
				// null. That case falls through to the unknown-action toast.
				Uri data = Uri.parse(intent.getDataString() != null ? intent.getDataString() : "");
				String strLastPathSegment = data.getLastPathSegment();

				if ("signin".equals(strLastPathSegment)){
					// Get querystring parameters
					user = data.getQueryParameter("username");
					password = data.getQueryParameter("password");
					server = data.getQueryParameter("server");
				} else if ("addDocument".equals(strLastPathSegment)){

					// addDocument deep link: import the documents listed in the query
					String strDocumentsJson = data.getQueryParameter("documents");

					// This branch leaves user and server null, so the login form later falls back
					// to the stored username and server.
					CsvImport.readJsonFile(strDocumentsJson, this);
				} else {
					// Unknown deep link action
					String strMessage = this.getString(R.string.import_fileerror_title);
					Toast toast = Toast.makeText(this, strMessage, Toast.LENGTH_LONG);
					// Centres the toast and shifts it 200 pixels up from the centre.
					toast.setGravity(Gravity.CENTER,0,-200);
					toast.show();
				}
			}

			// setting back to true to spawn an enterprise activity.
			SharedPreferenceManager.setPreference(
					R.string.preference_in_enterprise_mode, "true");
			SharedPreferenceManager.setPreference(
					R.string.preference_in_pro_mode, "false");

			SharedPreferenceManager.setPreference(R.string.preference_demo,
					"false");

			// Set onUpgrade to false
			SharedPreferenceManager.setPreference(R.string.preference_on_upgrade, false);

			// A missing username is stored as an empty string, so later reads of this preference
			// in goToLoginMain return a value rather than null.
			String strUserName = SharedPreferenceManager
					.getPreference(R.string.preference_username);
			if (strUserName == null) {
				SharedPreferenceManager.setPreference(
						R.string.preference_username, "");
			}

			String strInEnterpriseMode = SharedPreferenceManager
					.getPreference(R.string.preference_in_enterprise_mode);

			// Reads back the enterprise flag written a few lines above, to choose between the
			// login path and the first-run screen.
			if (strInEnterpriseMode != null
					&& strInEnterpriseMode.equalsIgnoreCase("true")) {
				boolean isFirstLogin = false;
				/* Never synced yet: this is a first login */

				if (!SharedPreferenceManager
						.getBooleanPreference(R.string.preference_been_synced)) {
					// setTheme is called here, before goToLoginMain calls setContentView, so the
					// no-title theme applies to the login layout.
					isFirstLogin = true;
					setTheme(android.R.style.Theme_Black_NoTitleBar);
				}


				// Whether a user is logged in is read from the application object, which keeps it
				// across activities.
				if (!NaturalFormsApplication.getIsUserLoggedIn()) {
					this.goToLoginMain(isFirstLogin, user, password, server);
				} else {
					Intent docActivity = new Intent(getApplicationContext(),
							DocumentActivity.class);
					this.startActivity(docActivity);

				}
			} else {

				// The theme is set before processFirstTimeProLogin inflates its layout, for the
				// same reason as on the first-login path.
				setTheme(android.R.style.Theme_Black_NoTitleBar);
				this.processFirstTimeProLogin();
			}

			// Images are preloaded on every path that reaches this point.
			NaturalFormsApplication application = NaturalFormsApplication.GetInstance();
			ImageService.preload(application.getApplicationContext());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	@Override
	public void onResume()
	{	SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
		super.onResume();
	}

	/*
	 * This will redirect the user from ProToForm to Login Page.
	 */
	private void goToLoginMain(boolean isFirstLogin, String user, String password, String server) {

		// Inflates the login layout. Every findViewById below depends on this call.
		setContentView(R.layout.login);
		//Request permission to access the device storage, needed to export PDFs
		PermissionUtil.requestAllPermissions(this);
		TextView txtWelcomeText = (TextView) findViewById(R.id.welcomeText);
		final EditText editTextUsername = (EditText) findViewById(R.id.username);
		final EditText editTextPassword = (EditText) findViewById(R.id.password);
		final EditText editTextServer = (EditText) findViewById(R.id.server);
		final Button buttonLogin = (Button) findViewById(R.id.login);
		TextView txtLink = (TextView) findViewById(R.id.linkText);
		String strWelcome = getResources().getString(
				R.string.signinwelcomeview_title_format,
				getResources().getString(R.string.app_name));
		txtWelcomeText.setText(strWelcome);

		txtLink.setText(Html.fromHtml("<a href='http://support.example'><u>" + getResources().getString(R.string.signin_support_label) + "</u></a>"));
		txtLink.setMovementMethod(LinkMovementMethod.getInstance());
		// Debug builds prefill test credentials
		if (NaturalFormsApplication.isDebug() && (user == null || server == null)) {
			user= "qa.tester@mail.example";
			password = "<PASSWORD>";
			server = "https://qa.server.example";
		}

		// When no deep link gave both a user and a server, the stored username and the application
		// server are used. The password is set to null, so it is never prefilled from storage.
		if (user == null || server == null) {
			user = SharedPreferenceManager.getPreference(R.string.preference_username);
			password = null;
			server = NaturalFormsApplication.getServer();
		}


		// After the first login the server field is locked and greyed, so the user can only change
		// credentials against the known server.
		if (!isFirstLogin) {
			editTextServer.setEnabled(false);
			editTextServer.setBackgroundColor(Color.GRAY);
		}

		// The username is shown in lowercase. Focus goes to the password field when a username is
		// present, and to the username field otherwise.
		if (user != null && user.length() > 0) {
			user = user.toLowerCase();
			editTextUsername.setText(user);

			editTextPassword.requestFocus();
		} else {
			editTextUsername.requestFocus();
		}

		if (server != null) {
			editTextServer.setText(server);
		}

		// On any login that is not the first, the user is marked as logged out until
		// handleLoginClick succeeds.
		if (isFirstLogin == false) {
			NaturalFormsApplication application = NaturalFormsApplication.GetInstance();
			application.setIsUserLoggedIn(false);
		}

		// Each of the three text watchers re-runs checkLoginImageAvailability, so the button state
		// always follows the current contents of the fields.
		editTextUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				checkLoginImageAvailability(editTextUsername, editTextPassword,
						editTextServer, buttonLogin, isFirstLogin);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editTextPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				checkLoginImageAvailability(editTextUsername, editTextPassword,
						editTextServer, buttonLogin, isFirstLogin);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editTextPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Covers a hardware Enter key, which arrives as IME_NULL with a key-down event, as
				// well as the soft keyboard's Done action.
				boolean enterKeyPressed = (actionId == android.view.inputmethod.EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE || enterKeyPressed) {
					// Login runs and the event is consumed only when all fields are filled.
					// Otherwise false is returned and the system handles the key as usual.
					if(checkLoginImageAvailability(editTextUsername, editTextPassword,
							editTextServer, buttonLogin, isFirstLogin))
					{handleLoginClick(editTextUsername, editTextPassword,
							editTextServer, buttonLogin, isFirstLogin);
				return true;
					}
				}
				return false;
			}
		});

		editTextServer.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				checkLoginImageAvailability(editTextUsername, editTextPassword,
						editTextServer, buttonLogin, isFirstLogin);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Need to override focusChange event to move to end of text inside
		// server address field when user clicks in field
		editTextServer
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
						if (editTextServer.hasFocus()) {
							if (editTextServer.getText().toString().equals("")) {
								editTextServer.setText("https://");
							}
							int position = editTextServer.getText().length();
                            editTextServer.setSelection(position);

						}
					}
				});


		// The initial check runs before any password is set. Setting the password below fires the
		// password watcher, which checks again.
		checkLoginImageAvailability(editTextUsername, editTextPassword,
				editTextServer, buttonLogin, isFirstLogin);
		// A password is prefilled only when a deep link or the debug prefill supplied one, and a
		// non-empty username exists.
		if (password != null && user.length() > 0) {
			editTextPassword.setText(password);

		}
	}

	private void handleLoginClick(final EditText editTextUsername, final EditText editTextPassword,
								  final EditText editTextServer, Button buttonLogin, boolean isFirstLogin)
	{
		String server = editTextServer.getText().toString();
		String username = editTextUsername.getText().toString();
		String password = editTextPassword.getText().toString();
		// Resets the login_main preference to false before the login attempt.
		SharedPreferenceManager.setPreference(R.string.preference_login_main,
				false);

		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard, using the login button's window token.
		imm.hideSoftInputFromWindow(buttonLogin
				.getWindowToken(), 0);

		// Does nothing when any field is blank or whitespace only, even if this method was reached
		// directly.
		if (username.trim().length() > 0
				&& password.trim().length() > 0
				&& server.trim().length() > 0) {

			LoginDialog login = new LoginDialog(thisActivity);

			int loginResult = login.checkLoginInputs(
					username, password, server, isFirstLogin);

			// Dispatches on the result code from LoginDialog.checkLoginInputs. Any code not
			// handled here leaves the login screen unchanged.
			switch (loginResult) {
				case LoginDialog.SUCCESS_RETURN:
					// Logged in, sync needed
					NFRequestBackground.getNfRequestBackground(
							webViewActivity,
							"background");
					// A SyncProcess is given the password field and, on first login, the
					// first-login flag, then started.
					SyncProcess p = new SyncProcess();
					if (isFirstLogin) {
						p.setIsFirstLogin();
					}
					p.setPasswordEditText((EditText) findViewById(R.id.password));
					p.execute();
					break;

				case LoginDialog.OFFLINE_RETURN:
					// Logged in without sync: go to the form list
					NFRequestBackground.getNfRequestBackground(
							webViewActivity,
							"background");
					Intent formListIntent = new Intent(
							getApplicationContext(),
							DocumentActivity.class);

					// When opening the form list from the login screen, we might
					// have a pre-existing CSV file that needs to be imported.
					Integer importedCSVDocID = 0;
					String prefCSV = SharedPreferenceManager
							.getPreference(R.string.preference_csv_exists);

					if (prefCSV != null && prefCSV.equals("true")) {
						importedCSVDocID = CsvImport.readCsvFile(this);
					}

					// On first login, FLAG_ACTIVITY_CLEAR_TOP is added to the form list intent. On
					// later logins the application is marked as logged in instead.
					if (isFirstLogin) { // first login
						formListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						// subsequent logins
						NaturalFormsApplication.GetInstance()
								.setIsUserLoggedIn(true);
					}

					if (importedCSVDocID > 0) {
						// Found a CSV, create form(s)
						formListIntent.putExtra("documentId",
								importedCSVDocID);
					}

					startActivity(formListIntent);
					// Finishing this activity means back navigation from the form list does not
					// return to the login screen.
					finish();
					break;

				case LoginDialog.SERVER_RETURN:
					// Invalid server
					editTextServer.requestFocusFromTouch();
					break;

				case 4:
					// Demo mode
					String strIsPro = SharedPreferenceManager.getPreference(R.string.preference_demo);

					// When the demo preference is already "true", old demo data is deleted before
					// demo mode is reset to "false".
					if (strIsPro != null && strIsPro.equals("true")) {
						// destroy data prior to re-entering
						this.cleanUpDemo();
					}

					// reset isPro to false
					SharedPreferenceManager.setPreference(
							R.string.preference_demo, "false");
					break;

				default:
					break;
			}
		}
	}
	/*
	 * Enables the login button and wires its click handler when all fields
	 * have text; otherwise disables it and removes the handler.
	 */
	private boolean checkLoginImageAvailability(final EditText editTextUsername, final EditText editTextPassword,
												final EditText editTextServer, final Button buttonLogin, final boolean isFirstLogin) {

		String server = editTextServer.getText().toString();
		String username = editTextUsername.getText().toString();
		String password = editTextPassword.getText().toString();

		if (username.trim().length() > 0 && password.trim().length() > 0
				&& server.trim().length() > 0) {

			buttonLogin.setEnabled(true);

			// A new click listener replaces the previous one on every call. The returned boolean
			// tells the password editor action whether it may log in.
			buttonLogin
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleLoginClick(editTextUsername, editTextPassword,
									editTextServer, buttonLogin, isFirstLogin);
						}
					});

			return true;
		}
		// All editFields not valid, set enabled button to false and set onclick listener to null.
		buttonLogin.setEnabled(false);
		buttonLogin.setOnClickListener(null);

		return false;

	}

	/**
	 * Shows the first-run screen. The two tabs share the same header, caption and body views: each
	 * tab swaps the tab backgrounds, shows only its own underline, and loads its own strings into
	 * those views.
	 */
	private void processFirstTimeProLogin() {
		setContentView(R.layout.activity_main);
		//Wire up first login buttons.
		final RelativeLayout getStarted = (RelativeLayout) findViewById(R.id.getStartedTabLayout);
		final View getStartedLine = findViewById(R.id.getStartedLine);
		final RelativeLayout visitStore = (RelativeLayout) findViewById(R.id.visitStoreTabLayout);
		final View visitStoreLine = findViewById(R.id.visitStoreLine);
		final TextView stepsHeader = (TextView) findViewById(R.id.steps_header);
		final TextView step1Caption = (TextView) findViewById(R.id.step1_caption);
		final TextView step1Body = (TextView) findViewById(R.id.step1_body);
		final TextView step2Caption = (TextView) findViewById(R.id.step2_caption);
		final TextView step2Body = (TextView) findViewById(R.id.step2_body);
		final TextView step3Caption = (TextView) findViewById(R.id.step3_caption);
		final TextView step3Body = (TextView) findViewById(R.id.step3_body);
		final TextView step4Caption = (TextView) findViewById(R.id.step4_caption);
		final TextView step4Body = (TextView) findViewById(R.id.step4_body);
		Button goToMainBtn = (Button) findViewById(R.id.get_started_main);
		getStarted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStarted.setBackgroundResource(R.drawable.background_button);
				getStartedLine.setVisibility(View.VISIBLE);
				visitStore.setBackgroundResource(R.drawable.background_dbutton);
				visitStoreLine.setVisibility(v.GONE);

				stepsHeader.setText(R.string.splash_tab1stepheader);
				step1Caption.setText(R.string.splash_tab1step1_caption);
				step1Body.setText(R.string.splash_tab1step1_body);
				step2Caption.setText(R.string.splash_tab1step2_caption);
				step2Body.setText(R.string.splash_tab1step2_body);
				step3Caption.setText(R.string.splash_tab1step3_caption);
				step3Body.setText(R.string.splash_tab1step3_body);
				step4Caption.setText(R.string.splash_tab1step4_caption);
				step4Body.setText(R.string.splash_tab1step4_body);
			}
		});
		visitStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStarted.setBackgroundResource(R.drawable.background_dbutton);
				getStartedLine.setVisibility(v.GONE);
				visitStore.setBackgroundResource(R.drawable.background_button);
				visitStoreLine.setVisibility(View.VISIBLE);

				stepsHeader.setText(R.string.splash_tab2stepheader);
				step1Caption.setText(R.string.splash_tab2step1_caption);
				step1Body.setText(R.string.splash_tab2step1_body);
				step2Caption.setText(R.string.splash_tab2step2_caption);
				step2Body.setText(R.string.splash_tab2step2_body);
				step3Caption.setText(R.string.splash_tab2step3_caption);
				step3Body.setText(R.string.splash_tab2step3_body);
				step4Caption.setText(R.string.splash_tab2step4_caption);
				step4Body.setText(R.string.splash_tab2step4_body);
			}
		});
		goToMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The get-started button leaves this screen through processDemoMode.
				processDemoMode();
			}
		});
	}

	/**
	 * Turns pro mode on and enters demo mode unless the demo preference is already "true". It then
	 * flags a return to the form list, opens DocumentActivity and finishes this screen.
	 */
	private void processDemoMode() {
		SharedPreferenceManager.setPreference(R.string.preference_in_pro_mode,
				"true");

		String strDemo = SharedPreferenceManager
				.getPreference(R.string.preference_demo);

		// A null or "false" demo preference triggers setDemoMode. Any other value, such as "true",
		// leaves the existing demo settings and userId as they are.
		if (strDemo == null || strDemo.equals("false")) {
			this.setDemoMode();
		}

		// set preference to 'ProToFormList' to get back on proform list.
		SharedPreferenceManager.setPreference(R.string.preference_pro_to_formlist,
				"true");

		Intent docActivity = new Intent(getApplicationContext(),
				DocumentActivity.class);
		this.startActivity(docActivity);
		this.finish();

	}

	private void setDemoMode() {

		SharedPreferenceManager.setPreference(R.string.preference_demo, "true");
		SharedPreferenceManager.setPreference(
				R.string.preference_is_demo_mode_active, "true");
		// Demo mode stores "0" as the user id.
		SharedPreferenceManager.setPreference(R.string.preference_userId, "0");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String strInEnterpriseMode = SharedPreferenceManager
				.getPreference(R.string.preference_in_enterprise_mode);

		// The enterprise login menu is inflated only in enterprise mode. In any other mode, true
		// is still returned, with an empty menu.
		if (strInEnterpriseMode != null
				&& strInEnterpriseMode.equalsIgnoreCase("true")) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.enterprise_login_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		String strOffLine = SharedPreferenceManager.getPreference(R.string.preference_offline);

		// offLineState takes the stored offline value, or strOffLine when the preference is null.
		String offLineState = SharedPreferenceManager.getPreference(R.string.preference_offline) != null ? SharedPreferenceManager.getPreference(R.string.preference_offline) : strOffLine;

		// Hides the change-password item when the offline preference is "ON".
		if (SharedPreferenceManager.getPreference(R.string.preference_offline) != null && offLineState.equals("ON")) {
			menu.findItem(R.id.change_password).setVisible(false);
		}

		return true;
	}

}
