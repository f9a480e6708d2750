/*
 * Shows the start screen and, when a saved login exists, sends the user straight on to
 * MainActivityNew. onCreate loads the layout, turns notifications off if the stored settings say
 * so, and notes whether the launch came from a push with click_action "OPEN_DASH". It shows the
 * banner unless DBHelper records it as closed, and re-hashes the stored token before reading the
 * login. If a login is stored, openActivity starts the dashboard in a fresh task and finishes this
 * screen. Otherwise the login and sign-up buttons open LoginActivity in the matching mode, and
 * this screen stays underneath it.
 */
package com.valvomex.app.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.models.CurrencyModel;
import com.valvomex.app.models.UserSettings;

/**
 * Активити для отображения приветствия и предложение залогиниться
 */
public class WelcomeActivity extends BaseActivity {

    private RelativeLayout rlBannerLayout;
    private ImageView ivBanner, ivClose;
    /**
     * Set once in onCreate and passed as the "push" extra by both openActivity overloads.
     */
    private boolean fromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!"https://rest.coinpool.example".contains("coinpool"))
            Toast.makeText(this, "Used stage server!", Toast.LENGTH_SHORT).show();

        setContentView(R.layout.welcome);

        FirebaseInstanceId.getInstance().getToken();

        // Reads the stored settings without passing true; whatever disableNotifications does runs
        // on every launch while notifications are off in the settings.
        if (!DBHelper.getUserSettings(false).isUseNotific())
            disableNotifications();

        // The null check is needed because the extras are read in order; when the extra is
        // missing, the flag stays false.
        if (getIntent() != null
                && getIntent().hasExtra("click_action")
                && getIntent().getStringExtra("click_action").equals("OPEN_DASH"))
            fromPush = true;

        Log.d("MIINE2", "start welcome");

        TextView welcomeText = (TextView) findViewById(R.id.welcomeText);
        Typeface styleFont = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        welcomeText.setTypeface(styleFont);

        CurrencyModel.instance.reset();

        // Banner setup
        ivBanner = (ImageView) findViewById(R.id.ivBanner);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        rlBannerLayout = (RelativeLayout) findViewById(R.id.rlBannerLayout);
        // The banner starts hidden and transparent, and the next two lines restore it only when it
        // has not been closed before.
        rlBannerLayout.setVisibility(View.GONE);
        rlBannerLayout.setAlpha(0f);
        rlBannerLayout.setVisibility(DBHelper.isBannerClosed() ? View.GONE : View.VISIBLE);
        rlBannerLayout.setAlpha(DBHelper.isBannerClosed() ? 0f : 1f);

        //В этом блоке делаем редирект на дашборд, если пользователь залогинен и токен безопасен
        if (DBHelper.getTokenEnc().isEmpty()) {
            //если токен пустой, перехешировать его
            DBHelper.setTokenEnc();
            //удалить не безопасный токен
            DBHelper.deleteUnsafeToken();
        }

        // Settings are read only after the token step above, so the login check sees any change it
        // made.
        UserSettings us = DBHelper.getUserSettings(false);
        // Login and token are both present: open the dashboard with no "mining" extra. Login only:
        // open it with mining set to true. With no login, this screen stays open.
        if (!us.getLogin().isEmpty() && !us.getToken().isEmpty()) {
            openActivity(MainActivityNew.class);
        } else if (!us.getLogin().isEmpty()) {
            openActivity(MainActivityNew.class, true);
        }

        // The empty listener makes the banner clickable, so taps on its background are used up and
        // never reach the views behind it.
        rlBannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Closing reports the event, hides the banner now, and saves the closed flag so later
        // launches keep it hidden.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //закрываем здесь
                sendCloseBannerEvent();
                rlBannerLayout.setVisibility(View.GONE);
                DBHelper.setBannerClosed();
            }
        });
        //обработка по картинке окна Banner
        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //и здесь закрываем
                sendOpenBannerEvent();
                DBHelper.setBannerClosed();
                openBannerUrl(rlBannerLayout);
            }
        });

        ((TextView)findViewById(R.id.tvSignUp)).setText(getText(R.string.singUp));

        //Если пользователь не залогинен, то просто отображаем стартовое окно
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginButton();
            }
        });
        findViewById(R.id.tvSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignUpButton();
            }
        });
    }

    /**
     * The clear-task flags leave the new activity as the only one in its task, so Back cannot
     * return here; finish() also ends this instance right away.
     */
    private void openActivity(Class clazz) {
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("push", fromPush);

        startActivity(intent);

        finish(); ////закрываем активити, прыжок на MainActivityNew
    }

    /**
     * Same as the overload above, plus a "mining" extra for the activity being opened.
     */
    private void openActivity(Class clazz, boolean mining) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("mining", mining);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("push", fromPush);

        startActivity(intent);

        finish(); ////закрываем активити, прыжок на MainActivityNew
    }

    /**
     * Does not call finish(), so Back from LoginActivity returns to this screen.
     */
    public void onLoginButton() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("mode", LoginActivity.LOGIN_MODE);
        startActivity(intent);
    }

    public void onSignUpButton() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("mode", LoginActivity.SIGN_UP_MODE);
        startActivity(intent);
    }
}
