/*
 * Defines the table and column names for four tables (settings, data group, TVL and enhanced token
 * info), each as a nested table class with an inner columns class, so other code can refer to
 * names through these fields. Most names are string literals, but six settings columns take their
 * names from CryptoKeyNames and IdStore when the class initializes. The name "_id" appears in
 * every columns class, and "token_key" appears in both DataGroupColumns and TvlColumns. Every
 * class also holds a private byte table, a seed field and a private decode method that rebuilds a
 * byte string from that class's own table by a running sum.
 */
package com.pelvinex.cbp.sdk.database;

import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;

/**
 * The DatabaseSchema class holds table names and column names.
 */
public class DatabaseSchema {

    /**
     * Held at the schema level rather than inside any table class.
     */
    public static final String updateSelectedCardOnDelete = "update_selected_card_on_delete";

    /**
     * Has 33 entries; decode(0, 0, 0) builds 30 bytes and reads entries 4 through 32, which ends
     * exactly at the last entry.
     */
    private static final byte[] encodedStrings = {28, 96, 20, -70, -7, -14, -5, 17, -17, -8, 18, -16, 5, -9, -4, 15,
            -17, -3, -7, 2, -4, 15, -16, -7, 14, -3, -17, 3, -1, 5, -9, 13, -17};

    private static int decodeSeed = 239;

    // Rebuilds a string from encodedStrings by accumulating a running byte value.
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        // Starting byte value: valueKey 0 gives 117, and each further step of valueKey adds 4.
        int value = 4 * valueKey + 117;
        // With a non-negative indexKey, reading starts at entry 4 or later in steps of four, so
        // entries 0 to 3 are never reached.
        int index = 4 * indexKey + 4;
        // Result length is 30 minus twice lengthKey; lengthKey 15 gives an empty array and makes
        // the first store fail, and any larger key throws NegativeArraySizeException.
        byte[] result = new byte[30 - 2 * lengthKey];
        int last = result.length - 1;
        int position = 0;
        while (true) {
            // The cast keeps only the low 8 bits of the running value, so overflow past a byte
            // wraps around.
            result[position] = (byte) value;
            // Because the comparison happens before the increment, the method returns right after
            // writing the last slot, and the table is read one time fewer than the result length.
            if (position++ == last) {
                // The hibyte-0 String constructor turns each byte into the char 0 to 255 with the
                // same low bits, without any charset.
                return new String(result, 0);
            }
            // Each step adds the next entry plus 2, so an entry of -3 lowers the value by 1.
            value = value + encodedStrings[index++] + 2;
        }
    }


    public static class SettingsTable {

        public static final String tableName = "tbl_settings";

        /**
         * Has 15 entries; with lengthKey and indexKey 0, decode builds 12 bytes from entries 4
         * through 14, the end of the table.
         */
        private static final byte[] encodedStrings = {26, 110, -42, 103, -19, 9, -14, 19, -15, 14, -1, -12, 4, -8,
                11};

        private static int decodeSeed = 112;

        // Rebuilds a string from encodedStrings by accumulating a running byte value.
        private static String decode(int lengthKey, int indexKey, int valueKey) {
            // valueKey moves the starting value down in steps of three from 116.
            int value = 116 - 3 * valueKey;
            // The start offset grows by three for each step of indexKey.
            int index = 3 * indexKey + 4;
            byte[] result = new byte[12 - 2 * lengthKey];
            int last = result.length - 1;
            int position = 0;
            while (true) {
                result[position] = (byte) value;
                if (position++ == last) {
                    return new String(result, 0);
                }
                // Each step adds the entry plus 1, unlike the plus 2 in the outer schema decode.
                value = value + encodedStrings[index++] + 1;
            }
        }


        public static class SettingsColumns {


            /**
             * Same primary-id name used by every columns class in this schema.
             */
            public static final String id = "_id";



            private static int
                    decodeSeed = 13;

            /**
             * Has 176 entries; decode starts at 166 minus indexKey and reads lengthKey plus 2
             * entries, so lengthKey minus indexKey must stay at most 8 (indexKey 0 with lengthKey
             * 8 reads entries 166 through 175).
             */
            private static final byte[] encodedStrings = {102, -109, 6, 81, 10, -9, -4, 18, 0, -5, 6, 7, 14, 7, -6,
                    -10, 23, -25, 3, 9, 10, -1, -3, -10, 14, -8, 6, -2, -1, 9, -11, 21, 2, -18, 20, 2, -1, -19, 18,
                    -10, 14, -8, 7, -10, 2, 18, -12, -5, 3, -5, 11, -4, -11, 6, -13, 7, 10, -12, 2, 11, -6, 0, 20,
                    -8, -13, 22, 6, -8, -10, 3, 1, 3, 15, 1, -19, 22, -4, -3, -5, 10, -14, 3, 4, 19, -22, 25, -21,
                    18, -3, -4, 6, -6, -7, 22, -10, 5, -7, -11, 24, -24, 22, 3, -9, 3, 1, 3, 15, 1, -19, 22, -4, -3,
                    -5, 10, -14, 3, 4, 19, -22, 25, -21, 18, -3, -4, 6, -6, -7, 18, -10, 14, -14, 3, 10, 7, 20, -8,
                    -13, 7, 10, 7, -10, 12, 6, 11, -4, -13, 8, -6, -1, 18, -20, 5, -1, 18, -13, 20, -8, -13, 24,
                    -16, 14, -8, -2, 4, -3, 0, 10, 9, -12, 10, -2, 0, 0, -7, 10, 7};

            /**
             * These six column names are whatever the key and id enums return, fixed when
             * SettingsColumns first initializes; renaming an enum name renames the column.
             */
            public static final String primaryKeyColumn = CryptoKeyNames.PrimaryKeyName.getKeyName();
            public static final String secondaryKeyColumn = CryptoKeyNames.SecondaryKeyName.getKeyName();
            public static final String apiKeyColumn = IdStore.API_KEY.getIdName();
            public static final String walletAccountIdColumn = IdStore.CLIENT_WALLET_ACCOUNT_ID.getIdName();
            public static final String clientAppIdColumn = IdStore.V_CLIENT_APP_ID.getIdName();
            public static final String clientIdColumn = IdStore.V_CLIENT_ID.getIdName();


            public static final String accessTokenAdvWarningPercent = "access_token_adv_warning_percent";


            public static final String accessTokenAdvWarningTime = "access_token_adv_warning_time";


            public static final String checkStatusPeriod = "check_status_period";

            public static final String selectCard = "select_card";

            public static final String cvmEntity = "cvm_entity";

            public static final String cvmType = "cvm_type";

            public static final String cvmVerified = "cvm_verified";

            public static final String endPoint = "end_point";

            public static final String maxTvl = "max_tvl";

            public static final String environment = "environment";

            public static final String thmEnabled = "thm_enabled";

            public static final String bouncyAirplane = "bouncy_airplane";

            public static final String deviceId
                    = "device_id";


            // Rebuilds a string from encodedStrings by accumulating a running byte value.
            private static String decode(int indexKey, int valueKey, int lengthKey) {
                // A larger valueKey gives a smaller starting value, one per step.
                int value = 116 - valueKey;
                // The start counts down from 166, so a larger indexKey starts earlier in the
                // table.
                int index = 166 - indexKey;
                byte[] result = new byte[lengthKey + 3];
                int last = result.length - 1;
                int position = 0;
                while (true) {
                    result[position] = (byte) value;
                    if (position++ == last) {
                        // intern returns the pooled instance, so equal decoded strings are the
                        // same object.
                        return new String(result, 0).intern();
                    }
                    // Each step adds the entry minus 1.
                    value = value + encodedStrings[index++] - 1;
                }
            }


        }
    }

    public static class DataGroupTable {
        public static final String tableName = "tbl_data_group";

        /**
         * Has 17 entries; decode with all keys 0 builds 14 bytes from entries 4 through 16,
         * exactly the rest of the table.
         */
        private static final byte[] encodedStrings = {20, -76, -56, 29, -18, 10, -13, 5, -3, 19, -19, -2, 8, 11, -3,
                6, -5};

        private static int decodeSeed = 186;

        // Rebuilds a string from encodedStrings by accumulating a running byte value.
        private static String decode(int valueKey, int indexKey, int lengthKey) {
            int value = 116 - 3 * valueKey;
            // The start moves backward by three for each step of indexKey, so indexKey 1 starts at
            // entry 1, and indexKey 2 gives index -2 and fails on the first read.
            int index = 4 - 3 * indexKey;
            // lengthKey 0 gives 14 bytes and each step removes three; lengthKey 4 leaves 2 bytes.
            byte[] result = new byte[14 - 3 * lengthKey];
            int last = result.length - 1;
            int position = 0;
            while (true) {
                result[position] = (byte) value;
                if (position++ == last) {
                    return new String(result, 0);
                }
                // Adds the raw entry with no extra constant, unlike the other decode methods.
                value = value + encodedStrings[index++];
            }
        }

        public static class DataGroupColumns {

            public static final String id = "_id";


            /**
             * Same column name as TvlColumns.tokenKey.
             */
            public static final String tokenKey = "token_key";

            public static final String dgi = "dgi";

            public static final String dgiData = "dgi_data";

            /**
             * Has 23 entries; reads run from indexKey plus 4 through indexKey plus lengthKey plus
             * 5, so indexKey plus lengthKey must not exceed 17.
             */
            private static final byte[] encodedStrings = {101, 26, 109, -79, -3, -2, 10, -5, 3, -19, 19, -3, -2, 5,
                    4, 6, -9, 15, -12, 6, -20, -10, 5};

            private static int decodeSeed = 224;

            // Rebuilds a string from encodedStrings by subtracting table bytes from a running value.
            private static String decode(int indexKey, int lengthKey, int valueKey) {
                int value = valueKey + 95;
                int index = indexKey + 4;
                byte[] result = new byte[lengthKey + 3];
                int last = result.length - 1;
                int position = 0;
                while (true) {
                    result[position] = (byte) value;
                    if (position++ == last) {
                        return new String(result, 0);
                    }
                    // Subtracting means a negative entry raises the value; an entry of -3 adds 3.
                    value = value - encodedStrings[index++];
                }
            }

        }
    }

    public static class TvlTable {

        public static final String tableName = "tbl_tvl";

        /**
         * Has 10 entries; decode with all keys 0 builds 7 bytes from entries 4 through 9, the end
         * of the table.
         */
        private static final byte[] encodedStrings = {14, -104, 66, 49, -19, 9, -14, 20, 1, -11};

        private static int decodeSeed = 194;

        // Rebuilds a string from encodedStrings by accumulating a running byte value.
        private static String decode(int indexKey, int lengthKey, int valueKey) {
            int value = 2 * valueKey + 116;
            int index = 4 * indexKey + 4;
            // Length is 7 plus twice lengthKey, so lengthKey 1 gives 9 bytes, which needs two more
            // entries than the table holds after entry 4.
            byte[] result = new byte[2 * lengthKey + 7];
            int last = result.length - 1;
            int position = 0;
            while (true) {
                result[position] = (byte) value;
                if (position++ == last) {
                    return new String(result, 0);
                }
                value = value + encodedStrings[index++] + 1;
            }
        }


        public static class TvlColumns {


            public static final String id = "_id";

            /**
             * Same column name as DataGroupColumns.tokenKey.
             */
            public static final String tokenKey = "token_key";

            public static final String timestamp = "timestamp";

            public static final String unpredictableNumber = "unpredictable_number";

            public static final String atc = "atc";

            public static final String transactionType = "transaction_type";

            public static final String api = "api";

            public static final String cryptogram = "cryptogram";

            /**
             * Has 69 entries; with lengthKey 0 decode reads 19 entries from indexKey plus 4, so
             * indexKey may be at most 46.
             */
            private static final byte[] encodedStrings = {65, 13, -107, -36, -14, 8, 12, -3, 9, -13, 0, 20, -11,
                    -2, 6, 5, 7, -8, 16, -11, 7, -19, -18, 18, 3, 18, -12, -4, 19, -1, -16, 12, -5, 2, 16, -20, -4,
                    10, 12, -9, 6, -14, -6, 10, -3, 6, 9, -10, 18, -11, 8, -1, -1, 14, 2, -4, 7, -16, 20, 0, -9, 8,
                    7, -14, -6, 9, 12, -2, -12};

            private static int decodeSeed = 183;

            // Rebuilds a string from encodedStrings by subtracting table bytes from a running value.
            private static String decode(int indexKey, int valueKey, int lengthKey) {
                int value = 117 - valueKey;
                int index = indexKey + 4;
                // lengthKey 0 gives 20 bytes; lengthKey 20 gives an empty array and makes the
                // first store fail.
                byte[] result = new byte[20 - lengthKey];
                int last = result.length - 1;
                int position = 0;
                while (true) {
                    result[position] = (byte) value;
                    if (position++ == last) {
                        return new String(result, 0).intern();
                    }
                    // Subtracts the entry and adds 1, so an entry of 3 lowers the value by 2.
                    value = value - encodedStrings[index++] + 1;
                }
            }

        }
    }

    public static class EnhancedTokenInfoTable {

        public static final String tableName = "tbl_enhanced_token_info";
        /**
         * Has 26 entries; decode with all keys 0 builds 23 bytes from entries 4 through 25, the
         * last entry.
         */
        private static final byte[] encodedStrings = {29, -70, 107, -94, 19, -9, 14, -5, -8, 7, 8, -12, 12, -1, 2,
                6, -20, 6, 5, 7, -8, 16, -9, -4, 9, -8};


        private static int decodeSeed = 0;

        // Rebuilds a string from encodedStrings by subtracting table bytes from a running value.
        private static String decode(int indexKey, int lengthKey, int valueKey) {
            int value = 3 * valueKey + 116;
            // Each step of indexKey moves the start back by three, the same pattern as
            // DataGroupTable.
            int index = 4 - 3 * indexKey;
            // Length grows by four per step of lengthKey from a base of 23, so with indexKey 0 any
            // positive lengthKey reads past the table.
            byte[] result = new byte[4 * lengthKey + 23];
            int last = result.length - 1;
            int position = 0;
            while (true) {
                result[position] = (byte) value;
                if (position++ == last) {
                    return new String(result, 0);
                }
                value = value - encodedStrings[index++] + 1;
            }
        }


        public static class EnhancedTokenInfoColumns {


            public static final String id = "_id";




            /**
             * Column names here mix camelCase and snake_case, so queries must use these exact
             * spellings, including case.
             */
            public static final String vPanEnrollmentId = "vPanEnrollmentID";

            public static final String vProvisionedTokenId = "vProvisionedTokenID";

            public static final String tokenRequesterId = "token_requester_id";

            public static final String encryptionMetadata = "encryption_metadata";

            public static final String tokenStatus = "tokenStatus";

            public static final String paymentInstrumentLast4 = "payment_instrument_last4";

            public static final String paymentInstrumentExpirationMonth = "payment_instrument_expiration_month";

            public static final String paymentInstrumentExpirationYear = "payment_instrument_expiration_year";

            public static final String tokenExpirationDateMonth = "token_expirationDate_month";

            public static final String tokenExpirationDateYear = "token_expirationDate_year";

            public static final String appPrgrmId = "appPrgrmID";

            public static final String dynamicDki = "dynamic_dki";

            public static final String dynamicKey = "dynamic_key";

            public static final String macLeftKey = "mac_left_key";

            public static final String macRightKey = "mac_right_key";

            public static final String encTokenInfo = "enc_token_info";

            public static final String bouncySubmarine = "bouncy_submarine";

            public static final String staticParams = "static_params";

            public static final String tokenLast4 = "token_last4";

            public static final String tokenPar = "token_par";

            public static final String odaData = "oda_data";

            public static final String iccPrivKey = "icc_priv_key";

            public static final String pubKeyExpiry = "pub_key_expiry";

            public static final String tokenType = "token_type";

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

            /**
             * Unlike the other decode methods, reading starts one past indexKey plus 4, because
             * the index is advanced before its first use.
             */
            private static final byte[] encodedStrings = {102, -109, 6, 81, 6, 5, -4, 8, 14, 6, 27, 2, 11, 24, -3, 26,
                    6, 7, 5, 20, -4, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10, -31, 40, 30, -4, 5, 25, 13, 10, 17, -1, 16,
                    -8, 8, 23, 5, 31, -15, 17, 30, 3, 4, 20, 18, 24, 17, 4, 0, 33, -15, 31, 13, -8, 22, -1, 28, 2, 16,
                    2, 6, 7, 5, 20, -4, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10, -31, 40, 30, -4, 5, 37, -9, 7, 28, 6, 7,
                    5, 20, -4, 28, -4, 28, 5, 11, 7, 28, 13, 2, 24, -12, 23, 5, 31, 6, 7, 5, 20, -16, 44, -8, 30, 12,
                    9, -4, 35, -1, 3, 20, 17, -10, 21, 16, 16, 12, 9, 14, 3, 3, 20, 17, -10, 24, 0, 29, 12, -53, -4, 8,
                    14, 6, 30, -2, 9, 17, 12, -10, 31, 14, -8, 7, 15, 23, 0, 12, 32, 0, -2, 23, 7, 5, 7, 16, 18, 9, 0,
                    8, 9, 16, 8, 30, -8, -4, 35, -1, 3, 20, 17, -10, 21, 16, 16, 12, 9, 14, 3, 3, 20, 17, -10, 17, 30,
                    3, 4, 20, -6, 30, 0, 17, 10, -4, 25, 13, 10, 17, -1, 6, 7, 5, 20, -4, 30, -2, 23, 15, -5, 25, 12,
                    -4, 24, -8, 21, 6, 14, -1, 9, 30, -4, 5, 31, -7, 14, 6, 27, 2, 11, 24, -3, 26, -1, 13, 7, 30, 2, 9,
                    12, 23, -10, 23, 5, 31, -27, 28, 24, -30, 52, 15, 8, 8, 11, 12, 3, 20, 17, -32, 6, 6, 7, 5, 20, -4,
                    24, 0, 29, 12, -53, 9, 28, -8, 16, 8, 30, -8, 9, 27, 2, 11, 24, -3, 26, -27, 45, 8, 18, -2, 21, 1,
                    17, 10, 2, 10, -5, 38, 7, 5, 20, -26, 6, -1, 13, 7, 24, 4, 12, 25, -10, 23, 5, 31, -4, 8, 14, 6,
                    24, 4, 20, 4, 24, -1, -4, 8, 14, 6, 31, -2, 14, -4, 35, -1, 3, 20, 17, -10, 21, 16, 16, 12, 9, 14,
                    3, 3, 20, 17, -10, 17, 30, 3, 4, 20, -6, 30, 0, 17, 10, -4, 37, -9, 7, 28, 20, 0, 26, 18, 2, 15, 0,
                    17, 10, -4, 25, 3, 26, -8, 14, 8, 30, -8, 21, 6, 12, 9, 17, 15, -1, 22, 8, 28, -10, 10, 6, 15, 26,
                    18, 2, 15, 6, -5, 16, 8, 30, -8, 32, 0, -2, 23, 7, 5, 7, 23, 5, 31, 6, 7, 5, 20, -4, 32, 16, 2, 0,
                    20, 0, 7, 32, 6, 7, 5, 20, -4, 21, 16, 3, 20, 17, 12, -10, 15, 30, 11, 26, 11, -21, 45, 0, 22, 6,
                    -25, 6, 12, -8, 30, 0, 5, 7, 28, -4, 28, -6, 23, 17};

            private static int decodeSeed = 68;

            // Rebuilds a string from encodedStrings by accumulating a running byte value.
            private static String decode(int lengthKey, int indexKey, int valueKey) {
                int value = valueKey + 95;
                int index = indexKey + 4;
                // With lengthKey 0 and indexKey 0, this builds 3 bytes and reads only entries 5
                // and 6.
                byte[] result = new byte[lengthKey + 3];
                int position = 0;
                while (true) {
                    // Pre-advancing means the entry at indexKey plus 4 is skipped and the final
                    // advance happens without a read.
                    index++;
                    result[position] = (byte) value;
                    // Pre-increment against the full length is the same stop rule as the other
                    // methods: it returns once every slot is written.
                    if (++position == result.length) {
                        return new String(result, 0).intern();
                    }
                    // Each step adds the entry minus 11, so an entry of 11 leaves the value
                    // unchanged.
                    value = value + encodedStrings[index] - 11;
                }
            }
        }
    }


}
