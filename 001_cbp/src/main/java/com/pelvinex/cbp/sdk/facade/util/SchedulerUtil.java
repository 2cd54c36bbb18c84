/*
 * Registers the background checks with AlarmManager. Each public method names a service and an
 * interval and hands them to schedule. schedule wraps the service in a pending intent from
 * ContextHelper and sets a repeating wake-up alarm. Both checks use request code 0 but target
 * different classes, so their pending intents stay separate.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.pelvinex.cbp.sdk.SdkConfig;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.CheckStatusInitiatorService;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;

/**
 * Sets up the repeating alarms that start the background checks. Uses the context, alarm service
 * and pending intents of {@link ContextHelper}, so ContextHelper must be initialised first.
 * Setting up a check again replaces its earlier alarm.
 */
public class SchedulerUtil {

    /** Interval of the replenishment check when the caller names none; the one initialize uses. */
    private static final long REPLENISHMENT_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

    public static void setupReplenishmentScheduler() {
        setupReplenishmentScheduler(REPLENISHMENT_INTERVAL);
    }

    /**
     * Starts the replenishment check one interval from now and then once every interval.
     *
     * @param interval time between two checks in milliseconds
     */
    public static void setupReplenishmentScheduler(long interval) {
        schedule(ReplenishmentCheckService.class, interval);
    }

    /**
     * Starts the token status check one notification interval from now and then once every
     * notification interval.
     */
    public static void setupCheckStatusScheduler() {
        schedule(CheckStatusInitiatorService.class, SdkConfig.NTFY_INTERVAL);
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the pending intent for the same service and request code.
     * setRepeating with that same intent replaces the service's earlier alarm instead of adding a
     * second one.
     */
    private static void schedule(Class<?> service, long interval) {
        Intent intent = new Intent(ContextHelper.getApplicationContext(), service);
        PendingIntent pendingIntent = ContextHelper.getPendingIntentService(0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and ignores wall-clock
        // changes. The first run therefore comes one interval after this call: with the default
        // one-minute interval, 60000 ms later.
        ContextHelper.getAlarmService().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }
}
