/*
 * Holds the fields shared by the user responses, set through chained setters; a subclass
 * constructor passes the username, which has no setter and so is fixed at creation. Each setter
 * assigns one field and returns this typed as UserResponseBase, so a chain that starts on a
 * subclass object loses the subclass type; the subclass groups setter must come first or the
 * result must be cast back. Fields never set stay null and are dropped from the JSON.
 */
package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.user.UserMFAStatus;

/**
 * The fields every user response shares; the subclasses add the groups. Setters return this.
 * Times are epoch millis. Null fields are left out of the JSON.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public abstract class UserResponseBase {

    /**
     * Set only through the constructor; no setter changes it.
     */
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private Realm realm;
    private UserStatus status;
    private UserMFAStatus mfaStatus;
    private List<String> allowedIps;
    /**
     * Values are plain strings here, unlike the CustomDatumRequest entries of requests.
     */
    private Map<String, String> customData;
    /**
     * Boxed times: null leaves the key out, while a value such as 0 is still written.
     */
    private Long created;
    private Long modified;
    private Long lastLoginTime;
    private String lastLoginIp;
    /**
     * Boxed, so null omits password_expired rather than writing false.
     */
    private Boolean passwordExpired;
    private Long passwordLastModified;
    /**
     * Written as password_hash whenever set.
     */
    private String passwordHash;

    /**
     * Used by the subclasses' private no-arg constructors, which leave every field null.
     */
    protected UserResponseBase() {
    }

    protected UserResponseBase(String username) {
        this.username = username;
    }

    public UserResponseBase email(String email) {
        this.email = email;
        return this;
    }

    public UserResponseBase firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public UserResponseBase lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public UserResponseBase realm(Realm realm) {
        this.realm = realm;
        return this;
    }

    public UserResponseBase status(UserStatus status) {
        this.status = status;
        return this;
    }

    public UserResponseBase mfaStatus(UserMFAStatus mfaStatus) {
        this.mfaStatus = mfaStatus;
        return this;
    }

    public UserResponseBase allowedIps(List<String> allowedIps) {
        this.allowedIps = allowedIps;
        return this;
    }

    /**
     * Stores the map as given; it is not copied.
     */
    public UserResponseBase customData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }

    public UserResponseBase created(Long created) {
        this.created = created;
        return this;
    }

    public UserResponseBase modified(Long modified) {
        this.modified = modified;
        return this;
    }

    public UserResponseBase lastLoginTime(Long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
        return this;
    }

    public UserResponseBase lastLoginIp(String lastLoginIp) {
        this.lastLoginIp = lastLoginIp;
        return this;
    }

    public UserResponseBase passwordExpired(Boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
        return this;
    }

    public UserResponseBase passwordLastModified(Long passwordLastModified) {
        this.passwordLastModified = passwordLastModified;
        return this;
    }

    public UserResponseBase passwordHash(String passwordHash) {
        this.passwordHash = passwordHash;
        return this;
    }
}
