/*
 * Immutable JSON reply that carries a service provider's configuration, assembled from the nested
 * config types of ScimServiceProviderConfigModel. It is built through the Lombok builder, which
 * calls the all-fields constructor below. Jackson writes each field under its @JsonProperty name
 * and leaves out any field that is null, so a builder call that skips a section drops that key
 * from the JSON.
 */
package org.jalrenor.access.server.rest.resource.scim.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.scim.models.ScimServiceProviderConfigModel;

@Builder(toBuilder = true)
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScimServiceProviderConfigResponseModel {
    @JsonProperty("schemas")
    private final List<String> schemas;
    @JsonProperty("documentationUri")
    private final String documentationUri;
    @JsonProperty("patch")
    private final ScimServiceProviderConfigModel.PatchConfig patch;
    @JsonProperty("bulk")
    private final ScimServiceProviderConfigModel.BulkConfig bulk;
    @JsonProperty("filter")
    private final ScimServiceProviderConfigModel.FilterConfig filter;
    @JsonProperty("changePassword")
    private final ScimServiceProviderConfigModel.ChangePasswordConfig changePassword;
    @JsonProperty("sort")
    private final ScimServiceProviderConfigModel.SortConfig sort;
    @JsonProperty("etag")
    private final ScimServiceProviderConfigModel.EtagConfig etag;
    @JsonProperty("authenticationSchemes")
    private final List<ScimServiceProviderConfigModel.AuthScheme> authenticationSchemes;
    @JsonProperty("meta")
    private final ScimServiceProviderConfigModel.Meta meta;

    /**
     * These names tie the constructor parameters, in order, to the JSON properties, so Jackson can
     * also read a reply back through this constructor. The list order here must match the
     * parameter order.
     */
    @ConstructorProperties({"schemas", "documentationUri", "patch", "bulk", "filter", "changePassword", "sort", "etag", "authenticationSchemes", "meta"})
    ScimServiceProviderConfigResponseModel(final List<String> schemas, final String documentationUri, final ScimServiceProviderConfigModel.PatchConfig patch, final ScimServiceProviderConfigModel.BulkConfig bulk, final ScimServiceProviderConfigModel.FilterConfig filter, final ScimServiceProviderConfigModel.ChangePasswordConfig changePassword, final ScimServiceProviderConfigModel.SortConfig sort, final ScimServiceProviderConfigModel.EtagConfig etag, final List<ScimServiceProviderConfigModel.AuthScheme> authenticationSchemes, final ScimServiceProviderConfigModel.Meta meta) {
        // Both lists keep the reference that was passed in. Later changes to the caller's list
        // show through this reply.
        this.schemas = schemas;
        this.documentationUri = documentationUri;
        this.patch = patch;
        this.bulk = bulk;
        this.filter = filter;
        this.changePassword = changePassword;
        this.sort = sort;
        this.etag = etag;
        this.authenticationSchemes = authenticationSchemes;
        this.meta = meta;
    }
}
