/*
 * Runs token replenishment in the background for the token keys delivered in a start intent.
 * processCommand reads the key list, skips keys whose stored record is not eligible or that are
 * already in progress, and posts one ReplenishmentExecutor per remaining key on the shared
 * handler. Each executor decrypts an assertion, calls ReplenishToken, and sends a notification
 * intent to a service in this app on success. On network-type errors it reposts itself with a
 * delay taken from delayedTime, and on final failure it sends a failure notification. The
 * retryForReplenish set is the shared state that keeps one executor chain per key.
 */
package com.pelvinex.cbp.sdk.facade.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.core.error.ErrorCodeSet;
import com.pelvinex.cbp.sdk.database.SettingsStore;
import com.pelvinex.cbp.sdk.database.SqliteSettingsStore;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.database.SqliteTokenStore;
import com.pelvinex.cbp.sdk.storage.TvlDao;
import com.pelvinex.cbp.sdk.storage.TvlRepository;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.facade.callbacks.ResponseCallback;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidAssertionException;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class ReplenishmentService extends ActiveAccountService {

    private static final String TAG = ReplenishmentService.class.getName();

    /**
     * Keys with a replenishment posted or pending retry. A key is added when its first executor is
     * posted, and removed on success, on final failure or on an exception. While it is present,
     * later commands skip that key.
     */
    private HashSet<TokenKey> retryForReplenish;

    /**
     * Returning null means the service cannot be bound, so it is driven only by start intents
     * through processCommand.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int processCommand(Intent intent, int flags, int startId) {

        // Created on the first command and kept for the service's lifetime, so keys stay in
        // progress across commands.
        if (retryForReplenish == null) {
            retryForReplenish = new HashSet<TokenKey>();
        }

        if (intent != null) {
            // The extra name is built from encodedBytes, and the same call is used for the read
            // below. If the extra is absent, nothing is queued.
            if (intent.hasExtra(getIntCamId(encodedBytes[15], encodedBytes[5], encodedBytes[5] - 1).intern())) {
                ArrayList<TokenKey> tokenKeys =
                        intent.getParcelableArrayListExtra(getIntCamId(encodedBytes[15], encodedBytes[5], encodedBytes[5] - 1).intern());
                ReplenishmentExecutor replenishmentExecutor;
                // Both stores are created once per command and shared by every executor posted in
                // this pass, including their delayed retries.
                TokenRepository tokenDao = new SqliteTokenStore(getApplicationContext());
                TvlRepository tvlDao = new TvlDao(getApplicationContext());
                ReplenishToken replenishToken;
                for (TokenKey p : tokenKeys) {
                    TokenUsageTracker tokenRecord = tokenDao.getTokenState(p);
                    synchronized (retryForReplenish) {
                        if (!retryForReplenish.contains(p)) {
                            // Only keys whose record reports eligible are queued. Others are skipped
                            // silently and never enter the set, so a later command can try them
                            // again.
                            if (tokenRecord.isEligible(tokenDao, p)) {
                                retryForReplenish.add(p);
                                // Each key gets its own ReplenishToken and an executor whose
                                // attempt count starts at zero.
                                replenishToken = new ReplenishToken(ContextHelper.getApplicationContext(), tokenDao);
                                replenishmentExecutor = new ReplenishmentExecutor(handler, replenishToken, p, tokenDao, tvlDao);
                                handler.post(replenishmentExecutor);
                            }
                        }
                    }
                }
            }
        }

        // With START_NOT_STICKY, Android does not recreate the service with a null intent after it
        // is killed, so queued work is not resumed that way.
        return Service.START_NOT_STICKY;
    }

    /**
     * One replenishment attempt for one key. The count field is the number of earlier attempts and
     * is also the index into delayedTime for the next retry delay.
     */
    private class ReplenishmentExecutor implements Runnable {

        private ReplenishToken replenishToken;
        private Handler handler;
        private TokenKey tokenKey;
        private int count;
        private TvlRepository tvlDao;
        private TokenRepository tokenDao;

        private static final byte[] executorBytes = new byte[]{39, 52, 46, 18, -15, -1, 60, -75, 10, -13, 15, 48, -56, -2, -17, 63, -54, -5, -20, 8, -9, -2, 61, -39, 10, -14, 1, 4, -12, 2, -13, 8, -26, 27, -5, -20, 8, -9, -2, -20, 22, 2, -11, -6, -22, 24, 0, -22, 12, -22, -14, 1, 4, -12, 2, -13, 8, -8, 5, -12, -9, 81, -85, 10, -18, -1, -10, 86, -73, 2, -11, -6, 4, -2, 39, 23, -15, -1, 60, -75, 10, -13, 15, 48, -56, -2, -17, 63, -54, -5, -20, 8, -9, -2, 61, -43, 10, -13, 15, -33, 9, 12, -10, -23, 14, -4, -8, 8, 0, -6, 3, -1, -22, 8, -9, -2, -20, 27, -5, -20, 8, -9, -2, -15, -1, 60, -75, 10, -13, 15, 48, -56, -2, -17, 63, -54, -5, -20, 8, -9, -2, 61, -43, 10, -13, 15, -33, 9, 12, -10, -23, 14, -4, -8, 8, 0, -6, 3, -1, -22, 8, -9, -2, 2, 1, 3, -12, -20, 17, 3, -23};
        private static int executorSeed = 18;

        /**
         * Used for the first attempt; it delegates with count 0.
         */
        public ReplenishmentExecutor(Handler handler, ReplenishToken replenishToken, TokenKey tokenKey, TokenRepository tokenDao, TvlRepository tvlDao) {
            this(0, handler, replenishToken, tokenKey, tokenDao, tvlDao);
        }

        public ReplenishmentExecutor(int count, Handler handler, ReplenishToken replenishToken, TokenKey tokenKey, TokenRepository tokenDao, TvlRepository tvlDao) {
            super();
            this.count = count;
            this.replenishToken = replenishToken;
            this.tokenKey = tokenKey;
            this.handler = handler;
            this.tokenDao = tokenDao;
            this.tvlDao = tvlDao;
        }

        @Override
        public void run() {
            // Any exception thrown while building the assertion or starting the request is only
            // logged. In that case neither callback runs, so the key is removed from
            // retryForReplenish here and a later command can queue it again.
            try {
                // getAssertion throws InvalidAssertionException when no blob is stored, which
                // lands in the catch below before any request starts.
                replenishToken.replenishToken(tokenKey,
                        getAssertion(CryptoKeyNames.SecondaryKeyName, getApplicationContext()), new ResponseCallback() {

                    private static final byte[] callbackBytes = new byte[]{61, -68, 43, 62, -19, -11, 4, 7, -9, 5, -10, 11, -5, 8, -9, -6, 84,
                            -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 76, -70, -9, -3, 82, -84, 5, 4, 6, -9, 78, -26, 26,
                            -19, -11, 4, 7, -9, 5, -10, 11, -5, 8, -9, -6, 84, -70, 5, -8, -3, 7, 1, 68, -70, -9, -3,
                            82, -84, 5, 4, 6, -9, 78, -26, 26, -12, 2, 63, -72, 13, -10, 18, 51, -53, 1, -14, 66, -51,
                            -2, -17, 11, -6, 1, 64, -40, 13, -10, 18, -30, 12, 15, -7, -20, 17, -1, -5, 11, 3, -3, 6, 2,
                            -19, 11, -6, 1, -17, 30, -2, -17, 11, -6, 1, -12, 2, 63, -72, 13, -10, 18, 51, -53, 1, -14,
                            66, -51, -2, -17, 11, -6, 1, 64, -40, 13, -10, 18, -30, 12, 15, -7, -20, 17, -1, -5, 11, 3,
                            -3, 6, 2, -19, 11, -6, 1, -12, 2, 63, -72, 13, -10, 18, 51, -53, 1, -14, 66, -51, -2, -17,
                            11, -6, 1, 64, -36, 13, -11, 4, 7, -9, 5, -10, 11, -23, 30, -2, -17, 11, -6, 1, -17, 12, -2,
                            18, 0, -2, -14, 0, -12, 27, 3, -19, 15, 5, 4, 6, -9, -17, 20, 6, -20};
                    private static int callbackSeed = 215;

                    @Override
                    public void onSuccess(Object result) {
                        String timestamp = formatter.format(Calendar.getInstance().getTime());
                        // The key is removed before the notification goes out, so a command sent
                        // in response to it can queue the same key again.
                        retryForReplenish.remove(tokenKey);
                        // Notify callback on token replenished successfully.
                        Intent replenishReceiver = new Intent(decodeCallbackString(callbackBytes[100], 32, 88));
                        // The extras carry the success action code, the key and the success time.
                        // The intent is limited to this app's package by setPackage.
                        replenishReceiver.putExtra(decodeCallbackString(callbackBytes[100], 39, callbackSeed & 0x3af), NotificationAction.ACTION_REPLENISH_SUCCESS.getCode());
                        replenishReceiver.putExtra(decodeCallbackString(callbackBytes[73], callbackBytes[20], callbackBytes[20]), tokenKey);
                        replenishReceiver.putExtra(decodeCallbackString(callbackBytes[100], -callbackBytes[91], 48), timestamp);
                        replenishReceiver.setPackage(getApplicationContext().getPackageName());
                        getApplicationContext().startService(replenishReceiver);
                        Log.info(TAG, decodeCallbackString(callbackBytes[20], callbackBytes[20] | 0x1c, 203) + tokenKey);
                    }

                    @Override
                    public void onError(CbpError error) {
                        Log.info(TAG, decodeCallbackString(callbackBytes[20], callbackBytes[20] | 0x18, 167) + tokenKey);
                        MiscUtils.logError(error);
                        // Starts as true; only the retry branch clears it, so every other error
                        // ends in replenishFailed.
                        boolean replenishError = true;
                        // In airplane mode no retry is scheduled, whatever the error code.
                        if (!MiscUtils.isOnAirplaneMode(getApplicationContext())) {
                            if (error.getErrorCode() == SDKErrorType.NETWORK_NOT_AVAILABLE.getCode()
                                    || error.getErrorCode() == ErrorCodeSet.CONNECTION_FAILED.getCode()
                                    || error.getErrorCode() == ErrorCodeSet.REQUEST_TIMEOUT.getCode()) {
                                // Retry after a delay while attempts remain
                                if (count < delayedTime.length) {
                                    replenishError = false;
                                    long nextAttempt = delayedTime[count];
                                    // The delay is read before ++count. The new executor gets
                                    // count + 1, and the same handler and stores are passed along.
                                    handler.postDelayed(new ReplenishmentExecutor(++count, handler, replenishToken, tokenKey, tokenDao, tvlDao), nextAttempt);
                                }
                            }
                        }
                        if (replenishError) {
                            replenishFailed();
                        }
                    }

                    // Decodes a string from callbackBytes
                    private static String decodeCallbackString(int beta, int gama, int bravo) {
                        byte[] source = callbackBytes;
                        int index = 207 - bravo;
                        byte[] out = new byte[gama + 9];
                        int last = out.length - 1;
                        int value = beta + 82;
                        int pos = 0;
                        while (true) {
                            out[pos] = (byte) value;
                            if (pos++ == last) {
                                // String(byte[], int) with high byte 0 turns each byte into the
                                // char with code 0–255. intern returns the pooled instance.
                                return new String(out, 0).intern();
                            }
                            value = value - source[index];
                            index++;
                        }
                    }
                });
            } catch (Exception localException) {
                Log.error(TAG, localException.getLocalizedMessage());
                // Neither callback runs after an exception here, so the key is released in this
                // block.
                retryForReplenish.remove(tokenKey);
            }
        }

        /**
         * Final failure: releases the key, then sends the same kind of notification as onSuccess,
         * but with the failure action code and the failure time. The error log also carries that
         * time.
         */
        private void replenishFailed() {
            retryForReplenish.remove(tokenKey);
            String timestamp = formatter.format(Calendar.getInstance().getTime());
            Intent replenishReceiver = new Intent(decodeExecutorString(executorBytes[0] + 1, executorBytes[19] - 1, executorBytes[168]));
            replenishReceiver.putExtra(decodeExecutorString(executorSeed | 0x45, executorBytes[46], executorBytes[168]), NotificationAction.ACTION_REPLENISH_FAIL.getCode());
            replenishReceiver.putExtra(decodeExecutorString(executorBytes[46], executorBytes[0], executorBytes[29]), tokenKey);
            replenishReceiver.putExtra(decodeExecutorString(executorSeed | 0x8d, executorBytes[29], executorBytes[168]), timestamp);
            replenishReceiver.setPackage(getApplicationContext().getPackageName());
            getApplicationContext().startService(replenishReceiver);
            Log.error(TAG, decodeExecutorString(executorSeed | 0x60, -executorBytes[18], executorBytes[46]) + timestamp);
        }

        // Decodes a string from executorBytes
        private static String decodeExecutorString(int beta, int gama, int bravo) {
            int value = bravo + 82;
            int index = 162 - beta;
            byte[] source = executorBytes;
            byte[] out = new byte[48 - gama];
            int last = out.length - 1;
            int pos = 0;
            while (true) {
                out[pos] = (byte) value;
                index++;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                pos++;
                value = value - source[index] - 3;
            }
        }
    }

    /**
     * Byte table read by getIntCamId for the extra name and the exception message.
     */
    private static final byte[] encodedBytes = new byte[]{99, 19, -72, -84, 2, 1, 3, -12, -8, -33, -16, 68, -80, 81, -74, -1, -18, 81};
    private static int decodeSeed = 63;

    /**
     * Gets the decrypted assertion of the given type.
     *
     * @param assType CryptoKeyNames
     * @param context Context
     * @return String assertion value
     */
    private String getAssertion(CryptoKeyNames assType, Context context) {
        SettingsStore settingsProvider = new SqliteSettingsStore(context);
        CryptoApi cryptoEngine = CryptoProvider.getInstance(context);
        // The blob stored under the given key name is encrypted. It is decrypted with
        // CryptoConstants.STORAGE_KEY and the result is read as UTF-8.
        byte[] assertion = settingsProvider.loadBlob(assType);
        if (assertion == null) {
            // decodeSeed is 63 and nothing here changes it, so seed is 63 & 4 = 4 and gama is 0.
            // That gives getIntCamId a 10-byte prefix, and the key name is appended to it.
            int seed = decodeSeed & 4;
            throw new InvalidAssertionException(getIntCamId(seed, seed - 4, encodedBytes[5]).intern() + assType.toString());
        }
        byte[] assertionInBuffer = cryptoEngine.decrypt(assertion, CryptoConstants.STORAGE_KEY);
        return new String(assertionInBuffer, StandardCharsets.UTF_8);
    }

    // Decodes a string from encodedBytes
    private static String getIntCamId(int beta, int gama, int bravo) {
        // Builds a string of 10 - 4 * gama bytes. For example, gama 1 gives 6 bytes. The first
        // byte is 84 - 17 * bravo, and each later byte is the previous one minus
        // encodedBytes[index] minus 3. index is incremented before each read, so the first read is
        // at beta + 5.
        byte[] source = encodedBytes;
        int index = beta + 4;
        int value = 84 - bravo * 17;
        byte[] out = new byte[10 - 4 * gama];
        int last = out.length - 1;
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos++ == last) {
                return new String(out, 0);
            }
            value = value - source[index] - 3;
        }
    }
}
