/*
 * Checks the `AlarmManager` entries `SchedulerUtil` leaves, read back through Robolectric's shadow
 * alarm manager. Alarms are matched to services by the class name in each pending intent's saved
 * intent. This shows that setting up the replenishment check again replaces its alarm instead of
 * adding one, and that the status check gets a separate alarm beside it.
 */
package com.pelvinex.cbp.sdk.facade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.pelvinex.cbp.sdk.SdkConfig;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.CheckStatusInitiatorService;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarms that start the background checks (boot and initialize schedule the replenishment
 * check, provisioning schedules it again).
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerUtilTest {

    @Test
    public void replenishmentAlarmRepeatsAndStartsTheReplenishmentCheck() {
        // `ContextHelper` is given the application first, since the alarm service is obtained
        // through it.
        ContextHelper.getInstance(RuntimeEnvironment.getApplication());
        ShadowAlarmManager alarms = Shadows.shadowOf(ContextHelper.getAlarmService());
        // Read before scheduling; the first trigger is expected exactly one interval later, which
        // holds because Robolectric's clock does not advance by itself.
        long now = SystemClock.elapsedRealtime();

        // as the boot receiver calls it
        SchedulerUtil.setupReplenishmentScheduler(10 * DateUtils.MINUTE_IN_MILLIS);

        List<ScheduledAlarm> replenish = alarmsStarting(alarms, ReplenishmentCheckService.class);
        assertEquals(1, replenish.size());
        ScheduledAlarm alarm = replenish.get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(10 * DateUtils.MINUTE_IN_MILLIS, alarm.getIntervalMs());
        assertEquals(now + 10 * DateUtils.MINUTE_IN_MILLIS, alarm.getTriggerAtMs());
        ShadowPendingIntent operation = Shadows.shadowOf(alarm.operation);
        // The alarm starts a service rather than sending a broadcast.
        assertTrue(operation.isService());
        Intent started = operation.getSavedIntent();
        assertEquals(ReplenishmentCheckService.class.getName(), started.getComponent().getClassName());

        // after provisioning: the same check is set up again, which replaces its alarm
        SchedulerUtil.setupReplenishmentScheduler();
        replenish = alarmsStarting(alarms, ReplenishmentCheckService.class);
        assertEquals(1, replenish.size());
        assertEquals(DateUtils.MINUTE_IN_MILLIS, replenish.get(0).getIntervalMs());

        // the status check gets its own alarm beside it
        SchedulerUtil.setupCheckStatusScheduler();
        List<ScheduledAlarm> status = alarmsStarting(alarms, CheckStatusInitiatorService.class);
        assertEquals(1, status.size());
        // The status check repeats at `SdkConfig.NTFY_INTERVAL`, and adding it leaves the single
        // replenishment alarm in place.
        assertEquals(SdkConfig.NTFY_INTERVAL, status.get(0).getIntervalMs());
        assertEquals(1, alarmsStarting(alarms, ReplenishmentCheckService.class).size());
    }

    private static List<ScheduledAlarm> alarmsStarting(ShadowAlarmManager alarms, Class<?> service) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent has no component are skipped instead of failing.
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }
}
