/*
 * Drives the settings screen through the BleJobBase helpers. One test opens settings from home,
 * switches the unit to Fahrenheit and hands a cancelled result back to home, so the next reading
 * is drawn in the new unit. The other picks a language row and follows the restart intent into a
 * new home whose locale has changed.
 */
package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valbenia.engbird.R;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.engbird.module.settings.SettingsActivity;
import com.valbenia.standin.BleThermometer;

import org.junit.Test;

public class BleAppSettingsJobTest extends BleJobBase {

    @Test
    public void theUnitSwitchChangesTheShownUnit() {
        saveSensor(MAC, "Cellar", 100);
        new BleThermometer("sps", MAC).temp = 25f;
        HomeActivity home = home();
        assertEquals("25.00\u2103", text(card(home, 0), R.id.text_temp));
        home.findViewById(R.id.action_button_setting).performClick();
        Activity settings = next(home);
        settings.findViewById(R.id.segmented_f).performClick();
        settings.finish();
        // Home receives the result for the settings intent, then 1500 ms pass so a fresh reading
        // arrives: 25 °C becomes 25 × 9 / 5 + 32 = 77 °F.
        shadowOf(home).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        BleThermometer.run(1500);
        assertEquals("77.00\u2109", text(card(home, 0), R.id.text_temp));
    }

    @Test
    public void aLanguageChoiceRestartsTheHomeInIt() {
        Activity settings = open(SettingsActivity.class, new Intent());
        assertEquals("1.0", text(settings.getWindow().getDecorView(), R.id.text_version_value));
        settings.findViewById(R.id.row_item_language).performClick();
        Activity languages = next(settings);
        // Row 1 of the language list is the row the assertions below expect to switch the app to
        // German.
        card(languages, 1).findViewById(R.id.view_language_setting_row).performClick();
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent must carry the FLAG_ACTIVITY_CLEAR_TASK bit.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity home = open(HomeActivity.class, restart);
        assertEquals("de", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(settings.getString(R.string.app_setting_language_German),
                text(open(SettingsActivity.class, new Intent()).getWindow().getDecorView(), R.id.text_language_value));
    }
}
