/*
 * Lazily builds one process-wide Retrofit RestAdapter over OkHttp and hands out the CommonService
 * proxy made from it. getInstance creates the object under a class lock and runs init, which
 * builds the interceptor and the service once, guarded by the static initialized flag. reset
 * clears both the flag and the instance, so the next getInstance builds everything again. Every
 * request passes through CommonRequestInterceptor, which adds a header whose name is decoded from
 * a byte table and whose value is a fresh random long.
 */
package com.pelvinex.cbp.sdk.api;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.environment.EnvironmentRepo;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RestAdapterManager {
	private static RestAdapterManager instance;
    /**
     * Static and volatile, so it outlives any one instance until reset. init checks this flag, not
     * the instance fields, to decide whether to build.
     */
    protected static volatile boolean initialized = false;
    protected CommonService commonService;
    private CommonRequestInterceptor commonRequestInterceptor;
    protected CommonService commonServiceForConfirmReplenish;
    protected CommonService authenticateService;

    /*----------* Encrypted values *----------*/
    private final static byte[] cipherBytes = {
            (byte)126, (byte)76, (byte)73, (byte)140, (byte)253, (byte)4
            };
    private final static int cipherSeed = 0x60;

    private RestAdapterManager() {
    }

    /**
     * Does nothing once initialized is true, so a second call keeps the first endpoint and
     * interceptor. The flag is set before building, so if building throws, later calls don't retry
     * until reset.
     */
    protected void init (Context context) {
    	if (!initialized) {
        	initialized = true;
            commonRequestInterceptor = new CommonRequestInterceptor();
            EnvironmentRepo environmentRepo = EnvironmentRepo.getInstance();
            // The system property cbp.endpoint, when set, replaces the environment's endpoint.
            String endpoint = System.getProperty("cbp.endpoint", environmentRepo.getEndpoint(VisaPaymentSDKImpl.environment));
            // One interceptor instance is shared by every call made through this service.
            commonService = createRestAdapter(endpoint, commonRequestInterceptor).create(CommonService.class);
        }
    }

    public static RestAdapterManager getInstance () {
    	if (instance == null) {
            synchronized (RestAdapterManager.class) {
                if (instance == null) {
                	// init runs on a local object and instance is assigned only afterwards, so
                	// this thread never publishes an instance whose service isn't built.
                	RestAdapterManager instanceAux = new RestAdapterManager();
                	instanceAux.init(ContextHelper.getApplicationContext());
                    instance = instanceAux;
                }
            }
        }
        return instance;
    }
    
    /**
     * The flag must be cleared along with the instance. Otherwise the next object's init would see
     * initialized as true and leave its service null.
     */
    public static void reset () {
    	initialized = false;
    	instance = null;
    }
    
    public void addHeader (RequestInterceptor.RequestFacade request, String headerName, String headerValue) {
    	request.addHeader(headerName, headerValue);
	}
    
    public CommonService getCommonService () {
        return commonService;
    }
    
    public class CommonRequestInterceptor implements RequestInterceptor {

        /*----------* Encrypted values *----------*/
        private final static byte[] cipherBytes = {
                (byte)20, (byte)164, (byte)252, (byte)92, (byte)72, (byte)184, (byte)10,
                (byte)241, (byte)249, (byte)13, (byte)239, (byte)252, (byte)68, (byte)193, (byte)2
                };
        private final static int cipherSeed = 0x49;

        /**
         * Runs once per request, so each request gets a new random value, possibly negative, in
         * decimal. The header name is decoded on every call, and intern makes the repeated results
         * share one String.
         */
        public void intercept(RequestInterceptor.RequestFacade request) {

            request.addHeader(
                decode(0, 0, 0).intern(),
                /* random long */
                (new SecureRandom().nextLong()+"") 
            );
        }

        /*
         * Decodes a string from the encoded bytes of this class
         */
        private static String decode(int lengthSeed, int valueSeed, int positionSeed) {
            // With all seeds zero, reading starts at table index 4 and the result is 12 bytes
            // long.
            int position = 2 * positionSeed + 4;
            int value = 3 * valueSeed + 120;
            int length = 12 - 4 * lengthSeed;
            byte[] bytes = cipherBytes;
            byte[] result = new byte[length];
            if (bytes == null) {
                position++;
                value = value - length - 3;
            }
            // After the first byte, each value is the previous one minus the entry at position
            // minus 3. Table bytes are signed, so entries above 127 count as negative and raise
            // the value. For 12 bytes the loop reads indexes 4 to 14, the last entry of the
            // 15-byte table.
            int index = 0;
            while (true) {
                result[index] = (byte) value;
                if (++index == length) {
                    // The constructor with high byte 0 maps each byte to the char with the same
                    // unsigned value, 0 to 255.
                    return new String(result, 0);
                }
                value = value - bytes[position] - 3;
                position++;
            }
        }
    }
    
    /*
     * Socket factory for the decoded SSL protocol, verifying certificates with the platform's default trust managers
     */
    private static SSLSocketFactory getNoSSLCheckSocketFactory() {
        try {
            // The protocol name comes from the outer decode. A name the platform doesn't support
            // raises NoSuchAlgorithmException, which is caught below.
            SSLContext sslContext = SSLContext.getInstance(
                    decode(0, 0, 0).intern());
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Rethrows unchecked, carrying only the message text.
            throw new IllegalStateException(e.getMessage());
        }
    }

    protected RestAdapter createRestAdapter (String endpoint, RequestInterceptor requestInterceptor) {
        final OkHttpClient okHttpClient = new OkHttpClient();
        RestAdapter.Builder builder = new RestAdapter.Builder();
        // A null interceptor is allowed and adds no per-request headers.
        if (requestInterceptor != null) {
        	builder.setRequestInterceptor(requestInterceptor);
        }
        
        // With logging off, request lines, headers such as Authorization, and bodies aren't
        // written to the log.
        builder.setLogLevel(RestAdapter.LogLevel.NONE);

        return builder
                .setEndpoint(endpoint)
                .setClient(new OkClient(okHttpClient))
                .build();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Always refuses, so the singleton can't be copied through clone.
        throw new CloneNotSupportedException();
    }

	public CommonRequestInterceptor getCommonRequestInterceptor () {
		return commonRequestInterceptor;
	}

    /*
     * Decodes a string from the encoded bytes of this class
     */
    private static String decode(int lengthSeed, int positionSeed, int valueSeed) {
        // With all seeds zero the result is 3 bytes long. position is incremented before each
        // read, so the loop reads only indexes 4 and 5, the last two entries of the 6-byte table.
        // The parameter order differs from the inner decode.
        int value = 83 - 3 * valueSeed;
        int position = 3 - 4 * positionSeed;
        byte[] bytes = cipherBytes;
        int length = 2 * lengthSeed + 3;
        byte[] result = new byte[length];
        if (bytes == null) {
            value = value - position - 3;
        }
        int index = 0;
        while (true) {
            position++;
            result[index] = (byte) value;
            if (++index == length) {
                return new String(result, 0);
            }
            value = value - bytes[position] - 3;
        }
    }
	
}
