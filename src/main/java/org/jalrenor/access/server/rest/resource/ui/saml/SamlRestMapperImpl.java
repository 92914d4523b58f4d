/*
 * Converts SAML settings between the REST record and the SamlSetting model in both directions,
 * each method building its result through the target's builder. Both methods follow one rule: a
 * null source yields null, primitive booleans are always copied, and reference-typed properties
 * are set only when non-null, so a null one leaves the builder's own default in place. The class
 * is a Spring component, so it can be injected wherever a SamlRestMapper is needed.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import org.jalrenor.access.server.model.SamlSetting;
import org.springframework.stereotype.Component;

@Component
public class SamlRestMapperImpl implements SamlRestMapper {
    public SamlSetting toEntity(SamlSettingRestModel samlSettingRestModel) {
        // A null input returns null rather than an empty object, so callers must check the result.
        if (samlSettingRestModel == null) {
            return null;
        } else {
            SamlSetting.SamlSettingBuilder samlSetting = SamlSetting.builder();
            // Primitive flags need no null check and are copied as they are, so false in the
            // source always becomes false in the target.
            samlSetting.enableIntegration(samlSettingRestModel.enableIntegration());
            samlSetting.verifyAudienceRestriction(samlSettingRestModel.verifyAudienceRestriction());
            // Skipping the setter on null means a request with loginUrl null and enableIntegration
            // true builds a setting with enableIntegration true and loginUrl left at the builder
            // default.
            if (samlSettingRestModel.loginUrl() != null) {
                samlSetting.loginUrl(samlSettingRestModel.loginUrl());
            }

            if (samlSettingRestModel.logoutUrl() != null) {
                samlSetting.logoutUrl(samlSettingRestModel.logoutUrl());
            }

            if (samlSettingRestModel.certificate() != null) {
                samlSetting.certificate(samlSettingRestModel.certificate());
            }

            if (samlSettingRestModel.serviceProviderName() != null) {
                samlSetting.serviceProviderName(samlSettingRestModel.serviceProviderName());
            }

            // autoUserCreation is the only boxed Boolean in the REST record, so it alone among the
            // flags is null-checked; a null value is left unset rather than turned into false.
            if (samlSettingRestModel.autoUserCreation() != null) {
                samlSetting.autoUserCreation(samlSettingRestModel.autoUserCreation());
            }

            samlSetting.allowUserToAccessProfile(samlSettingRestModel.allowUserToAccessProfile());
            samlSetting.useEncryptedAssertion(samlSettingRestModel.useEncryptedAssertion());
            samlSetting.autoRedirect(samlSettingRestModel.autoRedirect());
            samlSetting.syncGroups(samlSettingRestModel.syncGroups());
            if (samlSettingRestModel.groupAttribute() != null) {
                samlSetting.groupAttribute(samlSettingRestModel.groupAttribute());
            }

            if (samlSettingRestModel.emailAttribute() != null) {
                samlSetting.emailAttribute(samlSettingRestModel.emailAttribute());
            }

            return samlSetting.build();
        }
    }

    /**
     * Mirror of toEntity with source and target swapped; the same null checks apply, so a null
     * stored field leaves the matching record component null.
     */
    public SamlSettingRestModel toRestModel(SamlSetting samlSetting) {
        if (samlSetting == null) {
            return null;
        } else {
            SamlSettingRestModel.SamlSettingRestModelBuilder samlSettingRestModel = SamlSettingRestModel.builder();
            samlSettingRestModel.enableIntegration(samlSetting.enableIntegration());
            samlSettingRestModel.verifyAudienceRestriction(samlSetting.verifyAudienceRestriction());
            if (samlSetting.loginUrl() != null) {
                samlSettingRestModel.loginUrl(samlSetting.loginUrl());
            }

            if (samlSetting.logoutUrl() != null) {
                samlSettingRestModel.logoutUrl(samlSetting.logoutUrl());
            }

            if (samlSetting.certificate() != null) {
                samlSettingRestModel.certificate(samlSetting.certificate());
            }

            if (samlSetting.serviceProviderName() != null) {
                samlSettingRestModel.serviceProviderName(samlSetting.serviceProviderName());
            }

            if (samlSetting.autoUserCreation() != null) {
                samlSettingRestModel.autoUserCreation(samlSetting.autoUserCreation());
            }

            samlSettingRestModel.allowUserToAccessProfile(samlSetting.allowUserToAccessProfile());
            samlSettingRestModel.useEncryptedAssertion(samlSetting.useEncryptedAssertion());
            samlSettingRestModel.autoRedirect(samlSetting.autoRedirect());
            samlSettingRestModel.syncGroups(samlSetting.syncGroups());
            if (samlSetting.groupAttribute() != null) {
                samlSettingRestModel.groupAttribute(samlSetting.groupAttribute());
            }

            if (samlSetting.emailAttribute() != null) {
                samlSettingRestModel.emailAttribute(samlSetting.emailAttribute());
            }

            return samlSettingRestModel.build();
        }
    }
}
