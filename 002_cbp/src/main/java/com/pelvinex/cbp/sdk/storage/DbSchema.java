/*
 * Holds the SQLite table, column and trigger names for the storage layer as string constants
 * grouped under nested classes, one class per table with its columns in a further nested class.
 * The four tables hold settings, data groups, enhanced token information and tvl records. Most
 * names are literals. The settings key and id column names are instead read from CryptoKeyNames
 * and IdStore when SettingsColumns is initialised, and DatabaseMigrator reads those same fields to
 * build its version 2 statements.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.facade.data.IdStore;

public class DbSchema {

    private static final byte[] encodedBytes = {59, -84, 115, 8, -7, -14, -5, 17, -17, -8, 18, -16, 5, -9, -4, 15, -17, -3, -7, 2, -4, 15, -16, -7, 14, -3, -17, 3, -1, 5, -9, 13, -17};
    private static int decodeKey = 215;

    private static String decodeString(int cindex, int bindex, int aindex) {
        int key = 117 - 4 * bindex;
        int keyIndex = 4 - 3 * aindex;
        byte[] decodedBytes = new byte[30 - 4 * cindex];
        int last = decodedBytes.length - 1;
        int ai = 0;
        while (true) {
            decodedBytes[ai] = (byte) key;
            if (ai == last) {
                return new String(decodedBytes, 0);
            }
            ai++;
            key = key + encodedBytes[keyIndex] + 2;
            keyIndex++;
        }
    }

    /**
     * Names the table that holds one settings record per row, including keys, ids and
     * per-environment options.
     */
    public static class SettingsTable {
        public static final String tableName = "tbl_settings";
        private static final byte[] encodedBytes = {59, 126, -103, 119, -19, 9, -14, 19, -15, 14, -1, -12, 4, -8, 11};
        private static int decodeKey = 88;

        private static String decodeString(int cindex, int bindex, int aindex) {
            int key = 116 - 3 * cindex;
            int keyIndex = 2 * bindex + 4;
            byte[] decodedBytes = new byte[3 * aindex + 12];
            int last = decodedBytes.length - 1;
            int ai = 0;
            while (true) {
                decodedBytes[ai] = (byte) key;
                if (ai == last) {
                    return new String(decodedBytes, 0);
                }
                ai++;
                key = key + encodedBytes[keyIndex] + 1;
                keyIndex++;
            }
        }

        /**
         * The column constants here are the exact column names used in SQL. Changing a value
         * renames the column for new code while existing databases keep the old name.
         */
        public static class SettingsColumns {
            private static final byte[] encodedBytes = {32, 109, 82, 49, 3, 1, 3, 15, 1, -19, 22, -4, -3, -5, 10, -14, 3, 4, 19, -22, 25, -21, 18, -3, -4, 6, -6, -7, 22, -10, 5, -7, -11, 6, -13, 7, 10, -12, 2, 11, -6, 0, -11, 24, -24, 22, 3, -9, 14, 7, -6, -10, 23, -25, 3, 9, 10, -1, -3, -10, 14, -8, 11, -4, 6, -2, -1, 9, -11, 21, 2, -18, 20, 2, -1, -19, 18, -10, 14, -8, 7, -10, -13, 8, -6, -1, 18, -20, 5, -1, 18, -13, 10, -9, -4, 18, 0, -5, 6, 7, 20, -8, -13, 22, 6, -8, -10, 2, 18, -12, -5, 3, -5, 11, -4, 10, 9, -12, 10, -2, 0, 0, -7, 10, 7, 20, -8, -13, 7, 10, 7, -10, 12, 6, 3, 1, 3, 15, 1, -19, 22, -4, -3, -5, 10, -14, 3, 4, 19, -22, 25, -21, 18, -3, -4, 6, -6, -7, 18, -10, 14, -14, 3, 10, 7, 20, -8, -13, 24, -16, 14, -8, -2, 4, -3, 0};
            private static int decodeKey = 255;

        private static String decodeString(int cindex, int bindex, int aindex) {
            int keyIndex = cindex + 4;
            byte[] decodedBytes = new byte[32 - aindex];
            int last = decodedBytes.length - 1;
            int key = bindex + 95;
            int ai = 0;
            while (true) {
                decodedBytes[ai] = (byte) key;
                if (ai == last) {
                    return new String(decodedBytes, 0).intern();
                }
                ai++;
                int mask = encodedBytes[keyIndex];
                keyIndex++;
                key = key + mask - 1;
            }
        }

            // Keys and Api Keys
            public static final String id = "_id";
            /**
             * These six fields call methods, so they are not compile-time constants; they are
             * fixed once when SettingsColumns is initialised. If a getter throws, class
             * initialisation fails for every user of SettingsColumns, including DatabaseMigrator.
             */
            public static final String keyColumnOne = CryptoKeyNames.PrimaryKeyName.getKeyName();
            public static final String keyColumnTwo = CryptoKeyNames.SecondaryKeyName.getKeyName();
            public static final String apiKeyColumn = IdStore.API_KEY.getIdName();
            public static final String walletAccountIdColumn = IdStore.CLIENT_WALLET_ACCOUNT_ID.getIdName();
            public static final String vClientAppIdColumn = IdStore.V_CLIENT_APP_ID.getIdName();
            public static final String vClientIdColumn = IdStore.V_CLIENT_ID.getIdName();

            /**
             * From here on the names are plain literals, so the compiler copies them into the code
             * that uses them. Changing one needs every dependent class rebuilt.
             */
            public static final String deviceId = "device_id";
            public static final String environment = "environment";
            public static final String endPoint = "end_point";
            public static final String checkStatusPeriod = "check_status_period";
            public static final String accessTokenAdvWarningPercent = "access_token_adv_warning_percent";
            public static final String accessTokenAdvWarningTime = "access_token_adv_warning_time";
            public static final String bouncyAirplane = "bouncy_airplane";
            public static final String selectCard = "select_card";
            public static final String maxTvl = "max_tvl";
            public static final String cvmEntity = "cvm_entity";
            public static final String cvmType = "cvm_type";
            public static final String cvmVerified = "cvm_verified";
            public static final String thmEnabled = "thm_enabled";
        }
    }

    /**
     * Names the table for data group rows, each linked to a token by token_key.
     */
    public static class DataGroupTable {
        public static final String tableName = "tbl_data_group";
        private static final byte[] encodedBytes = {120, -28, 111, -40, 18, -10, 13, -5, 3, -19, 19, 2, -8, -11, 3, -6, 5};
        private static int decodeKey = 203;

        private static String decodeString(int cindex, int bindex, int aindex) {
            int keyIndex = aindex + 4;
            byte[] decodedBytes = new byte[14 - 3 * bindex];
            int key = 2 * cindex + 116;
            int ai = 0;
            while (true) {
                decodedBytes[ai++] = (byte) key;
                if (ai == decodedBytes.length) {
                    return new String(decodedBytes, 0);
                }
                keyIndex++;
                key = key - encodedBytes[keyIndex];
            }
        }

        public static class DataGroupColumns {

            private static final byte[] encodedBytes = {29, -60, -127, -12, 3, 2, -10, 5, -3, 19, -19, 3, 2, 10, -5, -5, -4, -6, 9, -15, 12, -6, 20};
            private static int decodeKey = 227;

        private static String decodeString(int cindex, int bindex, int aindex) {
            byte[] decodedBytes = new byte[9 - cindex];
            int last = decodedBytes.length - 1;
            int key = 116 - aindex;
            int keyIndex = bindex + 4;
            int ai = 0;
            while (true) {
                decodedBytes[ai] = (byte) key;
                if (ai == last) {
                    return new String(decodedBytes, 0);
                }
                ai++;
                key = key + encodedBytes[keyIndex];
                keyIndex++;
            }
        }

            public static final String id = "_id";
            public static final String dgi = "dgi";
            /**
             * Holds the same text as TvlColumns.tokenKey, so both tables link to a token through a
             * column with one shared name.
             */
            public static final String tokenKey = "token_key";
            public static final String dgiData = "dgi_data";
        }
    }

    /**
     * Names the table holding per-token provisioning, expiry, key and card-data fields.
     */
    public static class EnhancedTokenTable {
        public static final String tableName = "tbl_enhanced_token_info";
        private static final byte[] encodedBytes = {65, 21, 122, 68, 19, -9, 14, -5, -8, 7, 8, -12, 12, -1, 2, 6, -20, 6, 5, 7, -8, 16, -9, -4, 9, -8};
        private static int decodeKey = 97;

        private static String decodeString(int cindex, int bindex, int aindex) {
            int key = 116 - 4 * cindex;
            byte[] decodedBytes = new byte[23 - 4 * aindex];
            int keyIndex = 3 - 4 * bindex;
            int ai = 0;
            while (true) {
                decodedBytes[ai++] = (byte) key;
                if (ai == decodedBytes.length) {
                    return new String(decodedBytes, 0);
                }
                keyIndex++;
                key = key - encodedBytes[keyIndex] + 1;
            }
        }

        public static class EnhancedTokenColumns {
            private static final byte[] encodedBytes = {82, -34, 46, 101, 4, -8, -14, -6, -27, -2, -11, -24, 3, -26, 27, -45, -8, -18, 2, -21, -1, -17, -10, -2, -10, 5, -38, -7, -5, -20, 26, -6, -32, 0, 2, -23, -7, -5, -7, -16, -18, -9, 4, -35, 1, -3, -20, -17, 10, -21, -16, -16, -12, -9, -14, -3, -3, -20, -17, 10, -24, 0, -29, -12, 53, -12, -9, -17, -15, 1, -22, -8, -28, 10, -10, -6, -15, -26, -18, -2, -15, -6, 5, -16, -8, -30, 8, -21, -6, -20, 0, -7, -32, -6, -7, -5, -20, 4, -21, -16, -3, -20, 1, -13, -7, -30, -2, -9, -12, -23, 10, -23, -5, -31, -17, -12, 10, -31, -14, 8, -7, -15, -23, 0, -12, -6, -7, -5, -20, 4, -24, 0, -29, -12, 53, -6, -7, -5, -20, 4, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 31, -40, -30, 4, -5, -25, -13, -10, -17, 1, -6, -7, -5, -20, 16, -44, 8, -30, -12, -9, 1, -13, -7, -24, -4, -12, -25, 10, -23, -5, -31, -6, -7, -5, -20, 4, -30, 2, -23, -15, 5, -25, -12, 4, -24, 8, -21, -6, -12, 8, -30, 0, -5, -7, -28, 4, -28, 6, -23, -17, -32, 0, 2, -23, -7, -5, -7, -23, -5, -31, 4, -8, -14, -6, -30, 2, -9, -6, -5, 4, -35, 1, -3, -20, -17, 10, -21, -16, -16, -12, -9, -14, -3, -3, -20, -17, 10, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 4, -37, 9, -7, -28, 27, -28, -24, 30, -52, -15, -8, -8, -11, -12, -3, -20, -17, 32, -6, -14, 1, -9, -30, 4, -5, -31, 7, -14, -6, -27, -2, -11, -24, 3, -26, -9, -28, 8, -16, -8, -30, 8, -9, -27, -2, -11, -24, 3, -26, 4, -8, -14, -6, -31, 2, -14, 4, -8, -14, -6, -24, -4, -20, -4, -24, 1, -17, -12, 10, -15, -30, -11, 4, -35, 1, -3, -20, -17, 10, -21, -16, -16, -12, -9, -14, -3, -3, -20, -17, 10, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 4, -25, -13, -10, -17, 1, -6, -7, -5, -20, 4, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 31, -40, -30, 4, -5, -37, 9, -7, -28, -24, -17, -4, 0, -33, 15, -31, -13, 8, -22, 1, -28, -2, -16, -2, -26, -11, 21, -45, 0, -22, -6, 25, -6, -20, 0, -26, -18, -2, -15, 0, -17, -10, 4, -25, -3, -26, 8, -14, -8, -30, 8};
            private static int decodeKey = 245;

            private static String decodeString(int cindex, int bindex, int aindex) {
                byte[] decodedBytes = new byte[aindex + 3];
                int last = decodedBytes.length - 1;
                int key = 118 - cindex;
                int keyIndex = bindex + 4;
                int ai = 0;
                while (true) {
                    decodedBytes[ai] = (byte) key;
                    if (ai == last) {
                        return new String(decodedBytes, 0).intern();
                    }
                    ai++;
                    key = key - encodedBytes[keyIndex] - 11;
                    keyIndex++;
                }
            }

            public static final String id = "_id";
            /**
             * The values mix camelCase and snake_case spellings, and these exact strings are the
             * stored column names, so the casing must be kept as written.
             */
            public static final String vPanEnrollmentId = "vPanEnrollmentID";
            public static final String vProvisionedTokenId = "vProvisionedTokenID";
            public static final String tokenRequesterId = "token_requester_id";
            public static final String encryptionMetadata = "encryption_metadata";
            public static final String tokenStatus = "tokenStatus";
            public static final String paymentInstrumentLast4 = "payment_instrument_last4";
            public static final String paymentInstrumentExpirationMonth = "payment_instrument_expiration_month";
            public static final String paymentInstrumentExpirationYear = "payment_instrument_expiration_year";
            public static final String tokenExpirationMonth = "token_expirationDate_month";
            public static final String tokenExpirationYear = "token_expirationDate_year";
            public static final String appProgramId = "appPrgrmID";
            public static final String dynamicDki = "dynamic_dki";
            public static final String dynamicKey = "dynamic_key";
            public static final String macLeftKey = "mac_left_key";
            public static final String macRightKey = "mac_right_key";
            public static final String encTokenInfo = "enc_token_info";
            public static final String bouncySubmarine = "bouncy_submarine";
            public static final String staticParams = "static_params";
            public static final String tokenLast4 = "token_last4";
            public static final String nic = "nic";
            public static final String locateSadOffset = "locate_sad_offset";
            public static final String sdadSfi = "sdad_sfi";
            public static final String sdadRec = "sdad_rec";
            public static final String sdadOffset = "sdad_offset";
            public static final String sdadLength = "sdad_length";
            public static final String carDataOffset = "car_data_offset";
            public static final String decimalizedCryptoData = "decimalized_crypto_data";
            public static final String mstCvv = "mst_cvv";
            public static final String mstSvcCode = "mst_svc_code";
        }
    }

    /**
     * Only the trigger's name is kept here; its SQL body is not in this class.
     */
    public static final String triggerName = "update_selected_card_on_delete";

    /**
     * Names the table of tvl entries, each tied to a token by token_key.
     */
    public static class TvlTable {
        public static final String tableName = "tbl_tvl";
        private static final byte[] encodedBytes = {31, -25, -56, 19, 19, -9, 14, -20, -1, 11};
        private static int decodeKey = 110;

        private static String decodeString(int cindex, int bindex, int aindex) {
            int key = 2 * bindex + 116;
            int keyIndex = aindex + 4;
            byte[] decodedBytes = new byte[7 - 4 * cindex];
            int last = decodedBytes.length - 1;
            int ai = 0;
            while (true) {
                keyIndex++;
                decodedBytes[ai] = (byte) key;
                if (ai == last) {
                    return new String(decodedBytes, 0);
                }
                ai++;
                key = key - encodedBytes[keyIndex] + 1;
            }
        }

        public static class TvlColumns {
            private static final byte[] encodedBytes = {73, 54, -59, 56, 14, 6, -10, 3, -6, -9, 10, -18, 11, -3, -18, 12, 4, -19, 1, 16, -12, 5, -2, -16, 20, 4, -10, -12, -12, 3, -9, 13, 0, -20, 11, 2, 9, -6, 14, -8, 18, -18, -6, -5, -7, 8, -16, 11, -7, 19, -8, 1, 1, -14, -2, 4, -7, 16, -20, 0, 9, -8, -7, 14, 6, -9, -12, 2, 12};
            private static int decodeKey = 243;

        private static String decodeString(int cindex, int bindex, int aindex) {
            int keyIndex = 50 - aindex;
            byte[] decodedBytes = new byte[bindex + 3];
            int key = 117 - cindex;
            int ai = 0;
            while (true) {
                decodedBytes[ai++] = (byte) key;
                if (ai == decodedBytes.length) {
                    return new String(decodedBytes, 0).intern();
                }
                key = key + encodedBytes[keyIndex] + 1;
                keyIndex++;
            }
        }

            /**
             * Each row records one tvl entry for a token: its time, counters, transaction type and
             * cryptogram.
             */
            public static final String id = "_id";
            public static final String tokenKey = "token_key";
            public static final String timestamp = "timestamp";
            public static final String atc = "atc";
            public static final String api = "api";
            public static final String unpredictableNumber = "unpredictable_number";
            public static final String transactionType = "transaction_type";
            public static final String cryptogram = "cryptogram";
        }
    }
}
