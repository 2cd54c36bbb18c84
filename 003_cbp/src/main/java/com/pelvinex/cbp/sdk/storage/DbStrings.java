/*
 * Names the SQLite tables and columns used by this storage package, with one nested class per
 * table and a further nested class for its columns. Most names are string literals and so are
 * compile-time constants copied into callers. Six settings column names are instead read from
 * CryptoKeyNames and IdStore when SettingsColumns is first loaded. Each class also keeps a private
 * delta table, a seed and a private decode. Each decode turns a start value plus running sums over
 * that table into a string, and each uses its own length, start and step arithmetic.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;

public class DbStrings {
    private static final byte[] encodedData = {39, 52, 46, 18, -7, -14, -5, 17, -17, -8, 18, -16, 5, -9, -4, 15, -17,
            -3, -7, 2, -4, 15, -16, -7, 14, -3, -17, 3, -1, 5, -9, 13, -17};
    private static int seed = 168;
    public static final String updateSelectedCardOnDelete = "update_selected_card_on_delete";

    // Builds a string by summing consecutive deltas from encodedData.
    private static String decode(int valueKey, int indexKey, int lengthKey) {
        // The length grows by 3 per lengthKey unit from a base of 30, so lengthKey 0 yields 30
        // bytes built from 29 deltas.
        byte[] chars = new byte[3 * lengthKey + 30];
        int last = chars.length - 1;
        int value = 117 - 4 * valueKey;
        // index is incremented before the end check, so the first delta is read at indexKey + 5.
        // The read range is indexKey + 5 through indexKey + 3 * lengthKey + 33, and it must stay
        // within this table's 33 entries.
        int index = indexKey + 4;
        int pos = 0;

        while (true) {
            chars[pos] = (byte) value;
            index++;
            if (pos == last) {
                return new String(chars, 0);
            }
            // Each step adds the delta plus a fixed 2, and then pos advances.
            value = value + encodedData[index] + 2;
            pos++;
        }
    }

    public static class DataGroupTable {
        /**
         * This field hides DbStrings.encodedData inside this class, so decode here reads only
         * these 17 entries. Every nested class does the same with its own table and seed.
         */
        private static final byte[] encodedData = {9, -56, -29, 7, 18, -10, 13, -5, 3, -19, 19, 2, -8, -11, 3, -6, 5};
        private static int seed = 105;
        public static final String tableName = "tbl_data_group";

        public static class DataGroupColumns {
            private static final byte[] encodedData = {70, -46, -114, 83, 3, 2, -10, 5, -3, 19, -19, 3, 2, 10, -5, -5,
                    -4, -6, 9, -15, 12, -6, 20};
            private static int seed = 233;

            public static final String idColumn = "_id";
            public static final String tokenKey = "token_key";
            public static final String dgi = "dgi";
            public static final String dgiData = "dgi_data";

            private static String decode(int lengthKey, int valueKey, int indexKey) {
                // Yields lengthKey + 3 bytes and reads lengthKey + 2 deltas starting at 15 -
                // indexKey. With 23 entries, indexKey 0 leaves room for at most 8 deltas, which
                // means a lengthKey of at most 6.
                byte[] chars = new byte[lengthKey + 3];
                int last = chars.length - 1;
                // The first byte is valueKey offset by 95, and each later byte adds its delta
                // unchanged.
                int value = valueKey + 95;
                int index = 15 - indexKey;
                int pos = 0;

                while (true) {
                    chars[pos] = (byte) value;
                    // Returning before pos++ means the final byte uses no delta.
                    if (pos == last) {
                        return new String(chars, 0);
                    }
                    pos++;
                    value += encodedData[index];
                    index++;
                }
            }
        }

        private static String decode(int valueKey, int indexKey, int lengthKey) {
            // Yields 2 * lengthKey + 14 bytes. With indexKey 0 and lengthKey 0 it reads entries 4
            // through 16, which ends exactly at the end of the 17-entry table.
            byte[] chars = new byte[2 * lengthKey + 14];
            int last = chars.length - 1;
            // The start value rises by 2 per valueKey unit from 116.
            int value = 2 * valueKey + 116;
            int index = 3 * indexKey + 4;
            int pos = 0;

            while (true) {
                chars[pos] = (byte) value;
                if (pos == last) {
                    return new String(chars, 0);
                }
                pos++;
                // Unlike the column-level decoder, each step subtracts the delta instead of adding
                // it.
                value -= encodedData[index];
                index++;
            }
        }
    }

    public static class TvlTable {
        private static final byte[] encodedData = {25, -85, 16, 12, 19, -9, 14, -20, -1, 11};
        private static int seed = 194;
        public static final String tableName = "tbl_tvl";

        public static class TvlColumns {
            private static final byte[] encodedData = {92, 34, 106, -29, 14, 6, -10, 3, -6, -9, 10, -18, 11, -3, -18,
                    12, 4, -19, 1, 16, -12, 5, -2, -16, 20, 4, -10, -12, -12, 3, -9, 13, 0, -20, 11, 2, 9, -6, 14, -8,
                    18, -18, -6, -5, -7, 8, -16, 11, -7, 19, -8, 1, 1, -14, -2, 4, -7, 16, -20, 0, 9, -8, -7, 14, 6, -9,
                    -12, 2, 12};
            private static int seed = 6;

            public static final String idColumn = "_id";
            public static final String tokenKey = "token_key";
            public static final String timestamp = "timestamp";
            public static final String unpredictableNumber = "unpredictable_number";
            public static final String atc = "atc";
            public static final String transactionType = "transaction_type";
            public static final String api = "api";
            public static final String cryptogram = "cryptogram";

            /**
             * Length and start match DataGroupColumns (lengthKey + 3 bytes, reading from indexKey
             * + 4). Entries indexKey + 4 through indexKey + lengthKey + 5 must fall within this
             * table's 69 entries.
             */
            private static String decode(int indexKey, int lengthKey, int valueKey) {
                byte[] chars = new byte[lengthKey + 3];
                int last = chars.length - 1;
                int value = valueKey + 95;
                int index = indexKey + 4;
                int pos = 0;

                while (true) {
                    chars[pos] = (byte) value;
                    if (pos == last) {
                        // Interning makes equal results share one String instance.
                        return new String(chars, 0).intern();
                    }
                    pos++;
                    // Each step adds the delta plus 1.
                    value = value + encodedData[index] + 1;
                    index++;
                }
            }
        }

        private static String decode(int lengthKey, int valueKey, int indexKey) {
            // Yields 3 * lengthKey + 7 bytes, so lengthKey 0 gives 7 bytes and 1 gives 10.
            byte[] chars = new byte[3 * lengthKey + 7];
            int last = chars.length - 1;
            int value = 2 * valueKey + 116;
            // The start index drops by 2 per indexKey unit.
            int index = 3 - 2 * indexKey;
            int pos = 0;

            while (true) {
                chars[pos] = (byte) value;
                // index moves before the end check, so the first delta comes from 4 - 2 *
                // indexKey. With both keys at 0, it reads entries 4 through 9, the last of this
                // table's 10.
                index++;
                if (pos == last) {
                    return new String(chars, 0);
                }
                pos++;
                // Subtracts the delta and then adds 1.
                value = value - encodedData[index] + 1;
            }
        }
    }

    public static class TokenInfoTable {
        private static final byte[] encodedData = {101, 26, 109, -79, 19, -9, 14, -5, -8, 7, 8, -12, 12, -1, 2, 6, -20,
                6, 5, 7, -8, 16, -9, -4, 9, -8};
        private static int seed = 122;
        public static final String tableName = "tbl_enhanced_token_info";

        public static class TokenInfoColumns {
            private static final byte[] encodedData = {116, -32, -126, -29, -4, 8, 14, 6, 27, 2, 11, 24, -3, 26, -27, 45,
                    8, 18, -2, 21, 1, 17, 10, 2, 10, -5, 38, 7, 5, 20, -26, 6, 32, 0, -2, 23, 7, 5, 7, 16, 18, 9, -4, 35,
                    -1, 3, 20, 17, -10, 21, 16, 16, 12, 9, 14, 3, 3, 20, 17, -10, 24, 0, 29, 12, -53, 12, 9, 17, 15, -1,
                    22, 8, 28, -10, 10, 6, 15, 26, 18, 2, 15, 6, -5, 16, 8, 30, -8, 21, 6, 20, 0, 7, 32, 6, 7, 5, 20, -4,
                    21, 16, 3, 20, -1, 13, 7, 30, 2, 9, 12, 23, -10, 23, 5, 31, 17, 12, -10, 31, 14, -8, 7, 15, 23, 0,
                    12, 6, 7, 5, 20, -4, 24, 0, 29, 12, -53, 6, 7, 5, 20, -4, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10, -31,
                    40, 30, -4, 5, 25, 13, 10, 17, -1, 6, 7, 5, 20, -16, 44, -8, 30, 12, 9, -1, 13, 7, 24, 4, 12, 25,
                    -10, 23, 5, 31, 6, 7, 5, 20, -4, 30, -2, 23, 15, -5, 25, 12, -4, 24, -8, 21, 6, 12, -8, 30, 0, 5, 7,
                    28, -4, 28, -6, 23, 17, 32, 0, -2, 23, 7, 5, 7, 23, 5, 31, -4, 8, 14, 6, 30, -2, 9, 6, 5, -4, 35,
                    -1, 3, 20, 17, -10, 21, 16, 16, 12, 9, 14, 3, 3, 20, 17, -10, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10,
                    -4, 37, -9, 7, 28, -27, 28, 24, -30, 52, 15, 8, 8, 11, 12, 3, 20, 17, -32, 6, 14, -1, 9, 30, -4, 5,
                    31, -7, 14, 6, 27, 2, 11, 24, -3, 26, 9, 28, -8, 16, 8, 30, -8, 9, 27, 2, 11, 24, -3, 26, -4, 8, 14,
                    6, 31, -2, 14, -4, 8, 14, 6, 24, 4, 20, 4, 24, -1, 17, 12, -10, 15, 30, 11, -4, 35, -1, 3, 20, 17,
                    -10, 21, 16, 16, 12, 9, 14, 3, 3, 20, 17, -10, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10, -4, 25, 13, 10,
                    17, -1, 6, 7, 5, 20, -4, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10, -31, 40, 30, -4, 5, 37, -9, 7, 28, 24,
                    17, 4, 0, 33, -15, 31, 13, -8, 22, -1, 28, 2, 16, 2, 26, 11, -21, 45, 0, 22, 6, -25, 6, 20, 0, 26,
                    18, 2, 15, 0, 17, 10, -4, 25, 3, 26, -8, 14, 8, 30, -8};
            private static int seed = 31;

            public static final String idColumn = "_id";
            public static final String vPanEnrollmentId = "vPanEnrollmentID";
            public static final String vProvisionedTokenId = "vProvisionedTokenID";
            public static final String tokenRequesterId = "token_requester_id";
            public static final String encryptionMetadata = "encryption_metadata";
            public static final String tokenStatus = "tokenStatus";
            public static final String bouncySubmarine = "bouncy_submarine";
            public static final String paymentInstrumentLast4 = "payment_instrument_last4";
            public static final String paymentInstrumentExpirationMonth = "payment_instrument_expiration_month";
            public static final String paymentInstrumentExpirationYear = "payment_instrument_expiration_year";
            public static final String appPrgrmId = "appPrgrmID";
            public static final String nic = "nic";
            public static final String tokenLast4 = "token_last4";
            public static final String tokenExpirationMonth = "token_expirationDate_month";
            public static final String tokenExpirationYear = "token_expirationDate_year";
            public static final String dynamicDki = "dynamic_dki";
            public static final String dynamicKey = "dynamic_key";
            public static final String macLeftKey = "mac_left_key";
            public static final String macRightKey = "mac_right_key";
            public static final String mstSvcCode = "mst_svc_code";
            public static final String mstCvv = "mst_cvv";
            public static final String staticParams = "static_params";
            public static final String locateSadOffset = "locate_sad_offset";
            public static final String carDataOffset = "car_data_offset";
            public static final String decimalizedCryptoData = "decimalized_crypto_data";
            public static final String sdadSfi = "sdad_sfi";
            public static final String sdadLength = "sdad_length";
            public static final String sdadOffset = "sdad_offset";
            public static final String sdadRec = "sdad_rec";
            public static final String encTokenInfo = "enc_token_info";

            private static String decode(int valueKey, int lengthKey, int indexKey) {
                // Yields lengthKey + 3 bytes from lengthKey + 2 deltas starting at indexKey + 4.
                byte[] chars = new byte[lengthKey + 3];
                int last = chars.length - 1;
                // The start value falls as valueKey rises, the reverse of the column decoders that
                // add 95.
                int value = 118 - valueKey;
                int index = indexKey + 4;
                int pos = 0;

                while (true) {
                    chars[pos] = (byte) value;
                    if (pos == last) {
                        return new String(chars, 0).intern();
                    }
                    pos++;
                    // Each step adds the delta less 11, so a delta of 11 repeats the previous
                    // byte.
                    value = value + encodedData[index] - 11;
                    index++;
                }
            }
        }

        private static String decode(int valueKey, int lengthKey, int indexKey) {
            // The size falls by 3 per lengthKey unit from 23, so lengthKey 0 gives the longest
            // result, 23 bytes. Values of 8 or more give a negative size and throw
            // NegativeArraySizeException.
            byte[] chars = new byte[23 - 3 * lengthKey];
            int last = chars.length - 1;
            int value = 116 - 4 * valueKey;
            // The start index drops by 3 per indexKey unit.
            int index = 3 - 3 * indexKey;
            int pos = 0;

            while (true) {
                chars[pos] = (byte) value;
                // pos++ compares the old value, so the loop exits as soon as byte last is written.
                // index steps before each read, so the first delta comes from 4 - 3 * indexKey.
                // With both keys at 0, entries 4 through 25 are used, which runs to the end of the
                // 26-entry table.
                if (pos++ == last) {
                    return new String(chars, 0);
                }
                index++;
                // Subtracts the delta and then adds 1.
                value = value - encodedData[index] + 1;
            }
        }
    }

    public static class SettingsTable {
        private static final byte[] encodedData = {68, 43, -106, -44, -19, 9, -14, 19, -15, 14, -1, -12, 4, -8, 11};
        private static int seed = 142;
        public static final String tableName = "tbl_settings";

        public static class SettingsColumns {
            private static final byte[] encodedData = {60, 34, -44, -79, -3, -1, -3, -15, -1, 19, -22, 4, 3, 5, -10, 14,
                    -3, -4, -19, 22, -25, 21, -18, 3, 4, -6, 6, 7, -22, 10, -5, 7, 11, -6, 13, -7, -10, 12, -2, -11, 6,
                    0, 11, -24, 24, -22, -3, 9, -14, -7, 6, 10, -23, 25, -3, -9, -10, 1, 3, 10, -14, 8, -11, 4, -6, 2,
                    1, -9, 11, -21, -2, 18, -20, -2, 1, 19, -18, 10, -14, 8, -7, 10, 13, -8, 6, 1, -18, 20, -5, 1, -18,
                    13, -10, 9, 4, -18, 0, 5, -6, -7, -20, 8, 13, -22, -6, 8, 10, -2, -18, 12, 5, -3, 5, -11, 4, -10, -9,
                    12, -10, 2, 0, 0, 7, -10, -7, -20, 8, 13, -7, -10, -7, 10, -12, -6, -3, -1, -3, -15, -1, 19, -22, 4,
                    3, 5, -10, 14, -3, -4, -19, 22, -25, 21, -18, 3, 4, -6, 6, 7, -18, 10, -14, 14, -3, -10, -7, -20, 8,
                    13, -24, 16, -14, 8, 2, -4, 3, 0};
            private static int seed = 47;

            public static final String idColumn = "_id";
            /**
             * These six are not compile-time constants, unlike the literals below. They are
             * computed from CryptoKeyNames and IdStore when SettingsColumns initialises, and
             * DatabaseMigrator reads them at run time to build its version 2 statements.
             */
            public static final String primaryIdName = CryptoKeyNames.PrimaryKeyName.getName();
            public static final String secondaryIdName = CryptoKeyNames.SecondaryKeyName.getName();
            public static final String apiKeyId = IdStore.API_KEY.getIdName();
            public static final String clientWalletAccountId = IdStore.CLIENT_WALLET_ACCOUNT_ID.getIdName();
            public static final String vClientAppId = IdStore.V_CLIENT_APP_ID.getIdName();
            public static final String vClientId = IdStore.V_CLIENT_ID.getIdName();

            /**
             * Literal names like these are copied into callers at compile time, so a change
             * reaches a caller only when that caller is recompiled.
             */
            public static final String endPoint = "end_point";
            public static final String environment = "environment";
            public static final String cvmEntity = "cvm_entity";
            public static final String cvmType = "cvm_type";
            public static final String cvmVerified = "cvm_verified";
            public static final String accessTokenAdvWarningTime = "access_token_adv_warning_time";
            public static final String accessTokenAdvWarningPercent = "access_token_adv_warning_percent";
            public static final String checkStatusPeriod = "check_status_period";
            public static final String selectCard = "select_card";
            public static final String thmEnabled = "thm_enabled";
            public static final String bouncyAirplane = "bouncy_airplane";
            public static final String maxTvl = "max_tvl";
            public static final String deviceId = "device_id";

            private static String decode(int indexKey, int valueKey, int lengthKey) {
                // Yields 32 - lengthKey bytes. A lengthKey of 32 gives an empty array that fails
                // at the first write, and larger values give a negative size.
                byte[] chars = new byte[32 - lengthKey];
                int last = chars.length - 1;
                int value = valueKey + 95;
                // Reading starts at 165 - indexKey, so a larger indexKey starts further toward the
                // front of the table.
                int index = 165 - indexKey;
                int pos = 0;

                while (true) {
                    chars[pos] = (byte) value;
                    if (pos == last) {
                        return new String(chars, 0).intern();
                    }
                    pos++;
                    // Each step subtracts the delta and then 1.
                    value = value - encodedData[index] - 1;
                    index++;
                }
            }

        }

        private static String decode(int valueKey, int lengthKey, int indexKey) {
            // Yields 3 * lengthKey + 12 bytes, so lengthKey 0 gives 12 bytes built from 11 deltas.
            byte[] chars = new byte[3 * lengthKey + 12];
            int last = chars.length - 1;
            int value = 116 - 4 * valueKey;
            // Reading starts at 4 - 2 * indexKey. With both keys at 0, it uses entries 4 through
            // 14, the last of this table's 15.
            int index = 4 - 2 * indexKey;
            int pos = 0;

            while (true) {
                chars[pos] = (byte) value;
                if (pos == last) {
                    return new String(chars, 0);
                }
                pos++;
                // Each step adds the delta plus 1, like TvlColumns and unlike TvlTable, which
                // subtracts.
                value = value + encodedData[index] + 1;
                index++;
            }
        }

    }
}
