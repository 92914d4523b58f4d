/*
 * Adds a password-expiry flag to the user request, with chained setters that build an update
 * request in code without JSON. Each setter writes one field inherited from UserRequestImpl and
 * returns this typed as UpdateUserRequestImpl, so calls chain in any order.
 */
package org.jalrenor.access.rest.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * This getter covers only passwordExpired; the other getters come from UserRequestImpl.
 */
@Getter
@NoArgsConstructor
public class UpdateUserRequestImpl extends UserRequestImpl implements UpdateUserRequest {

    /**
     * Boxed, so null stays distinct from false.
     */
    private Boolean passwordExpired;

    /**
     * Each setter below overrides one declared by UpdateUserRequest, for example new
     * UpdateUserRequestImpl().username("a").groups(Set.of("g")).
     */
    @Override
    public UpdateUserRequestImpl username(String username) {
        this.username = username;
        return this;
    }

    @Override
    public UpdateUserRequestImpl password(String password) {
        this.password = password;
        return this;
    }

    @Override
    public UpdateUserRequestImpl email(String email) {
        this.email = email;
        return this;
    }

    @Override
    public UpdateUserRequestImpl firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    @Override
    public UpdateUserRequestImpl lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    @Override
    public UpdateUserRequestImpl realm(Realm realm) {
        this.realm = realm;
        return this;
    }

    @Override
    public UpdateUserRequestImpl status(UserStatus status) {
        this.status = status;
        return this;
    }

    @Override
    public UpdateUserRequestImpl allowedIps(List<String> allowedIps) {
        this.allowedIps = allowedIps;
        return this;
    }

    @Override
    public UpdateUserRequestImpl customData(Map<String, CustomDatumRequest> customData) {
        // The map is kept as given, not copied, so later changes to it show here.
        this.customData = customData;
        return this;
    }

    @Override
    public UpdateUserRequestImpl groups(Set<String> groups) {
        this.groups = groups;
        return this;
    }

    /**
     * The only setter for a field declared in this class.
     */
    @Override
    public UpdateUserRequestImpl passwordExpired(Boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
        return this;
    }
}
