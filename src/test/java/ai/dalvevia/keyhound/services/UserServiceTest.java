/*
 * Checks that findUserByPhone yields a user only when the attribute search returns exactly one
 * match. One match gives that user, and none or two give an empty Optional.
 */
package ai.dalvevia.keyhound.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

class UserServiceTest {
    @Test
    void findUserByPhoneFindsOnlyAUniqueUser() {
        KeycloakSession session = mock(KeycloakSession.class);
        UserProvider users = mock(UserProvider.class);
        RealmModel realm = mock(RealmModel.class);
        UserModel alice = mock(UserModel.class);
        when(session.users()).thenReturn(users);
        // Each phone gets its own stream because a Stream can be consumed only once, and each one
        // is read by a single call below.
        when(users.searchForUserByUserAttributeStream(realm, "phone", "+1"))
                .thenReturn(Stream.of(alice));
        when(users.searchForUserByUserAttributeStream(realm, "phone", "+2"))
                .thenReturn(Stream.empty());
        when(users.searchForUserByUserAttributeStream(realm, "phone", "+3"))
                .thenReturn(Stream.of(alice, mock(UserModel.class)));
        UserService userService = new UserService();

        assertEquals(Optional.of(alice), userService.findUserByPhone(session, realm, "+1", "phone"));
        assertTrue(userService.findUserByPhone(session, realm, "+2", "phone").isEmpty());
        // Two users who share a number give an empty result rather than the first of them.
        assertTrue(userService.findUserByPhone(session, realm, "+3", "phone").isEmpty());
    }
}
