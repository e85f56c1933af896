/*
 * Registers the Keycloak realm resource that handles OTP requests: Keycloak finds this factory by
 * its id and calls create to build a provider bound to the given session.
 */
package ai.dalvevia.keyhound.api;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class OTPAuthenticationProviderFactory implements RealmResourceProviderFactory {
    @Override
    public String getId() {
        // The tests look the factory up by this exact id.
        return "keyhound";
    }

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new OTPAuthenticationProvider(session);
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public void close() {

    }
}
