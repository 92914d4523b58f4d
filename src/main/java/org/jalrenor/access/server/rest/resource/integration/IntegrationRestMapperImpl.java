/*
 * Converts between integration REST models and entities through their builders, copying each
 * property only when its source value is non-null, so unset properties keep the builder's
 * defaults. Each of the four methods returns null for a null source. On integrations, the inbound
 * internal and custom flags are copied as nullable values, while outbound the entity's boolean
 * flags become true or null.
 */
package org.jalrenor.access.server.rest.resource.integration;

import org.jalrenor.access.server.model.CentralIntegrationEntity;
import org.jalrenor.access.server.model.IntegrationEntity;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the resource can receive it as its IntegrationRestMapper.
 */
@Component
public class IntegrationRestMapperImpl implements IntegrationRestMapper {

    @Override
    public IntegrationEntity toIntegrationEntity(IntegrationRestModel integrationRestModel) {
        // A null request body maps to a null entity instead of an empty one.
        if (integrationRestModel == null) {
            return null;
        }

        // Any property left unset here takes whatever default the entity builder defines.
        IntegrationEntity.IntegrationEntityBuilder integrationEntity = IntegrationEntity.builder();

        if (integrationRestModel.getTemplateId() != null) {
            integrationEntity.templateId(integrationRestModel.getTemplateId());
        }
        if (integrationRestModel.getName() != null) {
            integrationEntity.name(integrationRestModel.getName());
        }
        if (integrationRestModel.getRedirectUri() != null) {
            integrationEntity.redirectUri(integrationRestModel.getRedirectUri());
        }
        if (integrationRestModel.getScope() != null) {
            integrationEntity.scope(integrationRestModel.getScope());
        }
        if (integrationRestModel.getDescription() != null) {
            integrationEntity.description(integrationRestModel.getDescription());
        }
        if (integrationRestModel.getClientId() != null) {
            integrationEntity.clientId(integrationRestModel.getClientId());
        }
        if (integrationRestModel.getSecret() != null) {
            integrationEntity.secret(integrationRestModel.getSecret());
        }
        // A request that omits internal or custom leaves the builder default, and an explicit
        // false is copied as false.
        if (integrationRestModel.getInternal() != null) {
            integrationEntity.internal(integrationRestModel.getInternal());
        }
        if (integrationRestModel.getCustom() != null) {
            integrationEntity.custom(integrationRestModel.getCustom());
        }

        return integrationEntity.build();
    }

    @Override
    public CentralIntegrationEntity toIntegrationCentralEntity(CentralIntegrationRequestModel integrationRestModel) {
        if (integrationRestModel == null) {
            return null;
        }

        // Only type and state are read from the request.
        CentralIntegrationEntity.CentralIntegrationEntityBuilder centralIntegrationEntity = CentralIntegrationEntity.builder();

        if (integrationRestModel.type() != null) {
            centralIntegrationEntity.type(integrationRestModel.type());
        }
        if (integrationRestModel.state() != null) {
            centralIntegrationEntity.state(integrationRestModel.state());
        }

        return centralIntegrationEntity.build();
    }

    @Override
    public IntegrationRestModel toIntegrationRestModel(IntegrationEntity integrationEntity) {
        if (integrationEntity == null) {
            return null;
        }

        IntegrationRestModel.IntegrationRestModelBuilder integrationRestModel = IntegrationRestModel.builder();

        if (integrationEntity.getTemplateId() != null) {
            integrationRestModel.templateId(integrationEntity.getTemplateId());
        }
        if (integrationEntity.getName() != null) {
            integrationRestModel.name(integrationEntity.getName());
        }
        if (integrationEntity.getRedirectUri() != null) {
            integrationRestModel.redirectUri(integrationEntity.getRedirectUri());
        }
        if (integrationEntity.getScope() != null) {
            integrationRestModel.scope(integrationEntity.getScope());
        }
        if (integrationEntity.getDescription() != null) {
            integrationRestModel.description(integrationEntity.getDescription());
        }
        if (integrationEntity.getClientId() != null) {
            integrationRestModel.clientId(integrationEntity.getClientId());
        }
        if (integrationEntity.getSecret() != null) {
            integrationRestModel.secret(integrationEntity.getSecret());
        }
        // For example, isInternal()=false gives internal=null and true gives true; custom follows
        // the same rule on the next line, matching the expressions declared on the interface.
        integrationRestModel.internal(!integrationEntity.isInternal() ? null : true);
        integrationRestModel.custom(!integrationEntity.isCustom() ? null : true);

        return integrationRestModel.build();
    }

    @Override
    public IntegrationTemplateRestModel toIntegrationTemplateRestModel(IntegrationTemplateEntity integrationEntity) {
        if (integrationEntity == null) {
            return null;
        }

        IntegrationTemplateRestModel.IntegrationTemplateRestModelBuilder integrationTemplateRestModel = IntegrationTemplateRestModel.builder();

        if (integrationEntity.getId() != null) {
            integrationTemplateRestModel.id(integrationEntity.getId());
        }
        if (integrationEntity.getName() != null) {
            integrationTemplateRestModel.name(integrationEntity.getName());
        }
        if (integrationEntity.getRedirectUri() != null) {
            integrationTemplateRestModel.redirectUri(integrationEntity.getRedirectUri());
        }
        if (integrationEntity.getScope() != null) {
            integrationTemplateRestModel.scope(integrationEntity.getScope());
        }
        // Template flags are copied as nullable values, not collapsed to null, so a template whose
        // getInternal returns false is reported with internal=false.
        if (integrationEntity.getInternal() != null) {
            integrationTemplateRestModel.internal(integrationEntity.getInternal());
        }
        if (integrationEntity.getCustom() != null) {
            integrationTemplateRestModel.custom(integrationEntity.getCustom());
        }

        return integrationTemplateRestModel.build();
    }
}
