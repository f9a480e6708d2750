/*
 * Settings screen opened from the drawer's last row: change the PIN, keep the screen on, turn
 * notifications on or off, see the app version, and log out. Each switch stores its value
 * through DBHelper; MainActivityNew (keep screen on) and WelcomeActivity (notifications) act on it.
 */
package com.valvomex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.models.UserSettings;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.itemSettings);

        UserSettings settings = DBHelper.getUserSettings(false);

        SwitchCompat swKeepScreen = findViewById(R.id.swKeepScreen);
        swKeepScreen.setChecked(DBHelper.isKeepScreen());
        swKeepScreen.setOnCheckedChangeListener((button, checked) -> DBHelper.setKeepScreen(checked));

        SwitchCompat swNotifications = findViewById(R.id.swNotifications);
        swNotifications.setChecked(settings.isUseNotific());
        swNotifications.setOnCheckedChangeListener((button, checked) -> DBHelper.setUseNotific(checked));

        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(getString(R.string.settingsVersion, getCurrentVersion()));

        findViewById(R.id.tvChangePin).setOnClickListener(v ->
                startActivity(new Intent(this, AuthenticationActivity.class).putExtra("data", AuthenticationActivity.MODE_NEW_PASS)));
        findViewById(R.id.btnLogout).setOnClickListener(v -> logoutNoToast());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
