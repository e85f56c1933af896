/*
 * Talks to an external OTP backend over HTTP. Each method reads the base URL from
 * KEYHOUND_BASE_URL, falling back to localhost:8085, posts a JSON object of string fields, and
 * parses the reply as a flat string map. sendOTP returns the backend's expiry in seconds, and
 * verifyOTP turns the backend's message strings into typed exceptions. Each call builds its own
 * HTTP client and ObjectMapper and closes the client afterwards. Errors are logged and rethrown.
 */
package ai.dalvevia.keyhound.services;

import ai.dalvevia.keyhound.exceptions.MultipleFailedOTPException;
import ai.dalvevia.keyhound.exceptions.OTPExpiredException;
import ai.dalvevia.keyhound.exceptions.OTPNotGeneratedException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;

public class OTPService {
    private static final Logger logger = Logger.getLogger(OTPService.class);

    public String sendOTP(@NotBlank String phoneNumber, String remoteAddress, String realm) throws IOException {
        String keyhoundBaseUrl = System.getenv().getOrDefault("KEYHOUND_BASE_URL", "http://localhost:8085");
        HttpPost httpPost = new HttpPost(String.format("%s/api/v1/otp-by-api", keyhoundBaseUrl));
        
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("phone_number", phoneNumber);
        requestBody.put("realm_id", realm);
        // The expiry is sent as the string "600" because the request map holds only strings.
        requestBody.put("expiry_time", "600");
        requestBody.put("source_ip_address", remoteAddress);
        ObjectMapper objectMapper = new ObjectMapper(); 
        httpPost.setEntity(new StringEntity(objectMapper.writeValueAsString(requestBody), ContentType.APPLICATION_JSON));

        // Try-with-resources closes the response and then the client, even when parsing throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    TypeReference<HashMap<String,String>> typeRef 
                    = new TypeReference<HashMap<String, String>>() {};
                    // A body that is not a JSON object makes readValue throw, and that error
                    // reaches the catch below.
                    Map<String, String> response = objectMapper.readValue(result, typeRef);
                    // The raw backend body becomes the exception message, so the caller sees what
                    // the backend actually replied.
                    if (response.get("expires_in_sec") == null) {
                        throw new IOException(result);
                    }
                    return response.get("expires_in_sec");
                } catch (Exception e) {
                    logger.error(e);
                    throw e;
    }
}

public boolean verifyOTP(@NotBlank String phoneNumber, String otp, String remoteAddress, String realm) throws IOException, OTPExpiredException, MultipleFailedOTPException, OTPNotGeneratedException, Exception {
        String keyhoundBaseUrl = System.getenv().getOrDefault("KEYHOUND_BASE_URL", "http://localhost:8085");
        HttpPost httpPost = new HttpPost(String.format("%s/api/v1/verify-otp-by-api", keyhoundBaseUrl));
        
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("phone_number", phoneNumber);
        requestBody.put("otp", otp);
        requestBody.put("realm_id", realm);
        ObjectMapper objectMapper = new ObjectMapper(); 
        httpPost.setEntity(new StringEntity(objectMapper.writeValueAsString(requestBody), ContentType.APPLICATION_JSON));

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    logger.infof("OTP Verify response: %s", result);

                    TypeReference<HashMap<String,String>> typeRef 
                    = new TypeReference<HashMap<String, String>>() {};
                    Map<String, String> response = objectMapper.readValue(result, typeRef);
                    // Messages are matched exactly and are case-sensitive; for example,
                    // {"message":"OTP Expired"} throws OTPExpiredException, which the endpoint
                    // turns into a 400 with error "OTP Expired".
                    if (response.getOrDefault("message", "").equals("Multiple otp attempts")) {
                        throw new MultipleFailedOTPException("Multiple otp attempts");
                    }
                    if (response.getOrDefault("message", "").equals("Otp not generated")) {
                        // The backend text "Otp not generated" is rethrown with the message "OTP
                        // not generated".
                        throw new OTPNotGeneratedException("OTP not generated");
                    }
                    if (response.getOrDefault("message", "").equals("OTP Expired")) {
                        throw new OTPExpiredException("OTP Expired");
                    }
                    // Any other non-empty message becomes a plain Exception, which the endpoint
                    // does not catch.
                    if (!response.getOrDefault("message", "").isEmpty()) {
                        throw new Exception(response.getOrDefault("message", ""));
                    }
                    // Without a message, only an exact "success" status gives true.
                    return response.get("status").equals("success");
                } catch (Exception e) {
                    logger.error(e);
                    throw e;
                }
    }
}
