/*
 * MapStruct mapper between CrowdSettingRestModel and the CrowdSetting entity, registered as a
 * Spring bean. Fields are copied by name, except that enableIntegration maps to enable. Every
 * source value is null-checked, and target properties with no source are ignored. After the fields
 * are copied, the AfterMapping hooks receive the builder. Toward the entity they decrypt the
 * password, and toward the REST model they encrypt it and set the cookie key from the supplier.
 * The @Context services reach these hooks without being mapped as fields.
 */
package org.jalrenor.access.server.rest.resource.crowd;

import org.jalrenor.access.server.model.authentication.CrowdSetting;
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

@Mapper(componentModel = "spring", collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
    unmappedTargetPolicy = ReportingPolicy.IGNORE,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface CrowdRestMapper {

    @Mapping(source = "enableIntegration", target = "enable")
    CrowdSetting toEntity(CrowdSettingRestModel crowdSettingRestModel, @Context CryptoService cryptoService);

    @Mapping(source = "enable", target = "enableIntegration")
    CrowdSettingRestModel toRestModel(CrowdSetting crowdSetting, @Context CryptoService cryptoService,
        @Context AccessCrowdClientSupplier accessCrowdClientSupplier);

    /**
     * Replaces the copied password with the decrypted request password and builds the entity; the
     * caller returns this non-null result in place of its own build.
     */
    @AfterMapping
    default CrowdSetting decrypt(@MappingTarget CrowdSetting.CrowdSettingBuilder crowdSetting,
        CrowdSettingRestModel crowdSettingRestModel, @Context CryptoService cryptoService) {
        return crowdSetting
            .password(cryptoService.decryptIfNeeded(crowdSettingRestModel.getPassword())).build();
    }

    @AfterMapping
    default CrowdSettingRestModel toRestModel(@MappingTarget CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel,
        CrowdSetting crowdSetting, @Context CryptoService cryptoService, @Context AccessCrowdClientSupplier accessCrowdClientSupplier) {
        crowdSettingRestModel = encrypt(crowdSettingRestModel, crowdSetting, cryptoService);
        crowdSettingRestModel = setCustomCookieName(crowdSettingRestModel, accessCrowdClientSupplier);
        return crowdSettingRestModel.build();
    }


    /**
     * Takes the password from the entity rather than from the builder, so the response shows the
     * encrypted form of the stored value.
     */
    default CrowdSettingRestModel.CrowdSettingRestModelBuilder encrypt(CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel,
        CrowdSetting crowdSetting, CryptoService cryptoService) {
        return crowdSettingRestModel.password(cryptoService.encryptIfNeeded(crowdSetting.getPassword()));
    }

    /**
     * Overwrites any customCookieTokenKey copied from the entity, so the response always shows the
     * supplier's cookie name.
     */
    default CrowdSettingRestModel.CrowdSettingRestModelBuilder setCustomCookieName(CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel,
        AccessCrowdClientSupplier accessCrowdClientSupplier) {
        return crowdSettingRestModel.customCookieTokenKey(accessCrowdClientSupplier.getCookieName());
    }
}
