/*
 * Checks how view intents become page sections. A link on the launch intent is held for
 * takeLaunchSection, and a link arriving later is offered to the page through lanmelinAppLink. The
 * daily reminder's notification opens the today section the same way. Only known routes under the
 * service host on its default port are accepted. A route can map to a section of another name, as
 * horoscopes gives astrology and support gives settings.
 */
package com.lanmelin.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public class LinkTest extends AppTest {
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test public void aLaunchLinkBecomesItsSectionOnce() throws Exception {
        launch(link("https://service-host.example/open/horoscopes/"));
        // takeLaunchSection hands the section out once; the second call gets an empty string.
        assertEquals("astrology", bridge("takeLaunchSection"));
        assertEquals("", bridge("takeLaunchSection"));
    }

    @Test public void linksReachThePageOnlyThroughKnownRoutesOfTheServiceHost() throws Exception {
        // A link on another host yields no section. After interfaceReady, an unknown route or an
        // explicit port sends nothing to the page.
        launch(link("https://tarot.example/open/today"));
        assertEquals("", bridge("takeLaunchSection"));
        bridge("interfaceReady");
        controller.newIntent(link("https://service-host.example/open/unknown"));
        controller.newIntent(link("https://service-host.example:8443/open/tarot"));
        assertTrue(scripts("window.lanmelinAppLink").isEmpty());
        controller.newIntent(link("https://service-host.example/open/support"));
        idle(0);
        // A "true" answer marks the link delivered, so it is not kept for takeLaunchSection.
        answer("window.lanmelinAppLink?.(\"settings\") === true", "true");
        assertEquals("", bridge("takeLaunchSection"));
    }

    @Test public void anUndeliveredLinkSurvivesRecreation() throws Exception {
        launch();
        bridge("interfaceReady");
        controller.newIntent(link("https://service-host.example/open/dreams"));
        idle(0);
        // A "false" answer leaves the link pending. recreate builds a new activity, so the field
        // is read again, and the link is expected back as the launch section.
        answer("window.lanmelinAppLink?.(\"dreams\") === true", "false");
        controller.recreate();
        activity = controller.get();
        idle(100);
        assertEquals("dreams", bridge("takeLaunchSection"));
    }

    @Test public void theReminderAsksLeaveThenNotifiesAndOpensToday() throws Exception {
        launch();
        bridge("interfaceReady");
        bridge("setReminder", true, "09:00");
        // Without the notification permission, setReminder asks with request code 1, and the
        // reminder stays off until the granted result arrives.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse((Boolean) bridge("reminderEnabled"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue((Boolean) bridge("reminderEnabled"));
        assertFalse(scripts("window.lanmelinReminderChanged?.(true)").isEmpty());
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // The alarm time is read in the system zone; the next 09:00 must lie after now and within
        // one day.
        ZonedDateTime next = Instant.ofEpochMilli(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs())
                .atZone(ZoneId.systemDefault());
        assertEquals(9, next.getHour());
        assertEquals(0, next.getMinute());
        assertTrue(next.isAfter(ZonedDateTime.now()) && next.isBefore(ZonedDateTime.now().plusDays(1)));

        // The receiver runs directly with its action. Notification 1 is expected, and its content
        // intent, fed back as a new intent, offers "today" to the page.
        new DailyReminder().onReceive(activity, new Intent(activity, DailyReminder.class)
                .setAction("com.lanmelin.tarot.DAILY_CARD"));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Your card of the day is waiting.", shadowOf(shown).getContentText());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        controller.newIntent(open);
        idle(0);
        assertFalse(scripts("window.lanmelinAppLink?.(\"today\") === true").isEmpty());
    }
}
