/*
 * Drives the SDK's background services end to end under Robolectric against a local token server
 * stub, whose address is passed in the cbp.endpoint system property. The test plays the host: it
 * fires alarms, builds each service the code asks to start from the intent it left, and runs the
 * main looper, where the jobs and REST callbacks run. It waits until either a notice intent with
 * the expected action code is started or a 30-second retry is queued. Tokens are made due for
 * replenishment by using up their payments through the token store.
 */
package com.pelvinex.cbp.sdk.facade.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.api.RestAdapterManager;
import com.pelvinex.cbp.sdk.database.SqliteSettingsStore;
import com.pelvinex.cbp.sdk.database.SqliteTokenStore;
import com.pelvinex.cbp.sdk.facade.SdkFixture;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDK;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.CheckStatusInitiatorService;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;
import com.pelvinex.cbp.sdk.facade.broadcastreceiver.DeviceBootReceiver;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.stubs.TokenServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The background jobs against the stand-in token server, with the test doing the host's part
 * (firing alarms, starting the services the code asks for): boot → replenishment check →
 * replenishment, the status check, and their retry and failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static final String TOKEN_ID = "prov-1";

    private Application app;
    private TokenServerStub server;
    private VisaPaymentSDK sdk;
    private TokenKey key;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = TokenServerStub.start();
        // The property is set before `RestAdapterManager.reset`, so the adapter built next points
        // at this run's stub.
        System.setProperty("cbp.endpoint", server.endpoint());
        RestAdapterManager.reset();
        sdk = SdkFixture.start();
        key = SdkFixture.storeToken(sdk, TOKEN_ID, 2);
        // The stub is told the token's api, a key expiry timestamp and the fixture's two storage
        // keys, so it can answer requests for prov-1.
        server.registerToken(TOKEN_ID, "api-1", 4102444800L, SdkFixture.storageKeys[0], SdkFixture.storageKeys[1]);
        // The assertion the jobs send: no facade call stores one, so it is written here as the app's
        // setup would, encrypted like the other settings.
        new SqliteSettingsStore(app).saveBlob(CryptoProvider.getInstance(app)
                .encryptData("sdk-assertion".getBytes(StandardCharsets.UTF_8)), CryptoKeyNames.SecondaryKeyName);
        // Services started during setup are dropped, so `getNextStartedService` returns only what
        // each test triggers.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Stops the stub, then undoes the endpoint and adapter setup before the SDK is stopped.
        server.stop();
        System.clearProperty("cbp.endpoint");
        RestAdapterManager.reset();
        SdkFixture.stop();
    }

    @Test
    public void bootLeadsToTheReplenishmentOfAUsedUpToken() throws InterruptedException {
        SqliteTokenStore store = useUpPayments();
        // The key bytes and session count are taken before the jobs run, so the replenishment's
        // changes can be compared.
        byte[] keyBefore = store.getEncryptionKey(key).getFirstBytes();
        int sessionsBefore = store.getTokenState(key).getSessionCount();

        // Boot is expected to schedule the replenishment check. The loop keeps the last alarm
        // whose saved intent names `ReplenishmentCheckService`; if there is none, `alarm` stays
        // null and the next line throws.
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf(ContextHelper.getAlarmService());
        ScheduledAlarm alarm = null;
        for (ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (ReplenishmentCheckService.class.getName().equals(
                    shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = scheduled;
            }
        }
        // At boot the interval is 10 minutes, that is 600000 ms.
        assertEquals(10 * DateUtils.MINUTE_IN_MILLIS, alarm.getIntervalMs());
        // Firing only records the started service. The test builds and starts the check from that
        // intent, and the check in turn asks for `ReplenishmentService`, built next the same way.
        alarms.fireAlarm(alarm);
        Intent check = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ReplenishmentCheckService.class, check).create().startCommand(0, 1);
        Robolectric.buildService(ReplenishmentService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);

        Intent notice = awaitNotice(NotificationAction.ACTION_REPLENISH_SUCCESS);
        assertEquals(key.getTokenId(), tokenKeyOf(notice).getTokenId());
        byte[] keyAfter = store.getEncryptionKey(key).getFirstBytes();
        assertFalse(Arrays.equals(keyBefore, keyAfter));
        // The new key is the one the stub issued, and the api comes from the stub. The payment
        // limit is 5, the attempt count is reset to 0 and the session count grows. The stub counts
        // exactly one confirmation.
        assertArrayEquals(server.issuedKey(TOKEN_ID), keyAfter);
        TokenUsageTracker state = store.getTokenState(key);
        assertEquals(server.api(TOKEN_ID), state.getApiVersion());
        assertEquals(5, state.getMaxPmts().intValue());
        assertEquals(0, state.getAttemptCount().intValue());
        assertTrue(state.getSessionCount() > sessionsBefore);
        assertEquals(1, server.confirmations(TOKEN_ID));
    }

    @Test
    public void statusCheckSuspendsTheTokenTheServerSuspended() throws InterruptedException {
        // With SUSPENDED on the stub, the check must change the local status and send
        // `ACTION_TOKEN_UPDATED`.
        server.setStatus(TOKEN_ID, "SUSPENDED");

        startCheckStatus();

        Intent notice = awaitNotice(NotificationAction.ACTION_TOKEN_UPDATED);
        assertEquals(key.getTokenId(), tokenKeyOf(notice).getTokenId());
        assertEquals("SUSPENDED", VisaPaymentSDKImpl.getInstance().getTokenData(key).getTokenStatus());
    }

    @Test
    public void replenishmentRetriesServerAndNetworkErrorsAndReportsRefusals() throws InterruptedException {
        useUpPayments();
        Intent replenish = replenishIntent();

        // 503: retried after 30 s, and the retry replenishes
        server.failWith(503);
        Robolectric.buildService(ReplenishmentService.class, replenish).create().startCommand(0, 1);
        awaitRetryScheduled();
        // Until the retry fires, no service is started. Failures are then turned off and 30
        // seconds of looper time are run, so the queued retry executes against a working stub.
        assertNull(shadowOf(app).getNextStartedService());
        server.failWith(0);
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        awaitNotice(NotificationAction.ACTION_REPLENISH_SUCCESS);
        assertEquals(1, server.confirmations(TOKEN_ID));

        // refused (the server suspended the token): failure notice
        useUpPayments();
        server.setStatus(TOKEN_ID, "SUSPENDED");
        Robolectric.buildService(ReplenishmentService.class, replenishIntent()).create().startCommand(0, 1);
        assertEquals(key.getTokenId(), tokenKeyOf(awaitNotice(NotificationAction.ACTION_REPLENISH_FAIL)).getTokenId());

        // not reachable: retried
        server.stop();
        // With the stub stopped the connection fails, and that is retried after 30 s rather than
        // reported.
        Robolectric.buildService(ReplenishmentService.class, replenishIntent()).create().startCommand(0, 1);
        awaitRetryScheduled();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void statusCheckRetriesTimeoutsAndReportsUnknownTokens() throws InterruptedException {
        // 408: retried after 30 s, and the retry does the check
        server.failWith(408);
        startCheckStatus();
        awaitRetryScheduled();
        assertNull(shadowOf(app).getNextStartedService());
        server.failWith(0);
        server.setStatus(TOKEN_ID, "SUSPENDED");
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        awaitNotice(NotificationAction.ACTION_TOKEN_UPDATED);

        // a token the server does not know (404): failure notice
        TokenKey unknown = sdk.storeProvisionedToken(
                SdkFixture.provisionResponse("prov-unknown", SdkFixture.luk("FFEEDDCCBBAA99887766554433221100"), 2),
                "enroll-2");
        startCheckStatus();
        assertEquals(unknown.getTokenId(), tokenKeyOf(awaitNotice(NotificationAction.ACTION_CHECK_STATUS_FAIL)).getTokenId());

        // not reachable: retried
        server.stop();
        // Earlier starts are dropped, so the check after the retry sees only this run's.
        shadowOf(app).clearStartedServices();
        startCheckStatus();
        awaitRetryScheduled();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void jobsWithoutAStoredAssertionReportFailureAndFreeTheToken() throws InterruptedException {
        SqliteSettingsStore settings = new SqliteSettingsStore(app);
        byte[] assertion = settings.loadBlob(CryptoKeyNames.SecondaryKeyName);
        // The stored assertion is kept aside and then cleared, so both jobs run without it.
        settings.saveBlob(null, CryptoKeyNames.SecondaryKeyName);

        // the status check cannot be sent: failure notice
        startCheckStatus();
        assertEquals(key.getTokenId(), tokenKeyOf(awaitNotice(NotificationAction.ACTION_CHECK_STATUS_FAIL)).getTokenId());

        // the replenishment cannot be sent; once the assertion is back, the same service takes the token again
        useUpPayments();
        ServiceController<ReplenishmentService> replenishment =
                Robolectric.buildService(ReplenishmentService.class, replenishIntent()).create();
        replenishment.startCommand(0, 1);
        // The looper is run so the failed attempt finishes before the assertion is restored.
        shadowOf(Looper.getMainLooper()).idle();
        settings.saveBlob(assertion, CryptoKeyNames.SecondaryKeyName);
        // A second start on the same service instance, with a fresh intent, must take the token
        // again, so the first failure released it.
        replenishment.withIntent(replenishIntent()).startCommand(0, 2);
        awaitNotice(NotificationAction.ACTION_REPLENISH_SUCCESS);
    }

    /**
     * Uses up the payments of the token's key, one payment attempt after the other.
     */
    private SqliteTokenStore useUpPayments() {
        SqliteTokenStore store = new SqliteTokenStore(app);
        // Each `getTransactionCount` call counts one payment attempt on the token's key, until the
        // payment limit is reached.
        while (!store.getTokenState(key).isPmtLimitReached()) {
            store.getTransactionCount(key);
        }
        return store;
    }

    /**
     * The intent the replenishment check sends for the tokens it finds due.
     */
    private Intent replenishIntent() {
        // The check starts `ReplenishmentService` only for due tokens, so payments must be used up
        // before this is called.
        Robolectric.buildService(ReplenishmentCheckService.class).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs the status check as its alarm would: the initiator, then the service it asks for.
     */
    private void startCheckStatus() {
        Robolectric.buildService(CheckStatusInitiatorService.class).create().startCommand(0, 1);
        // The initiator's started intent is what `CheckStatusService` is built from.
        Robolectric.buildService(CheckStatusService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
    }

    /**
     * Runs the main looper (where the jobs and the REST callbacks run) until a notice with the
     * action's code is started; other started intents are dropped.
     */
    private Intent awaitNotice(NotificationAction action) throws InterruptedException {
        // Bounded by 10 seconds of wall time. The 20 ms sleep between looper passes leaves time
        // for REST callbacks from other threads to post.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Bundle extras = started.getExtras();
                // A notice matches when any extra holds the action's code as an Integer.
                // Non-matching intents are consumed and lost.
                if (extras != null && extras.keySet().stream().anyMatch(k -> Integer.valueOf(action.getCode()).equals(extras.get(k)))) {
                    return started;
                }
            }
            Thread.sleep(20);
        }
        fail("no notice " + action);
        return null;
    }

    /**
     * Runs the main looper until a job, its attempt failed, waits with a delayed retry.
     */
    private void awaitRetryScheduled() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Idles until the next looper task lies in the future, which is how a delayed retry shows.
        while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no retry scheduled");
            }
            Thread.sleep(20);
        }
        // The retry must be due exactly 30000 ms from now.
        assertEquals(30 * 1000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    /**
     * Returns the first extra that is a `TokenKey`, or null if there is none.
     */
    private static TokenKey tokenKeyOf(Intent notice) {
        Bundle extras = notice.getExtras();
        for (String name : extras.keySet()) {
            if (extras.get(name) instanceof TokenKey) {
                return (TokenKey) extras.get(name);
            }
        }
        return null;
    }
}
