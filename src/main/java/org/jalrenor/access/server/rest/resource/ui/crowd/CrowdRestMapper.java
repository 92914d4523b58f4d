/*
 * Declares the MapStruct conversions between Crowd settings or groups and their REST models. The
 * settings conversions carry a CryptoService, and the REST direction also carries a Crowd client
 * supplier, as context. After the plain field copy, the after-mapping hooks decrypt the password
 * on the way to the entity. On the way out they encrypt it and replace the cookie key. Group
 * conversions are plain field copies. Null source fields are checked before every copy, and
 * unmapped target fields are ignored.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

import org.jalrenor.access.server.model.CrowdGroup;
import org.jalrenor.access.server.model.CrowdSetting;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.security.CryptoService;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Maps Crowd settings and groups between entities and REST models.
 */
@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)
public interface CrowdRestMapper {
    /**
     * This is the only field whose name differs between the entity and the REST model.
     */
    @Mapping(target = "enable", source = "enableIntegration")
    CrowdSetting toEntity(CrowdSettingRestModel model, @Context CryptoService cryptoService);

    @Mapping(target = "enableIntegration", source = "enable")
    CrowdSettingRestModel toRestModel(CrowdSetting entity, @Context CryptoService cryptoService, @Context AccessCrowdClientSupplier crowdClientSupplier);

    CrowdGroup toEntity(CrowdGroupRestModel model);

    CrowdGroupRestModel toRestModel(CrowdGroup entity);

    /**
     * The hook returns the built entity, and the implementation returns that value in place of its
     * own build.
     */
    @AfterMapping
    default CrowdSetting decrypt(@MappingTarget CrowdSetting.CrowdSettingBuilder crowdSetting, CrowdSettingRestModel model,
            @Context CryptoService cryptoService) {
        // The password comes from the REST model, so it overrides whatever value was already
        // copied into the builder.
        return crowdSetting.password(cryptoService.decryptIfNeeded(model.getPassword())).build();
    }

    @AfterMapping
    default CrowdSettingRestModel toRestModel(@MappingTarget CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel,
            CrowdSetting crowdSetting, @Context CryptoService cryptoService,
            @Context AccessCrowdClientSupplier crowdClientSupplier) {
        // The password is encrypted first, then the cookie key is set, and only then is the model
        // built.
        crowdSettingRestModel = encrypt(crowdSettingRestModel, crowdSetting, cryptoService);
        crowdSettingRestModel = setCustomCookieName(crowdSettingRestModel, crowdClientSupplier);
        return crowdSettingRestModel.build();
    }

    default CrowdSettingRestModel.CrowdSettingRestModelBuilder encrypt(CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel, CrowdSetting crowdSetting, CryptoService cryptoService) {
        return crowdSettingRestModel.password(cryptoService.encryptIfNeeded(crowdSetting.getPassword()));
    }

    default CrowdSettingRestModel.CrowdSettingRestModelBuilder setCustomCookieName(CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel,
            AccessCrowdClientSupplier crowdClientSupplier) {
        // The supplier's cookie name overwrites any customCookieTokenKey that was copied from the
        // entity.
        return crowdSettingRestModel.customCookieTokenKey(crowdClientSupplier.getCookieName());
    }
}
