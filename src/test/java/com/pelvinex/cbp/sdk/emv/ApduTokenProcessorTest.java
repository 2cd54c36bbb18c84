/*
 * Drives the APDU processor with hex commands as a terminal sends them. A recording card session
 * replaces storage and crypto, so each side effect can be checked. The processor keeps session
 * state between calls, so the test first clears it with an unknown command. It then walks through
 * selection, GET PROCESSING OPTIONS, record and data reads, tap completion and refusals, in an
 * order each step depends on.
 */
package com.pelvinex.cbp.sdk.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvinex.cbp.external.common.AidInfo;
import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

/**
 * A terminal's command sequence through the processor and its engine, with a card session that
 * records what the engine stores: the answers carry the token's card data, the counter rises by
 * one per transaction and is stored, each transaction is logged, and commands out of order or
 * without cardholder verification get their status words.
 */
public class ApduTokenProcessorTest {

    /**
     * Upper case lets answers be compared directly with the expected strings. The logged record's
     * fields come back in lower case.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String AID = "F0000000011010";
    /**
     * This PPSE select is refused until token data has been loaded.
     */
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";

    /** Card session that keeps the stored counter, the log and the payments counted. */
    private static class RecordingSession implements CardSession {
        int storedCounter = -1;
        int paymentsCounted;
        final List<TokenRecord> log = new ArrayList<>();

        public void saveTokenRecord(TokenKey key, String payload, byte[] signature) { }
        /**
         * Keeps the counter the processor stores and echoes it back, so the test sees the value
         * saved after each transaction.
         */
        public int getTokenInt(TokenKey key, int value) { storedCounter = value; return value; }
        /**
         * Counts the calls. A completed tap triggers one, and the test reads that as a counted
         * payment.
         */
        public void deleteToken(TokenKey key) { paymentsCounted++; }
        /**
         * Every transaction record the processor logs is kept here in order.
         */
        public void dispatchEvent(TokenKey key, TokenRecord record) { log.add(record); }
        /**
         * Encryption and decryption both return the data unchanged.
         */
        public byte[] encryptData(TokenKey key, byte[] data) { return data; }
        /**
         * For counter 002A and number CAFEBABE this gives 11 bytes. The answer carries only the
         * first eight, 002ACAFEBABEEEEE.
         */
        public byte[] computeCryptogram(TokenKey key, byte[] transactionData, byte[] aip, byte[] atc, byte[] un) {
            // a stand-in cryptogram: the counter, then the unpredictable number, then filler
            return HEX.parseHex(HEX.formatHex(atc) + HEX.formatHex(un) + "EEEEEEEEEE");
        }
        /**
         * This value becomes the logged record's label, api-1.
         */
        public String getTokenId(TokenKey key) { return "api-1"; }
        public void logException(Exception e) { }
        public boolean verifyTrackData(TokenKey key, TrackData data) { return false; }
        public byte[] decryptData(TokenKey key, byte[] data) { return data; }
    }

    /**
     * Sends one command and returns the answer as upper-case hex. The second argument is always
     * null in these calls.
     */
    private static String send(TokenOperations card, String apdu, boolean cvmRequired, CvmMode cvm) {
        return HEX.formatHex(card.processApdu(HEX.parseHex(apdu), null, cvmRequired, cvm));
    }

    @Test
    public void terminalSequence() {
        RecordingSession session = new RecordingSession();
        TokenOperations card = new ApduTokenProcessor(session);
        TokenKey key = new TokenKey(7);
        CvmMode verified = new CvmMode(VerifyingEntity.WALLET_APP, VerifyingType.PASSCODE);
        send(card, "00FF000000", false, null); // resets the shared session state

        // nothing selected and personalised yet
        card.removeToken(null);
        // The same 6986 comes back later for a payment command sent out of order.
        assertEquals("6986", send(card, PPSE, false, null));

        AidInfo aidInfo = new AidInfo();
        aidInfo.setAid(AID);
        aidInfo.setApplicationLabel("CARD");
        aidInfo.setPriority("01");
        aidInfo.setPdol("9F02069F37049C01");
        aidInfo.setTrack2DataDec("1234567890123456D30122010000000000000F");
        aidInfo.setCVMrequired("N");
        // Loads the token's contactless data with 41 as the stored counter, so the first
        // transaction uses 42.
        assertTrue(card.checkPaywaveData(key, new PaywaveData(aidInfo), 41));
        // The PPSE answer below still lists the application after this call.
        card.removeToken(key);

        // The answer carries the loaded AID and its label, both taken from the AID info passed to
        // checkPaywaveData.
        assertEquals("6F29840E325041592E5359532E4444463031A517BF0C1461124F07" + AID + "500443415244870101" + "9000",
                send(card, PPSE, false, null));
        // An AID that was never loaded is refused with 6A83.
        assertEquals("6A83", send(card, "00A4040007F000000001999900", false, null));
        // Selecting the loaded AID answers with its PDOL, the data layout the following payment
        // command fills.
        assertEquals("6F1F8407" + AID + "A514500443415244870101" + "9F38089F02069F37049C01" + "9000",
                send(card, "00A4040007" + AID + "00", false, null));

        // no payment session begun yet
        assertEquals("6986", send(card, "80A80000" + "0D830B" + "000000001000" + "CAFEBABE" + "00" + "00", false, null));

        // The token is enabled and the application selected again before the payment is tried once
        // more.
        card.setTokenEnabled(true, key);
        send(card, "00A4040007" + AID + "00", false, null);
        // The unpredictable number CAFEBABE and transaction type 00 sent here reappear in the
        // logged record below.
        String gpo = send(card, "80A80000" + "0D830B" + "000000001000" + "CAFEBABE" + "00" + "00", false, verified);
        // The counter 002A is 42, one past the 41 loaded. The cryptogram is the session's output
        // cut to eight bytes.
        assertEquals("771F" + "82020080" + "940408010100" + "9F3602002A" + "9F2608002ACAFEBABEEEEE" + "9F6C020080" + "9000", gpo);
        // The new counter went through the session's store call before the answer returned.
        assertEquals(42, session.storedCounter);
        assertEquals(1, session.log.size());
        TokenRecord record = session.log.get(0);
        assertEquals(42, record.getAtc());
        assertEquals("cafebabe", record.getUnpredictableNumber());
        assertEquals("00", record.getTransactionType());
        // The log holds the same eight cryptogram bytes, in lower case.
        assertEquals("002acafebabeeeee", record.getCryptogram());
        assertEquals("api-1", record.getLabel());

        // Record 1 returns the track 2 data from the AID info. Record 2 does not exist and gets
        // 6A83.
        assertEquals("70155713" + "1234567890123456D30122010000000000000F" + "9000", send(card, "00B2010C00", false, null));
        assertEquals("6A83", send(card, "00B2020C00", false, null));
        // A data read for the counter's tag returns the current value 002A. Tags the processor
        // does not serve get 6A88.
        assertEquals("9F3602002A9000", send(card, "80CA9F3600", false, null));
        assertEquals("6A88", send(card, "80CA9F1700", false, null));

        // the tap is complete once; the payment is counted then
        assertTrue(card.isKeyValid(key));
        // The second completion for the same tap returns false and does not count the payment
        // again.
        assertFalse(card.isKeyValid(key));
        assertEquals(1, session.paymentsCounted);

        // unknown command ends the session; GET PROCESSING OPTIONS is then out of order
        assertEquals("6D00", send(card, "00FF000000", false, null));
        assertEquals("6986", send(card, "80A80000" + "0D830B" + "000000001000" + "CAFEBABE" + "00" + "00", false, verified));

        // cardholder verification required but not done
        send(card, "00A4040007" + AID + "00", false, null);
        // With cvmRequired true and no CVM mode given, the payment is refused with 6985 even
        // though the application was just selected.
        assertEquals("6985", send(card, "80A80000" + "0D830B" + "000000001000" + "CAFEBABE" + "00" + "00", true, null));

        // the counter handed out for an in-app payment follows the last transaction
        assertEquals(43, card.getTransactionCounter());
        // getTransactionCounter hands out the next value, 43, and stores it through the session
        // just as a tap does.
        assertEquals(43, session.storedCounter);
    }
}
