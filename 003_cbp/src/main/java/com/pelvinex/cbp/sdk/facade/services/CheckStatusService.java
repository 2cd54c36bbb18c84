/*
 * Started service that checks the status of a batch of token keys sent as a parcelable list in the
 * start intent. Each key that is not already pending goes into an in-memory set, and a
 * CheckStatusExecutor is posted to the handler for it. The executor loads and decrypts a stored
 * assertion, calls RetrieveTokenStatus.checkStatus, and frees the key on success. Network,
 * connection and timeout errors outside airplane mode are retried after the shared delays. Any
 * other error, running out of retries, or a missing assertion ends in checkStatusFailed, which
 * frees the key and starts an in-app service with a fail notification.
 */
package com.pelvinex.cbp.sdk.facade.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.core.error.ErrorCodeSet;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.database.SettingsStore;
import com.pelvinex.cbp.sdk.database.SqliteSettingsStore;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.database.SqliteTokenStore;
import com.pelvinex.cbp.sdk.facade.callbacks.ResponseCallback;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidAssertionException;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;
import com.pelvinex.cbp.sdk.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class CheckStatusService extends ActiveAccountService {

    private static final String TAG = CheckStatusService.class.getName();
    /**
     * Holds the keys that have a check running or a retry waiting. A key leaves the set only on
     * success or on final failure, so a later start command for the same key is ignored until
     * then.
     */
    private HashSet<TokenKey> retryForCheckStatus;
    private static final byte[] STRING_DATA = {73, -77, 11, -85, 2, 1, 3, -12, -20, 17, 3, -23, -9, 22, -12, -6, -16,
            25, -8, 0, -1, -11, -23, 9, -4, 16, -22, -4, -1, -33, -16, 68, -80, 81, -74, -1, -18, 81, -37, 0, 9, -5,
            -17, -3, 80, -38, -47, -1, -3, 9, -16, 7, 65, -38, -40, 0, -1, -11, 72, -54, -36, 16, -22, -4, -1, 80,
            -54, -21, -16, -7, 10, 3, -5};
    private static int stringSeed = 212;

    @Override
    protected int processCommand(Intent intent, int flag, int startId) {

        byte seed = STRING_DATA[19];
        // Writes a fixed debug line on every start command.
        Log.d(TAG, decodeString(seed, seed | 0xd, seed | 0xd).intern());

        // The set is created lazily and only once, so it lasts across repeated start commands on
        // the same service instance.
        if (retryForCheckStatus == null) {
            retryForCheckStatus = new HashSet<>();
        }

        // If the intent is null or lacks the list extra, nothing is checked and the service simply
        // returns.
        if (intent != null && intent.hasExtra(decodeString(34, -STRING_DATA[18], STRING_DATA[9]).intern())) {
            // Duplicates are detected through the HashSet, so TokenKey's equals and hashCode
            // decide which keys count as already pending.
            ArrayList<TokenKey> tokenKeyForUpdate = intent.getParcelableArrayListExtra(decodeString(34, -STRING_DATA[18], STRING_DATA[9]).intern());

            // One store instance is shared by every executor created for this batch.
            SqliteTokenStore tokenRepository = new SqliteTokenStore(getApplicationContext());
            for (final TokenKey tokenKey : tokenKeyForUpdate) {
                synchronized (tokenKey) {
                    if (!retryForCheckStatus.contains(tokenKey)) {
                        retryForCheckStatus.add(tokenKey);
                        // Each key gets its own RetrieveTokenStatus built on the application
                        // context, while sharing the batch's store.
                        RetrieveTokenStatus retrieveTokenStatus = new RetrieveTokenStatus(ContextHelper.getApplicationContext(), tokenRepository);
                        // Posting the executor instead of running it inline lets onStartCommand
                        // return at once. The executors then run one after another on the
                        // handler's thread.
                        handler.post(new CheckStatusExecutor(handler,
                                retrieveTokenStatus,
                                tokenKey,
                                tokenRepository
                        ));
                    }
                }
            }
        }
        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed, so pending keys and scheduled retries are lost along with the in-memory set.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    /**
     * Runs one status-check attempt for one key. The count field records how many retries have
     * already been scheduled and chooses the delay for the next one.
     */
    private class CheckStatusExecutor implements Runnable {
        private Handler handler;
        private RetrieveTokenStatus retrieveTokenStatus;
        private TokenKey tokenKey;
        private TokenRepository tokenDao;
        private int count = 0;
        private static final byte[] STRING_DATA = {73, 54, -59, 56, 15, 1, -60, 75, -10, 13, -15, -48, 56, 2, 17, -63,
                54, 5, 20, -8, 9, 2, -61, 24, 8, 0, 1, 11, 23, -9, 4, -16, 22, 4, 1, 15, -27, 5, 20, -8, 9, 2, 20, -22,
                -2, 11, 6, 22, -24, 0, 22, -12, 40, 0, 1, 11, -21, 36, -16, 22, 4, 1, -80, 85, -10, 18, 1, 10, -86, 73,
                -2, 11, 6, -4, 2, -39, -23, 15, 1, -60, 75, -10, 13, -15, -48, 56, 2, 17, -63, 54, 5, 20, -8, 9, 2,
                -61, 43, -10, 13, -15, 33, -9, -12, 10, 23, -14, 4, 8, -8, 0, 6, -3, 1, 22, -8, 9, 2, 20, -27, 5, 20,
                -8, 9, 2, 15, 1, -60, 75, -10, 13, -15, -48, 56, 2, 17, -63, 54, 5, 20, -8, 9, 2, -61, 43, -10, 13,
                -15, 33, -9, -12, 10, 23, -14, 4, 8, -8, 0, 6, -3, 1, 22, -8, 9, 2, -2, -1, -3, 12, 20, -17, -3, 23};
        private static int stringSeed = 254;

        public CheckStatusExecutor(Handler handler, RetrieveTokenStatus retrieveTokenStatus, TokenKey tokenKey, TokenRepository tokenDao) {
            // The first attempt starts with no retries used.
            this(handler, retrieveTokenStatus, tokenKey, tokenDao, 0);
        }

        public CheckStatusExecutor(Handler handler, RetrieveTokenStatus retrieveTokenStatus, TokenKey tokenKey, TokenRepository tokenDao, int count) {
            this.handler = handler;
            this.retrieveTokenStatus = retrieveTokenStatus;
            this.tokenKey = tokenKey;
            this.tokenDao = tokenDao;
            this.count = count;
        }

        @Override
        public void run() {
            // getAssertion runs before the request and may throw InvalidAssertionException on this
            // handler thread; that is reported as a final failure, which frees the key.
            String assertion;
            try {
                assertion = getAssertion(CryptoKeyNames.SecondaryKeyName, getApplicationContext());
            } catch (InvalidAssertionException e) {
                checkStatusFailed();
                return;
            }
            // The callback reads tokenKey, count and handler from this executor. A retry is
            // therefore built as a new executor that carries the incremented count, not by posting
            // this executor again.
            retrieveTokenStatus.checkStatus(tokenKey, assertion,
                    new ResponseCallback() {
                        private static final byte[] STRING_DATA = {64, 108, 55, -16, 19, 11, -4, -7, 9, -5, 10, -11, 5,
                                -8, 9, 6, -84, 70, -5, 8, 3, -7, -1, -68, 70, 9, 3, -82, 84, -5, -4, -6, 9, -78, 26,
                                -26, 37, -3, -2, 8, -24, 33, -19, 19, 1, -2, -83, 83, 2, -18, 0, 2, 14, 0, -13, 15, -9,
                                -76, 70, 9, 3, -82, 84, -5, -4, -6, 9, -78, 26, -26};
                        private static int stringSeed = 162;

                        @Override
                        public void onSuccess(Object result) {
                            // Freeing the key on success lets a later start command check it
                            // again.
                            retryForCheckStatus.remove(tokenKey);
                            byte seed = STRING_DATA[44];
                            Log.i(TAG, decodeString(seed, seed, seed).intern() + tokenKey);
                        }

                        @Override
                        public void onError(CbpError error) {
                            byte seed = STRING_DATA[50];
                            Log.i(TAG, decodeString(seed, seed, seed).intern() + tokenKey);
                            boolean failFlag = true;
                            MiscUtils.logError(error);
                            // The check is retried only when the device is not in airplane mode,
                            // the error code is one of the three network codes, and retries
                            // remain. For example, count 0 waits 30 s, count 1 waits 60 s and
                            // count 2 waits 120 s. An error after the third retry arrives with
                            // count 3, which equals delayedTime.length, so that failure is final.
                            if (!MiscUtils.isOnAirplaneMode(getApplicationContext())
                                    && (error.getErrorCode() == SDKErrorType.NETWORK_NOT_AVAILABLE.getCode()
                                    || error.getErrorCode() == ErrorCodeSet.CONNECTION_ERROR.getCode()
                                    || error.getErrorCode() == ErrorCodeSet.TIMEOUT_ERROR.getCode())
                                    && count < delayedTime.length) {

                                long delay = delayedTime[count];
                                // The key stays in retryForCheckStatus during the delay, so
                                // duplicate requests for it are still dropped while it waits.
                                handler.postDelayed(new CheckStatusExecutor(handler,
                                        retrieveTokenStatus,
                                        tokenKey,
                                        tokenDao,
                                        ++count
                                ), delay);

                                failFlag = false;
                            }

                            if (failFlag) {
                                checkStatusFailed();
                            }
                        }

                        // Decodes an obfuscated string constant from STRING_DATA
                        private static String decodeString(int indexSeed, int lengthSeed, int valueSeed) {
                            // The running sum starts at 82-15*valueSeed and fills 2*lengthSeed+33
                            // bytes, reading the table from (indexSeed<<5)+4 onward. A start index
                            // beyond the table throws ArrayIndexOutOfBoundsException.
                            int value = 82 - valueSeed * 15;
                            int index = (indexSeed << 5) + 4;
                            byte[] data = STRING_DATA;
                            int pos = -1;
                            int length = 2 * lengthSeed + 33;
                            byte[] bytes = new byte[length];
                            int last = length - 1;
                            while (true) {
                                pos++;
                                bytes[pos] = (byte) value;
                                if (pos == last) {
                                    return new String(bytes, 0);
                                }
                                value = value + data[index];
                                index++;
                            }
                        }
                    });
        }

        /**
         * Final failure path. It frees the key, then starts a service in this app with an intent
         * that carries the fail action code, the token key and the time of failure, and finally
         * logs that time. It is reached from a failed check or from a missing assertion.
         */
        private void checkStatusFailed() {
            retryForCheckStatus.remove(tokenKey);
            // The time is formatted by the static formatter shared through ActiveAccountService,
            // so the pattern and time zone set there apply.
            String currentDateTime = formatter.format(Calendar.getInstance().getTime());

            byte seed = STRING_DATA[25];
            Intent checkStatusFailIntent = new Intent(decodeString(STRING_DATA[25], STRING_DATA[52], STRING_DATA[24]))
                    .putExtra(decodeString(seed, seed | 0x57, STRING_DATA[5]), NotificationAction.ACTION_CHECK_STATUS_FAIL.getCode())
                    .putExtra(decodeString(STRING_DATA[4], STRING_DATA[25], STRING_DATA[52]), tokenKey)
                    .putExtra(decodeString(seed, seed | 0xa0, STRING_DATA[25]), currentDateTime);
            // setPackage limits the intent to components of this application's own package.
            checkStatusFailIntent.setPackage(getApplicationContext().getPackageName());
            getApplicationContext().startService(checkStatusFailIntent);

            int logSeed = stringSeed & 0x20;
            Log.e(TAG, decodeString(logSeed, logSeed | 0x50, STRING_DATA[28]) + currentDateTime);
        }

        // Decodes an obfuscated string constant from STRING_DATA
        private static String decodeString(int valueSeed, int indexSeed, int lengthSeed) {
            byte[] data = STRING_DATA;
            // The output has 49-lengthSeed bytes. The first byte is 99-valueSeed, and each later
            // byte adds data[index]-3, reading from 164-indexSeed onward. The bytes are narrowed
            // to 8 bits, and new String(bytes, 0) turns each one into a single char with a zero
            // high byte.
            int length = 49 - lengthSeed;
            int pos = 0;
            int value = 99 - valueSeed;
            int index = 163 - indexSeed;
            byte[] bytes = new byte[length];
            while (true) {
                bytes[pos++] = (byte) value;
                index++;
                if (pos == length) {
                    return new String(bytes, 0).intern();
                }
                value = value + data[index] - 3;
            }
        }
    }

    /**
     * Loads the blob stored under the given key name, decrypts it with the storage key, and reads
     * the resulting bytes as UTF-8. It is called on the handler thread just before every attempt,
     * including retries, so the assertion is read again each time.
     */
    private String getAssertion(CryptoKeyNames type, Context context) {
        SettingsStore tokenRecordStore = new SqliteSettingsStore(context);
        CryptoApi cryptoEngine = CryptoProvider.getInstance(context);
        byte[] encryptedAssertion = tokenRecordStore.loadBlob(type);

        // A missing blob throws InvalidAssertionException, with the key type appended to the
        // message. The executor catches this and treats it as a final failure.
        if (encryptedAssertion == null) {
            byte indexSeed = STRING_DATA[23];
            byte seed = STRING_DATA[19];
            throw new InvalidAssertionException(decodeString(indexSeed, seed, seed).intern() + type.toString());
        }

        byte[] decryptedAssertion = cryptoEngine.decrypt(encryptedAssertion, CryptoConstants.STORAGE_KEY);

        return new String(decryptedAssertion, StandardCharsets.UTF_8);
    }

    // Decodes an obfuscated string constant from STRING_DATA
    private static String decodeString(int indexSeed, int lengthSeed, int valueSeed) {
        // The output has 2*lengthSeed+10 bytes. The first byte is valueSeed+67, and each later
        // byte subtracts data[index]+3 from the previous one, reading from 38-indexSeed onward.
        int value = valueSeed + 67;
        byte[] data = STRING_DATA;
        int length = 2 * lengthSeed + 10;
        int index = 38 - indexSeed;
        int pos = 0;
        byte[] bytes = new byte[length];
        int last = length - 1;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0);
            }
            pos++;
            value = value - data[index] - 3;
            index++;
        }
    }
}
