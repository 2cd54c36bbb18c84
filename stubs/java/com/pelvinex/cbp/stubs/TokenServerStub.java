package com.pelvinex.cbp.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (tests only) for the token server that the SDK's REST layer (sdk.api.CommonService)
 * calls from its background jobs: a JDK HttpServer on 127.0.0.1 at a free port. The SDK reaches it
 * when the system property {@code cbp.endpoint} is set to {@link #endpoint()}.
 * <p>
 * It holds, per provisioned token, the status, the current api, the key expiry, the number of keys
 * issued and the device's storage keys (DAR, SDAR), and answers from the request and that state:
 * <ul>
 * <li>GET /vts/provisionedTokens/{id}: the token's status, with its api and the key's status
 * (OBSOLETE once the key expiry has passed).</li>
 * <li>POST /vts/provisionedTokens/{id}/replenish: for an ACTIVE token whose request carries the
 * current api and a signature, new DynParams: a fresh 16-byte key wrapped for the device
 * ({@link NativeScheme#wrapForDevice}), a new api, maxPmts, keyExpTS and key index.</li>
 * <li>PUT /vts/provisionedTokens/{id}/confirmReplenishment: records the confirmation when the
 * acknowledgement carries the api last issued; 204.</li>
 * </ul>
 * A request without an Authorization header gets 401, an unknown token 404, a request that does
 * not fit the token's state 400; {@link #failWith(int)} makes every call answer the given status
 * (e.g. 503 or 408, which the jobs retry).
 */
public final class TokenServerStub {

    /** Payments each issued key allows. */
    private static final int MAX_PAYMENTS = 5;

    /** Life of an issued key, in seconds. */
    private static final long KEY_LIFETIME = 7 * 24 * 3600L;

    private static final Pattern PATH = Pattern.compile("/vts/provisionedTokens/([^/]+)(/[A-Za-z]+)?");

    private final HttpServer server;
    private final Map<String, Token> tokens = new HashMap<>();
    private int failureStatus;
    private int requests;

    /** What the server holds for one provisioned token. */
    private static final class Token {
        String status = "ACTIVE";
        String api;
        long keyExpTs;
        int keysIssued;
        byte[] key;
        int confirmations;
        final String dar;
        final String sdar;

        Token(String api, long keyExpTs, String dar, String sdar) {
            this.api = api;
            this.keyExpTs = keyExpTs;
            this.dar = dar;
            this.sdar = sdar;
        }
    }

    private TokenServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1 at a free port.
     */
    public static TokenServerStub start() throws IOException {
        TokenServerStub stub = new TokenServerStub();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The value for the {@code cbp.endpoint} property: http://127.0.0.1:PORT/
     */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Registers an ACTIVE token issued to the device with the given storage keys
     * ({@link NativeScheme#storageKeys}).
     */
    public synchronized void registerToken(String provisionedTokenId, String api, long keyExpTs, String dar, String sdar) {
        tokens.put(provisionedTokenId, new Token(api, keyExpTs, dar, sdar));
    }

    public synchronized void setStatus(String provisionedTokenId, String status) {
        tokens.get(provisionedTokenId).status = status;
    }

    /**
     * Every call answers this HTTP status from now on; 0 answers normally again.
     */
    public synchronized void failWith(int httpStatus) {
        failureStatus = httpStatus;
    }

    /** The key last issued for the token (null before its first replenishment). */
    public synchronized byte[] issuedKey(String provisionedTokenId) {
        return tokens.get(provisionedTokenId).key;
    }

    public synchronized String api(String provisionedTokenId) {
        return tokens.get(provisionedTokenId).api;
    }

    /** How many replenishments of the token were confirmed. */
    public synchronized int confirmations(String provisionedTokenId) {
        return tokens.get(provisionedTokenId).confirmations;
    }

    /** How many requests arrived, answered or not. */
    public synchronized int requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status;
        JsonObject answer;
        synchronized (this) {
            requests++;
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            Token token = path.matches() ? tokens.get(path.group(1)) : null;
            String call = exchange.getRequestMethod() + " " + (path.matches() && path.group(2) != null ? path.group(2) : "");
            if (failureStatus != 0) {
                status = failureStatus;
                answer = error(status, "failure set by the test");
            } else if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                status = 401;
                answer = error(status, "no assertion");
            } else if (token == null) {
                status = 404;
                answer = error(status, "unknown token");
            } else if (call.equals("GET ")) {
                status = 200;
                answer = statusAnswer(token);
            } else if (call.equals("POST /replenish")) {
                answer = replenish(token, JsonParser.parseString(body).getAsJsonObject());
                status = answer.has("errorResponse") ? 400 : 200;
            } else if (call.equals("PUT /confirmReplenishment")) {
                answer = confirm(token, JsonParser.parseString(body).getAsJsonObject());
                status = answer == null ? 204 : 400;
            } else {
                status = 404;
                answer = error(status, "no such call");
            }
        }
        send(exchange, status, answer);
    }

    private static JsonObject statusAnswer(Token token) {
        JsonObject paramsStatus = new JsonObject();
        paramsStatus.addProperty("lukStatus", System.currentTimeMillis() / 1000 > token.keyExpTs ? "OBSOLETE" : "ACTIVE");
        JsonObject dynParams = new JsonObject();
        dynParams.addProperty("api", token.api);
        dynParams.add("paramsStatus", paramsStatus);
        JsonObject tokenInfo = tokenInfo(dynParams);
        tokenInfo.addProperty("tokenStatus", token.status);
        JsonObject answer = new JsonObject();
        answer.add("tokenInfo", tokenInfo);
        return answer;
    }

    /**
     * Issues the next key of an ACTIVE token to the device that sent the current api and a signature.
     */
    private static JsonObject replenish(Token token, JsonObject request) {
        if (!"ACTIVE".equals(token.status)) {
            return error(400, "token is " + token.status);
        }
        if (!token.api.equals(dynParams(request).get("api").getAsString())) {
            return error(400, "stale api");
        }
        if (!request.has("signature") || !request.getAsJsonObject("signature").has("mac")) {
            return error(400, "no signature");
        }
        token.keysIssued++;
        token.key = NativeScheme.random(16);
        token.api = HexFormat.of().formatHex(NativeScheme.random(8));
        token.keyExpTs = System.currentTimeMillis() / 1000 + KEY_LIFETIME;
        JsonObject dynParams = new JsonObject();
        dynParams.addProperty("encKeyInfo", NativeScheme.wrapForDevice(token.key, token.dar, token.sdar));
        dynParams.addProperty("api", token.api);
        dynParams.addProperty("maxPmts", MAX_PAYMENTS);
        dynParams.addProperty("keyExpTS", token.keyExpTs);
        dynParams.addProperty("dki", String.format("%02X", token.keysIssued));
        JsonObject answer = new JsonObject();
        answer.add("tokenInfo", tokenInfo(dynParams));
        return answer;
    }

    /**
     * Records the confirmation when it acknowledges the api last issued; null then, else the error.
     */
    private static JsonObject confirm(Token token, JsonObject acknowledgement) {
        if (token.key == null || !token.api.equals(dynParams(acknowledgement).get("api").getAsString())) {
            return error(400, "nothing to confirm for this api");
        }
        token.confirmations++;
        return null;
    }

    private static JsonObject dynParams(JsonObject message) {
        return message.getAsJsonObject("tokenInfo").getAsJsonObject("hceData").getAsJsonObject("dynParams");
    }

    private static JsonObject tokenInfo(JsonObject dynParams) {
        JsonObject hceData = new JsonObject();
        hceData.add("dynParams", dynParams);
        JsonObject tokenInfo = new JsonObject();
        tokenInfo.add("hceData", hceData);
        return tokenInfo;
    }

    private static JsonObject error(int status, String message) {
        JsonObject errorResponse = new JsonObject();
        errorResponse.addProperty("status", status);
        errorResponse.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("errorResponse", errorResponse);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
