/*
 * Runs a withdrawal form for one coin at a time: the user picks a coin, enters amount, address,
 * optional payment id and fee, and the fragment shows the amount received and sends the withdrawal
 * after a PIN check, re-login or verification code. On resume it loads per-coin config (fees,
 * minimums) into data, then changeCoin combines it with the balance list from the arguments to
 * fill the form and load recent withdrawals. Server calls run on the io scheduler and report on
 * the main thread. The latest call is kept in disposable and is disposed in onPause, along with
 * errorDisposable.
 */
package com.valvomex.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.UpdateSelectedCoin;
import com.valvomex.app.activities.AuthenticationActivity;
import com.valvomex.app.activities.CoinsListActivity;
import com.valvomex.app.activities.LoginActivity;
import com.valvomex.app.activities.QRReaderActivity;
import com.valvomex.app.models.BoardCurrencyItem;
import com.valvomex.app.models.ConfigItem;
import com.valvomex.app.models.SimpleCurrency;
import com.valvomex.app.models.WithdrawalItem;
import com.valvomex.app.models.WithdrawalsResponse;
import com.valvomex.app.utils.RxUtils;
import com.valvomex.app.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mindrot.BCrypt;

/**
 * Implements UpdateSelectedCoin so the host can push a coin change through updateCoin without
 * refetching config.
 */
public class WithdrawFragment extends BaseFragment implements UpdateSelectedCoin {

    /**
     * Extra keys used when launching CoinsListActivity: SELECTED_P carries the current coin and
     * LIST_P the full coin table.
     */
    public static final String LIST_P = "list";
    public static final String SELECTED_P = "selected";

    /**
     * Request codes told apart in onActivityResult, so each value must stay distinct.
     */
    private static final int REQUEST_RE_LOGIN = 110;
    private static final int REQUEST_ENTER_PIN = 111;
    private static final int REQUEST_NEW_WALLET = 112;
    private static final int REQUEST_QR_CODE = 0x01;

    /**
     * Coin table whose index is persisted through DBHelper. Index 0 is an empty placeholder, so a
     * stored index of 0 is mapped to 1 wherever the selection is restored. The codes here are
     * matched against config names and balance names.
     */
    private static final ArrayList<SimpleCurrency> coins = new ArrayList<SimpleCurrency>() {{
        add(new SimpleCurrency("", ""));
        add(new SimpleCurrency("Zcash", "zec"));
        add(new SimpleCurrency("Ethereum", "eth"));
        add(new SimpleCurrency("Ethereum Classic", "etc"));
        add(new SimpleCurrency("Bitcoin", "btc"));
        add(new SimpleCurrency("Litecoin", "ltc"));
        add(new SimpleCurrency("Bytecoin", "bcn"));
        add(new SimpleCurrency("Monero", "xmr"));
        add(new SimpleCurrency("Monero Classic", "xmc"));
        add(new SimpleCurrency("FantomCoin", "fcn"));
        add(new SimpleCurrency("DigitalNote", "xdn"));
        add(new SimpleCurrency("Aeon coin", "aeon"));
    }};
    /**
     * Its code selects the config entry, the balance entry and the withdrawal history shown.
     */
    private SimpleCurrency selectedCoin;

    /**
     * Config list from the server. It stays empty until getConfig delivers, so
     * getCurrentCoinConfig returns null until then and the amount and fee handlers do nothing.
     */
    private List<ConfigItem> data;
    /**
     * Balances passed in the arguments. Lookups rename entries in place, and updateBalance
     * overwrites the selected coin's amount.
     */
    private ArrayList<BoardCurrencyItem> balance;
    /**
     * Holds only the most recent request. Each new call overwrites it, so onPause disposes just
     * that one.
     */
    private Disposable disposable;

    private Button btnGo, btnDone;
    private TextView tvName, tvBalance, tv2, tvMinText;
    private LinearLayout lMain, llLast, rlCoins;
    private RecyclerView recycler;
    private RelativeLayout rlEmpty, rlLoading, rlDone;
    private EditText etSend, etGet, etAddress, etFee, etPayment;
    private AppCompatRadioButton bInclude, bExclude;

    /**
     * Last amount parsed from the send field. It keeps its previous value when the field stops
     * parsing, for example when the field is emptied.
     */
    private Double amountToSend = 0.0;
    /**
     * When true, onResume refetches config and, through getConfig, reruns changeCoin. That rerun
     * rewrites the fee field and history.
     */
    private boolean updateConfig = true;
    /**
     * send and get mirror the send and receive field texts after each recalculation.
     */
    private String send = "", get = "", fee = "";
    /**
     * From the arguments. totp routes a confirmed user to the verification-code dialog; with both
     * totp and emailVerif false the button always asks for re-login; verified picks the tv2 text.
     */
    private boolean totp, emailVerif, verified;
    /**
     * Subscription to ServerApi.badGatewayProcessor made in makeWithdraw. errorMSg holds its last
     * message and is used for the failure toast; while it is empty a generic error string is
     * shown.
     */
    private Disposable errorDisposable = null;
    private String errorMSg = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = new ArrayList<>();
        balance = new ArrayList<>();
        // Restores the persisted coin. A stored 0 gives coins.get(1); a stored 4 gives
        // coins.get(4).
        int selected = DBHelper.getLastSelectedCoin() == 0 ? 1 : DBHelper.getLastSelectedCoin();
        selectedCoin = coins.get(selected);
        // Arguments are read only when "data" is present. Otherwise balance stays empty and all
        // three flags stay false.
        if (getArguments() != null && getArguments().containsKey("data")) {
            balance = (ArrayList<BoardCurrencyItem>) getArguments().getSerializable("data");
            totp = getArguments().getBoolean("totp", false);
            emailVerif = getArguments().getBoolean("emailVerif", false);
            verified = getArguments().getBoolean("verified", false);
        }
    }

    /**
     * Packs the balance list and the three flags under the keys onCreate reads back.
     */
    public static WithdrawFragment getInstance(ArrayList<BoardCurrencyItem> list, boolean totp,
                                               boolean verified, boolean emailVerif) {
        Bundle args = new Bundle();
        args.putSerializable("data", list);
        args.putSerializable("totp", totp);
        args.putSerializable("verified", verified);
        args.putSerializable("emailVerif", emailVerif);
        WithdrawFragment fragment = new WithdrawFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_withdraw, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        btnGo = (Button) view.findViewById(R.id.btnGo);
        btnDone = (Button) view.findViewById(R.id.btnDone);
        rlDone = (RelativeLayout) view.findViewById(R.id.rlDone);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        rlCoins = (LinearLayout) view.findViewById(R.id.rlCoins);
        lMain = (LinearLayout) view.findViewById(R.id.lMain);
        // Starts with the form visible and the done panel hidden.
        showDone(false);
        // Resets the form and returns from the done panel for another withdrawal.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFields();
                showDone(false);
            }
        });
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setNestedScrollingEnabled(false);
        llLast = (LinearLayout) view.findViewById(R.id.llLast);
        rlEmpty = (RelativeLayout) view.findViewById(R.id.rlEmpty);
        tvMinText = (TextView) view.findViewById(R.id.tvMinText);
        tv2 = (TextView) view.findViewById(R.id.tv2);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvBalance = (TextView) view.findViewById(R.id.tvBalance);
        etSend = (EditText) view.findViewById(R.id.etSend);
        etGet = (EditText) view.findViewById(R.id.etGet);
        etFee = (EditText) view.findViewById(R.id.etFee);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        etPayment = (EditText) view.findViewById(R.id.etPayment);
        bInclude = (AppCompatRadioButton) view.findViewById(R.id.bInclude);
        bExclude = (AppCompatRadioButton) view.findViewById(R.id.bExclude);
        tvName.setText(selectedCoin.getCode());
        // Opens the coin picker with the current coin and the coin table. The chosen coin comes
        // back in onActivityResult under REQUEST_NEW_WALLET.
        view.findViewById(R.id.rlCoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectActivity = new Intent(getActivity(), CoinsListActivity.class);
                selectActivity.putExtra(SELECTED_P, selectedCoin);
                selectActivity.putExtra(LIST_P, coins);
                selectActivity.putExtra("noall", true);
                startActivityForResult(selectActivity, REQUEST_NEW_WALLET);
            }
        });
        view.findViewById(R.id.ivQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQrCodeActivity();
            }
        });
        // On leaving the send field, replaces the typed text with amountToSend formatted by
        // Utils.doubleToString. The field's text watcher then recalculates.
        etSend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && etSend.getText().length() > 0) {
                    etSend.setText(Utils.doubleToString(amountToSend));
                }
            }
        });
        // Every edit of the amount recomputes the receive field through setGetAmount.
        etSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setGetAmount();
            }
        });
        // Every fee edit recomputes the receive field, subtracting the fee only while include is
        // checked.
        etFee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setGetAmountWithFee(bInclude.isChecked());
            }
        });
        // On leaving the fee field, raises it to the coin's configured fee. With a config fee of
        // 0.01 and a typed 0.005, the field becomes 0.01. Text that is not a number throws in
        // Double.valueOf, is caught, and the field is left as typed.
        etFee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        ConfigItem item = getCurrentCoinConfig();
                        if (item != null && Double.valueOf(etFee.getText().toString()) < item.getWithdrawalFee()) {
                            etFee.setText(Utils.doubleToString(item.getWithdrawalFee()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Chooses the confirmation path: with both totp and emailVerif false, or with no stored
        // PIN, the re-login dialog is shown; otherwise the PIN screen is opened. Both paths
        // continue in onActivityResult.
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!totp && !emailVerif) {
                    hideSoftKeyboard(view);
                    showRequestLoginDialog().show();
                } else if (DBHelper.getPincode() != null) {
                    hideSoftKeyboard(view);
                    startActivityForResult(new Intent(getActivity(), AuthenticationActivity.class)
                            .putExtra("data", AuthenticationActivity.MODE_TYPE_PASS), REQUEST_ENTER_PIN);
                } else {
                    hideSoftKeyboard(view);
                    showRequestLoginDialog().show();
                }
            }
        });
        // Opens an external page in the browser.
        view.findViewById(R.id.tvChangelly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://changelly.com"));
                startActivity(browserIntent);
            }
        });
        // The button stays disabled until the combined watcher below reports both fields filled.
        // Loading stays visible until config and history requests finish.
        enableSending(false);
        initFeeControll();
        showLoading(true);

        // combineLatest pairs the latest amount and address texts and emits whether both are
        // non-empty. An amount of "1" with an empty address gives false, which dims and disables
        // the button.
        Observable.combineLatest(RxUtils.getTextWatcherObs(etSend), RxUtils.getTextWatcherObs(etAddress),
                new BiFunction<String, String, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull String amount, @NonNull String address) throws Exception {
                        return !amount.isEmpty() && !address.isEmpty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean canSend) {
                        enableSending(canSend);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // setText on each field fires its text watcher. The empty send text fails to parse and is
        // caught in setGetAmount.
        clearFields();
        if (verified) {
            tv2.setText(getActivity().getString(R.string.veryfiedTrans));
        } else {
            tv2.setText(getActivity().getString(R.string.notVeryfiedTrans));
        }
    }

    /**
     * code is a verification code and pass a re-login password; either may be null. Without a
     * config entry for the coin it only hides loading and sends nothing. An empty payment field is
     * passed as null.
     */
    private void startWithdrawProcess(@Nullable String code, @Nullable String pass) {
        showDone(false);
        showLoading(true);
        ConfigItem configItem = getCurrentCoinConfig();
        if (configItem != null) {
            double fee = getFee(configItem);
            makeWithdraw(etSend.getText().toString(), etAddress.getText().toString(),
                    etPayment.getText().length() == 0 ? null : etPayment.getText().toString(),
                    code, fee, pass);
        } else {
            showLoading(false);
        }
    }

    /**
     * A disabled button is drawn at 40% opacity.
     */
    private void enableSending(boolean enable) {
        btnGo.setAlpha(enable ? 1f : 0.4f);
        btnGo.setEnabled(enable);
    }

    /**
     * Receive amount is the parsed amount minus the fee while include is checked. With send 1.5
     * and fee 0.1, include gives 1.4 and exclude gives 1.5. If parsing fails, the receive field is
     * left unchanged.
     */
    private void setGetAmount() {
        try {
            send = etSend.getText().toString();
            amountToSend = Double.parseDouble(etSend.getText().toString());
            ConfigItem configItem = getCurrentCoinConfig();
            if (configItem != null) {
                Double sendAmount = amountToSend - (bInclude.isChecked() ? getFee(configItem) : 0);
                etGet.setText(Utils.doubleToString(sendAmount));
                get = etGet.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The fee in the fee field, or the coin's own fee while the field holds no number. */
    private double getFee(ConfigItem configItem) {
        try {
            return Double.parseDouble(etFee.getText().toString());
        } catch (NumberFormatException e) {
            return configItem.getWithdrawalFee();
        }
    }

    /**
     * Unlike setGetAmount it reads the fee field directly, with no fallback. With useFee true and
     * an empty fee field, parseDouble throws, the exception is caught, and the receive field stays
     * as it was. It needs a positive amountToSend and a non-empty send field.
     */
    private void setGetAmountWithFee(boolean useFee) {
        try {
            ConfigItem item = getCurrentCoinConfig();
            if (item != null && amountToSend > 0 && etSend.getText().length() > 0) {
                Double sendAmount = useFee ? amountToSend - Double.parseDouble(etFee.getText().toString()) : amountToSend;
                etGet.setText(Utils.doubleToString(sendAmount));
                get = etGet.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each listener acts only when its button becomes checked, so switching between the two radio
     * buttons recomputes once, for the newly chosen mode.
     */
    private void initFeeControll() {
        bExclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setGetAmountWithFee(false);
                }
            }
        });
        bInclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setGetAmountWithFee(true);
                }
            }
        });
    }

    private void openQrCodeActivity() {
        Intent qrActivity = new Intent(getActivity(), QRReaderActivity.class);
        startActivityForResult(qrActivity, REQUEST_QR_CODE);
    }

    /**
     * Any OK or cancelled result clears updateConfig, so the onResume that follows the return
     * skips the config reload. Only choosing a new coin sets it back to true, which makes the
     * reload and changeCoin run for that coin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == FragmentActivity.RESULT_OK) {
            updateConfig = false;
            if (requestCode == REQUEST_QR_CODE) {
                // The QR reader's "data" string is put straight into the address field.
                etAddress.setText(data.getStringExtra("data"));
            } else if (requestCode == REQUEST_NEW_WALLET) {
                if (data.hasExtra("data")) {
                    selectedCoin = (SimpleCurrency) data.getSerializableExtra("data");
                    tvName.setText(selectedCoin.getCode());
                    // The stored index is what onCreate and updateCoin read back.
                    DBHelper.setLastSelectedCoin(coins.indexOf(selectedCoin));
                    updateConfig = true;
                    clearFields();
                }
            } else if (requestCode == REQUEST_ENTER_PIN) {
                // The PIN screen returns a boolean under "data", and only true continues. With
                // totp the code dialog is shown; otherwise the withdrawal starts with neither code
                // nor password.
                if (data.hasExtra("data") && data.getBooleanExtra("data", false)) {
                    if (totp) {
                        showRequestVerificationDialog().show();
                    } else {
                        startWithdrawProcess(null, null);
                    }
                }
            } else if (requestCode == REQUEST_RE_LOGIN) {
                // Re-login returns success under "data" and the password under "pass". Without
                // totp the password is forwarded to makeWithdraw for hashing; with totp the code
                // dialog starts the withdrawal with no password.
                if (data.hasExtra("data") && data.getBooleanExtra("data", false)) {
                    if (totp) {
                        showRequestVerificationDialog().show();
                    } else {
                        startWithdrawProcess(null, data.getStringExtra("pass"));
                    }
                }
            }
        } else if (resultCode == FragmentActivity.RESULT_CANCELED) {
            updateConfig = false;
        }
    }

    @Override
    public void updateCoin() {
        int selected = DBHelper.getLastSelectedCoin() == 0 ? 1 : DBHelper.getLastSelectedCoin();
        selectedCoin = coins.get(selected);
        tvName.setText(selectedCoin.getCode());
        clearFields();
        changeCoin();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateConfig) {
            getConfig();
        }
    }

    private void clearFields() {
        etSend.setText("");
        etFee.setText("");
        etGet.setText("");
        etAddress.setText("");
        etPayment.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (errorDisposable != null && !errorDisposable.isDisposed()) {
            errorDisposable.dispose();
        }
    }

    /**
     * Fetches config with the encrypted token. data is replaced only in onNext, so on error it
     * keeps its old contents. Both error and completion hide loading and run changeCoin, so the
     * form is refreshed either way.
     */
    private void getConfig() {
        disposable = Observable.fromCallable(new Callable<List<ConfigItem>>() {
            @Override
            public List<ConfigItem> call() throws Exception {
                return ServerApi.getCoinsConfig(DBHelper.getTokenEnc());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<ConfigItem>>() {
                    @Override
                    public void onNext(@NonNull List<ConfigItem> configs) {
                        data.clear();
                        List<ConfigItem> correctList = new ArrayList<>();
                        for (ConfigItem item : configs) {
                            // The server's "xmo" entry is renamed to "xmc" so it matches the coin
                            // table code.
                            if (item.getName().equals("xmo")) {
                                item.setName("xmc");
                            }
                            correctList.add(item);
                        }
                        data.addAll(correctList);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                        changeCoin();
                    }

                    @Override
                    public void onComplete() {
                        showLoading(false);
                        changeCoin();
                    }
                });
    }

    /**
     * Sends one withdrawal, then hands off to updateBalance, which shows either the error or the
     * done panel.
     */
    private void makeWithdraw(final String amount, final String address, @Nullable final String payId,
                              @Nullable final String verificationCode, final double fee, @Nullable final String password) {
        hideSoftKeyboard(etSend);
        // With exclude checked the fee is added on top of the typed amount. Amount "2.0" with fee
        // 0.5 sends "2.5"; with include checked the typed text is sent as is.
        final String newAmount = bExclude.isChecked() ? Double.valueOf(Double.valueOf(amount) + fee).toString() : amount;
        // Subscribed before the request starts, so a message emitted while the request runs lands
        // in errorMSg for the failure toast.
        errorDisposable = ServerApi.badGatewayProcessor.subscribe(new Consumer<String>() {
            @Override
            public void accept(@NonNull String s) throws Exception {
                errorMSg = s;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
        disposable = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject params = new JSONObject();
                params.put("address", address);
                // The server uses its own codes: "xdn" is sent as "duck" and "xmr" as "mro".
                params.put("currency", selectedCoin.getCode().replace("xdn", "duck").replace("xmr", "mro"));
                params.put("amount", newAmount);
                // The server receives an empty string when no payment id was given.
                params.put("paymentId", payId == null ? "" : payId);
                params.put("fee", fee);
                if (verificationCode != null) {
                    params.put("totp", verificationCode);
                }
                if (password != null) {
                    // Hashes the password with BCrypt using the constant salt string shown, so a
                    // given password yields the same hash on every call.
                    String hash = BCrypt.hashpw(password, "$2a$10$OOv2wLxbNjUxVcc1sjysau");
                    params.put("password", hash);
                }
                return ServerApi.withdrawCoin(params);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    // An empty response string is treated as failure and any other string as
                    // success. Both cases refresh the balance first.
                    @Override
                    public void onNext(@NonNull String s) {
                        // Set on success and on failure so the next resume refetches config.
                        updateConfig = true;
                        if (s.isEmpty()) {
                            updateBalance(true);
                        } else {
                            updateBalance(false);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        updateConfig = true;
                        e.printStackTrace();
                        // A thrown request shows the generic error toast and leaves the form as it
                        // was.
                        Toast.makeText(getContext(), getContext().getString(R.string.errorRequest), Toast.LENGTH_SHORT).show();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Waits 2.5 seconds, then fetches balances and writes the selected coin's value into its
     * balance entry. The map returns an empty string only to pass control on. The refresh runs
     * even when showEror is true.
     */
    private void updateBalance(final boolean showEror) {
        hideSoftKeyboard(etSend);
        disposable = Observable.just(1)
                .delay(2500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(@NonNull Integer integer) throws Exception {
                        JSONObject response = ServerApi.getJson("/api/2.3/user/balance", DBHelper.getTokenEnc());
                        Iterator<String> iterator = response.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Response keys use server codes, so the coin code is converted the
                            // same way as in makeWithdraw before comparing.
                            if (key.equals(selectedCoin.getCode().replace("xdn", "duck").replace("xmr", "mro"))) {
                                int position = getCurrentBoardPosition();
                                if (position != -1) {
                                    balance.get(position).setAccountBalance(String.valueOf(response.getDouble(key)));
                                }
                                break;
                            }
                        }
                        return "";
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {

                    @Override
                    public void onNext(@NonNull String s) {
                        // On failure it shows errorMSg or the generic message and returns to the
                        // form. On success it shows the refreshed balance and the done panel.
                        if (showEror) {
                            Toast.makeText(getContext(), errorMSg.isEmpty() ? getContext().getString(R.string.errorRequest) : errorMSg, Toast.LENGTH_SHORT).show();
                            showLoading(false);
                            showDone(false);
                        } else {
                            BoardCurrencyItem item = getCurrentBoardInfo();
                            if (item != null) tvBalance.setText(Utils.doubleToString(Double.valueOf(item.getAccountBalance())));
                            showLoading(false);
                            showDone(true);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fills the form for the selected coin. The fee field is locked for "xmr" or "mro" config
     * names. A balance below the minimum swaps the form for the empty panel; otherwise the fee
     * field is set to the config fee. History loads even when config or balance is missing.
     */
    private void changeCoin() {
        ConfigItem configItem = getCurrentCoinConfig();
        BoardCurrencyItem item = getCurrentBoardInfo();
        if (item != null) {
            tvBalance.setText(Utils.doubleToString(Double.valueOf(item.getAccountBalance())));
        }
        if (item != null && configItem != null) {
            if (configItem.getName().toLowerCase().equals("xmr") || configItem.getName().toLowerCase().equals("mro")) {
                etFee.setEnabled(false);
            } else {
                etFee.setEnabled(true);
            }
            // With a balance of 0.5 and a minimum of 1, the empty panel is shown and the fee field
            // is not reset.
            if (Double.valueOf(item.getAccountBalance()) < configItem.getWithdrawalMin()) {
                // The "%1$" placeholder is replaced with the formatted minimum followed by the
                // upper-case coin code.
                tvMinText.setText(App.getAppContext().getString(R.string.minAMount).replace("%1$",
                        Utils.doubleToString(configItem.getWithdrawalMin()) + " " + selectedCoin.getCode().toUpperCase()));
                showEmpty(true);
            } else {
                showEmpty(false);
                etFee.setText(Utils.doubleToString(configItem.getWithdrawalFee()));
            }
        }
        getHistory(selectedCoin.getCode());
    }

    @Nullable
    private ConfigItem getCurrentCoinConfig() {
        // Case-sensitive match of the config name against the coin code; it returns null before
        // config has loaded.
        for (ConfigItem item : data) {
            if (item.getName().equals(selectedCoin.getCode())) {
                return item;
            }
        }
        return null;
    }

    @Nullable
    private BoardCurrencyItem getCurrentBoardInfo() {
        // Rewrites each name it passes from server codes ("mro", "duck", "xmo") to table codes,
        // keeping the change in the list. It then compares the lower-cased name with the coin
        // code.
        for (BoardCurrencyItem item : balance) {
            item.setName(item.getName().replace("mro", "xmr").replace("duck", "xdn").replace("xmo", "xmc"));
            if (item.getName().toLowerCase().equals(selectedCoin.getCode())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Index form of the lookup, used by updateBalance to write into the list. It applies only the
     * "mro" and "duck" renames.
     */
    private int getCurrentBoardPosition() {
        for (int i = 0; i < balance.size(); i++) {
            BoardCurrencyItem item = balance.get(i);
            item.setName(item.getName().replace("mro", "xmr").replace("duck", "xdn"));
            if (item.getName().toLowerCase().equals(selectedCoin.getCode())) {
                return i;
            }
        }
        return -1;
    }

    private void showLoading(boolean show) {
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The done panel and the form with its coin picker are mutually exclusive.
     */
    private void showDone(boolean show) {
        rlDone.setVisibility(show ? View.VISIBLE : View.GONE);
        lMain.setVisibility(show ? View.GONE : View.VISIBLE);
        rlCoins.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Always hides the done panel and keeps the coin picker, swapping between the empty panel and
     * the form.
     */
    private void showEmpty(boolean show) {
        rlDone.setVisibility(View.GONE);
        rlCoins.setVisibility(View.VISIBLE);
        rlEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        lMain.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Requests history under the server code, with the same conversion as makeWithdraw. The
     * last-withdrawals block is shown only for a non-empty list, and loading is hidden on
     * completion or error.
     */
    private void getHistory(@android.support.annotation.NonNull final String code) {
        final String apiCoin = code.replace("xmr", "mro").replace("xdn", "duck");
        disposable = Observable.fromCallable(new Callable<WithdrawalsResponse>() {
            @Override
            public WithdrawalsResponse call() throws Exception {
                return ServerApi.getWithdrawalHistory(apiCoin, DBHelper.getTokenEnc());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<WithdrawalsResponse>() {
                    @Override
                    public void onNext(@NonNull WithdrawalsResponse response) {
                        if (!response.getList().isEmpty()) {
                            llLast.setVisibility(View.VISIBLE);
                            showLastWithdrawals(response.getList());
                        } else {
                            llLast.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {
                        showLoading(false);
                    }
                });
    }

    /**
     * Shows at most three entries. subList returns a view of the first three items of the response
     * list.
     */
    private void showLastWithdrawals(List<WithdrawalItem> list) {
        List<WithdrawalItem> smallList;
        if (list.size() > 3) {
            smallList = list.subList(0, 3);
        } else {
            smallList = list;
        }
        LastWithdrawalsAdapter adapter = new LastWithdrawalsAdapter(smallList, getActivity());
        recycler.setAdapter(adapter);
    }

    /**
     * Inner class, so rows can write into the fragment's address field.
     */
    class LastWithdrawalsAdapter extends RecyclerView.Adapter<LastWithdrawalsAdapter.Holder> {

        private List<WithdrawalItem> data;
        private LayoutInflater inflater;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat timeFormat;

        public LastWithdrawalsAdapter(List<WithdrawalItem> data, Context context) {
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Both formats use the default locale and time zone.
            dateFormat = new SimpleDateFormat("dd MMM yyyy");
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        }

        @Override
        public LastWithdrawalsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_last_wthdrawal, parent, false));
        }

        @Override
        public void onBindViewHolder(LastWithdrawalsAdapter.Holder holder, int position) {
            WithdrawalItem item = data.get(position);
            // The created value is in seconds and is converted to milliseconds for Date:
            // 1500000000 becomes 1500000000000.
            Long stamp = (long) item.getCreated() * 1000;
            holder.tvDate.setText(dateFormat.format(new Date(stamp)));
            holder.tvTime.setText(timeFormat.format(new Date(stamp)));
            holder.tvAmount.setText(item.getAmount());
            holder.tvAddress.setText(item.getAddress());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class Holder extends RecyclerView.ViewHolder {

            TextView tvDate, tvAmount, tvAddress, tvTime;
            ImageButton btnCopy;

            public Holder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvTime = (TextView) itemView.findViewById(R.id.tvTime);
                tvAmount = (TextView) itemView.findViewById(R.id.tvAmount);
                tvAddress = (TextView) itemView.findViewById(R.id.tvAddress);
                btnCopy = (ImageButton) itemView.findViewById(R.id.btnCopy);
                // Copies the row's address into the address field, not the clipboard, to reuse a
                // previous destination.
                btnCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WithdrawalItem item = data.get(getAdapterPosition());
                        etAddress.setText(item.getAddress());
                    }
                });
            }
        }
    }

    /**
     * OK opens LoginActivity in re-login mode, with the result handled under REQUEST_RE_LOGIN.
     * Cancel records the refusal through DBHelper.setPincodeCanceled. The dialog cannot be
     * dismissed without choosing one of the two.
     */
    private AlertDialog showRequestLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.reloginPlease))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class)
                                .putExtra("mode", LoginActivity.RELOGIN_MODE), REQUEST_RE_LOGIN);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DBHelper.setPincodeCanceled();
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * OK with an empty code only closes the dialog. A non-empty code starts the withdrawal with
     * that code and no password.
     */
    private AlertDialog showRequestVerificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setTitle(getActivity().getString(R.string.Verification_Code))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().length() > 0) {
                            startWithdrawProcess(input.getText().toString(), null);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setView(input);
        builder.setCancelable(false);
        return builder.create();
    }
}
