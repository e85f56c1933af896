/*
 * Stand-in for the Keyhound OTP service, which can't be had here. Not the real service: it keeps
 * codes in memory and "sends" each one by printing a line instead of texting the phone.
 * Start: java stubs/ai/dalvevia/keyhound/stub/KeyhoundOtpStub.java
 * It listens on this machine at the port of KEYHOUND_BASE_URL (default http://localhost:8085).
 */
package ai.dalvevia.keyhound.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyhoundOtpStub {
    private static final int MAX_FAILED_TRIES = 3;
    private static final Pattern FIELD = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"");
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Otp> codes = new HashMap<>();

    private static class Otp {
        final String code;
        final long expiresAt;
        int failedTries;

        Otp(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Keyhound OTP stand-in listening on port " + port());
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        server.createContext("/api/v1/otp-by-api", exchange -> answer(exchange, KeyhoundOtpStub::send));
        server.createContext("/api/v1/verify-otp-by-api", exchange -> answer(exchange, KeyhoundOtpStub::verify));
        server.start();
        return server;
    }

    private static int port() {
        return URI.create(System.getenv().getOrDefault("KEYHOUND_BASE_URL", "http://localhost:8085")).getPort();
    }

    private static void answer(HttpExchange exchange, Function<Map<String, String>, String> route) throws IOException {
        Map<String, String> request = new HashMap<>();
        Matcher field = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) {
            request.put(field.group(1), field.group(2));
        }
        byte[] response = route.apply(request).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(response);
        }
    }

    private static String key(Map<String, String> request) {
        return request.get("realm_id") + "/" + request.get("phone_number");
    }

    private static synchronized String send(Map<String, String> request) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String expiryTime = request.get("expiry_time");
        codes.put(key(request), new Otp(code, System.currentTimeMillis() + Long.parseLong(expiryTime) * 1000));
        System.out.println("SMS to " + request.get("phone_number") + ": " + code);
        return String.format("{\"expires_in_sec\":\"%s\"}", expiryTime);
    }

    private static synchronized String verify(Map<String, String> request) {
        Otp otp = codes.get(key(request));
        if (otp == null) {
            return "{\"message\":\"Otp not generated\"}";
        }
        if (otp.failedTries >= MAX_FAILED_TRIES) {
            return "{\"message\":\"Multiple otp attempts\"}";
        }
        if (System.currentTimeMillis() > otp.expiresAt) {
            return "{\"message\":\"OTP Expired\"}";
        }
        if (otp.code.equals(request.get("otp"))) {
            codes.remove(key(request));
            return "{\"status\":\"success\"}";
        }
        otp.failedTries++;
        return "{\"status\":\"failed\"}";
    }
}
