/*
 * Finds Keycloak users in a realm and reads a phone number from a user attribute whose name the
 * caller supplies. findUserByUsername yields a user only when the username exists and the
 * attribute key is present. getPhoneNumberByUser then takes the first value of that attribute, or
 * an empty string when there is none. findUserByPhone instead searches by attribute value and
 * accepts only a single match.
 */
package ai.dalvevia.keyhound.services;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

public class UserService {
    private static final Logger logger = Logger.getLogger(UserService.class);

    /**
     * Zero matches and several matches both give an empty result, so two users sharing a number
     * yield neither user.
     */
    public Optional<UserModel> findUserByPhone(KeycloakSession session, RealmModel realm, String phoneNumber, String phoneNumberAttribute) {
        logger.infof("Fetching users by phone number %s", phoneNumber);
        UserProvider userProvider = session.users();
        // The stream is collected into a list so that the matches can be counted.
        List<UserModel> users = userProvider.searchForUserByUserAttributeStream(realm, phoneNumberAttribute, phoneNumber).collect(Collectors.toList());          
        if (users.size() == 0) {
            logger.errorf("No user with mobile number %s found", phoneNumber);
            return Optional.empty();
        } else if(users.size() > 1) {
            logger.errorf("Found multiple users (%d count) with same mobile number %s", users.size(), phoneNumber);
            return Optional.empty();
        }
        else {
            return Optional.of(users.get(0));
        }
    }

    public Optional<UserModel> findUserByUsername(KeycloakSession session, RealmModel realm, String username, String phoneNumberAttribute) {
        logger.infof("Fetching users by username %s", username);
        UserProvider userProvider = session.users();
        UserModel user = userProvider.getUserByUsername(realm, username);
        if (user == null) {
            logger.errorf("No user with username %s found", username);
            return Optional.empty();
        } else {
            // The log line includes the user's email and all of the user's attributes.
            logger.infof("User found by username : username = %s, email = %s, attributes = %s", user.getUsername(), user.getEmail(), user.getAttributes());
            Map<String,List<String>> attributes = user.getAttributes();
            // Only the presence of the key is checked here; the values are not inspected.
            if (attributes.containsKey(phoneNumberAttribute)) {
                return Optional.of(user);
            } else {
                logger.errorf("No user with phone number attribute %s found", phoneNumberAttribute);
                return Optional.empty();
            }
        }
    }

    public String getPhoneNumberByUser(Optional<UserModel> user, String phoneNumberAttribute) {
        if (user.isPresent()) {
            Map<String,List<String>> attributes = user.get().getAttributes();
            if (attributes.containsKey(phoneNumberAttribute)) {
                // Only the first value is used; for example, ["555","777"] gives "555".
                return attributes.get(phoneNumberAttribute).get(0);
            }       
        }
        // An empty string signals no phone, and the endpoints check for it with isEmpty.
        return "";
    }
    
}
