/*
 * Runs the splash through three starts and checks where each leads: with no stored language and
 * the real launch intent it shows the language picker while its sync fills the database, then
 * opens the map in the chosen language; with a Hungarian default locale it stores "hu" and
 * finishes without asking; with the homepage preference set to "list" it opens the list. Each test
 * writes the preferences the splash reads before starting it.
 */
package com.dalrator.trafikterkep;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalrator.trafikterkep.activity.SplashActivity;
import com.dalrator.trafikterkep.activity.TobaListActivity;
import com.dalrator.trafikterkep.activity.TobaMapActivity;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash deploys the database, syncs, asks the language and opens the home screen. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartAsksLanguageThenOpensMapInChosenLanguage() throws Exception {
        // Cleared so the run counts as a first start with no language chosen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("language").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = start(SplashActivity.class, launch);
        View choice = splash.findViewById(R.id.ll_select_lang);
        assertTrue(settle(() -> choice.getVisibility() == View.VISIBLE, 10000));
        // the sync started by the splash stores the service's shops
        assertTrue(settle(() -> Database.getDatabase(app).tobaById(1) != null, 10000));

        view(splash, "btn_magyar").performClick();
        // follow gives the activity the splash started; the cast fails if the button led anywhere
        // but the map.
        TobaMapActivity map = (TobaMapActivity) follow(splash);
        assertEquals("hu", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        // The Hungarian text of menu_search shows the new activity's resources use the chosen
        // language, not the test's default locale.
        assertEquals("Keresés", map.getString(R.string.menu_search));
    }

    @Test
    public void hungarianSystemLocaleOpensHomeWithoutAsking() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("language").commit();
        Locale system = Locale.getDefault();
        // The previous default is put back in the finally block so later tests in the same JVM do
        // not start in Hungarian.
        Locale.setDefault(new Locale("hu"));
        try {
            SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(settle(() -> splash.isFinishing(), 10000));
            assertTrue(follow(splash) instanceof TobaMapActivity);
            assertEquals("hu", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        } finally {
            Locale.setDefault(system);
        }
    }

    @Test
    public void listHomepageSettingOpensList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("homepage", "list").commit();
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(settle(() -> splash.isFinishing(), 10000));
        assertTrue(follow(splash) instanceof TobaListActivity);
    }
}
