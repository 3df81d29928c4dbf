/*
 * Runs the Play in-app update flow for one Activity, which calls resume and pause as it enters and
 * leaves the foreground, inspect whenever it learns of an available version code, and close once
 * at the end. Each getAppUpdateInfo callback captures the current request counter and is dropped
 * if a later request, pause or close has since bumped it, so a stale answer never opens a dialog.
 * At most one prompt is tracked at a time. A download that completes triggers a restart prompt
 * through the install listener, and a declined optional offer is remembered per version for a day.
 */
package com.lanmelin.tarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Keeps Android's in-app-update state coherent while the Activity moves between
 * foreground and background. A "later" choice is stored per version and honoured
 * for a day unless the update is required.
 */
final class PlayUpdate {
    /**
     * One day in milliseconds, 86,400,000, added to the current time when an offer is put off.
     */
    private static final long DEFER_FOR_MS = 24L * 60L * 60L * 1000L;
    private static final int REQUEST_UPDATE = 2;

    private final Activity activity;
    private final AppUpdateManager manager;
    private final SharedPreferences preferences;
    private final InstallStateUpdatedListener updates;
    /**
     * Set to Long.MAX_VALUE when the package lookup fails, so no offered version ever compares as
     * newer and no prompt appears.
     */
    private final long installedVersion;

    private boolean resumed;
    private boolean closed;
    private boolean finishingUpdate;
    /**
     * Counter that async callbacks compare against the value captured when they were issued; any
     * increment cancels every outstanding callback.
     */
    private int request;
    /**
     * Zero means no version is pending; otherwise it holds the last newer version passed to
     * inspect, replayed on resume.
     */
    private int pendingVersion;
    private String pendingNote = "";
    private boolean pendingRequired;
    private AlertDialog prompt;

    PlayUpdate(final Activity activity) {
        this.activity = activity;
        manager = AppUpdateManagerFactory.create(activity);
        installedVersion = installedVersion(activity);
        preferences = activity.getSharedPreferences("app_update", Activity.MODE_PRIVATE);
        // Install-state callbacks are posted to the UI thread so they change fields and dialogs on
        // the same thread as the rest of the class.
        updates = state -> activity.runOnUiThread(() -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) finishPrompt();
            if (state.installStatus() == InstallStatus.FAILED
                    || state.installStatus() == InstallStatus.CANCELED) {
                // Clearing the flag after a failed or cancelled install lets finishPrompt offer
                // the restart again.
                finishingUpdate = false;
            }
        });
        manager.registerListener(updates);
    }

    private static long installedVersion(final Activity activity) {
        try {
            final PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // API 28 and later expose the full long version code; older releases only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (final PackageManager.NameNotFoundException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /** Foreground resume also gives a downloaded flexible update a completion prompt. */
    void resume() {
        resumed = true;
        // A remembered newer version is re-offered through inspect, which also checks for a
        // finished download, instead of only querying Play.
        if (pendingVersion > installedVersion) {
            inspect(pendingVersion, pendingNote, pendingRequired);
            return;
        }
        final int id = ++request;
        manager.getAppUpdateInfo().addOnSuccessListener(activity, info -> {
            if (!resumed || closed || id != request || activity.isFinishing()) return;
            continueUpdate(info);
        });
    }

    void pause() {
        resumed = false;
        request++;
        dismiss();
    }

    void inspect(final int availableVersion, final String note, final boolean required) {
        if (closed || !resumed || activity.isFinishing()) return;
        // For example, installed 40 and offered 40: the pending version is cleared, any
        // outstanding query is cancelled and an open prompt is closed.
        if (availableVersion <= installedVersion) {
            pendingVersion = 0;
            request++;
            dismiss();
            return;
        }
        // An offer for a different version closes the current prompt before the new details are
        // stored.
        if (pendingVersion != 0 && pendingVersion != availableVersion) dismiss();
        pendingVersion = availableVersion;
        pendingNote = note;
        pendingRequired = required;
        // While a prompt is showing, only the pending details are updated and no new query is
        // issued.
        if (prompt != null) return;
        final int id = ++request;
        manager.getAppUpdateInfo().addOnSuccessListener(activity, info -> {
            if (!resumed || closed || id != request || activity.isFinishing()) return;
            if (continueUpdate(info)) return;
            final AppUpdateOptions options = AppUpdateOptions.newBuilder(required
                    ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE).build();
            // Nothing is shown if Play reports no update, if Play's version is older than the one
            // requested (asked for 42, Play has 41), or if an optional offer was put off less than
            // a day ago.
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    || info.availableVersionCode() < availableVersion
                    || (!required
                    && preferences.getLong("later_" + availableVersion, 0L)
                    > System.currentTimeMillis())) {
                return;
            }
            // A required update whose immediate type Play refuses still gets a cancelable dialog
            // with a Later button.
            final boolean immediate = required && info.isUpdateTypeAllowed(options);
            final Context labels = AppLanguages.localized(activity);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(labels.getText(R.string.android_update_title))
                    .setMessage(note.trim().isEmpty()
                            ? labels.getText(R.string.android_update_default) : note)
                    .setPositiveButton(labels.getText(R.string.android_update_action),
                            (dialog, which) -> start(info, options));
            if (immediate) {
                builder.setCancelable(false);
            } else {
                builder.setNegativeButton(labels.getText(R.string.android_update_later),
                        (dialog, which) -> defer(availableVersion));
                // Backing out of an optional prompt counts as choosing Later.
                builder.setOnCancelListener(dialog -> defer(availableVersion));
            }
            show(builder);
        });
    }

    private boolean continueUpdate(final AppUpdateInfo info) {
        // A finished download takes priority over any new offer; the caller stops once this
        // returns true.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            finishPrompt();
            return true;
        }
        // An immediate flow that was already started is resumed without asking the user again.
        if (info.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            start(info, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
            return true;
        }
        return false;
    }

    private void defer(final int version) {
        preferences.edit()
                .putLong("later_" + version, System.currentTimeMillis() + DEFER_FOR_MS)
                .apply();
    }

    private void start(final AppUpdateInfo info, final AppUpdateOptions options) {
        try {
            if (info.isUpdateTypeAllowed(options)
                    && manager.startUpdateFlowForResult(info, activity, options, REQUEST_UPDATE)) {
                return;
            }
        } catch (final IntentSender.SendIntentException ignored) {
            // Fall back to the store page below.
        }
        // When the in-app flow cannot start, the store app is tried first, then the web page; if
        // neither opens, the call does nothing.
        final String name = activity.getPackageName();
        for (final String target : new String[] {
                "market://details?id=" + name,
                "https://play.google.com/store/apps/details?id=" + name
        }) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                return;
            } catch (final ActivityNotFoundException ignored) { }
        }
    }

    private void finishPrompt() {
        // finishingUpdate keeps the restart prompt from reappearing while completeUpdate is
        // running.
        if (!resumed || closed || finishingUpdate || activity.isFinishing()) return;
        dismiss();
        final Context labels = AppLanguages.localized(activity);
        show(new AlertDialog.Builder(activity)
                .setTitle(labels.getText(R.string.android_update_downloaded))
                .setPositiveButton(labels.getText(R.string.android_update_restart), (dialog, which) -> {
                    finishingUpdate = true;
                    // A failed completion clears the flag so the prompt can be shown again later.
                    manager.completeUpdate().addOnFailureListener(error -> finishingUpdate = false);
                })
                .setNegativeButton(labels.getText(R.string.android_update_later), null));
    }

    private void show(final AlertDialog.Builder builder) {
        prompt = builder.create();
        prompt.setOnDismissListener(dialog -> {
            // The identity check stops a replaced dialog's late dismissal from clearing the
            // reference to a newer prompt.
            if (prompt == dialog) prompt = null;
        });
        prompt.show();
    }

    private void dismiss() {
        // The dismiss listener runs later, so the reference is cleared here for the caller.
        if (prompt != null) prompt.dismiss();
        prompt = null;
    }

    /**
     * Marking the instance closed first makes pending callbacks and later resume or inspect calls
     * do nothing before the listener is removed.
     */
    void close() {
        closed = true;
        pause();
        manager.unregisterListener(updates);
    }
}
