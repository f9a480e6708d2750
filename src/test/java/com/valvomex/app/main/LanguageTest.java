/*
 * Drives the main screen's language picker and checks that a choice is saved, applied to the
 * default locale and to the activity's configuration, and still shown after recreation. setUp
 * gives each test a logged-in user with English saved. tearDown puts the JVM-wide default locale
 * back to US, because the chosen language changes it for the whole process and would leak into
 * later tests.
 */
package com.valvomex.app.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void setUp() {
        StandIn.reset();
        MainTests.loggedIn();
        DBHelper.setLastScreen(5);
        DBHelper.saveLang("en");
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Depth-first search that returns the first ListView in child order, the view itself included,
     * or null if the subtree has none, so the test does not depend on how deeply the popup nests
     * its list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertLanguage(MainActivityNew activity, String shortName, int flag) {
        assertEquals(shortName, ((TextView) activity.findViewById(R.id.tvLang)).getText().toString());
        ImageView ivLang = activity.findViewById(R.id.ivLang);
        // Robolectric records which resource a drawable was created from, so comparing ids checks
        // the flag without comparing images.
        assertEquals(flag, shadowOf(ivLang.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void choiceIsStoredAppliedAndShown() {
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup();
        MainActivityNew activity = controller.get();
        assertLanguage(activity, "EN", R.drawable.ic_amer);

        activity.findViewById(R.id.lLang).performClick();
        // Idling runs whatever the click queued on the main looper, so the popup exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vDown).getVisibility());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView menu = findList(popup.getContentView());
        assertEquals(6, menu.getAdapter().getCount());
        // Position 1 is the entry the asserts below expect to be Russian.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, menu.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ru", DBHelper.getUserSettings(false).getLangCode());
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        // recreate() builds a new activity instance, so the label and flag must come from the
        // saved setting and not from views changed in place.
        assertLanguage(controller.recreate().get(), "RU", R.drawable.ic_rus);
    }
}
