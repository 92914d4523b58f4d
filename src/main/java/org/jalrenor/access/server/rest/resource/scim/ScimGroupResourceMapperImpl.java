/*
 * Converts between a stored group with its member users and the SCIM group response model, in both
 * directions. Outbound, group fields and members fill the response builder; inbound, a GroupSpec
 * is built in the SCIM realm with auto-join off.
 */
package org.jalrenor.access.server.rest.resource.scim;

import java.util.List;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.springframework.stereotype.Component;

@Component
public class ScimGroupResourceMapperImpl implements ScimGroupResourceMapper {

    @Override
    public ScimGroupResponseModel toScimGroupModel(Group group, List<User> members) {
        // Null is returned only when both inputs are null, so members alone still yield a model.
        if (group == null && members == null) {
            return null;
        }

        ScimGroupResponseModel.ScimGroupResponseModelBuilder scimGroupResponseModel = ScimGroupResponseModel.builder();

        if (group != null) {
            scimGroupResponseModel.displayName(group.getName());
            // The name fills both id and displayName, so toGroupSpec later stores it as
            // externalId.
            scimGroupResponseModel.id(group.getName());
            scimGroupResponseModel.description(group.getDescription());
        }
        scimGroupResponseModel.members(toScimMembers(members));

        return scimGroupResponseModel.build();
    }

    @Override
    public GroupSpec toGroupSpec(ScimGroupResponseModel scimGroupModel) {
        if (scimGroupModel == null) {
            return null;
        }

        GroupSpec.Builder groupSpec = GroupSpec.builder();

        groupSpec.name(scimGroupModel.getDisplayName());
        groupSpec.description(scimGroupModel.getDescription());
        groupSpec.externalId(scimGroupModel.getId());
        groupSpec.autoJoin(false);
        groupSpec.realm(Realm.SCIM);
        // A null schemas value would throw here, since toString is called on it directly.
        groupSpec.realmAttributes(scimGroupModel.getSchemas().toString());

        return groupSpec.build();
    }
}
