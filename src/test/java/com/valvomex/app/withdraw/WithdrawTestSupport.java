package com.valvomex.app.withdraw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valvomex.app.DBHelper;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.models.BoardCurrencyItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Shared steps of the withdraw area's tests: the signed-in user and the history screen. */
final class WithdrawTestSupport {

    static final String TOKEN = "tok-miner-1";

    private WithdrawTestSupport() {
    }

    /** Fresh stand-in state, signed in as the seeded miner, with the given coin index stored. */
    static void signIn(int selectedCoin) {
        StandIn.reset();
        DBHelper.saveUserCredentials(TOKEN, "miner@example.com");
        DBHelper.setLastSelectedCoin(selectedCoin);
    }

    /** The dashboard's extras: one balance entry per "name=balance" pair. */
    static HistoryActivity openHistory(boolean totp, boolean emailVerif, String... balances) {
        ArrayList<BoardCurrencyItem> list = new ArrayList<>();
        for (String b : balances) {
            BoardCurrencyItem item = new BoardCurrencyItem(b.split("=")[0]);
            item.setAccountBalance(b.split("=")[1]);
            list.add(item);
        }
        Intent intent = new Intent().putExtra("data", list).putExtra("totp", totp)
                .putExtra("emailVerif", emailVerif).putExtra("verified", false);
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class,
                intent.setClassName("com.valvomex.app", HistoryActivity.class.getName())).setup();
        return controller.get();
    }

    /** The intent as another activity receives it: through a Parcel, its extras copied. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static Fragment fragment(HistoryActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Fragment fragment, int id) {
        return (T) fragment.getView().findViewById(id);
    }

    /** Runs the main looper (delayed posts included) until the condition holds or 15 s pass. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
