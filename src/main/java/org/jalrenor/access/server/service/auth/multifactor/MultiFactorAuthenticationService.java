/*
 * Issues and checks time-based one-time codes for users. Enrolling checks the authenticator
 * against the configured list and draws a random 20-byte key. That key is stored Base32-encoded
 * with status PENDING in the user's custom data and returned with an otpauth URI. Verifying
 * recomputes the codes of three adjacent 30-second steps from the stored key and, on a match,
 * writes it back with status ENABLED. Every write replaces the whole user record through update.
 */
package org.jalrenor.access.server.service.auth.multifactor;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.LongStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UserMFAStatus;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits). A user enrolls with
 * a configured authenticator and gets a shared key; the first right code puts MFA in force. The
 * key and the status are kept in the user's custom data.
 */
@Service
public class MultiFactorAuthenticationService {

    /**
     * Custom-data names under which update stores the key and the status; the status value is a
     * UserMFAStatus constant name.
     */
    static final String SECRET_KEY = "mfa.secret";
    static final String STATUS_KEY = "mfa.status";
    private static final long STEP_SECONDS = 30;
    private static final String ISSUER = "Access";

    private final UsersService usersService;
    private final AccessInternalConfigurationService configurationService;
    private final AuthorizationService authorizationService;
    private final SecureRandom random = new SecureRandom();

    /**
     * The authorization service comes in as a lazy proxy, so the real bean is resolved at its
     * first call, made only by the admin status lookup.
     */
    public MultiFactorAuthenticationService(UsersService usersService, AccessInternalConfigurationService configurationService,
                                            @Lazy AuthorizationService authorizationService) {
        this.usersService = usersService;
        this.configurationService = configurationService;
        this.authorizationService = authorizationService;
    }

    /**
     * The security configuration's multi-factor section, which /ui/security/config shows too.
     */
    public ConfigMultiFactorAuthentication getConfiguration() {
        return configurationService.getConfiguration().getSecurity().getMultiFactorAuthentication();
    }

    public void setConfiguration(List<String> authenticators) {
        configurationService.atomicUpdateConfiguration(configuration -> {
            // A null list clears the authenticators; a copy is stored, so later changes to the
            // caller's list do not reach the configuration.
            configuration.getSecurity().getMultiFactorAuthentication().setAuthenticators(authenticators == null ? List.of() : List.copyOf(authenticators));
            return configuration;
        });
    }

    /**
     * The user's status, for an admin.
     */
    public UserMFAStatus resolveUserStatus(String username) {
        authorizationService.assertAdmin();
        return resolveUserStatusAnonymous(username);
    }

    public UserMFAStatus resolveUserStatus(User user) {
        CustomDatum status = user.getCustomData().get(STATUS_KEY);
        // No stored status means NONE; a stored value that is no UserMFAStatus name makes valueOf
        // throw IllegalArgumentException.
        return status == null ? UserMFAStatus.NONE : UserMFAStatus.valueOf(status.getValue());
    }

    public UserMFAStatus resolveUserStatusAnonymous(String username) {
        return resolveUserStatus(usersService.findByUsername(username));
    }

    public void resetUserStatus(String username) {
        // Removes both key and status, so the user reads as NONE and verifyUser fails until a new
        // enrollment.
        update(usersService.findByUsername(username), null, null);
    }

    public UserEnrollData enrollUser(String authenticator, String username) {
        if (!getConfiguration().getAuthenticators().contains(authenticator)) {
            throw new BadRequestException("Unknown authenticator: " + authenticator);
        }
        User user = usersService.findByUsername(username);
        byte[] secret = new byte[20];
        random.nextBytes(secret);
        String key = new Base32().encodeAsString(secret).replace("=", "");
        // Any earlier key is replaced and the status goes back to PENDING, even for a user whose
        // MFA was ENABLED.
        update(user, key, UserMFAStatus.PENDING);
        String label = URLEncoder.encode(ISSUER + ":" + user.getUsername(), StandardCharsets.UTF_8);
        return new UserEnrollData(key, "otpauth://totp/" + label + "?secret=" + key + "&issuer=" + ISSUER);
    }

    /**
     * Accepts the code of the current step or of the step before or after it.
     *
     * @throws UnauthorizedException for a wrong code or a user who has not enrolled
     */
    public void verifyUser(String authenticator, String username, String code) {
        User user = usersService.findByUsername(username);
        CustomDatum secret = user.getCustomData().get(SECRET_KEY);
        // The step counts whole 30-second periods since the epoch; at 1,000,000,000 seconds it is
        // 33,333,333, and codes of steps 33,333,332 to 33,333,334 are accepted, about 90 seconds
        // of leeway.
        long step = TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis()) / STEP_SECONDS;
        // Codes compare as exact strings, so leading zeros are required; a missing key or code
        // fails like a wrong code and leaves the stored status unchanged.
        if (secret == null || code == null || LongStream.rangeClosed(step - 1, step + 1).noneMatch(s -> code(secret.getValue(), s).equals(code))) {
            throw new UnauthorizedException("Invalid multi-factor authentication code");
        }
        // The same key is written back; only the status moves to ENABLED.
        update(user, secret.getValue(), UserMFAStatus.ENABLED);
    }

    static String code(String base32Key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(base32Key), "HmacSHA1"));
            // The step is hashed as 8 big-endian bytes, ByteBuffer's default order.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low four bits of the last byte pick an offset from 0 to 15, so the four bytes
            // read from the 20-byte SHA-1 result always lie inside it.
            int offset = hash[hash.length - 1] & 0xf;
            // Masking the first byte with 0x7f keeps the 31-bit number non-negative before the
            // modulus.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // The last six decimal digits, zero-padded: 1,234,567,890 gives 567890 and 12,345
            // gives 012345.
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not compute the code", e);
        }
    }

    /**
     * Stores the key and status in the user's custom data; null removes them.
     */
    private void update(User user, String secret, UserMFAStatus status) {
        Map<String, CustomDatum> data = new LinkedHashMap<>(user.getCustomData().toMap());
        // Both entries are removed first, so a null status leaves neither behind and a new key
        // never sits beside an old status.
        data.remove(SECRET_KEY);
        data.remove(STATUS_KEY);
        if (status != null) {
            data.put(SECRET_KEY, new CustomDatum(secret, true, false));
            data.put(STATUS_KEY, new CustomDatum(status.name(), false, false));
        }
        usersService.save(user.toBuilder().customData(new CustomData(data)).build());
    }
}
