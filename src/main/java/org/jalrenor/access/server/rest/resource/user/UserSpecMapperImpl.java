/*
 * Carries out the UserSpecMapper mappings field by field. Each public mapping returns null for
 * null input and copies scalar fields through a builder or the request's fluent setters. Non-null
 * lists and sets are copied into new ArrayList or LinkedHashSet instances. Request-to-spec custom
 * data goes through the two protected helpers. The User-to-request direction calls the interface
 * defaults customDataMap and groupsMap, and passwordExpired feeds UserSpec, so changing those
 * defaults changes these results.
 */
package org.jalrenor.access.server.rest.resource.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.rest.user.CustomDatumRequest;
import org.jalrenor.access.rest.user.UpdateUserRequest;
import org.jalrenor.access.rest.user.UserRegistrationRequestImpl;
import org.jalrenor.access.rest.user.UserRequest;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserRegistrationSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.springframework.stereotype.Component;

@Component
public class UserSpecMapperImpl implements UserSpecMapper {

    @Override
    public UpdateUserRequest toUpdateUserRequest(User user) {
        if ( user == null ) {
            return null;
        }

        // Obtained from the @ObjectFactory default rather than a constructor.
        UpdateUserRequest updateUserRequest = newUpdateRequest();

        updateUserRequest.username( user.getUsername() );
        updateUserRequest.password( user.getPassword() );
        updateUserRequest.email( user.getEmail() );
        updateUserRequest.firstName( user.getFirstName() );
        updateUserRequest.lastName( user.getLastName() );
        updateUserRequest.realm( user.getRealm() );
        // A null allowed-IP list leaves the request field untouched instead of setting it to null.
        Collection<String> collection = user.getAllowedIps();
        if ( collection != null ) {
            updateUserRequest.allowedIps( new ArrayList<String>( collection ) );
        }
        // Neither call is null-guarded, so a User with null custom data or null groups throws
        // NullPointerException.
        updateUserRequest.customData( customDataMap( user.getCustomData() ) );
        updateUserRequest.groups( groupsMap( user.getGroups() ) );
        updateUserRequest.status( user.getStatus() );

        // Set last, following the interface rule that a request built from a stored user carries
        // no expiry flag.
        updateUserRequest.passwordExpired( null );

        return updateUserRequest;
    }

    @Override
    public UserSpec toUserSpec(UserRequest model) {
        if ( model == null ) {
            return null;
        }

        UserSpec.Builder userSpec = UserSpec.builder();

        userSpec.username( model.getUsername() );
        userSpec.password( model.getPassword() );
        userSpec.email( model.getEmail() );
        userSpec.firstName( model.getFirstName() );
        userSpec.lastName( model.getLastName() );
        userSpec.realm( model.getRealm() );
        userSpec.status( model.getStatus() );
        Collection<String> collection = model.getAllowedIps();
        if ( collection != null ) {
            userSpec.allowedIps( new ArrayList<String>( collection ) );
        }
        // Null custom data stays null; see the helper below.
        userSpec.customData( stringCustomDatumRequestMapToStringCustomDatumSpecMap( model.getCustomData() ) );
        Set<String> set = model.getGroups();
        if ( set != null ) {
            // LinkedHashSet keeps the request set's iteration order in the copy.
            userSpec.groups( new LinkedHashSet<String>( set ) );
        }
        userSpec.source( model.getSource() );

        // Non-null only for UpdateUserRequest inputs.
        userSpec.passwordExpired( passwordExpired(model) );
        userSpec.shouldInvite( model.shouldInvite() );

        return userSpec.build();
    }

    @Override
    public UserRegistrationSpec toUserRegistrationSpec(UserRegistrationRequestImpl model) {
        if ( model == null ) {
            return null;
        }

        UserRegistrationSpec.Builder userRegistrationSpec = UserRegistrationSpec.builder();

        userRegistrationSpec.registrationToken( model.getRegistrationToken() );
        userRegistrationSpec.password( model.getPassword() );
        userRegistrationSpec.customData( stringCustomDatumRequestMapToStringCustomDatumSpecMap( model.getCustomData() ) );
        userRegistrationSpec.isSSO( model.isSSO() );

        return userRegistrationSpec.build();
    }

    /**
     * A null datum maps to null, so a key paired with null stays in the result as key to null.
     */
    protected CustomDatumSpec customDatumRequestToCustomDatumSpec(CustomDatumRequest customDatumRequest) {
        if ( customDatumRequest == null ) {
            return null;
        }

        CustomDatumSpec.Builder customDatumSpec = CustomDatumSpec.builder();

        customDatumSpec.value( customDatumRequest.getValue() );
        customDatumSpec.sensitive( customDatumRequest.isSensitive() );
        customDatumSpec.clusterLocal( customDatumRequest.isClusterLocal() );

        return customDatumSpec.build();
    }

    protected Map<String, CustomDatumSpec> stringCustomDatumRequestMapToStringCustomDatumSpecMap(Map<String, CustomDatumRequest> map) {
        if ( map == null ) {
            return null;
        }

        // Sized so all entries fit without rehashing at the 0.75 load factor, with a floor of 16;
        // e.g. 30 entries give max(40 + 1, 16) = 41.
        Map<String, CustomDatumSpec> map1 = new LinkedHashMap<String, CustomDatumSpec>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        // Iterating the source in order and putting into a LinkedHashMap keeps the caller's key
        // order.
        for ( Map.Entry<String, CustomDatumRequest> entry : map.entrySet() ) {
            String key = entry.getKey();
            CustomDatumSpec value = customDatumRequestToCustomDatumSpec( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }
}
