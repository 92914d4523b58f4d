/*
 * Declares how OAuth provider URL data becomes the REST models sent to the UI;
 * OAuthProvidersUrlMapperImpl is the Spring bean that carries it out.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import java.util.List;

import org.jalrenor.access.rest.ui.security.OAuthAuthenticationDataRestModel;
import org.jalrenor.access.server.model.authentication.OAuthProvidersUrlData;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Each source property is checked for null before it is copied, and target properties without a
 * matching source are left unset with no warning.
 */
@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface OAuthProvidersUrlMapper {
    /**
     * Gives one REST model per element, in input order.
     */
    List<OAuthAuthenticationDataRestModel> toListRestModel(List<OAuthProvidersUrlData> oAuthProvidersUrlDataList);
}
