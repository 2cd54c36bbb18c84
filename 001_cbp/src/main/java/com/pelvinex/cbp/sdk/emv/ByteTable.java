/*
 * Keeps one shared engine whose fields hold the selected token, the personalised token and its
 * card data, the open session and the last transaction counter; commands succeed only while the
 * selected and personalised keys are the same token. The expected order is setTokenKey and
 * personalize, then beginSession, then the terminal's SELECTs, GET PROCESSING OPTIONS and READ
 * RECORD, and last hasValidKey to complete the payment. Responses are built as nested
 * tag-length-value objects by tlv and copied into the caller's buffer by respond. Counters,
 * cryptograms, log records and payment counting are handed to the CardSession given to
 * getInstance.
 */
package com.pelvinex.cbp.sdk.emv;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The card side of a contactless payment. It answers the payment environment SELECT, the
 * application SELECT, GET PROCESSING OPTIONS, READ RECORD and GET DATA from the data of the token
 * it was personalised with. Each command method writes its response into the given buffer and
 * returns the length; SELECT, GET PROCESSING OPTIONS and READ RECORD answers end with the success
 * status word, GET DATA answers are data only. A negative result is an error code that the command
 * processor turns into a status word: -3 no token selected and personalised (or no session begun,
 * for GET PROCESSING OPTIONS), -16 unknown application or record, -17 cardholder verification
 * required but not done, -1 anything else.
 */
public class ByteTable {

    private static final String TAG = ByteTable.class.getSimpleName();

    /**
     * Every error is a distinct negative value the command processor maps to its own status word;
     * a result of zero or more is a response length.
     */
    private static final int ERROR = -1;
    private static final int NOT_ALLOWED = -3;
    private static final int NOT_FOUND = -16;
    private static final int CVM_MISSING = -17;

    /**
     * Application interchange profile: no offline data authentication, contactless EMV mode.
     */
    private static final byte[] AIP = {0x00, (byte) 0x80};

    /**
     * Application file locator: short file 1, record 1 only, no record for offline data
     * authentication.
     */
    private static final byte[] AFL = {0x08, 0x01, 0x01, 0x00};

    /**
     * Made lazily by getInstance and never replaced, so the token state below outlives each
     * session passed in.
     */
    private static ByteTable instance;

    /**
     * The session of the latest getInstance call; every counter, cryptogram and log call goes to
     * it, whichever caller set it.
     */
    private CardSession session;
    /**
     * Token chosen by setTokenKey; commands answer only while it equals personalisedKey.
     */
    private TokenKey selectedKey;
    /**
     * Token whose data personalize loaded; validateCounter works on it even while another token is
     * selected.
     */
    private TokenKey personalisedKey;
    private PaywaveData paywaveData;
    /**
     * Last counter value the session returned; each raise asks the session for atc + 1.
     */
    private int atc;
    /**
     * Token of the open session; null when closed, so GET PROCESSING OPTIONS gives -3.
     */
    private TokenKey sessionKey;
    /**
     * Token whose cryptogram parseResponse produced and hasValidKey has not yet completed; null
     * otherwise.
     */
    private TokenKey transactionKey;
    private CVMPriority cvmPriority;

    private ByteTable() {
    }

    /**
     * The one engine; each call makes session the one it works with.
     */
    public static synchronized ByteTable getInstance(CardSession session) {
        // Lazy creation under the class lock, so two first calls cannot make two engines.
        if (instance == null) {
            instance = new ByteTable();
        }
        // Replaced on every call, even when the engine already exists.
        instance.session = session;
        return instance;
    }

    /**
     * Selects the token the terminal pays with; null deselects.
     */
    public void setTokenKey(TokenKey key) {
        this.selectedKey = key;
    }

    /**
     * Loads the card data of the token and its transaction counter as stored. Returns false when
     * the data has no application identifier.
     */
    public boolean personalize(TokenKey key, PaywaveData data, int counter) {
        // Stored before the check, so a false result still leaves the engine personalised with
        // that data.
        this.personalisedKey = key;
        this.paywaveData = data;
        // The next raise starts from here: 41 makes the next counter 42.
        this.atc = counter;
        return data.getAid() != null;
    }

    /**
     * Opens (true) or closes (false) the payment session of the token. GET PROCESSING OPTIONS is
     * answered only in an open session.
     */
    public void beginSession(boolean enabled, TokenKey key) {
        // Closing clears the key whichever token is passed; opening replaces any earlier session
        // token.
        this.sessionKey = enabled ? key : null;
    }

    /**
     * Completes the contactless transaction of the token: when GET PROCESSING OPTIONS produced a
     * cryptogram for it since the last completion, the payment is counted against the token's
     * limit and true is returned.
     */
    public boolean hasValidKey(TokenKey key) {
        // A null key returns before equals is called, and a null transactionKey never matches.
        if (key == null || !key.equals(transactionKey)) {
            return false;
        }
        // Cleared before counting, so a second call for the same transaction returns false and the
        // payment is counted once.
        transactionKey = null;
        session.deleteToken(key);
        return true;
    }

    /**
     * Completes a payment made outside the terminal (in an app) with the counter value that
     * validateCounter gave out: a successful one is counted against the token's limit.
     */
    public void beginSessionForService(TokenKey key, String transactionId, boolean success) {
        // Only a successful payment is counted; a failed one changes nothing.
        if (success) {
            session.deleteToken(key);
        }
    }

    /**
     * The next transaction counter value of the personalised token, stored before it is returned;
     * -1 when no token is personalised.
     */
    public int validateCounter() {
        // Checked on the card data, not on the selected key, so it works while another token is
        // selected.
        if (paywaveData == null) {
            return ERROR;
        }
        // Replaced by what the session returns, so the engine follows the session's stored
        // counter.
        atc = session.getTokenInt(personalisedKey, atc + 1);
        return atc;
    }

    /**
     * True when the engine holds the card data of the token.
     */
    public boolean sendTrackData(TokenKey key) {
        // A null key gives false without calling equals.
        return paywaveData != null && key != null && key.equals(personalisedKey);
    }

    public void setCvmPriority(CVMPriority priority) {
        this.cvmPriority = priority;
    }

    /**
     * SELECT of the payment environment: its name and the entry of the token's application.
     */
    public int selectApplication(byte[] apdu, byte[] response) {
        // Answered with -3 before any card data is read, since paywaveData is null until
        // personalize.
        if (!isPersonalised()) {
            return NOT_ALLOWED;
        }
        // Entry 61 carries the application identifier, label and priority; tlv drops any of them
        // whose value is empty, so no label gives no 50 object.
        byte[] entry = tlv(0x61, tlv(0x4F, hex(paywaveData.getAid())), label(), tlv(0x87, hex(paywaveData.getPriority())));
        // The 84 name is the one the command's data field carries, not a stored value.
        return respond(tlv(0x6F, tlv(0x84, commandData(apdu)), tlv(0xA5, tlv(0xBF0C, entry))), response);
    }

    /**
     * SELECT of the token's application: its label, priority and processing options data object
     * list. Another application identifier gives -16.
     */
    public int readRecord(byte[] apdu, byte[] response) {
        if (!isPersonalised()) {
            return NOT_ALLOWED;
        }
        // A null identifier gives an empty array.
        byte[] aid = hex(paywaveData.getAid());
        // Whole-array match: a shorter or longer identifier gives -16.
        if (!Arrays.equals(aid, commandData(apdu))) {
            return NOT_FOUND;
        }
        // 9F38 carries the processing options data object list the terminal fills in; a null list
        // drops it.
        byte[] proprietary = tlv(0xA5, label(), tlv(0x87, hex(paywaveData.getPriority())), tlv(0x9F38, hex(paywaveData.getPdol())));
        return respond(tlv(0x6F, tlv(0x84, aid), proprietary), response);
    }

    /**
     * GET PROCESSING OPTIONS: raises the transaction counter, computes the cryptogram over the
     * terminal's data, logs the transaction and answers with the interchange profile, the file
     * locator, the counter, the cryptogram and the card transaction qualifiers (byte 2 bit 8 set
     * when the cardholder was verified on the device).
     */
    public int parseResponse(byte[] apdu, byte[] response, boolean cvmRequired, CvmMode cvmMode) {
        // isPersonalised runs first, so selectedKey is not null when equals is called; a closed
        // session or another session token gives -3.
        if (!isPersonalised() || !selectedKey.equals(sessionKey)) {
            return NOT_ALLOWED;
        }
        // Verification is demanded when either the caller or the card data asks for it; any
        // non-null cvmMode counts as done.
        if ((cvmRequired || paywaveData.isCvmRequired()) && cvmMode == null) {
            return CVM_MISSING;
        }
        // Data field: 83, the length, then the values of the processing options data object list.
        byte[] terminalData = Arrays.copyOfRange(apdu, 7, 7 + (apdu[6] & 0xFF));
        // Empty when the list does not ask for tag 9F37; it is still passed to the session.
        byte[] unpredictableNumber = terminalValue(0x9F37, terminalData);
        try {
            // Raised before the cryptogram, so the cryptogram uses the new value; a failure
            // further down leaves the raised value with the session.
            atc = session.getTokenInt(selectedKey, atc + 1);
            // Two bytes, high first: 300 gives 01 2C.
            byte[] counter = {(byte) (atc >> 8), (byte) atc};
            // The session's result is cut to, or zero-padded up to, 8 bytes.
            byte[] cryptogram = Arrays.copyOf(session.computeCryptogram(selectedKey, terminalData, AIP, counter, unpredictableNumber), 8);

            // The log record stores the unpredictable number, the transaction type (tag 9C of the
            // terminal data) and the cryptogram as hex text.
            TokenRecord record = new TokenRecord();
            record.setTokenKey(selectedKey);
            record.setTimeStamp(System.currentTimeMillis());
            record.setUnpredictableNumber(ByteUtils.encodeHex(unpredictableNumber));
            record.setAtc(atc);
            record.setTransactionType(ByteUtils.encodeHex(terminalValue(0x9C, terminalData)));
            record.setCryptogram(ByteUtils.encodeHex(cryptogram));
            record.setLabel(session.getTokenId(selectedKey));
            session.dispatchEvent(selectedKey, record);
            // Set only after the record is dispatched, so a failure above leaves no transaction
            // for hasValidKey to complete.
            transactionKey = selectedKey;

            // First byte always zero; second 0x80 only when a cvmMode is given.
            byte[] qualifiers = {0x00, cvmMode != null ? (byte) 0x80 : 0x00};
            return respond(tlv(0x77, tlv(0x82, AIP), tlv(0x94, AFL), tlv(0x9F36, counter), tlv(0x9F26, cryptogram), tlv(0x9F6C, qualifiers)), response);
        } catch (RuntimeException e) {
            session.logException(e);
            return ERROR;
        }
    }

    /**
     * READ RECORD of the one record the file locator names: the track 2 equivalent data.
     */
    public int processRecordCommand(byte[] apdu, byte[] response) {
        // P1 must be record 1 and P2 0x0C, the AFL file byte 0x08 with 0x04 set. Unlike the other
        // commands this one gives -16, not -3, when no token is personalised.
        if (!isPersonalised() || apdu[2] != AFL[1] || apdu[3] != (AFL[0] | 0x04)) {
            return NOT_FOUND;
        }
        // Null track data gives no objects at all, so the answer is the status word alone.
        return respond(tlv(0x70, tlv(0x57, hex(paywaveData.getTrack2Data()))), response);
    }

    /**
     * GET DATA: the transaction counter (tag 9F36) is the data object the card gives out.
     */
    public int appendTagValue(short tag, byte[] response) {
        // Any other tag, or no personalised token, gives -1.
        if (!isPersonalised() || tag != (short) 0x9F36) {
            return ERROR;
        }
        // Reads atc without raising it.
        byte[] data = tlv(0x9F36, new byte[]{(byte) (atc >> 8), (byte) atc});
        ByteUtils.copyRange(data, (short) 0, response, (short) 0, (short) data.length);
        return data.length;
    }

    /**
     * Command 80 EF: acknowledged (0) for a selected and personalised token.
     */
    public int checkStatus(byte[] apdu, short offset, short length) {
        return isPersonalised() ? 0 : NOT_ALLOWED;
    }

    /**
     * Copies the fields of a transaction log record into a record of another type.
     */
    public static <T extends TvlEntry> T copyEntry(TvlEntry from, T to) {
        // Only these five fields are copied; everything else on to stays as it was, and to is
        // returned for chaining.
        to.setTimeStamp(from.getTimeStamp());
        to.setUnpredictableNumber(from.getUnpredictableNumber());
        to.setAtc(from.getAtc());
        to.setTransactionType(from.getTransactionType());
        to.setCryptogram(from.getCryptogram());
        return to;
    }

    private boolean isPersonalised() {
        // Null checks come first; key equality relies on TokenKey.equals.
        return paywaveData != null && selectedKey != null && selectedKey.equals(personalisedKey);
    }

    /**
     * The value the terminal gave for tag, found by walking the processing options data object
     * list; empty when the list does not ask for it.
     */
    private byte[] terminalValue(int tag, byte[] terminalData) {
        // Each list entry is a tag and a length with no value; the terminal's values follow one
        // another in the same order.
        byte[] pdol = hex(paywaveData.getPdol());
        short[] tagAndLength = new short[2];
        // Offset of the current entry's value, the sum of the lengths before it: list 9F66 04,
        // 9F02 06, 9F37 04 puts the 9F37 value at 10, 4 bytes long.
        int valueOffset = 0;
        for (short k = 0; k < pdol.length; ) {
            // k moves by what parseTlv returns, and tagAndLength holds the tag and length it read.
            k += ByteUtils.parseTlv(pdol, k, tagAndLength);
            // Masked to unsigned, since 0x9F37 read into a short is negative.
            if ((tagAndLength[0] & 0xFFFF) == tag) {
                return Arrays.copyOfRange(terminalData, valueOffset, valueOffset + tagAndLength[1]);
            }
            valueOffset += tagAndLength[1];
        }
        // Also empty when no list is stored.
        return new byte[0];
    }

    private byte[] label() {
        String label = paywaveData.getApplicationLabel();
        // Label bytes are ASCII; a null label gives no 50 object.
        return tlv(0x50, label == null ? new byte[0] : label.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The data field of a command with Lc.
     */
    private static byte[] commandData(byte[] apdu) {
        // Byte 4 is Lc, read unsigned; the data starts after the five header bytes.
        return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
    }

    private static byte[] hex(String value) {
        // Null gives an empty array, which tlv turns into no data object.
        return value == null ? new byte[0] : ByteUtils.hexStringToBytes(value);
    }

    /**
     * One data object: tag, length and the values joined. An empty value gives no data object.
     */
    private static byte[] tlv(int tag, byte[]... values) {
        // Values are joined first, so several objects nest under one tag.
        byte[] value = ByteUtils.concat(values);
        if (value.length == 0) {
            // An empty array, not an object of length 0: callers rely on this to drop absent
            // fields.
            return value;
        }
        // Tags above 0xFF take two bytes: 0x9F36 gives 9F 36, 0x84 gives 84.
        byte[] tagBytes = tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        // Lengths above 127 take the 81 prefix: 200 bytes give 81 C8, 20 give 14.
        byte[] length = value.length > 0x7F ? new byte[]{(byte) 0x81, (byte) value.length} : new byte[]{(byte) value.length};
        return ByteUtils.concat(tagBytes, length, value);
    }

    /**
     * Writes data and the success status word into response; returns the length written.
     */
    private static int respond(byte[] data, byte[] response) {
        // response needs room for the data plus the two status bytes.
        byte[] answer = ByteUtils.concat(data, ApduResponses.SUCCESS_SUFFIX);
        ByteUtils.copyRange(answer, (short) 0, response, (short) 0, (short) answer.length);
        return answer.length;
    }
}
