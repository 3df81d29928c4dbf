/*
 * Stand-in for Play in-app updates, which are not served here: only the members PlayUpdate calls.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int availableVersionCode;
    private final int installStatus;

    AppUpdateInfo(int availableVersionCode, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int installStatus() {
        return installStatus;
    }

    /**
     * Both flows are allowed whenever a version is offered.
     */
    public boolean isUpdateTypeAllowed(AppUpdateOptions options) {
        return availableVersionCode > 0;
    }
}
