/*
 * Drives the OTP provider against the Keyhound stub, which runs in the same JVM, and checks that
 * codes are sent, accepted, refused and locked out. The stub's "SMS" lines are captured from
 * standard output, so each test can read the code that was sent. Mockito mocks stand in for
 * Keycloak and supply a realm, a client address and users with chosen attributes. Each test uses
 * its own user and phone number because the stub's code map and the captured output are static and
 * last across tests, whose order is not fixed.
 */
package ai.dalvevia.keyhound.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ai.dalvevia.keyhound.stub.KeyhoundOtpStub;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.common.ClientConnection;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

class OTPAuthenticationProviderTest {
    /**
     * Kept so the real standard output can be restored once all tests have run.
     */
    private static final PrintStream stdout = System.out;
    private static final ByteArrayOutputStream sms = new ByteArrayOutputStream();
    private static HttpServer keyhound;

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final UserProvider users = mock(UserProvider.class);
    private OTPAuthenticationProvider provider;

    @BeforeAll
    static void startKeyhound() throws Exception {
        // Redirected before the stub starts, so every line it prints, including each code, lands
        // in the buffer that lastCodeSentTo reads.
        System.setOut(new PrintStream(sms, true));
        keyhound = KeyhoundOtpStub.start();
    }

    @AfterAll
    static void stopKeyhound() {
        keyhound.stop(0);
        System.setOut(stdout);
    }

    @BeforeEach
    void createProvider() {
        KeycloakContext context = mock(KeycloakContext.class);
        RealmModel realm = mock(RealmModel.class);
        ClientConnection connection = mock(ClientConnection.class);
        when(session.getContext()).thenReturn(context);
        when(session.users()).thenReturn(users);
        when(context.getRealm()).thenReturn(realm);
        when(context.getConnection()).thenReturn(connection);
        when(realm.getName()).thenReturn("test");
        when(connection.getRemoteAddr()).thenReturn("127.0.0.1");
        // The factory is loaded through ServiceLoader, so the test also fails, with
        // NoSuchElementException from orElseThrow, if no factory with id keyhound is registered as
        // a service.
        RealmResourceProviderFactory factory = ServiceLoader.load(RealmResourceProviderFactory.class).stream()
                .map(ServiceLoader.Provider::get).filter(f -> f.getId().equals("keyhound")).findFirst().orElseThrow();
        provider = (OTPAuthenticationProvider) factory.create(session).getResource();
    }

    /**
     * Any realm matches. A username that was never registered here makes the mock return null, and
     * the unknown-user case relies on that.
     */
    private void user(String username, Map<String, List<String>> attributes) {
        UserModel user = mock(UserModel.class);
        when(user.getAttributes()).thenReturn(attributes);
        when(users.getUserByUsername(any(), eq(username))).thenReturn(user);
    }

    /**
     * Scans all captured output and keeps the last match, so after a resend the newest code wins.
     * Returns null if no code was sent to that phone. The phone is quoted because a leading plus
     * is a regex metacharacter.
     */
    private static String lastCodeSentTo(String phone) {
        Matcher sent = Pattern.compile("SMS to " + Pattern.quote(phone) + ": (\\d{6})").matcher(sms.toString());
        String code = null;
        while (sent.find()) {
            code = sent.group(1);
        }
        return code;
    }

    @Test
    void otpCodeSendsCodeToUsersPhone() throws Exception {
        user("alice", Map.of("phone", List.of("+15550001111")));

        Response response = provider.getTokenCode("alice", "phone", "1");

        assertEquals(200, response.getStatus());
        assertEquals("{\"expires_in\":600}", response.getEntity());
        // The stub pads codes with zeros to six digits, so the length holds even for small random
        // values.
        assertEquals(6, lastCodeSentTo("+15550001111").length());
    }

    @Test
    void otpCodeFailsWhenKeyhoundIsDown() throws Exception {
        user("frank", Map.of("phone", List.of("+15550005555")));
        keyhound.stop(0);
        try {
            assertThrows(IOException.class, () -> provider.getTokenCode("frank", "phone", "1"));
        } finally {
            // Restarted in finally so later tests still have a server. The stub's codes survive
            // the restart because they are held in a static map.
            keyhound = KeyhoundOtpStub.start();
        }
    }

    @Test
    void verifyOtpAcceptsTheSentCode() throws Exception {
        user("bob", Map.of("phone", List.of("+15550002222")));
        provider.getTokenCode("bob", "phone", "1");

        // Once a code matches, the stub removes it, so the same code cannot be used twice.
        Response response = provider.verifyTokenCode("bob", lastCodeSentTo("+15550002222"), "phone");

        assertEquals(200, response.getStatus());
        assertEquals("{\"status\":\"success\"}", response.getEntity());
    }

    @Test
    void rejectsBlankPhoneNumberAndUsersWithoutPhone() throws Exception {
        user("carol", Map.of("email", List.of("carol@example.com")));
        String noPhone = "{\"error\":\"Invalid User/No phone number found\"}";

        // Blank usernames throw, while an unknown user, or one without a phone attribute, gets a
        // JSON error body instead.
        assertThrows(BadRequestException.class, () -> provider.getTokenCode(" ", "phone", "1"));
        assertThrows(BadRequestException.class, () -> provider.verifyTokenCode("", "123456", "phone"));
        assertEquals(noPhone, provider.getTokenCode("nobody", "phone", "1").getEntity());
        assertEquals(noPhone, provider.getTokenCode("carol", "phone", "1").getEntity());
        assertEquals(400, provider.verifyTokenCode("carol", "123456", "phone").getStatus());
    }

    @Test
    void verifyOtpRefusesWrongCodesAndLocksAfterThree() throws Exception {
        user("dave", Map.of("phone", List.of("+15550003333")));
        provider.getTokenCode("dave", "phone", "1");
        String code = lastCodeSentTo("+15550003333");
        String wrong = code.equals("000000") ? "111111" : "000000";

        for (int i = 0; i < 3; i++) {
            assertEquals(400, provider.verifyTokenCode("dave", wrong, "phone").getStatus());
        }
        // The three failures raise the stub's counter from 0 to 3. The stub checks that counter
        // before it compares codes, so even the right code is now refused.
        Response locked = provider.verifyTokenCode("dave", code, "phone");
        assertEquals(400, locked.getStatus());
        assertEquals("{\"error\":\"Multiple otp attempts\"}", locked.getEntity());
    }

    @Test
    void verifyOtpBeforeAnyCodeWasSentIsRefused() throws Exception {
        user("erin", Map.of("phone", List.of("+15550004444")));

        // No code was ever sent to this phone, so the stub has no entry to check.
        Response response = provider.verifyTokenCode("erin", "123456", "phone");
        assertEquals(400, response.getStatus());
        assertEquals("{\"error\":\"OTP not generated\"}", response.getEntity());
    }
}
