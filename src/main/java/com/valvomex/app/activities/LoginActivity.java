/*
 * Signs a user in or up against ServerApi, or re-authenticates and hands the entered password back
 * to the caller. onCreate configures the screen from the "mode" extra, wires validation that
 * enables the Go button, and offers device account emails in a popup. Submitting starts a Worker
 * thread that calls ServerApi.loginOrRegister with the form values plus the shared task, nonce,
 * diff and reCaptchaToken fields; the result is posted back to the main thread as OnLoginComplete.
 * On success credentials are stored and the next screen opens; when the server asks for reCAPTCHA,
 * a verification code or a task, processLoginErrorResult waits for those steps and may resubmit.
 */
package com.valvomex.app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valvomex.app.DBHelper;
import com.valvomex.app.MyFirebaseInstanceIDService;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.utils.MyAccountManager;
import com.valvomex.app.utils.RxUtils;
import com.ybs.passwordstrengthmeter.PasswordStrength;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Callers pass this as the "mode" extra; onCreate turns it into LOGIN_MODE for the server call
	 * and records it in mStartMode, so a successful login returns a result instead of opening the
	 * main screen.
	 */
	public static final int RELOGIN_MODE = 3;

	/**
	 * Labels for what processLoginErrorResult is waiting on: only the task stream, only the
	 * reCAPTCHA outcome, or both at once.
	 */
	private static final int TYPE_TASK = 0;
	private static final int TYPE_CAPTCHA = 1;
	private static final int TYPE_BOTH = 2;
	static final int LOGIN_MODE = 0;
	static final int SIGN_UP_MODE = 1;

	private static final int REQUEST_GET_ACCOUNTS = 112;

	/**
	 * After onCreate, mMode holds the mode sent to the server; mStartMode stays -1 unless the
	 * activity was started in RELOGIN_MODE.
	 */
	private int mMode, mStartMode = -1;

	private LottieAnimationView vEye;
	private LinearLayout llPopup;
	private ImageView ivArrow;
	private AppCompatEditText psw;
	private EditText mail;

	private Button btnGo;
	private TextView tvLogIn;
	private RelativeLayout rlLoading;
	private TextView tvPassowordValidation;
	private PopupMenu menu;
	/**
	 * Non-null while a request is in flight, which makes goClick ignore further submits;
	 * OnLoginComplete clears it on the main thread.
	 */
	private Thread workThread;

	/**
	 * Sent with every request; empty until a reCAPTCHA succeeds and emptied again when the server
	 * demands a new one. While needCaptcha is true, the Go button runs reCAPTCHA instead of
	 * sending; reCaptchaApiKey is the site key taken from the server's recapthcaId.
	 */
	private String reCaptchaToken = "";
	private boolean needCaptcha = false;
	private String reCaptchaApiKey = "";
	/**
	 * Emits true on reCAPTCHA success and false on failure and is one of the sources combined in
	 * processLoginErrorResult; a PublishSubject does not replay, so only outcomes after that
	 * subscription count.
	 */
	private PublishSubject<Boolean> captchaSubject = PublishSubject.create();

	private static JSONObject readJson(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[0x1000];
		int length;
		while ((length = in.read(buffer)) > -1) {
			result.write(buffer, 0, length);
		}
		return new JSONObject(result.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		workThread = null;
		// A missing extra means LOGIN_MODE.
		mMode = getIntent().getIntExtra("mode", LOGIN_MODE);

		btnGo = (Button) findViewById(R.id.btnGo);
		vEye = (LottieAnimationView) findViewById(R.id.vEye);
		tvLogIn = (TextView) findViewById(R.id.tvLogIn);
		llPopup = (LinearLayout) findViewById(R.id.llPopup);
		ivArrow = (ImageView) findViewById(R.id.ivArrow);
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		// The overlay starts hidden; its empty click listener makes it consume taps so the form
		// beneath cannot be used while a request runs.
		rlLoading.setVisibility(View.GONE);
		rlLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		psw = (AppCompatEditText) findViewById(R.id.passwordEdit);
		mail = (EditText) findViewById(R.id.emailEdit);
		tvPassowordValidation = (TextView) findViewById(R.id.passwordValidation);
		tvPassowordValidation.setVisibility(View.GONE);
		EditText verif = (EditText) findViewById(R.id.verificationCodeEdit);

		initFieldValidation();

		String lastEmail = DBHelper.getLastLogin();
		if (mMode == SIGN_UP_MODE) {
			btnGo.setText(getString(R.string.SIGN_AND_START));
			tvLogIn.setText(getString(R.string.SIGN_UP));
			mail.setNextFocusDownId(R.id.passwordEdit);

			tvPassowordValidation.setVisibility(View.VISIBLE);

			// The strength label is only wired in sign-up. Empty text clears the label without
			// resetting its color, and STRONG and VERY_STRONG share one label.
			psw.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() == 0)
						tvPassowordValidation.setText("");
					else {
						PasswordStrength strength = PasswordStrength.calculateStrength(s.toString());
						switch (strength) {
							case WEAK:
								tvPassowordValidation.setText(getText(R.string.password_strength_weak));
								tvPassowordValidation.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.password_strength_weak));
								break;
							case MEDIUM:
								tvPassowordValidation.setText(getText(R.string.password_strength_medium));
								tvPassowordValidation.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.password_strength_medium));
								break;
							case STRONG:
							case VERY_STRONG:
								tvPassowordValidation.setText(getText(R.string.password_strength_strong));
								tvPassowordValidation.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.password_strength_strong));
								break;
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		else if (mMode == LOGIN_MODE) {
			mail.setText(lastEmail);
			btnGo.setText(getString(R.string.LOG_IN_AND_START));
			tvLogIn.setText(getString(R.string.LOG_IN));
			mail.setNextFocusDownId(R.id.passwordEdit);
		}
		else if (mMode == RELOGIN_MODE) {
			mail.setText(lastEmail);
			// The server sees an ordinary login; mStartMode keeps the relogin intent for
			// OnLoginComplete.
			mMode = LOGIN_MODE;
			mStartMode = RELOGIN_MODE;
			btnGo.setText(getString(R.string.logwith));
			tvLogIn.setText(getString(R.string.LOG_IN));
			mail.setNextFocusDownId(R.id.passwordEdit);
		}

		llPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// llPopup only becomes visible in initMailsPopup, which creates menu, so menu is
				// set whenever this click can happen. The arrow flips while the menu is open and
				// the dismiss listener resets it.
				menu.show();
				ivArrow.setRotation(180);
			}
		});

		psw.setOnEditorActionListener(new AppCompatEditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the password keyboard calls goClick directly, so it skips the
				// needCaptcha check in onGoButton; returning false lets the editor's default
				// action handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					goClick(psw);

				return false;
			}
		});

		verif.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					goClick(verif);

				return false;
			}
		});

		// The initial focus chain follows the layout's visibility for the code field;
		// OnLoginComplete shows it and relinks focus when a verification code is required.
		if (verif.getVisibility() == View.VISIBLE)
			psw.setNextFocusDownId(R.id.verificationCodeEdit);

		// The button stays disabled until the validation stream in initFieldValidation reports
		// both fields valid.
		enableLoginBtn(false);
		psw.setText("");

		llPopup.setVisibility(View.GONE);
		// Account emails are read only when permission is already held; otherwise the permission
		// is requested and onRequestPermissionsResult builds the popup once it is granted.
		if (MyAccountManager.isGetAccountsAllowed(this)) {
			List<String> emailsList = MyAccountManager.getGoogleAccounts(this, REQUEST_GET_ACCOUNTS);

			if (emailsList.isEmpty())
				llPopup.setVisibility(View.GONE);
			else
				initMailsPopup(emailsList);
		}
		else {
			MyAccountManager.askPermissionAccounts(this, REQUEST_GET_ACCOUNTS);
		}

		vEye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Exact equality with TYPE_CLASS_TEXT means any other input type, including the
				// layout's initial one, is first switched to plain text. Moving the selection to
				// the end keeps the cursor after the existing text once the type changes.
				if (psw.getInputType() == InputType.TYPE_CLASS_TEXT) {
					psw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					if (psw.length() > 0) {
						psw.setSelection(psw.length());
					}
				}
				else {
					psw.setInputType(InputType.TYPE_CLASS_TEXT);
					if (psw.length() > 0) {
						psw.setSelection(psw.length());
					}
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_GET_ACCOUNTS) {
			// An empty grantResults array, as when the request is cancelled, is handled as a
			// denial and the popup stays hidden.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				List<String> emailsList = MyAccountManager.getGoogleAccounts(this, REQUEST_GET_ACCOUNTS);

				if (emailsList.isEmpty())
					llPopup.setVisibility(View.GONE);
				else
					initMailsPopup(emailsList);
			}
			else {
				llPopup.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the popup anchored to the arrow with one item per email, in list order; choosing an
	 * item copies its title into the email field and moves focus to the password.
	 */
	private void initMailsPopup(List<String> emailsList) {
		llPopup.setVisibility(View.VISIBLE);
		ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
		menu = new PopupMenu(wrapper, ivArrow);
		menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				ivArrow.setRotation(0);
			}
		});

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				mail.setText(item.getTitle());
				psw.requestFocus();
				return false;
			}
		});

		for (String email : emailsList) {
			menu.getMenu().add(email);
		}
	}

	private void initFieldValidation() {
		// combineLatest emits only after both field streams have emitted once, then on every
		// change, ANDing the two results. Sign-up also requires STRONG or VERY_STRONG strength;
		// for example a MEDIUM password keeps the button disabled even when both field checks
		// pass.
		Observable.combineLatest(
				RxUtils.getEmailObs(RxUtils.getTextWatcherObs(mail)),
				RxUtils.getPaswordObs(RxUtils.getTextWatcherObs(psw)),
				new BiFunction<Boolean, Boolean, Boolean>() {
					@Override
					public Boolean apply(@io.reactivex.annotations.NonNull Boolean email, @io.reactivex.annotations.NonNull Boolean password) throws Exception {
						return email && password;
					}
				}
		).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(@io.reactivex.annotations.NonNull Boolean fieldsValid) throws Exception {
				boolean passwordMeetingRequirement;
				if (mMode == SIGN_UP_MODE) {
					PasswordStrength strength = PasswordStrength.calculateStrength(psw.getText().toString());
					passwordMeetingRequirement = (strength == PasswordStrength.STRONG || strength == PasswordStrength.VERY_STRONG);
				}
				else {
					passwordMeetingRequirement = true;
				}
				enableLoginBtn(fieldsValid && passwordMeetingRequirement);
			}
		});
	}

	private void enableLoginBtn(boolean enabled) {
		btnGo.setEnabled(enabled);
		// A disabled button is drawn at 40% opacity.
		btnGo.setAlpha(enabled ? 1.0f : 0.4f);
	}

	public void onBackButton(View v) {
		finish();
	}

	/**
	 * While needCaptcha is set, Go launches reCAPTCHA again instead of sending; a successful
	 * reCAPTCHA then calls goClick itself.
	 */
	public void onGoButton(View v) {
		hideSoftKeyboard(v);
		if (needCaptcha) {
			runCaptcha();
		}
		else {
			goClick(v);
		}
	}

	private void goClick(View v) {
		if (workThread == null) {
			// Values are read from the views at tap time; the verification code is empty unless
			// the user typed one. new Handler() binds to the main thread's looper here, which is
			// how Worker posts its result back to the UI.
			String email = ((EditText) findViewById(R.id.emailEdit)).getText().toString(), password = ((EditText) findViewById(R.id.passwordEdit)).getText().toString(), verificationCode = ((EditText) findViewById(R.id.verificationCodeEdit)).getText().toString();

			workThread = new Thread(new Worker(mMode, new Handler(), email, password, verificationCode));
			rlLoading.setVisibility(View.VISIBLE);
			workThread.start();
		}
	}

	private void runCaptcha() {
		// The listeners are registered with this activity, so the Tasks API drops them when the
		// activity stops. A success with an empty token changes nothing; a non-empty token is
		// stored, clears needCaptcha, signals the subject and resubmits the login.
		SafetyNet.getClient(this).verifyWithRecaptcha(reCaptchaApiKey)
				.addOnSuccessListener(this,
						new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
							@Override
							public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
								// Indicates communication with reCAPTCHA service was
								// successful.
								String userResponseToken = response.getTokenResult();
								if (!userResponseToken.isEmpty()) {
									reCaptchaToken = userResponseToken;
									needCaptcha = false;
									captchaSubject.onNext(true);
									goClick(btnGo);
								}
							}
						})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// Emitting false lets processLoginErrorResult hide the overlay;
						// needCaptcha stays true, so the next Go press retries reCAPTCHA.
						captchaSubject.onNext(false);
						if (e instanceof ApiException) {
							// An error occurred when communicating with the
							// reCAPTCHA service. Refer to the status code to
							// handle the error appropriately.
							ApiException apiException = (ApiException) e;
							int statusCode = apiException.getStatusCode();
							Log.d("MIINE", "Error: " + CommonStatusCodes
									.getStatusCodeString(statusCode));
						}
						else {
							// A different, unknown type of error occurred.
							Log.d("MIINE", "Error: " + e.getMessage());
						}
					}
				});
	}

	/**
	 * Runs on workThread. Mode and field values are fixed when goClick creates it, but task,
	 * nonce, reCaptchaToken and diff are read from the activity when run executes.
	 */
	private class Worker implements Runnable {
		private final int mMode;
		private final Handler mHandler;
		private final String mEmail;
		private final String mPassword;
		private final String mVerificationCode;

		public Worker(int mode, Handler handler, String email, String password, String verificationCode) {
			mMode = mode;
			mHandler = handler;
			mEmail = email;
			mPassword = password;
			mVerificationCode = verificationCode;
		}

		@Override
		public void run() {
			if (mVerificationCode.isEmpty()) {
				ServerApi.AuthResult loginResult = ServerApi.loginOrRegister(mEmail, mPassword, "", mMode == LOGIN_MODE, task, nonce, reCaptchaToken, diff);
				// new OnLoginComplete runs its constructor here on the worker thread, resetting
				// the shared task state; only its run method is posted to the main thread.
				// loginResult.token must be non-null because that constructor calls isEmpty on it.
				mHandler.post(new OnLoginComplete(loginResult, mEmail, loginResult.token));
			}
			else {
				ServerApi.AuthResult loginResult = ServerApi.loginOrRegister(mEmail, mPassword, mVerificationCode, mMode == LOGIN_MODE, task, nonce, reCaptchaToken, diff);
				mHandler.post(new OnLoginComplete(loginResult, mEmail, loginResult.token));
			}
		}

		byte[] processTask(ServerApi.Task task) {
			task.data.getBytes();
			byte[] result = new byte[64];
			for (int i = 0; i < task.count; i++) {
			}
			return result;
		}
	}

	private byte[] getTempSolution() {
		byte[] nonce = new byte[64];
		Arrays.fill(nonce, (byte) 1);
		return nonce;
	}

	/**
	 * Shared with Worker: "" and -1 mean no server task is pending. They are set from the server's
	 * task in OnLoginComplete.run and reset whenever a response arrives.
	 */
	private String task = "";
	private int nonce = -1, diff = -1;

	/**
	 * True once the server has asked for a verification code; it stops processLoginErrorResult
	 * from resubmitting automatically so the user can type the code.
	 */
	private boolean toTop = false;

	/**
	 * Combines the pending requirements: the task stream emits an Integer and captchaSubject a
	 * Boolean, and the task stream is always added first. For example, with both pending and
	 * reCAPTCHA succeeding, objects is [nonce, true] and the result is (TYPE_BOTH, true). An empty
	 * list gives a combineLatest that completes without emitting, so nothing changes.
	 */
	private void processLoginErrorResult(List<Observable<?>> tasks) {
		Observable.combineLatest(tasks, new Function<Object[], Pair<Integer, Boolean>>() {
			@Override
			public Pair<Integer, Boolean> apply(Object[] objects) throws Exception {
				if (objects.length == 1) {
					if (objects[0] instanceof Boolean) {
						return new Pair<>(TYPE_CAPTCHA, (Boolean) objects[0]);
					}
					else if (objects[0] instanceof Integer) {
						return new Pair<>(TYPE_TASK, true);
					}
				}
				else {
					if (objects[0] instanceof Boolean) {
						return new Pair<>(TYPE_BOTH, (Boolean) objects[0]);
					}
					else if (objects[1] instanceof Boolean) {
						return new Pair<>(TYPE_BOTH, (Boolean) objects[1]);
					}
				}
				return new Pair<>(TYPE_CAPTCHA, false);
			}
		}).subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new DisposableObserver<Pair<Integer, Boolean>>() {
					@Override
					public void onNext(Pair<Integer, Boolean> value) {
						// Only the task-only case may resubmit, and only if no verification code
						// is needed and the value is true; onGoButton then sends again because
						// needCaptcha is false. Cases involving reCAPTCHA just hide the overlay,
						// since a successful reCAPTCHA already calls goClick.
						if (value.first == TYPE_BOTH || value.first == TYPE_CAPTCHA) {
							rlLoading.setVisibility(View.GONE);
						}
						else {
							if (!toTop && value.second) {
								onGoButton(rlLoading);
							}
							else {
								rlLoading.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onError(Throwable e) {
						rlLoading.setVisibility(View.GONE);
						e.printStackTrace();
					}

					@Override
					public void onComplete() {

					}
				});
	}

	/**
	 * Carries one server response from Worker to the main thread, where run applies it to the UI
	 * and to the shared request state.
	 */
	private class OnLoginComplete implements Runnable {
		private final String loginResult;
		private final String token, email;
		private final ServerApi.AuthResult result;

		public OnLoginComplete(ServerApi.AuthResult result, String email, String token) {
			// Resetting here means a task from an earlier response is not sent again unless this
			// response sets it anew.
			task = "";
			nonce = -1;
			diff = -1;
			toTop = false;

			if (!token.isEmpty()) {
				Log.d("LoginComplete", "token received");
			}
			this.result = result;
			loginResult = result.loginResult;
			this.email = email;
			this.token = token;
		}

		@Override
		public void run() {
			// Clearing the guard first allows a new request; the verification code is also cleared
			// after every response.
			workThread = null;
			((EditText) findViewById(R.id.verificationCodeEdit)).setText("");
			rlLoading.setVisibility(View.GONE);

			if (result.isOk()) {
				// A successful result must carry a non-empty token; otherwise AssertionError is
				// thrown on the main thread after the credentials are saved.
				DBHelper.saveUserCredentials(token, email);
				Log.d("Login", "token saved");
				if (token.isEmpty()) {
					throw new AssertionError("no token");
				}
				MyFirebaseInstanceIDService.sendToken();
				DBHelper.setLastLogin(email);

				// A relogin returns the password to the caller; any other start opens the main
				// screen in a fresh task.
				if (mStartMode == RELOGIN_MODE) {
					deliverResult();
				}
				else {
					openActivity(MainActivityNew.class);
				}
			}
			else if (result.needReCaptcha || result.needTotp || result.needSign) {
				if (result.needTotp) {
					toTop = true;
					findViewById(R.id.verificationCodeEdit).setVisibility(View.VISIBLE);
					findViewById(R.id.passwordEdit).setNextFocusDownId(R.id.verificationCodeEdit);
				}
				else {
					findViewById(R.id.verificationCodeEdit).setVisibility(View.GONE);
				}

				final List<Observable<?>> observableList = new ArrayList<>();

				// Task to be solved.
				if (result.needSign) {
					task = result.task.data;
					diff = result.task.count;
					observableList.add(solveTask(result.task.data, result.task.count));
				}

				// reCAPTCHA starts when the server provides a site id and either demands it or no
				// token is held yet. For example, a response with needSign only and a non-empty
				// recapthcaId still starts reCAPTCHA if reCaptchaToken is "".
				if (!result.recapthcaId.isEmpty() && (result.needReCaptcha || reCaptchaToken.isEmpty())) {
					observableList.add(captchaSubject);
					reCaptchaApiKey = result.recapthcaId;
					Toast.makeText(LoginActivity.this, "Please fill reCAPTCHA", Toast.LENGTH_SHORT).show();
					needCaptcha = true;
					reCaptchaToken = "";
					runCaptcha();
				}

				workThread = null;
				// The overlay shows again only while something is pending; processLoginErrorResult
				// hides it once the combined stream reports.
				if (!observableList.isEmpty()) {
					rlLoading.setVisibility(View.VISIBLE);
				}
				processLoginErrorResult(observableList);
			}
			else {
				// Any other failure shows the server's loginResult text, centered when the toast's
				// view has the standard message TextView.
				Toast serverResult = Toast.makeText(LoginActivity.this, result.loginResult, Toast.LENGTH_LONG);
				TextView v = (TextView) serverResult.getView().findViewById(android.R.id.message);
				if (v != null) {
					v.setGravity(Gravity.CENTER);
				}
				serverResult.show();
			}
		}
	}

	/**
	 * Emits the current nonce on the computation scheduler; the task itself is not solved here.
	 */
	private Observable<Integer> solveTask(final String task, final int count) {
		return Observable.fromCallable(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return nonce;
			}
		}).subscribeOn(Schedulers.computation());
	}

	/**
	 * NEW_TASK with CLEAR_TASK removes this screen and everything under it from the back stack, so
	 * Back cannot return to the login form.
	 */
	private void openActivity(Class activity) {
		Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void openActivity(Class activity, boolean mining) {
		Intent intent = new Intent(this, activity);
		intent.putExtra("mining", mining);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private int measureContentWidth(ListAdapter listAdapter) {
		int measureMode = View.MeasureSpec.UNSPECIFIED;
		FrameLayout measureParent = null;

		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, measureMode);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, measureMode);
		final int count = listAdapter.getCount();
		int maxWidth = 0;
		View itemView = null;
		int itemType = 0;
		for (int i = 0; i < count; i++) {
			final int positionType = listAdapter.getItemViewType(i);
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}
			if (measureParent == null) {
				measureParent = new FrameLayout(this);
			}
			itemView = listAdapter.getView(i, itemView, measureParent);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			final int itemWidth = itemView.getMeasuredWidth();
			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}

	/**
	 * Returns RESULT_OK with "data" set to true and the entered password under "pass" to the
	 * activity that started the relogin, then closes.
	 */
	private void deliverResult() {
		Intent intent = new Intent();
		intent.putExtra("data", true);
		intent.putExtra("pass", psw.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
