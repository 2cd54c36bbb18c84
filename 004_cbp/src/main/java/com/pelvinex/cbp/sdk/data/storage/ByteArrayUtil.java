/*
 * Groups the string names for several storage tables and their columns as public constants, with
 * one nested class per table and one nested column class inside it. Every class here also has a
 * private byte table, an int seed field and a private decode method. Each decode method builds a
 * byte array from a first value taken from its arguments, adding or subtracting successive table
 * entries. It then returns the array as a String with one char per byte. All decode variants use
 * the same two-state loop and differ in how their three arguments set the first byte, the length
 * and the starting entry, and in the sign and offset of each step.
 */
package com.pelvinex.cbp.sdk.data.storage;

import com.pelvinex.cbp.sdk.facade.data.IdStore;

public class ByteArrayUtil {
    public static final String selectedCardUpdateAction = "update_selected_card_on_delete";
    /**
     * The loop reads this table starting at index 4-4*indexSeed. With indexSeed 0 and lengthSeed
     * 0, the 29 reads cover entries 4 through 32, the last of its 33 entries.
     */
    private static final byte[] encodedData = {43, -5, 34, 121, -7, -14, -5, 17, -17, -8, 18, -16, 5, -9, -4, 15, -17,
            -3, -7, 2, -4, 15, -16, -7, 14, -3, -17, 3, -1, 5, -9, 13, -17};
    private static int decodeSeed = 22;

    // Rebuilds a string from the delta-encoded table.
    private static String decode(int lengthSeed, int indexSeed, int valueSeed) {
        byte[] data = encodedData;
        // The result size is 4*lengthSeed+30, so lengthSeed 0 gives 30 bytes and -7 gives 2. Any
        // value below -7 makes the size negative, and allocation throws
        // NegativeArraySizeException.
        int length = 4 * lengthSeed;
        length += 30;
        int value = 3 * valueSeed;
        value += 117;
        int position = 0;
        // The index starts one below the first entry used, because it is incremented before each
        // read.
        int index = 3 - 4 * indexSeed;
        byte[] result = new byte[length];
        // From here length holds the last valid position; the loop returns right after writing it.
        length--;
        int previous = 0;
        int delta = 0;
        int state;
        // encodedData is assigned an array literal, so the loop starts in state 1 and the first
        // byte written is the seed-derived value itself.
        if (data == null) {
            previous = length;
            delta = index;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            // State 1 stores the current value, advances, and fetches the next table entry; state
            // 0 turns the previous value and that entry into the next value.
            if (state != 0) {
                result[position] = (byte) value;
                int current = position;
                index++;
                position++;
                // The check uses the pre-increment position, so exactly length+1 bytes are written
                // and no entry is read after the last byte.
                if (current == length) {
                    // The hibyte form of the String constructor makes each char's high byte 0 and
                    // its low byte the stored byte. A stored -1 therefore becomes char 255 rather
                    // than going through a charset.
                    return new String(result, 0);
                }
                previous = value;
                delta = data[index];
                state = 0;
                continue;
            }
            // Each step adds the entry plus 2, e.g. previous 100 with entry -5 gives 97. previous
            // keeps the unwrapped int, so only the stored byte is truncated by the cast.
            value = previous + delta + 2;
            state = 1;
        }
    }

    public static class TvlTable {
        /**
         * A literal static final String is a constant variable, so other classes compile this text
         * into their own code. Changing it only takes effect where those classes are recompiled.
         */
        public static final String tableName = "tbl_tvl";
        private static final byte[] encodedData = {43, -26, -22, -8, 19, -9, 14, -20, -1, 11};
        private static int decodeSeed = 41;

        // Rebuilds a string from the delta-encoded table.
        private static String decode(int index, int valueSeed, int lengthSeed) {
            byte[] data = encodedData;
            // The position starts at -1 because it is incremented before each write.
            int position = -1;
            // The first byte is 116-2*valueSeed, e.g. 116 for valueSeed 0.
            int value = 116 - 2 * valueSeed;
            index += 4;
            int last;
            // The size is 7-4*lengthSeed: 7 bytes for lengthSeed 0, 3 for 1. Any lengthSeed of 2
            // or more gives a negative size and throws.
            byte[] result = new byte[last = 7 - 4 * lengthSeed];
            last--;
            int previous = 0;
            int delta = 0;
            int state;
            if (data == null) {
                previous = last;
                delta = value;
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state != 0) {
                    position++;
                    result[position] = (byte) value;
                    // With the +4 above, the first entry read is data[index+5] of the caller's
                    // index. For 7 bytes, only caller indexes from -5 to -1 keep all six reads
                    // inside this 10-entry table.
                    index++;
                    if (position == last) {
                        return new String(result, 0);
                    }
                    previous = value;
                    delta = data[index];
                    state = 0;
                    continue;
                }
                // Each step subtracts the entry and adds 1, e.g. previous 110 with entry 3 gives
                // 108.
                value = previous - delta + 1;
                state = 1;
            }
        }

        public static class TvlColumns {
            public static final String api = "api";
            public static final String atc = "atc";
            public static final String cryptogram = "cryptogram";
            public static final String idColumn = "_id";
            public static final String timestamp = "timestamp";
            public static final String tokenKey = "token_key";
            public static final String transactionType = "transaction_type";
            public static final String unpredictableNumber = "unpredictable_number";
            private static final byte[] encodedData = {20, -39, 61, -31, 14, -8, -12, 3, -9, 13, 0, -20, 11, 2, -6,
                    -5, -7, 8, -16, 11, -7, 19, 18, -18, -3, -18, 12, 4, -19, 1, 16, -12, 5, -2, -16, 20, 4, -10, -12,
                    9, -6, 14, 6, -10, 3, -6, -9, 10, -18, 11, -8, 1, 1, -14, -2, 4, -7, 16, -20, 0, 9, -8, -7, 14, 6,
                    -9, -12, 2, 12};
            private static int decodeSeedValue = 202;

            // Rebuilds a string from the delta-encoded table.
            private static String decode(int valueSeed, int index, int length) {
                // The first byte is 117-valueSeed.
                int value = 117 - valueSeed;
                // The length argument is offset by 3, so 0 yields 3 bytes. An argument of -3 gives
                // an empty array whose first write throws, and anything lower gives a negative
                // size.
                length += 3;
                byte[] data = encodedData;
                index += 4;
                int position = 0;
                byte[] result = new byte[length];
                int previous = 0;
                int delta = 0;
                int state;
                if (data == null) {
                    previous = index;
                    delta = value;
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        int current = position;
                        position++;
                        result[current] = (byte) value;
                        // position was already advanced, so comparing it with length stops after
                        // exactly length bytes.
                        if (position == length) {
                            // intern returns the pooled canonical instance, so equal results from
                            // repeated calls are the same object.
                            return new String(result, 0).intern();
                        }
                        // The index is advanced before the read, so the first entry used is
                        // data[index+5] of the caller's argument.
                        index++;
                        previous = value;
                        delta = data[index];
                        state = 0;
                        continue;
                    }
                    // Each step adds the entry plus 1, e.g. previous 100 with entry -12 gives 89.
                    value = previous + delta + 1;
                    state = 1;
                }
            }
        }
    }

    public static class EnhancedTokenTable {
        public static final String tableName = "tbl_enhanced_token_info";
        private static final byte[] encodedData = {36, -80, 109, 13, 19, -9, 14, -5, -8, 7, 8, -12, 12, -1, 2, 6, -20,
                6, 5, 7, -8, 16, -9, -4, 9, -8};
        private static int decodeSeed = 93;

        // Rebuilds a string from the delta-encoded table.
        private static String decode(int valueSeed, int indexSeed, int lengthSeed) {
            byte[] data = encodedData;
            // Here the first entry read is data[2*indexSeed+4] itself. The index only moves
            // forward in state 0, after each read, unlike the pre-incrementing variants.
            int index = 2 * indexSeed;
            index += 4;
            // The first byte is 116-3*valueSeed.
            int value = 116 - 3 * valueSeed;
            int position = 0;
            int last;
            // The size is 23-4*lengthSeed: 23 bytes for 0, 3 for 5. Any lengthSeed of 6 or more
            // gives a negative size and throws.
            byte[] result = new byte[last = 23 - 4 * lengthSeed];
            last--;
            int previous = 0;
            int delta = 0;
            int state;
            if (data == null) {
                previous = value;
                delta = last;
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state != 0) {
                    result[position] = (byte) value;
                    // The method returns before reading once the last byte is written, so n bytes
                    // consume n-1 entries. With indexSeed 0 and 23 bytes, that means entries 4
                    // through 25, the whole remainder of this 26-entry table.
                    if (position == last) {
                        return new String(result, 0);
                    }
                    position++;
                    previous = value;
                    delta = data[index];
                    state = 0;
                    continue;
                }
                // Each step subtracts the entry and adds 1, e.g. previous 120 with entry 19 gives
                // 102.
                value = previous - delta + 1;
                index++;
                state = 1;
            }
        }

        public static class EnhancedTokenColumns {
            public static final String appProgramId = "appPrgrmID";
            public static final String bouncySubmarine = "bouncy_submarine";
            public static final String carDataOffset = "car_data_offset";
            public static final String decimalizedCryptoData = "decimalized_crypto_data";
            public static final String dynamicDki = "dynamic_dki";
            public static final String dynamicKey = "dynamic_key";
            public static final String encTokenInfo = "enc_token_info";
            public static final String encryptionMetadata = "encryption_metadata";
            public static final String idColumn = "_id";
            public static final String iccPrivKey = "icc_priv_key";
            public static final String locateSadOffset = "locate_sad_offset";
            public static final String macLeftKey = "mac_left_key";
            public static final String macRightKey = "mac_right_key";
            public static final String mstCvv = "mst_cvv";
            public static final String mstSvcCode = "mst_svc_code";
            public static final String nic = "nic";
            public static final String odaData = "oda_data";
            public static final String paymentInstrumentExpirationMonth = "payment_instrument_expiration_month";
            public static final String paymentInstrumentExpirationYear = "payment_instrument_expiration_year";
            public static final String paymentInstrumentLast4 = "payment_instrument_last4";
            public static final String pubKeyExpiry = "pub_key_expiry";
            public static final String sdadLength = "sdad_length";
            public static final String sdadOffset = "sdad_offset";
            public static final String sdadRec = "sdad_rec";
            public static final String sdadSfi = "sdad_sfi";
            public static final String staticParams = "static_params";
            public static final String tokenExpirationMonth = "token_expirationDate_month";
            public static final String tokenExpirationYear = "token_expirationDate_year";
            public static final String tokenLast4 = "token_last4";
            public static final String tokenPar = "token_par";
            public static final String tokenRequesterId = "token_requester_id";
            public static final String tokenStatus = "tokenStatus";
            public static final String tokenType = "token_type";
            public static final String vPanEnrollmentId = "vPanEnrollmentID";
            public static final String vProvisionedTokenId = "vProvisionedTokenID";
            private static final byte[] encodedData = {94, -26, 101, 90, -6, -5, 4, -8, -14, -6, -27, -2, -11, -24, 3,
                    -26, -6, -7, -5, -20, 4, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 31, -40, -30, 4, -5, -25, -13,
                    -10, -17, 1, -16, 8, -8, -23, -5, -31, 15, -17, -30, -3, -4, -20, -18, -24, -17, -4, 0, -33, 15,
                    -31, -13, 8, -22, 1, -28, -2, -16, -2, -6, -7, -5, -20, 4, -17, -30, -3, -4, -20, 6, -30, 0, -17,
                    -10, 31, -40, -30, 4, -5, -37, 9, -7, -28, -6, -7, -5, -20, 4, -28, 4, -28, -5, -11, -7, -28, -13,
                    -2, -24, 12, -23, -5, -31, -6, -7, -5, -20, 16, -44, 8, -30, -12, -9, 4, -35, 1, -3, -20, -17, 10,
                    -21, -16, -16, -12, -9, -14, -3, -3, -20, -17, 10, -24, 0, -29, -12, 53, 4, -8, -14, -6, -30, 2,
                    -9, -17, -12, 10, -31, -14, 8, -7, -15, -23, 0, -12, -32, 0, 2, -23, -7, -5, -7, -16, -18, -9, 0,
                    -8, -9, -16, -8, -30, 8, 4, -35, 1, -3, -20, -17, 10, -21, -16, -16, -12, -9, -14, -3, -3, -20,
                    -17, 10, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 4, -25, -13, -10, -17, 1, -6, -7, -5, -20, 4,
                    -30, 2, -23, -15, 5, -25, -12, 4, -24, 8, -21, -6, -14, 1, -9, -30, 4, -5, -31, 7, -14, -6, -27, -2,
                    -11, -24, 3, -26, 1, -13, -7, -30, -2, -9, -12, -23, 10, -23, -5, -31, 27, -28, -24, 30, -52, -15,
                    -8, -8, -11, -12, -3, -20, -17, 32, -6, -6, -7, -5, -20, 4, -24, 0, -29, -12, 53, -9, -28, 8, -16,
                    -8, -30, 8, -9, -27, -2, -11, -24, 3, -26, 27, -45, -8, -18, 2, -21, -1, -17, -10, -2, -10, 5, -38,
                    -7, -5, -20, 26, -6, 1, -13, -7, -24, -4, -12, -25, 10, -23, -5, -31, 4, -8, -14, -6, -24, -4, -20,
                    -4, -24, 1, 4, -8, -14, -6, -31, 2, -14, 4, -35, 1, -3, -20, -17, 10, -21, -16, -16, -12, -9, -14,
                    -3, -3, -20, -17, 10, -17, -30, -3, -4, -20, 6, -30, 0, -17, -10, 4, -37, 9, -7, -28, -20, 0, -26,
                    -18, -2, -15, 0, -17, -10, 4, -25, -3, -26, 8, -14, -8, -30, 8, -21, -6, -12, -9, -17, -15, 1, -22,
                    -8, -28, 10, -10, -6, -15, -26, -18, -2, -15, -6, 5, -16, -8, -30, 8, -32, 0, 2, -23, -7, -5, -7,
                    -23, -5, -31, -6, -7, -5, -20, 4, -32, -16, -2, 0, -20, 0, -7, -32, -6, -7, -5, -20, 4, -21, -16,
                    -3, -20, -17, -12, 10, -15, -30, -11, -26, -11, 21, -45, 0, -22, -6, 25, -6, -12, 8, -30, 0, -5,
                    -7, -28, 4, -28, 6, -23, -17};
            private static int decodeSeedValue = 75;

            // Rebuilds a string from the delta-encoded table.
            private static String decode(int valueSeed, int lengthSeed, int index) {
                // The index is incremented right after each write, so the first entry read is
                // data[index+5] of the caller's argument.
                index += 4;
                // The first byte is 118-valueSeed.
                int value = 118 - valueSeed;
                byte[] data = encodedData;
                int position = 0;
                int last;
                // The size is 35-lengthSeed. lengthSeed 35 gives an empty array whose first write
                // throws, and anything above 35 gives a negative size.
                byte[] result = new byte[last = 35 - lengthSeed];
                last--;
                int previous = 0;
                int delta = 0;
                int state;
                if (data == null) {
                    previous = value;
                    delta = last;
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        result[position] = (byte) value;
                        // The index also moves on after the final byte, but the method returns
                        // before using it.
                        index++;
                        if (position == last) {
                            return new String(result, 0).intern();
                        }
                        position++;
                        previous = value;
                        delta = data[index];
                        state = 0;
                        continue;
                    }
                    // Each step subtracts the entry and then 11, e.g. previous 110 with entry -20
                    // gives 110+20-11 = 119.
                    value = previous - delta - 11;
                    state = 1;
                }
            }
        }
    }

    public static class SettingsTable {
        public static final String settingsTableName = "tbl_settings";
        private static final byte[] encodedData = {2, 11, -97, -115, -19, 9, -14, 19, -15, 14, -1, -12, 4, -8, 11};
        private static int decodeSeed = 221;

        // Rebuilds a string from the delta-encoded table.
        private static String decode(int index, int lengthSeed, int valueSeed) {
            // The size is 12-4*lengthSeed: 12 bytes for 0, 4 for 2. lengthSeed 3 gives an empty
            // array whose first write throws.
            int length = 12 - 4 * lengthSeed;
            int position = 0;
            // The first byte is 116-4*valueSeed.
            int value = 116 - 4 * valueSeed;
            byte[] data = encodedData;
            index += 4;
            byte[] result = new byte[length];
            int previous = 0;
            int delta = 0;
            int state;
            if (data == null) {
                previous = length;
                delta = value;
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state != 0) {
                    int current = position;
                    position++;
                    result[current] = (byte) value;
                    // position was advanced before the write, so this compares the count of bytes
                    // already written with the size.
                    if (position == length) {
                        return new String(result, 0);
                    }
                    previous = value;
                    // The first read lands on data[index+5] of the caller's index, because 4 was
                    // added above and one more is added here.
                    index++;
                    delta = data[index];
                    state = 0;
                    continue;
                }
                // Each step adds the entry plus 1, e.g. previous 100 with entry 11 gives 112.
                value = previous + delta + 1;
                state = 1;
            }
        }

        public static class SettingsColumns {
            public static final String accessTokenAdvWarningPercent = "access_token_adv_warning_percent";
            public static final String accessTokenAdvWarningTime = "access_token_adv_warning_time";
            /**
             * These names come from method calls, so they are not compile-time constants. They are
             * computed when SettingsColumns is first initialized, which also initializes IdStore,
             * and callers always see the current result instead of an inlined copy.
             */
            public static final String apiKeyName = IdStore.API_KEY.getIdName();
            public static final String bouncyAirplane = "bouncy_airplane";
            public static final String checkStatusPeriod = "check_status_period";
            public static final String clientAppIdName = IdStore.V_CLIENT_APP_ID.getIdName();
            public static final String clientIdName = IdStore.V_CLIENT_ID.getIdName();
            public static final String clientWalletAccountIdName = IdStore.CLIENT_WALLET_ACCOUNT_ID.getIdName();
            public static final String cvmEntity = "cvm_entity";
            public static final String cvmPriorityList = "CVMPriorityList";
            public static final String cvmType = "cvm_type";
            public static final String cvmVerified = "cvm_verified";
            /**
             * Same as above for the StorageKey enum, which is referenced by its full name because
             * it is not imported.
             */
            public static final String decodedKeyOne = com.pelvinex.cbp.sdk.token.model.StorageKey.KEY_ONE.getKeyName();
            public static final String decodedKeyTwo = com.pelvinex.cbp.sdk.token.model.StorageKey.KEY_TWO.getKeyName();
            public static final String deviceId = "device_id";
            public static final String endPoint = "end_point";
            public static final String environment = "environment";
            public static final String idColumn = "_id";
            public static final String maxTvl = "max_tvl";
            public static final String selectCard = "select_card";
            public static final String thmEnabled = "thm_enabled";
            private static final byte[] encodedData = {15, 39, -16, -80, 14, -5, 0, 22, 4, -1, 10, 11, 18, 11, -2, -6,
                    27, -21, 7, 13, 14, 3, 1, -6, 18, -4, 10, 2, 3, 13, -7, 25, 6, -14, 24, 6, 3, -15, 22, -6, 18, -4,
                    11, -6, 6, 22, -8, -1, 7, -1, 15, 0, -7, 10, -9, 11, 14, -8, 6, 15, -2, 4, 24, -4, 8, 39, -4, 11, 8,
                    -4, 16, 10, -40, 34, 15, 6, 24, -4, -9, 26, 10, -4, -6, 7, 5, 7, 19, 5, -15, 26, 0, 1, -1, 14, -10,
                    7, 8, 23, -18, 29, -17, 22, 1, 0, 10, -2, -3, 26, -6, 9, -3, -7, 28, -20, 26, 7, -5, 7, 5, 7, 19, 5,
                    -15, 26, 0, 1, -1, 14, -10, 7, 8, 23, -18, 29, -17, 22, 1, 0, 10, -2, -3, 22, -6, 18, -10, 7, 14,
                    11, 24, -4, -9, 11, 14, 11, -6, 16, 10, 15, 0, -9, 12, -2, 3, 22, -16, 9, 3, 22, -9, 24, -4, -9, 28,
                    -12, 18, -4, 2, 8, 1, 4, 14, 13, -8, 14, 2, 4, 4, -3, 14, 11};
            private static int decodeSeedValue = 142;

            // Rebuilds a string from the delta-encoded table.
            private static String decode(int index, int lengthSeed, int value) {
                byte[] data = encodedData;
                int position = -1;
                // The size is 32-lengthSeed; last becomes the final position after the decrement
                // below.
                int last = 32 - lengthSeed;
                index += 4;
                // Unlike the other variants, the value argument is used directly plus 67 as the
                // first byte.
                value += 67;
                byte[] result = new byte[last];
                last--;
                int previous = 0;
                int delta = 0;
                int state;
                if (data == null) {
                    previous = last;
                    delta = value;
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        position++;
                        result[position] = (byte) value;
                        if (position == last) {
                            // intern gives back the pooled instance for equal text.
                            return new String(result, 0).intern();
                        }
                        previous = value;
                        index++;
                        delta = data[index];
                        state = 0;
                        continue;
                    }
                    // Each step adds the entry and subtracts 5, e.g. previous 100 with entry 8
                    // gives 103.
                    value = previous + delta - 5;
                    state = 1;
                }
            }
        }
    }

    public static class DataGroupTable {
        public static final String tableName = "tbl_data_group";
        private static final byte[] encodedData = {18, 31, 79, -104, 18, -10, 13, -5, 3, -19, 19, 2, -8, -11, 3, -6, 5};
        private static int decodeSeed = 106;

        // Rebuilds a string from the delta-encoded table.
        private static String decode(int indexSeed, int lengthSeed, int valueSeed) {
            int position = 0;
            // The size is 14-3*lengthSeed: 14 bytes for 0, 2 for 4. Any lengthSeed of 5 or more
            // gives a negative size and throws.
            int length = 14 - 3 * lengthSeed;
            byte[] data = encodedData;
            int value = 2 * valueSeed;
            // The first byte is 2*valueSeed+116.
            value += 116;
            // The first entry read is data[3*indexSeed+4] itself, because the index only advances
            // in state 0 after a read.
            int index = 3 * indexSeed;
            index += 4;
            byte[] result = new byte[length];
            length--;
            int previous = 0;
            int delta = 0;
            int state;
            if (data == null) {
                previous = index;
                delta = length;
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state != 0) {
                    result[position] = (byte) value;
                    // The post-increment compares the position just written with the last
                    // position, then advances it for the next write.
                    if (position++ == length) {
                        return new String(result, 0);
                    }
                    previous = value;
                    delta = data[index];
                    state = 0;
                    continue;
                }
                // Moving the index here, before the step uses the entry, makes the next state-1
                // read take the following entry.
                index++;
                // Each step subtracts the entry with no offset, e.g. previous 116 with entry 18
                // gives 98.
                value = previous - delta;
                state = 1;
            }
        }

        public static class DgiColumns {
            public static final String dgi = "dgi";
            public static final String dgiData = "dgi_data";
            public static final String idColumn = "_id";
            public static final String tokenKey = "token_key";
            private static final byte[] encodedData = {124, -85, 103, -118, -3, -2, 10, -5, 3, -19, 19, -3, -2, 5, 4, 6,
                    -9, 15, -12, 6, -20, -10, 5};
            private static int decodeSeedValue = 214;

            // Rebuilds a string from the delta-encoded table.
            private static String decode(int index, int lengthSeed, int value) {
                // The first entry read is data[index+4] of the caller's argument, because the
                // index only advances in state 0.
                index += 4;
                // The first byte is the value argument plus 95.
                value += 95;
                // The size is 9-lengthSeed. lengthSeed 9 gives an empty array whose first write
                // throws, and anything higher gives a negative size.
                int last = 9 - lengthSeed;
                int position = -1;
                byte[] data = encodedData;
                byte[] result = new byte[last];
                last--;
                int previous = 0;
                int delta = 0;
                int state;
                if (data == null) {
                    previous = index;
                    delta = value;
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state != 0) {
                        position++;
                        result[position] = (byte) value;
                        if (position == last) {
                            return new String(result, 0);
                        }
                        previous = value;
                        delta = data[index];
                        state = 0;
                        continue;
                    }
                    index++;
                    // Each step subtracts the entry, e.g. previous 100 with entry -3 gives 103.
                    value = previous + -delta;
                    state = 1;
                }
            }
        }
    }
}
