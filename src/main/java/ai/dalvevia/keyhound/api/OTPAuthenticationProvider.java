/*
 * Exposes two GET endpoints on a Keycloak realm resource: one asks an external OTP backend to send
 * a code to a user's phone, and the other checks a code the user typed. Both endpoints first look
 * up the user by username in the current realm, using the phoneNumber query parameter as that
 * username. They then read the phone from the named attribute and only then call OTPService with
 * that phone, the client's remote address and the realm name. Replies are JSON strings built by
 * hand, and known failures come back as 400 responses.
 */
package ai.dalvevia.keyhound.api;

import ai.dalvevia.keyhound.exceptions.MultipleFailedOTPException;
import ai.dalvevia.keyhound.exceptions.OTPExpiredException;
import ai.dalvevia.keyhound.exceptions.OTPNotGeneratedException;
import ai.dalvevia.keyhound.services.OTPService;
import ai.dalvevia.keyhound.services.UserService;

import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.validation.Validation;
import org.keycloak.utils.MediaType;

/**
 * Each instance is bound to one Keycloak session; the two service objects shown keep no per-call
 * state.
 */
public class OTPAuthenticationProvider implements RealmResourceProvider {
    private final KeycloakSession session;
    private final OTPService tokenService;
    private static final Logger logger = Logger.getLogger(OTPAuthenticationProvider.class.getName());
    private final UserService userService;

    public OTPAuthenticationProvider(KeycloakSession session) {
        this.session = session;
        this.tokenService = new OTPService();
        this.userService = new UserService();
    }

    @Override
    public Object getResource() {
        // Returning itself lets Keycloak dispatch requests to the JAX-RS annotated methods of this
        // object.
        return this;
    }

    @Override
    public void close() {

    }    

    @GET
    @NoCache
    @Path("otp-code")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTokenCode(@NotBlank @QueryParam("phoneNumber") String phoneNumber,
            @NotBlank @QueryParam("attribute") String attribute,
            @NotBlank @QueryParam("transactionID") String transactionID)
            throws URISyntaxException, IOException {
        logger.infof("Requested otp code to %s", phoneNumber);

        // Throwing BadRequestException makes the JAX-RS runtime answer with a 400 response.
        if (Validation.isBlank(phoneNumber)) {
            throw new BadRequestException("Must supply a phone number");
        }

        // The result is empty unless a user with this exact username exists and has the attribute
        // key.
        Optional<UserModel> user =  userService.findUserByUsername(session, session.getContext().getRealm(), phoneNumber, attribute);
        String userPhone = userService.getPhoneNumberByUser(user, attribute);
        
        if (user.isPresent() && !userPhone.isEmpty()) {
            // The backend's expires_in_sec string is returned here, and an IOException from the
            // backend call propagates out of this method unchanged.
            String expiresIn = tokenService.sendOTP(userPhone, session.getContext().getConnection().getRemoteAddr(), session.getContext().getRealm().getName());      
            logger.infof("Successful sent otp to mobile number %s", userPhone);
            // The value is inserted without quotes, so "600" gives {"expires_in":600}.
            String response = String.format("{\"expires_in\":%s}", expiresIn);
            return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
        } else {
            String errorResponse = "{\"error\":\"Invalid User/No phone number found\"}";
            return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).build();
        }        
    }

    @GET
    @NoCache
    @Path("verify-otp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyTokenCode(@NotBlank @QueryParam("phoneNumber") String phoneNumber,
    @NotBlank @QueryParam("otp") String otp,
    @NotBlank @QueryParam("attribute") String attribute)
    throws IOException, OTPExpiredException, MultipleFailedOTPException, OTPNotGeneratedException, Exception {
        logger.infof("Requested otp code to %s", phoneNumber);

        if (Validation.isBlank(phoneNumber)) {
            throw new BadRequestException("Must supply a phone number");
        }
        
        if (Validation.isBlank(otp)) {
            throw new BadRequestException("Must supply an OTP");
        }

        Optional<UserModel> user =  userService.findUserByUsername(session, session.getContext().getRealm(), phoneNumber, attribute);
        String userPhone = userService.getPhoneNumberByUser(user, attribute);
        
        if (user.isPresent() && !userPhone.isEmpty()) {
            boolean isVerified;
            try {
                // The three known OTP failures become a 400 response whose error field is the
                // exception message; any other exception propagates.
                isVerified = tokenService.verifyOTP(userPhone, otp, session.getContext().getConnection().getRemoteAddr(), session.getContext().getRealm().getName());
            } catch (OTPExpiredException | MultipleFailedOTPException | OTPNotGeneratedException e) {
                String errorResponse = String.format("{\"error\":\"%s\"}", e.getMessage());
                return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).build();
            }
            // This is false when the backend sent no message and a status other than "success".
            if (isVerified) {
                String response = "{\"status\":\"success\"}";
                return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
            } else {
                String errorResponse = "{\"error\":\"Invalid User/No phone number found\"}";
                return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).build(); 
            }
               
        } else {
            // In this branch the 400 response carries no body.
            return Response.status(Response.Status.BAD_REQUEST).build(); 
        }
    }
    
}
