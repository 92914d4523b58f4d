/*
 * Maps user data between the stored User model, the REST request types and the service specs. A
 * User becomes an UpdateUserRequest, and a UserRequest or registration request becomes a UserSpec
 * or UserRegistrationSpec. The @Mapping entries set the fields that are not copied by name. The
 * default methods supply the custom-data, group-name and password-expired conversions, which
 * MapStruct picks by matching source and target types, and the @ObjectFactory method supplies the
 * update request instance.
 */
package org.jalrenor.access.server.rest.resource.user;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.rest.user.CustomDatumRequest;
import org.jalrenor.access.rest.user.CustomDatumRequestImpl;
import org.jalrenor.access.rest.user.UpdateUserRequest;
import org.jalrenor.access.rest.user.UserRegistrationRequestImpl;
import org.jalrenor.access.rest.user.UserRequest;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.user.UserRegistrationSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ObjectFactory;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UserSpecMapper {

    /**
     * passwordExpired is forced to null instead of copied, so a request built from a stored user
     * starts without an expiry flag; shouldInvite and source stay unset.
     */
    @Mapping(target = "getCustomData", ignore = true)
    @Mapping(target = "passwordExpired", expression = "java(null)")
    @Mapping(target = "shouldInvite", ignore = true)
    @Mapping(target = "source", ignore = true)
    UpdateUserRequest toUpdateUserRequest(User user);

    /**
     * passwordExpired goes through the default method below, so only update requests yield a
     * value; the remaining fields are matched by name.
     */
    @Mapping(target = "passwordExpired", expression = "java(passwordExpired(model))")
    @Mapping(target = "shouldInvite", expression = "java(model.shouldInvite())")
    UserSpec toUserSpec(UserRequest model);

    @Mapping(target = "isSSO", expression = "java(model.isSSO())")
    UserRegistrationSpec toUserRegistrationSpec(UserRegistrationRequestImpl model);

    /**
     * A null model also returns null, since instanceof is false for null.
     */
    default Boolean passwordExpired(UserRequest model) {
        // Only update requests carry a password-expired flag
        if (model instanceof UpdateUserRequest) {
            return ((UpdateUserRequest) model).getPasswordExpired();
        }
        return null;
    }

    /**
     * MapStruct calls this to get the target instance for toUpdateUserRequest instead of a
     * constructor.
     */
    @ObjectFactory
    default UpdateUserRequest newUpdateRequest() {
        return UpdateUserRequest.create();
    }

    /**
     * customData must not be null; each datum keeps its key along with its value, sensitive flag
     * and cluster-local flag.
     */
    default Map<String, CustomDatumRequest> customDataMap(CustomData customData) {
        return customData.toMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> customDatumRequestFromCustomDatum(entry.getValue())));
    }

    default CustomDatumRequestImpl customDatumRequestFromCustomDatum(CustomDatum customDatum) {
        return new CustomDatumRequestImpl(customDatum.getValue(), customDatum.isSensitive(), customDatum.isClusterLocal());
    }

    /**
     * Keeps only keys whose datum is sensitive; e.g. a sensitive and b not sensitive gives {a}.
     */
    default Set<String> extractSensitiveKeys(User user) {
        return user.getCustomData().toMap().entrySet().stream()
                .filter(entry -> entry.getValue().isSensitive())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Groups sharing a name collapse into one entry.
     */
    default Set<String> groupsMap(Set<? extends UserGroup> groups) {
        return groups.stream().map(UserGroup::getName).collect(Collectors.toSet());
    }

}
