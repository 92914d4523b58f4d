/*
 * Static helpers for SCIM resources: one turns a response model into pretty-printed JSON with the
 * requested attributes left out, the other maps a create request's optional active flag to a user
 * status.
 */
package org.jalrenor.access.server.rest.resource.scim.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.scim.models.ScimModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;

public final class ScimUtils {
    private ScimUtils() {
    }

    public static String filterExcludedAttributes(ScimModel responseModel, Set<String> excludedAttributes) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Jackson consults this filter only for beans whose class names excludedAttributes as its
        // JSON filter id. For any other bean, nothing is removed. An empty set keeps every
        // property.
        FilterProvider filters = new SimpleFilterProvider()
                .addFilter("excludedAttributes",
                        SimpleBeanPropertyFilter.serializeAllExcept(excludedAttributes));
        return mapper.writer(filters).withDefaultPrettyPrinter().writeValueAsString(responseModel);
    }

    public static UserStatus getStatusFromRequest(ScimUserCreateModel userModel) {
        // A missing active flag counts as true, so a create request without it gives ENABLED. Only
        // an explicit false gives DISABLED.
        boolean active = Optional.ofNullable(userModel.getActive()).orElse(true);
        return active ? UserStatus.ENABLED : UserStatus.DISABLED;
    }
}
