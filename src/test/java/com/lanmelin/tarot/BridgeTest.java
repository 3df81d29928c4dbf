/*
 * Drives the local bridge methods through AppTest.bridge(): language choice, encrypted local
 * documents, clearing the device, reveal feedback and the update offer. The update tests set the
 * system property lanmelin.update.version to the version the check should find. The @After hook
 * clears that property so one test's offer cannot reach the next. Shown dialogs are read from
 * ShadowAlertDialog's latest dialog, so each assertion sees what the most recent check put up.
 */
package com.lanmelin.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.ToneGenerator;
import android.view.HapticFeedbackConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

public class BridgeTest extends AppTest {
    /**
     * A system property outlives the test, unlike Robolectric's per-test application, so it must
     * be cleared after every test, failures included.
     */
    @After public void noUpdate() {
        System.clearProperty("lanmelin.update.version");
    }

    @Test public void aChosenLanguageReachesTheSystemTheServiceAndTheDialogs() throws Exception {
        launch();
        // appLocale answers with a JSON string; on a fresh launch the selection is "auto" and only
        // en and es are offered.
        JSONObject state = new JSONObject((String) bridge("appLocale"));
        assertEquals("auto", state.getString("selection"));
        assertEquals("[\"en\",\"es\"]", state.getJSONArray("available").toString());
        // The upper-case "ES" is accepted, since the following checks expect lower-case "es" both
        // from the bridge and in LocaleManager's application locales.
        bridge("setAppLocale", "ES", "es");
        assertEquals("es", bridge("preferredLanguage"));
        assertEquals("es", activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        System.setProperty("lanmelin.update.version", "2");
        bridge("checkUpdate", 2, "", false);
        idle(0);
        // The Spanish title shows that the language chosen above reaches dialogs built after the
        // change.
        assertEquals("Actualización disponible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Replaying a configuration change makes the activity report the locale to the page, with
        // "selected":"es" in the payload.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(scripts("window.lanmelinAppLocaleChanged?.(").get(0).contains("\"selected\":\"es\""));
    }

    @Test public void onlyOfferedLanguagesTakeEffect() throws Exception {
        launch();
        bridge("setAppLocale", "es", "es");
        // "EN" is accepted case-insensitively and "xx" is dropped, so the preferred language
        // becomes en while the system's application locale list is expected to stay empty.
        bridge("setAppLocales", "[\"EN\",\"xx\"]");
        assertEquals("en", bridge("preferredLanguage"));
        assertEquals("", activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        // A list holding only unoffered tags is expected to change nothing. The test then expects
        // es after the [en, es] list, no change from the unoffered fr, and en again after auto.
        bridge("setAppLocales", "[\"xx\"]");
        bridge("setAppLocales", "[\"en\",\"es\"]");
        assertEquals("es", bridge("preferredLanguage"));
        bridge("setAppLocale", "fr", "fr");
        assertEquals("es", bridge("preferredLanguage"));
        bridge("setAppLocale", "auto", "auto");
        assertEquals("en", bridge("preferredLanguage"));
    }

    @Test public void localDocumentsAreKeptEncrypted() throws Exception {
        launch();
        assertTrue((Boolean) bridge("localWrite", "dream.journal", "{\"night\":\"a silver owl\"}"));
        assertEquals("{\"night\":\"a silver owl\"}", bridge("localRead", "dream.journal"));
        // The database file is opened directly to check that the stored blob does not hold the
        // plaintext; ISO-8859-1 maps each byte to one char, so the search cannot trip on invalid
        // UTF-8.
        File file = new File(activity.getNoBackupFilesDir(), "lanmelin-private.db");
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor rows = database.rawQuery("SELECT ciphertext FROM documents WHERE name = ?",
                     new String[] {"dream.journal"})) {
            assertTrue(rows.moveToFirst());
            assertFalse(new String(rows.getBlob(0), StandardCharsets.ISO_8859_1).contains("silver owl"));
        }
    }

    @Test public void onlyNamedSingleJsonValuesAreStored() throws Exception {
        launch();
        // Each of these is refused: text after the value, a truncated value, a name starting with
        // a digit, and a null document. None of them leaves a "notes" entry, and a name with a
        // space reads back as null.
        assertFalse((Boolean) bridge("localWrite", "notes", "{\"a\":1} x"));
        assertFalse((Boolean) bridge("localWrite", "notes", "{\"a\":"));
        assertFalse((Boolean) bridge("localWrite", "1notes", "1"));
        assertFalse((Boolean) bridge("localWrite", "notes", null));
        assertNull(bridge("localRead", "notes"));
        assertNull(bridge("localRead", "bad name"));
        // Whitespace around a valid value is allowed, and the text comes back exactly as written,
        // spaces included.
        assertTrue((Boolean) bridge("localWrite", "notes", " \"plain\" "));
        assertEquals(" \"plain\" ", bridge("localRead", "notes"));
    }

    @Test public void clearingTheDeviceResetsStorageReminderAndLanguage() throws Exception {
        launch();
        // The permission is granted up front so setReminder switches on at once instead of asking
        // first, as it does in LinkTest.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge("localWrite", "notes", "[1,2]");
        bridge("setReminder", true, "09:00");
        bridge("setAppLocale", "es", "es");
        assertTrue((Boolean) bridge("reminderEnabled"));
        assertTrue((Boolean) bridge("localClear"));
        assertNull(bridge("localRead", "notes"));
        assertFalse((Boolean) bridge("reminderEnabled"));
        assertEquals("en", bridge("preferredLanguage"));
        // A write after localClear must succeed, so clearing leaves storage usable.
        assertTrue((Boolean) bridge("localWrite", "notes", "[3]"));
    }

    @Test public void revealTapsAndSounds() throws Exception {
        launch();
        // With both flags false no tone plays; with both true the test expects a keyboard-tap
        // haptic on the WebView and a beep tone.
        bridge("reveal", false, false);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        bridge("reveal", true, true);
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(web()).lastHapticFeedbackPerformed());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test public void anOfferedUpdateCanBePutOffForADay() throws Exception {
        launch();
        // No dialog appears when the property is unset, and none when the check passes 1 while the
        // property is 5. A dialog appears only once both values are 5, and then it carries the
        // given text as its message.
        bridge("checkUpdate", 5, "", false);
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        System.setProperty("lanmelin.update.version", "5");
        bridge("checkUpdate", 1, "", false);
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        bridge("checkUpdate", 5, "Clearer readings", false);
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("Clearer readings", shadowOf(dialog).getMessage().toString());
        // Putting the offer off and then resetting the shadow's record shows that a repeat check
        // right away brings no dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        ShadowAlertDialog.reset();
        bridge("checkUpdate", 5, "", false);
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void aFlexibleUpdateDownloadsThenOffersARestart() throws Exception {
        launch();
        System.setProperty("lanmelin.update.version", "5");
        bridge("checkUpdate", 5, "", false);
        idle(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("The update has been downloaded.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void aRequiredUpdateCannotBePutOff() throws Exception {
        launch();
        System.setProperty("lanmelin.update.version", "5");
        bridge("checkUpdate", 5, "", true);
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A required update's dialog cannot be cancelled and hides its negative button. After the
        // positive click the same dialog is still the latest one, so nothing replaced or dismissed
        // it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }
}
