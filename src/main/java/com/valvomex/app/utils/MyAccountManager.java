/*
 * Reads the names of Google accounts on the device behind a GET_ACCOUNTS permission check.
 * getGoogleAccounts reads only when isGetAccountsAllowed passes and otherwise returns an empty
 * list without asking. Callers request the permission separately through askPermissionAccounts and
 * read again after it is granted.
 */
package com.valvomex.app.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MyAccountManager {
    private static final String ACCOUNT_GOOGLE = "com.google";

    /**
     * The result is empty when access is not allowed or reading fails, and never null.
     */
    public static List<String> getGoogleAccounts(Activity context, int requestCode) {
        List<String> accounts = new ArrayList<>();
        if (isGetAccountsAllowed(context)) {
            return getPhoneAccounts(context);
        }
        return accounts;
    }


    public static boolean isGetAccountsAllowed(Activity context) {
        // API 21 and below are treated as allowed without a check.
        if (Build.VERSION.SDK_INT <= 21) {
            return true;
        } else if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the system says a rationale should be shown, nothing is requested, so the caller must
     * explain and ask again; otherwise the answer comes back to the activity's permission callback
     * with requestCode.
     */
    public static void askPermissionAccounts(Activity context, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.GET_ACCOUNTS)) {
            // no request while a rationale is due
        } else {
            ActivityCompat.requestPermissions(context, new String[]{
                            Manifest.permission.GET_ACCOUNTS},
                    requestCode);
        }
    }

    /**
     * Fragment variant, so the result reaches the fragment's own permission callback.
     */
    public static void askPermissionAccounts(Fragment fragment, int requestCode) {
        if (fragment.shouldShowRequestPermissionRationale(
                Manifest.permission.GET_ACCOUNTS)) {
            // no request while a rationale is due
        } else {
            fragment.requestPermissions(new String[]{
                            Manifest.permission.GET_ACCOUNTS},
                    requestCode);
        }
    }

    /**
     * Any exception while reading, such as a SecurityException from a revoked permission, gives an
     * empty list.
     */
    private static List<String> getPhoneAccounts(Activity context) {
        try {
            return getAccounts(AccountManager.get(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Collects the name of each account of type "com.google"; no accounts gives an empty list.
     */
    private static List<String> getAccounts(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType(MyAccountManager.ACCOUNT_GOOGLE);
        List<String> accountsMails = new ArrayList<>();
        for (Account account : accounts) {
            accountsMails.add(account.name);
        }
        return accountsMails;
    }
}
