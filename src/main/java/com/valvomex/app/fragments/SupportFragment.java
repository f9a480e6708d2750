/*
 * Runs a support form in which a name, email, subject and description are entered and sent to the
 * server. A validation stream built from three text watchers enables the Go button only while the
 * email, name and description checks all pass. The subject is never checked. Pressing Go shows a
 * loader and posts the form through ServerApi on an io thread, with the result handled on the main
 * thread. An "ok" reply swaps the form for a confirmation panel, and Back swaps it back. If the
 * accounts permission is granted, a popup lists the device's Google accounts so one can fill the
 * email field. buttonSpace is measured on the first layout and then used by the focus scrolling,
 * and the pending send is disposed in onPause.
 */
package com.valvomex.app.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.models.BaseResponse;
import com.valvomex.app.models.SupportMessage;
import com.valvomex.app.utils.MyAccountManager;
import com.valvomex.app.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class SupportFragment extends BaseFragment{

    /**
     * The same request code goes to askPermissionAccounts and getGoogleAccounts, and
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_GET_ACCOUNTS = 112;

    private EditText etName, etEmail, etSubj, etDesc;
    private Button btnGo, btnBack;
    /**
     * This is assigned only in initMailsPopup, which is also the only place llPopup becomes
     * visible, so the click listener that shows it is reachable only after it exists.
     */
    private PopupMenu menu;
    /**
     * Holds the pending send so that onPause can dispose it.
     */
    private Disposable subscription;

    private RelativeLayout rlLoading;
    private RelativeLayout rlContent2;

    private LinearLayout llPopup;
    private ImageView ivArrow;
    private ScrollView sv;
    /**
     * This is the vertical space taken by the Go button, its height plus its top and bottom
     * margins, and it is set by setSVOffset.
     */
    private int buttonSpace = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initView must run first, because setSVOffset and initValidation read the views it
        // assigns to fields.
        initView(view);
        setSVOffset();
        initValidation();
        showLoading(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every item is removed from the options menu whenever this fragment prepares it.
        menu.clear();
    }

    private void setSVOffset() {
        btnGo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the margins are set once. Otherwise
                // setLayoutParams below would request a new layout and trigger this listener again
                // on every pass.
                btnGo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) btnGo.getLayoutParams();
                // buttonSpace stays 0 until this first layout. Any focus scroll before then uses the raw
                // field position.
                buttonSpace = buttonParams.topMargin + buttonParams.bottomMargin + btnGo.getHeight();
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) rlContent2.getLayoutParams();
                // The bottom margin is twice the button block, so the sent-confirmation content
                // stays clear of the button area. For example, margins of 16 and 16 with a 48 px
                // button give buttonSpace = 80 and a bottom margin of 160.
                contentParams.setMargins(contentParams.leftMargin, contentParams.topMargin, contentParams.rightMargin, buttonSpace * 2);
                rlContent2.setLayoutParams(contentParams);
            }
        });
    }

    private void initValidation() {
        // Each stream emits a validity flag as its field's text changes. The subject field has no
        // stream, so it may be left empty.
        Observable<Boolean> emailObs = RxUtils.getEmailObs(RxUtils.getTextWatcherObs(etEmail));
        Observable<Boolean> nameObs = RxUtils.getTextFieldObs(RxUtils.getTextWatcherObs(etName), 1);
        Observable<Boolean> descObs = RxUtils.getTextFieldObs(RxUtils.getTextWatcherObs(etDesc), 1);

        // combineLatest emits only after all three sources have emitted once, then again on every
        // change. For example, a valid email and name with an invalid description gives false, and
        // the button stays disabled.
        Observable.combineLatest(emailObs, nameObs, descObs, new Function3<Boolean, Boolean, Boolean, Boolean>() {
            @Override
            public Boolean apply(@NonNull Boolean emailValid, @NonNull Boolean nameValid, @NonNull Boolean descValid) throws Exception {
                return emailValid && nameValid && descValid;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean formValid) throws Exception {
                enableSendSupport(formValid);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
        clearFields();
    }

    private void enableSendSupport(boolean isEnabled) {
        // A disabled button is drawn at 40% opacity, so it still shows but looks inactive.
        btnGo.setAlpha(isEnabled ? 1f : 0.4f);
        btnGo.setEnabled(isEnabled);
    }

    private void initView(View view) {
        btnGo = view.findViewById(R.id.btnGo);
        btnBack = view.findViewById(R.id.btnBack);
        rlLoading = view.findViewById(R.id.rlLoading);
        rlContent2 = view.findViewById(R.id.rlContent2);
        llPopup = view.findViewById(R.id.llPopup);
        ivArrow = view.findViewById(R.id.ivArrow);
        sv = view.findViewById(R.id.sv);

        // The form starts with the confirmation panel and the Back button hidden, and
        // showSentContent toggles both against the form.
        rlContent2.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);

        etName = view.findViewById(R.id.etName);
        etEmail = view.findViewById(R.id.etEmail);
        etSubj = view.findViewById(R.id.etSubj);
        etDesc = view.findViewById(R.id.etDesc);

        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvEmail = view.findViewById(R.id.tvEmail);
        TextView tvDesc = view.findViewById(R.id.tvDesc);
        TextView tvInd = view.findViewById(R.id.tvInd);

        // The three required-field labels colour their last character, and tvInd colours its
        // first, through getColoredSpan.
        tvName.setText(getColoredSpan(getContext().getText(R.string.supportName), true));
        tvEmail.setText(getColoredSpan(getContext().getText(R.string.supportEmail), true));
        tvDesc.setText(getColoredSpan(getContext().getText(R.string.supportDesc), true));
        tvInd.setText(getColoredSpan(getContext().getText(R.string.supportIndicates), false));

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden and the loader shown before the network call starts, and
                // the loader stays up until onNext or onError hides it.
                hideSoftKeyboard(view);
                showLoading(true);
                sendSupportMessage();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only swaps the panels back, since onNext has already emptied the fields.
                showSentContent(false);
            }
        });

        etSubj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    // This scrolls so the field sits buttonSpace pixels below the top of the ScrollView's
                    // content. The same offset is used for email and description.
                    sv.scrollTo(0,(int)etSubj.getY() - buttonSpace);
                }
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    sv.scrollTo(0,(int)etEmail.getY() - buttonSpace);
                }
            }
        });

        etDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    sv.scrollTo(0,(int)etDesc.getY() - buttonSpace);
                }
            }
        });

        llPopup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llPopup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The email field's right padding grows by llPopup's width as measured on the
                // first layout. For example, a padding of 8 px and a width of 40 px give 48 px.
                etEmail.setPadding(etEmail.getPaddingLeft(),etEmail.getPaddingTop(), etEmail.getPaddingRight() + llPopup.getWidth(), etEmail.getPaddingBottom());
            }
        });

        llPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.show();
                // The arrow is flipped while the popup is open, and the dismiss listener turns it
                // back to 0.
                ivArrow.setRotation(180);

            }
        });
        llPopup.setVisibility(View.GONE);
        // With the permission already granted, the accounts load now. Otherwise a request is made,
        // and onRequestPermissionsResult repeats the same loading once the user answers.
        if(MyAccountManager.isGetAccountsAllowed(getActivity())) {
            List<String> list = MyAccountManager.getGoogleAccounts(getActivity(), REQUEST_GET_ACCOUNTS);
            if (list.isEmpty()) {
                llPopup.setVisibility(View.GONE);
            } else {
                initMailsPopup(list);
            }
        }else{
            MyAccountManager.askPermissionAccounts(this, REQUEST_GET_ACCOUNTS);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        if (requestCode == REQUEST_GET_ACCOUNTS) {
            // An empty grantResults array, as with a cancelled request, is treated the same as a
            // denial, and the picker stays hidden.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                List<String> list = MyAccountManager.getGoogleAccounts(getActivity(), REQUEST_GET_ACCOUNTS);
                if (list.isEmpty()) {
                    llPopup.setVisibility(View.GONE);
                } else {
                    initMailsPopup(list);
                }
            } else {
                llPopup.setVisibility(View.GONE);
            }
        }
    }

    private void initMailsPopup(List<String> list) {
        llPopup.setVisibility(View.VISIBLE);
        // The themed wrapper gives the popup the popupMenuStyle look, and the popup is anchored to
        // the arrow icon.
        Context context = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
        menu = new PopupMenu(context,ivArrow);
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                ivArrow.setRotation(0);
            }
        });
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Choosing an account fills the email field and moves focus to the subject, whose
                // focus listener then scrolls the form.
                etEmail.setText(menuItem.getTitle());
                etSubj.requestFocus();
                return false;
            }
        });
        // Each account string becomes one menu item titled with it, in list order.
        for (String s : list) {
            menu.getMenu().add(s);
        }
    }

    private void clearFields() {
        etDesc.setText("");
        etEmail.setText("");
        etSubj.setText("");
        etName.setText("");
    }

    private void sendSupportMessage() {
        // The field text is read inside the callable, so it is read on the io thread at the moment
        // the request runs, not when Go was pressed.
        subscription = Observable.fromCallable(new Callable<BaseResponse>() {
            @Override
            public BaseResponse call() throws Exception {
                return ServerApi.sendSupportMessage(new SupportMessage(etName.getText().toString(), etEmail.getText().toString(),
                        etSubj.getText().toString(), etDesc.getText().toString()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<BaseResponse>() {
            @Override
            public void onNext(@NonNull BaseResponse baseResponse) {
                // The fields are cleared after any reply. The confirmation appears only when the
                // status equals "ok" ignoring case, so "OK" matches. Any other status leaves the
                // emptied form showing, with no message.
                clearFields();
                if (baseResponse.getStatus().toLowerCase().equals("ok"))
                    showSentContent(true);
                showLoading(false);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                e.printStackTrace();
                showLoading(false);
                // On failure the entered text is kept, so after the short toast the user can press
                // Go again.
                Toast.makeText(getContext(), getContext().getString(R.string.supportError),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels an in-flight send, so neither the result nor the error toast
        // is delivered, and the form is left without its loader, to be sent again.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        showLoading(false);
    }

    // Colours the last character when isAll is true, otherwise the first one.
    private SpannableString getColoredSpan(CharSequence text, boolean isAll) {
        // The text must not be empty. For a 5-character label, isAll gives a span from 4 to 5, and
        // otherwise the span runs from 0 to 1.
        int start = isAll ? text.length() - 1 : 0;
        int end = isAll ? text.length() : 1;

        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorNew));
        spannableString.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void showLoading(boolean isShow) {
        // The loader overlay is shown only while a send is pending.
        rlLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void showSentContent(boolean isShow) {
        // Exactly one pair is visible at a time: either the scrolling form with Go, or the
        // confirmation panel with Back.
        rlContent2.setVisibility(isShow ? View.VISIBLE : View.GONE);
        sv.setVisibility(isShow ? View.GONE : View.VISIBLE);
        btnGo.setVisibility(isShow ? View.GONE : View.VISIBLE);
        btnBack.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

}
