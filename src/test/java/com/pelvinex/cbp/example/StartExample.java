/*
 * One sequential test that walks the SDK lifecycle against fixtures: start, store a provisioned
 * token, read it, select it, pay at a terminal, complete the transaction, list the log, build a
 * replenish request, then stop. Each step builds on the one before, and the key returned by
 * storeProvisionedToken is what every later call uses.
 */
package com.pelvinex.cbp.example;

import com.google.gson.Gson;
import com.pelvinex.cbp.sdk.facade.SdkFixture;
import com.pelvinex.cbp.sdk.facade.Terminal;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDK;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: what a wallet app does with the SDK, with Robolectric as the Android host. It
 * initialises the SDK, onboards the device, stores a token as the token server provisions it,
 * selects it, pays at a terminal and builds a replenish request, printing what the SDK answers.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        Gson gson = new Gson();
        // Returns a started SDK; the matching SdkFixture.stop is the last step.
        VisaPaymentSDK sdk = SdkFixture.start();
        System.out.println("device id: " + sdk.getDeviceId());

        // The fixture builds a provision response with id prov-1, a key made by SdkFixture.luk
        // from the given hex, and the count 5; enroll-1 goes in as the second argument.
        TokenKey key = sdk.storeProvisionedToken(
                SdkFixture.provisionResponse("prov-1", SdkFixture.luk("00112233445566778899AABBCCDDEEFF"), 5), "enroll-1");
        TokenData token = sdk.getTokenData(key);
        System.out.println("stored token " + key.getTokenId() + ": status " + token.getTokenStatus()
                + ", token ending " + token.getTokenLast4() + ", card ending " + token.getPaymentInstrumentLast4());
        System.out.println("provision ack: " + gson.toJson(sdk.constructProvisionAck(key)));

        sdk.selectCard(key);
        System.out.println("selected card: " + sdk.getSelectedCard().getTokenId());
        // Prints every answer Terminal.pay returns for this payment.
        for (String answer : Terminal.pay(sdk, "CAFEBABE")) {
            System.out.println("terminal got: " + answer);
        }
        System.out.println("transaction complete: " + sdk.processTransactionComplete(key));
        // Prints the ATC, unpredictable number and cryptogram of each logged entry for the token.
        for (TvlEntry entry : sdk.getTvlLog(key)) {
            System.out.println("log: atc " + entry.getAtc() + ", UN " + entry.getUnpredictableNumber()
                    + ", cryptogram " + entry.getCryptogram());
        }
        System.out.println("replenish request: " + gson.toJson(sdk.constructReplenishRequest(key)));
        SdkFixture.stop();
    }
}
