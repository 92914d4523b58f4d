/*
 * An immutable REST view of one LDAP setting, built and deserialized through its Lombok builder.
 * Null fields are left out of the JSON output, and equality and toString are generated over all
 * fields.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.setting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonInclude(NON_NULL)
@JsonDeserialize(builder = UiLdapSettingRestModel.UiLdapSettingRestModelBuilder.class)
public final class UiLdapSettingRestModel {

    /**
     * Bean Validation rejects a null, empty or whitespace-only key with the message "is empty"
     * whenever this model is validated.
     */
    @NotBlank(message = "is empty")
    private final String key;
    private final boolean enabled;
    private final String ldapUrl;
    private final String userDnPattern;
    private final UiLdapSearchPatternRestModel search;
    private final boolean autoCreateUser;
    private final String emailAttribute;
    private final boolean ldapPoisoningProtection;
    private final boolean allowUserToAccessProfile;
    private final boolean pagingSupportEnabled;
    /**
     * Has no counterpart in the mapper shown, so it keeps its false default whenever the model is
     * built there.
     */
    private final boolean isView;
    private final String testUsername;
    private final String testPassword;

    /**
     * The empty prefix makes Jackson call builder methods named exactly like the JSON properties,
     * such as key(...) for "key".
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class UiLdapSettingRestModelBuilder {
    }
}
