/*
 * Works out which bundled UI language the app should use and keeps that choice in step with the
 * platform's per-app language setting. A catalog, parsed once from an asset, maps codes and
 * lowercase aliases to bundled codes. Private preferences hold three things: the user's choice
 * ("auto" or a code), the list of codes offered right now, and a mirror of the last value pushed
 * to the system. Each entry point first rereads the stored choice and adopts any change made in
 * system settings on API 33+. Then it pushes its own changes back and recomputes the effective
 * language and a JSON snapshot. Until initialize runs, state() and selected() return only their
 * defaults.
 */
package com.lanmelin.tarot;

import android.app.LocaleConfig;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IllformedLocaleException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppLanguages {
    private static final String SETTINGS = "app_language";
    private static final String SELECTION = "selection";
    private static final String SYSTEM_MIRROR = "system_mirror";
    private static final String AVAILABLE = "available_v0213";
    private static final String AUTO = "auto";
    private static final String FALLBACK = "en";

    /**
     * Shared by every instance, so the asset is parsed at most once per process; volatile so the
     * unlocked first read in catalog(Context) sees a fully built object.
     */
    private static volatile Catalog bundledCatalog;

    private final Context context;
    private final SharedPreferences preferences;
    private final Catalog catalog;
    /**
     * Ordered codes currently offered; parseAvailable never returns an empty list, so this always
     * holds at least one code.
     */
    private List<String> available;
    /**
     * Always AUTO or a catalog code, because every write goes through exact, selectionOf or the
     * AUTO constant.
     */
    private String selection = AUTO;
    private volatile String selected = FALLBACK;
    private volatile String snapshot = "{}";

    AppLanguages(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        this.catalog = catalog(context);
        // A stored list that is absent, too long, malformed or free of recognized codes parses to
        // null, and the whole bundled list is used instead.
        List<String> parsed = parseAvailable(preferences.getString(AVAILABLE, null));
        available = parsed == null ? catalog.bundled : parsed;
    }

    void initialize(LocalVault vault) {
        readSystemSelection();
        // Migration runs only while no selection has been stored: a language is read from the
        // vault's "user"/"prefs" JSON under "language", else "lang". Any failure is swallowed and
        // the selection stays auto.
        if (!preferences.contains(SELECTION) && vault.exists()) {
            try {
                String cached = vault.read(LocalVault.USER, "prefs");
                if (cached != null) {
                    JSONObject preferences = new JSONObject(cached);
                    String language = preferences.optString("language", preferences.optString("lang"));
                    if (AUTO.equals(language)) saveSelection(AUTO);
                    else {
                        // resolve rather than exact, so a full tag such as one with a region can
                        // still map to a bundled code when its region and script agree; an
                        // unrecognized value saves nothing.
                        String code = catalog.resolve(language);
                        if (code != null) saveSelection(code);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // The selection is pushed to the system before availability and the snapshot are updated,
        // so the mirror already holds the pushed value.
        applySystemSelection();
        updateSystemAvailability();
        refreshSnapshot();
    }

    /**
     * Only rereads and recomputes; a language adopted from system settings is stored but never
     * written back to the system here.
     */
    void onConfigurationChanged() {
        readSystemSelection();
        refreshSnapshot();
    }

    String state() {
        return snapshot;
    }

    String selected() {
        return selected;
    }

    /**
     * Only "auto" or an exact catalog match is accepted; anything else returns silently. A code
     * outside the offered list is still saved, but the system receives auto and effective falls
     * back.
     */
    void select(String code) {
        String value = AUTO.equals(code) ? AUTO : catalog.exact(code);
        if (value == null) return;
        saveSelection(value);
        applySystemSelection();
        refreshSnapshot();
    }

    void setAvailability(String value) {
        List<String> parsed = parseAvailable(value);
        // Unparseable input or an unchanged list is a no-op, so repeated calls rewrite neither
        // preferences nor system settings.
        if (parsed == null || available.equals(parsed)) return;
        // Reads before replacing the list, so a system-side change is adopted rather than
        // overwritten by applySystemSelection.
        readSystemSelection();
        available = parsed;
        preferences.edit().putString(AVAILABLE, new JSONArray(available).toString()).apply();
        applySystemSelection();
        updateSystemAvailability();
        refreshSnapshot();
    }

    String requestLocale(String value) {
        String exact = catalog.exact(value);
        // Echoes the value only when it is already the exact spelling of a catalog code: "en"
        // returns "en", while "EN" or an alias looks up fine but differs, so the current selected
        // language is returned.
        return exact != null && exact.equals(value) ? exact : selected;
    }

    private List<String> parseAvailable(String value) {
        // Strings over 2000 characters are rejected unparsed. The LinkedHashSet keeps first
        // occurrence, so entries mapping to the same code collapse to that code's first position.
        if (value == null || value.length() > 2000) return null;
        try {
            JSONArray source = new JSONArray(value);
            Set<String> ordered = new LinkedHashSet<>();
            for (int i = 0; i < source.length(); i++) {
                String code = catalog.exact(source.getString(i));
                if (code != null) ordered.add(code);
            }
            return ordered.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(ordered));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * The field changes at once while apply() writes to disk asynchronously.
     */
    private void saveSelection(String value) {
        selection = value;
        preferences.edit().putString(SELECTION, value).apply();
    }

    private void readSystemSelection() {
        // An unknown or missing stored value becomes auto.
        selection = selectionOf(catalog, preferences.getString(SELECTION, AUTO));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Adopt a language changed in the system settings since it was last mirrored.
        String system = selectionOf(catalog, Api33.appTag(context));
        String mirror = preferences.getString(SYSTEM_MIRROR, null);
        // Nothing to adopt when the system still shows the last mirrored value, or when nothing
        // was ever mirrored and the system is auto. Otherwise the system wins: with mirror "fr"
        // and a system tag that maps exactly to "de", both selection and mirror become "de". A
        // system tag with no exact catalog match counts as auto.
        if (system.equals(mirror) || (mirror == null && AUTO.equals(system))) return;
        selection = system;
        preferences.edit().putString(SELECTION, system).putString(SYSTEM_MIRROR, system).apply();
    }

    private void applySystemSelection() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // A selection that isn't offered is sent as auto, yet the stored selection is kept and
        // takes effect again if its code returns to the list.
        String value = available.contains(selection) ? selection : AUTO;
        // The mirror is written before the system call, so the next readSystemSelection recognizes
        // this value as the app's own.
        preferences.edit().putString(SYSTEM_MIRROR, value).apply();
        Api33.setAppTag(context, value);
    }

    private void updateSystemAvailability() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        // null clears any override when every bundled code is offered; a narrower list becomes the
        // override.
        Api34.setAvailable(context, available.equals(catalog.bundled) ? null : available);
    }

    private void refreshSnapshot() {
        List<String> device = deviceTags(context);
        selected = effective(catalog, available, selection, device);
        try {
            snapshot = new JSONObject()
                    .put("selection", selection)
                    .put("selected", selected)
                    .put("preferences", new JSONArray(device))
                    .put("available", new JSONArray(available))
                    .put("migrated", preferences.contains(SELECTION))
                    .toString();
        } catch (JSONException exception) {
            // Only strings, arrays and a boolean are put, so this is not expected to throw.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * A throwaway instance that skips initialize, so no migration or push to the system happens.
     * Rereading the selection may still store a language adopted from system settings.
     */
    static Context localized(Context context) {
        AppLanguages languages = new AppLanguages(context);
        languages.onConfigurationChanged();
        return localized(context, languages.selected());
    }

    static Context localized(Context context, String language) {
        // Copies the current configuration so only the locale list changes; the original context
        // is untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(Locale.forLanguageTag(language)));
        return context.createConfigurationContext(configuration);
    }

    private static String selectionOf(Catalog catalog, String value) {
        String code = catalog.exact(value);
        return code == null ? AUTO : code;
    }

    /**
     * Precedence: an offered selection, then the first device locale that resolves to an offered
     * code, then the first offered code when "en" isn't offered, else "en". With selection auto,
     * available [de, fr] and device [ja-JP, fr-CA], ja-JP gives nothing and fr-CA resolves through
     * its language to fr.
     */
    private static String effective(Catalog catalog, List<String> available, String selection, List<String> device) {
        if (available.contains(selection)) return selection;
        for (String tag : device) {
            String candidate = catalog.resolve(tag);
            if (available.contains(candidate)) return candidate;
        }
        if (!available.contains(FALLBACK) && !available.isEmpty()) return available.get(0);
        return FALLBACK;
    }

    private static List<String> deviceTags(Context context) {
        LocaleList locales = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Api33.systemLocales(context)
                : Resources.getSystem().getConfiguration().getLocales();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < locales.size(); i++) values.add(locales.get(i).toLanguageTag());
        return values;
    }

    private static Catalog catalog(Context context) {
        // Double-checked lazy load; the fallback catalog from a failed read is cached too, so the
        // asset is tried once per process.
        Catalog catalog = bundledCatalog;
        if (catalog != null) return catalog;
        synchronized (AppLanguages.class) {
            if (bundledCatalog == null) bundledCatalog = Catalog.read(context);
            return bundledCatalog;
        }
    }

    /**
     * Holds the bundled codes in asset order, a lookup from lowercase code or alias to canonical
     * code, and each code's script.
     */
    private static final class Catalog {
        private final List<String> bundled;
        private final Map<String, String> recognized;
        private final Map<String, String> scripts;

        private Catalog(List<String> bundled, Map<String, String> recognized, Map<String, String> scripts) {
            this.bundled = bundled;
            this.recognized = recognized;
            this.scripts = scripts;
        }

        /**
         * The asset must be at most 200000 bytes, list every bundled code under "locales" with
         * "aliases" and "script", and include "en". Any failure yields an "en"-only catalog with
         * script "Latn".
         */
        static Catalog read(Context context) {
            try (InputStream input = context.getAssets().open("data/locales-android.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int length; (length = input.read(buffer)) != -1; ) {
                    // Checked before each write, so an oversize asset stops before the buffer
                    // passes the limit.
                    if (output.size() + length > 200_000) throw new IllegalArgumentException("Invalid language metadata");
                    output.write(buffer, 0, length);
                }
                JSONObject source = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                JSONObject locales = source.getJSONObject("locales");
                JSONArray bundled = source.getJSONArray("bundled");
                List<String> order = new ArrayList<>();
                Map<String, String> recognized = new LinkedHashMap<>();
                Map<String, String> scripts = new LinkedHashMap<>();
                for (int i = 0; i < bundled.length(); i++) {
                    String code = bundled.getString(i);
                    JSONObject locale = locales.getJSONObject(code);
                    JSONArray aliases = locale.getJSONArray("aliases");
                    order.add(code);
                    recognized.put(code.toLowerCase(Locale.ROOT), code);
                    scripts.put(code, locale.getString("script"));
                    // Later puts win, so an alias repeated or equal to another code's lowercase
                    // form maps to whichever was put last.
                    for (int j = 0; j < aliases.length(); j++) recognized.put(aliases.getString(j).toLowerCase(Locale.ROOT), code);
                }
                if (!order.contains(FALLBACK)) throw new IllegalArgumentException("Invalid language fallback");
                return new Catalog(Collections.unmodifiableList(order), recognized, scripts);
            } catch (Exception ignored) {
                return new Catalog(Collections.singletonList(FALLBACK), Collections.singletonMap(FALLBACK, FALLBACK),
                        Collections.singletonMap(FALLBACK, "Latn"));
            }
        }

        String exact(String value) {
            // Lookup is trimmed and case-insensitive; the 100-character limit applies before
            // trimming.
            if (value == null || value.length() > 100) return null;
            return recognized.get(value.trim().toLowerCase(Locale.ROOT));
        }

        /**
         * Matches the full tag first, then the language subtag alone. In that second case a region
         * in both the tag and the code must agree, and a script in the tag must equal the code's
         * script. If "pt" mapped to "pt-BR", input "pt-PT" would fail on region and return null.
         */
        String resolve(String value) {
            if (value == null || value.length() > 100) return null;
            Locale locale;
            try {
                // The builder is strict BCP 47, so a form like "en_US" throws and yields null.
                locale = new Locale.Builder().setLanguageTag(value.trim()).build().stripExtensions();
            } catch (IllformedLocaleException exception) {
                return null;
            }
            String code = exact(locale.toLanguageTag());
            if (code != null) return code;
            code = exact(locale.getLanguage());
            if (code == null) return null;
            Locale reference = Locale.forLanguageTag(code);
            if (!reference.getCountry().isEmpty() && !locale.getCountry().isEmpty()
                    && !reference.getCountry().equals(locale.getCountry())) return null;
            if (!locale.getScript().isEmpty() && !locale.getScript().equals(scripts.get(code))) return null;
            return code;
        }
    }

    /**
     * Callers check the SDK level before using this class or Api34.
     */
    private static final class Api33 {
        static LocaleList systemLocales(Context context) {
            return context.getSystemService(LocaleManager.class).getSystemLocales();
        }

        static String appTag(Context context) {
            LocaleList locales = context.getSystemService(LocaleManager.class).getApplicationLocales();
            // An empty application list means follow the system, reported as AUTO; only the first
            // tag counts.
            return locales.isEmpty() ? AUTO : locales.get(0).toLanguageTag();
        }

        static void setAppTag(Context context, String value) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            LocaleList locales = AUTO.equals(value) ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(value);
            // Set only when different, because changing application locales can recreate running
            // activities.
            if (!locales.equals(manager.getApplicationLocales())) manager.setApplicationLocales(locales);
        }
    }

    private static final class Api34 {
        static void setAvailable(Context context, List<String> languages) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            LocaleConfig current = manager.getOverrideLocaleConfig();
            // null removes any override so the system falls back to the app's declared locale
            // configuration.
            if (languages == null) {
                if (current != null) manager.setOverrideLocaleConfig(null);
                return;
            }
            LocaleList locales = LocaleList.forLanguageTags(String.join(",", languages));
            // Rewritten only when the supported list actually differs.
            if (current == null || !locales.equals(current.getSupportedLocales())) {
                manager.setOverrideLocaleConfig(new LocaleConfig(locales));
            }
        }
    }
}
