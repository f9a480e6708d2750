/*
 * Base fragment that the other screens extend. It turns on the options menu for every subclass,
 * posts runnables to the main thread only while the fragment is attached, hides the soft keyboard,
 * and copies text to the clipboard with a short toast.
 */
package com.valvomex.app.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseFragment extends Fragment {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning this on makes onPrepareOptionsMenu run in subclasses, which is where they clear
        // the menu.
        setHasOptionsMenu(true);
    }

    /**
     * If the fragment is not attached, the runnable is dropped rather than run, so callers need no
     * isAdded check of their own.
     */
    public synchronized void runFromMainThread(Runnable runnable) {
        if (isAdded()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void copyText(String message, String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text; the user only sees the toast message.
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
