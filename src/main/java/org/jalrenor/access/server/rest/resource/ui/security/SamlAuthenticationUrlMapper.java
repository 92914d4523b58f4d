/*
 * Declares how SAML authentication URL data becomes the REST models sent to the UI;
 * SamlAuthenticationUrlMapperImpl is the Spring bean that carries it out.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import java.util.List;

import org.jalrenor.access.rest.ui.security.SamlAuthenticationDataRestModel;
import org.jalrenor.access.server.model.authentication.SamlAuthenticationUrlData;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Each source property is checked for null before copying, and target properties without a
 * matching source stay unset with no warning.
 */
@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface SamlAuthenticationUrlMapper {
    /**
     * Gives one REST model per element, keeping input order and size.
     */
    List<SamlAuthenticationDataRestModel> toListRestModel(List<SamlAuthenticationUrlData> samlAuthenticationUrlDataList);
}
