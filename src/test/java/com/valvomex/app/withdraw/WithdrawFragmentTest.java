/*
 * Checks the withdraw form in HistoryActivity end to end against the server: balance and fee
 * display, fee and amount math, PIN and two-factor checks, errors from the server and the
 * log-in-again path. Each test signs in, opens the activity with given balances and waits for
 * loading to end before using the withdraw fragment. tapSend fills the amount and address and taps
 * Send once the button is enabled. sendWithPin then answers the PIN screen, and sendWithReLogin
 * answers the dialog and returns the request for the log-in screen. Results are checked on screen
 * and again through ServerApi.
 */
package com.valvomex.app.withdraw;

import static com.valvomex.app.withdraw.WithdrawTestSupport.TOKEN;
import static com.valvomex.app.withdraw.WithdrawTestSupport.fragment;
import static com.valvomex.app.withdraw.WithdrawTestSupport.openHistory;
import static com.valvomex.app.withdraw.WithdrawTestSupport.signIn;
import static com.valvomex.app.withdraw.WithdrawTestSupport.view;
import static com.valvomex.app.withdraw.WithdrawTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.activities.AuthenticationActivity;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.activities.LoginActivity;
import com.valvomex.app.dashboard.Board;
import com.valvomex.app.models.WithdrawalItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WithdrawFragmentTest {

    /**
     * Every send in this class goes to this one address.
     */
    private static final String ADDRESS = "4AdUndXHHZ6cfufTMvppY6JwXNouMBzSkbLYfpAV5Usx3skxNgYeYTRj5UzqtReoS44qo9mtmXCqY45DJ852K5Jv2684Rge";

    private HistoryActivity activity;
    private Fragment withdraw;

    @Before
    public void setUp() {
        signIn(7);
    }

    /**
     * The shorter overload also waits for llLast, the list of recent withdrawals, to be visible.
     */
    private void open(boolean emailVerif, String balance) {
        open(false, emailVerif, "mro=" + balance);
        waitUntil(() -> view(withdraw, R.id.llLast).getVisibility() == View.VISIBLE);
    }

    /**
     * Waits only until the loader is hidden, so the form and balance are ready.
     */
    private void open(boolean totp, boolean emailVerif, String balance) {
        activity = openHistory(totp, emailVerif, balance);
        withdraw = fragment(activity, "withdraw");
        waitUntil(() -> view(withdraw, R.id.rlLoading).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) view(withdraw, id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(withdraw, id)).setText(value);
    }

    /** Fills the form and taps Send. */
    private void tapSend(String amount) {
        type(R.id.etSend, amount);
        type(R.id.etAddress, ADDRESS);
        // Send turns on only after the typed values pass validation, so the test waits for that
        // instead of tapping at once.
        waitUntil(() -> view(withdraw, R.id.btnGo).isEnabled());
        view(withdraw, R.id.btnGo).performClick();
    }

    /** Fills the form, taps Send and confirms the PIN. */
    private void sendWithPin(String amount) {
        tapSend(amount);
        // Tapping Send with a PIN set starts AuthenticationActivity for a result.
        ShadowActivity.IntentForResult pin = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.class.getName(), pin.intent.getComponent().getClassName());
        // The PIN screen is started with 3 under "data".
        assertEquals(3, pin.intent.getIntExtra("data", 0));
        // Answering RESULT_OK with "data" true stands for an accepted PIN.
        shadowOf(activity).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("data", true));
    }

    /** Fills the form, taps Send and agrees to log in again; gives the log-in screen's request. */
    private ShadowActivity.IntentForResult sendWithReLogin(String amount) {
        tapSend(amount);
        // The tests that take this path set no PIN; Send shows a dialog whose positive button
        // leads to logging in again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The log-in screen is started with "mode" 3.
        assertEquals(3, login.intent.getIntExtra("mode", 0));
        return login;
    }

    @Test
    public void withdrawalAfterThePinIsRecordedAndTheNewBalanceShown() {
        // The PIN is stored up front so Send goes through the PIN screen instead of the log-in
        // dialog.
        DBHelper.setPincode(new int[]{1, 2, 3, 4});
        open(true, "1.25");
        assertEquals("1.25", text(R.id.tvBalance));
        assertEquals("0.0001", text(R.id.etFee));
        assertEquals(2, ((RecyclerView) view(withdraw, R.id.recycler)).getAdapter().getItemCount());
        // Two recent withdrawals are listed, and Send is off while the form is empty.
        assertFalse(view(withdraw, R.id.btnGo).isEnabled());

        ((CompoundButton) view(withdraw, R.id.bExclude)).setChecked(true);
        // bExclude is checked first, so the 0.0001 fee is added on top of the 0.5 instead of being
        // taken from it.
        sendWithPin("0.5");
        waitUntil(() -> view(withdraw, R.id.rlDone).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(withdraw, R.id.rlDone).getVisibility());
        // The new balance is 1.25 - 0.5 - 0.0001 = 0.7499.
        assertEquals("0.7499", text(R.id.tvBalance));

        List<WithdrawalItem> history = ServerApi.getWithdrawalHistory("mro", TOKEN).getList();
        // The new withdrawal comes first in the history, which grows from 2 to 3 entries.
        assertEquals(3, history.size());
        assertEquals(WithdrawalItem.STATUS.UNCONFIRMED, history.get(0).getOpStatus());
        assertEquals("0.5", history.get(0).getAmount());
        assertEquals(ADDRESS, history.get(0).getAddress());
    }

    @Test
    public void withdrawalTakesTheFeeTheUserRaised() {
        DBHelper.setPincode(new int[]{1, 2, 3, 4});
        // Last coin 6 is Bytecoin, whose default fee shows as "1.0".
        DBHelper.setLastSelectedCoin(6);
        open(false, true, "bcn=350");
        assertEquals("1.0", text(R.id.etFee));
        type(R.id.etFee, "2");
        type(R.id.etSend, "150");
        // With the fee raised to 2, sending 150 gives 150 - 2 = 148 received.
        assertEquals("148.0", text(R.id.etGet));
        sendWithPin("150");
        waitUntil(() -> view(withdraw, R.id.rlDone).getVisibility() == View.VISIBLE);
        WithdrawalItem sent = ServerApi.getWithdrawalHistory("bcn", TOKEN).getList().get(0);
        // The server records the raised fee of 2 and an amount of 148.
        assertEquals("2", sent.getFee());
        assertEquals("148", sent.getAmount());
    }

    @Test
    public void amountReceivedLeavesOutTheFeeOnlyWhenItIsIncluded() {
        open(true, "1.25");
        type(R.id.etSend, "0.5");
        // By default the fee comes out of the amount sent: 0.5 - 0.0001 = 0.4999.
        assertEquals("0.4999", text(R.id.etGet));
        ((CompoundButton) view(withdraw, R.id.bExclude)).setChecked(true);
        // Checking bExclude puts the fee on top, so the full 0.5 is received; bInclude goes back
        // to 0.4999.
        assertEquals("0.5", text(R.id.etGet));
        ((CompoundButton) view(withdraw, R.id.bInclude)).setChecked(true);
        assertEquals("0.4999", text(R.id.etGet));
    }

    @Test
    public void balanceBelowTheMinimumShowsTheMinimumInsteadOfTheForm() {
        // A balance of 0.01 is below the 0.05 minimum, so the form is hidden and the minimum text
        // is shown.
        open(true, "0.01");
        assertEquals(View.VISIBLE, view(withdraw, R.id.rlEmpty).getVisibility());
        assertEquals(View.GONE, view(withdraw, R.id.lMain).getVisibility());
        assertTrue(text(R.id.tvMinText).endsWith("0.05 XMR"));
    }

    @Test
    public void refusedWithdrawalShowsTheServersMessage() {
        DBHelper.setPincode(new int[]{1, 2, 3, 4});
        open(true, "1.25");
        sendWithPin("5");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The request for 5 is more than the 1.25 balance; the toast shows the server's message
        // word for word.
        assertEquals("Insufficient funds: the balance is 1.25 XMR", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(withdraw, R.id.rlDone).getVisibility());
        // Nothing was added: the history still holds its two starting entries.
        assertEquals(2, ServerApi.getWithdrawalHistory("mro", TOKEN).getList().size());
    }

    @Test
    public void moneroClassicReachesItsWalletWhichIsDown() throws Exception {
        DBHelper.setPincode(new int[]{1, 2, 3, 4});
        // Last coin 8 shows up on screen as "xmc".
        DBHelper.setLastSelectedCoin(8);
        open(false, true, "xmo=2");
        assertEquals("xmc", text(R.id.tvName));
        sendWithPin("1");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The XMC wallet is not available, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(withdraw, R.id.rlDone).getVisibility());
        // The xmc balance stays at 2, so nothing was taken.
        assertEquals(2, ServerApi.getJson("/api/2.3/user/balance", TOKEN).getDouble("xmc"), 0);
    }

    @Test
    public void wrongTwoFactorCodeIsRefused() {
        // These credentials belong to an account with two-factor sign-in, so a code dialog appears
        // after the PIN.
        DBHelper.saveUserCredentials("tok-totp-3", "totp@example.com");
        DBHelper.setPincode(new int[]{1, 2, 3, 4});
        open(true, true, "mro=1");
        sendWithPin("0.5");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code is typed into the first child of the dialog's custom view container.
        EditText code = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        code.setText("135790");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        // No withdrawal is recorded for that account.
        assertEquals(0, ServerApi.getWithdrawalHistory("mro", "tok-totp-3").getList().size());
    }

    @Test
    public void withoutVerificationTheUserLogsInAgainAndThePasswordIsSent() {
        // With emailVerif false and no PIN, Send goes through the log-in-again dialog.
        open(false, "1.25");
        ShadowActivity.IntentForResult login = sendWithReLogin("0.2");
        // The log-in result carries "data" true and the password under "pass", which the fragment
        // then sends along with the withdrawal.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", true).putExtra("pass", "Mining-Pass1"));
        waitUntil(() -> view(withdraw, R.id.rlDone).getVisibility() == View.VISIBLE);
        // The balance drops by the 0.2 sent: 1.25 - 0.2 = 1.05.
        assertEquals("1.05", text(R.id.tvBalance));
    }

    @Test
    public void signedUpUserWithdrawsAfterLoggingInAgain() throws Exception {
        String email = "quarry@example.net";
        // A new account is created on the server first, and its token and e-mail are stored as the
        // current user.
        String token = ServerApi.loginOrRegister(email, "Quarry-Pick-77", "", false, null, -1, "", -1).token;
        DBHelper.saveUserCredentials(token, email);
        DBHelper.setLastLogin(email);
        // The board gets an entry with this e-mail and an mro balance of 1.
        Board.push("{\"email\":\"" + email + "\",\"balance\":{\"mro\":1}}");
        open(false, true, "mro=1");
        ShadowActivity.IntentForResult request = sendWithReLogin("0.2");
        // Here the real LoginActivity is built from the request and used, instead of a made-up
        // result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("Quarry-Pick-77");
        login.findViewById(R.id.btnGo).performClick();
        waitUntil(login::isFinishing);
        // The log-in screen's own result code and intent are delivered back to the history
        // activity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitUntil(() -> view(withdraw, R.id.rlDone).getVisibility() == View.VISIBLE);
        // After logging in again the withdrawal goes through: 1 - 0.2 = 0.8.
        assertEquals("0.8", text(R.id.tvBalance));
    }
}
