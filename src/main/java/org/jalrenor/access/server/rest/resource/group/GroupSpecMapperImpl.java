/*
 * Implements GroupSpecMapper by copying each request field onto a GroupSpec builder.
 */
package org.jalrenor.access.server.rest.resource.group;

import java.util.LinkedHashMap;

import org.jalrenor.access.rest.group.GroupRequest;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.springframework.stereotype.Component;

@Component
public class GroupSpecMapperImpl implements GroupSpecMapper {

    @Override
    public GroupSpec toGroupSpec(GroupRequest model) {
        // A null request maps to null, not to an empty spec.
        if ( model == null ) {
            return null;
        }

        GroupSpec.Builder groupSpec = GroupSpec.builder();

        groupSpec.name( model.getName() );
        groupSpec.description( model.getDescription() );
        groupSpec.autoJoin( model.isAutoJoin() );
        groupSpec.realm( model.getRealm() );
        groupSpec.realmAttributes( model.getRealmAttributes() );
        // customData is copied into a new LinkedHashMap, which keeps entry order, so the spec does
        // not share the request's map; when it is null, the builder field is left unset.
        if ( model.getCustomData() != null ) {
            groupSpec.customData( new LinkedHashMap<String, String>( model.getCustomData() ) );
        }

        return groupSpec.build();
    }
}
