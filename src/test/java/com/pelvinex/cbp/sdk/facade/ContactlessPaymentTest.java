/*
 * Runs terminal command sequences against the SDK facade. Each test gets a freshly started SDK and
 * one stored token of five payments, and the SDK is reset afterwards. One test pays twice with a
 * selected card and checks that the counter rises by one, the cryptogram changes and both
 * transactions are logged. The other checks what is refused when no card is selected.
 */
package com.pelvinex.cbp.sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A terminal's transactions with a token stored and selected through the facade.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactlessPaymentTest {

    private VisaPaymentSDK sdk;
    private TokenKey key;

    @Before
    public void setUp() {
        sdk = SdkFixture.start();
        // The token is stored as prov-1 with maxPmts 5 and enrolled as enroll-prov-1.
        key = SdkFixture.storeToken(sdk, "prov-1", 5);
    }

    @After
    public void tearDown() {
        SdkFixture.stop();
    }

    /** The value of a tag in a GET PROCESSING OPTIONS answer. */
    private static String tag(String answer, String tag, int length) {
        // Skips the tag and its one-byte length, two hex characters, to reach a value of length
        // bytes, twice as many characters. This assumes the tag's text first occurs at the tag
        // itself.
        int at = answer.indexOf(tag) + tag.length() + 2;
        return answer.substring(at, at + 2 * length);
    }

    @Test
    public void terminalSequence() {
        sdk.setCvmVerificationMode(new CvmMode(VerifyingEntity.WALLET_APP, VerifyingType.PASSCODE));
        sdk.setCvmVerified(true);
        // Both the verification mode and the verified flag are set before the card is selected and
        // the terminal taps.
        sdk.selectCard(key);

        // In the answer list, index 0 must carry the AID, index 2 the counter and cryptogram tags,
        // and index 3 the track 2 data.
        List<String> first = Terminal.pay(sdk, "CAFEBABE");
        for (String answer : first) {
            assertTrue(answer, answer.endsWith("9000"));
        }
        assertTrue(first.get(0).contains(SdkFixture.AID));
        assertTrue(first.get(3).contains(SdkFixture.TRACK2));
        assertTrue(sdk.processTransactionComplete(key));
        // A second completion call for the same tap returns false.
        assertFalse(sdk.processTransactionComplete(key));

        List<String> second = Terminal.pay(sdk, "DEADBEEF");
        int atc = Integer.parseInt(tag(first.get(2), "9F36", 2), 16);
        // The second transaction's counter is the first one plus one.
        assertEquals(atc + 1, Integer.parseInt(tag(second.get(2), "9F36", 2), 16));
        assertNotEquals(tag(first.get(2), "9F26", 8), tag(second.get(2), "9F26", 8));

        List<TvlEntry> log = sdk.getTvlLog(key);
        assertEquals(2, log.size());
        assertEquals(atc + 1, log.get(1).getAtc());
        // The log keeps the unpredictable number in lower case, deadbeef for the DEADBEEF sent.
        assertEquals("deadbeef", log.get(1).getUnpredictableNumber());
    }

    @Test
    public void unknownCommandsAndPaymentsWithoutACardAreRefused() {
        // Without a selected card, an unknown command still gets 6D00, while the PPSE select and
        // the payment command both get 6986.
        assertEquals("6D00", Terminal.send(sdk, "00FF000000"));
        assertEquals("6986", Terminal.send(sdk, Terminal.SELECT_PPSE));
        assertEquals("6986", Terminal.send(sdk, Terminal.gpo("000000001000", "CAFEBABE")));
    }
}
