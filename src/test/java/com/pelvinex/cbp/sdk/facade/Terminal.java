/*
 * Plays a contactless reader in the tests. Each command is a hex string that is turned into bytes
 * for the SDK's command handler, and the answer is turned back into upper-case hex. `pay` runs the
 * four commands of one tap in a fixed order, so each answer can be checked against its position in
 * the list.
 */
package com.pelvinex.cbp.sdk.facade;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * A payment terminal in the tests: sends a contactless transaction's commands to the SDK as the
 * app's HCE service hands them on, and keeps the answers.
 */
public final class Terminal {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
    public static final String SELECT_AID = "00A4040007" + SdkFixture.AID + "00";
    public static final String READ_RECORD = "00B2010C00";

    private Terminal() {
    }

    /**
     * GET PROCESSING OPTIONS with the PDOL data: amount, unpredictable number, transaction type.
     */
    public static String gpo(String amount, String unpredictableNumber) {
        // Lc 0D is 13 bytes: the 83 tag, its 0B length, then 11 data bytes. Those are 6 for a
        // 12-hex-digit amount, 4 for an 8-hex-digit unpredictable number and 1 for transaction
        // type 00. The last 00 is Le. Arguments of other lengths break these fixed lengths.
        return "80A80000" + "0D830B" + amount + unpredictableNumber + "00" + "00";
    }

    public static String send(VisaPaymentSDK sdk, String apdu) {
        // The two extra arguments are always null and false, and only the bytes from `getApdu` of
        // the result are kept.
        return HEX.formatHex(sdk.processCommandApdu(HEX.parseHex(apdu), null, false).getApdu());
    }

    /**
     * One tap: SELECT PPSE, SELECT AID, GPO, READ RECORD; returns the four answers.
     */
    public static List<String> pay(VisaPaymentSDK sdk, String unpredictableNumber) {
        List<String> answers = new ArrayList<>();
        answers.add(send(sdk, SELECT_PPSE));
        answers.add(send(sdk, SELECT_AID));
        // The amount is fixed, so taps differ only by their unpredictable number.
        answers.add(send(sdk, gpo("000000001000", unpredictableNumber)));
        answers.add(send(sdk, READ_RECORD));
        return answers;
    }
}
