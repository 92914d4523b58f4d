/*
 * Declares the MapStruct mappings between the UI models and the CrowdSetting and CrowdGroup
 * entities. Unmapped targets are ignored and null sources are always checked. The enable flag is
 * renamed on each side, and @AfterMapping hooks rewrite the password and the cookie token key
 * after the generated field copying.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

import org.jalrenor.access.server.model.authentication.CrowdGroup;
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

@Mapper(
        componentModel = "spring",
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS
)
public interface UiCrowdRestMapper {

    /**
     * The entity's enable flag comes from the UI's enableIntegration, and toRestModel maps it back
     * the other way.
     */
    @Mapping(target = "enable", source = "enableIntegration")
    CrowdSetting toEntity(UiCrowdSettingRestModel uiCrowdSettingRestModel, @Context CryptoService cryptoService);

    @Mapping(target = "enableIntegration", source = "enable")
    UiCrowdSettingRestModel toRestModel(CrowdSetting crowdSetting, @Context CryptoService cryptoService, @Context AccessCrowdClientSupplier crowdClientSupplier);

    CrowdGroup toEntity(UiCrowdGroupRestModel uiCrowdGroupRestModel);

    UiCrowdGroupRestModel toRestModel(CrowdGroup crowdGroup);

    /**
     * Replaces the copied password with decryptIfNeeded applied to the incoming password, then
     * builds the entity from the builder, so the hook's result is the finished entity.
     */
    @AfterMapping
    default CrowdSetting decrypt(@MappingTarget CrowdSetting.CrowdSettingBuilder crowdSetting, UiCrowdSettingRestModel uiCrowdSettingRestModel, @Context CryptoService cryptoService) {
        return crowdSetting.password(cryptoService.decryptIfNeeded(uiCrowdSettingRestModel.getPassword())).build();
    }

    /**
     * Runs encrypt, then setCustomCookieName, on the builder, so both values replace whatever
     * plain field copying set.
     */
    @AfterMapping
    default UiCrowdSettingRestModel toRestModel(@MappingTarget UiCrowdSettingRestModel.UiCrowdSettingRestModelBuilder crowdSettingRestModel, CrowdSetting crowdSetting, @Context CryptoService cryptoService, @Context AccessCrowdClientSupplier crowdClientSupplier) {
        crowdSettingRestModel = encrypt(crowdSettingRestModel, crowdSetting, cryptoService);
        crowdSettingRestModel = setCustomCookieName(crowdSettingRestModel, crowdClientSupplier);
        return crowdSettingRestModel.build();
    }

    /**
     * Sets the outgoing password to encryptIfNeeded applied to the entity's password.
     */
    default UiCrowdSettingRestModel.UiCrowdSettingRestModelBuilder encrypt(UiCrowdSettingRestModel.UiCrowdSettingRestModelBuilder crowdSettingRestModel, CrowdSetting crowdSetting, CryptoService cryptoService) {
        return crowdSettingRestModel.password(cryptoService.encryptIfNeeded(crowdSetting.getPassword()));
    }

    default UiCrowdSettingRestModel.UiCrowdSettingRestModelBuilder setCustomCookieName(UiCrowdSettingRestModel.UiCrowdSettingRestModelBuilder crowdSettingRestModel, AccessCrowdClientSupplier crowdClientSupplier) {
        // The cookie name always comes from the supplier, not from the stored setting.
        return crowdSettingRestModel.customCookieTokenKey(crowdClientSupplier.getCookieName());
    }

}
