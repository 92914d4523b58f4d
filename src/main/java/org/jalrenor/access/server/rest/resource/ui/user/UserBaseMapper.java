/*
 * Turns a user's nullable role and access flags into a map of custom data specs keyed by built-in
 * property names, with each flag stored as the string "true" or "false". A null flag adds no
 * entry, so the map holds only the flags that were given. Classes implementing this interface
 * inherit the method as a default.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.user.UsersUtil;

public interface UserBaseMapper {

    /**
     * Never returns null: with every argument null it returns an empty map.
     */
    @NotNull
    default Map<String, CustomDatumSpec> getStringCustomDatumSpecMap(Boolean admin,
                                                                     Boolean policyViewer,
                                                                     Boolean policyManager,
                                                                     Boolean watchManager,
                                                                     Boolean reportsManager,
                                                                     Boolean profileUpdatable,
                                                                     Boolean disableUiAccess,
                                                                     Boolean internalPasswordDisabled) {
        // A new map is created on each call, so callers can add to it without affecting other
        // calls.
        Map<String, CustomDatumSpec> map = new HashMap<>();
        // For example, admin = TRUE puts the key artifactory_admin.name() with value "true", while
        // admin = null adds no key and leaves any stored value untouched.
        if (admin != null) {
            map.put(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), CustomDatumSpec.builder().value(String.valueOf(admin)).build());
        }
        if (policyViewer != null) {
            map.put(UsersUtil.BuiltInUserProperty.policy_viewer.name(), CustomDatumSpec.builder().value(String.valueOf(policyViewer)).build());
        }

        if (policyManager != null) {
            map.put(UsersUtil.BuiltInUserProperty.policy_manager.name(), CustomDatumSpec.builder().value(String.valueOf(policyManager)).build());
        }

        if (watchManager != null) {
            map.put(UsersUtil.BuiltInUserProperty.watch_manager.name(), CustomDatumSpec.builder().value(String.valueOf(watchManager)).build());
        }
        if (reportsManager != null) {
            map.put(UsersUtil.BuiltInUserProperty.reports_manager.name(), CustomDatumSpec.builder().value(String.valueOf(reportsManager)).build());
        }
        if (profileUpdatable != null) {
            map.put(UsersUtil.BuiltInUserProperty.updatable_profile.name(), CustomDatumSpec.builder().value(String.valueOf(profileUpdatable)).build());
        }
        // Unlike the other flags, this key is a literal string rather than a BuiltInUserProperty
        // name.
        if (disableUiAccess != null) {
            map.put("blockUiView", CustomDatumSpec.builder().value(String.valueOf(disableUiAccess)).build());
        }
        if (internalPasswordDisabled != null) {
            // A true value here means internal password authentication is disabled for the user.
            map.put(UsersUtil.BuiltInUserProperty.disabled_password.name(), CustomDatumSpec.builder().value(String.valueOf(internalPasswordDisabled)).build());
        }
        return map;
    }
}
