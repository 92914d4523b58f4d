package org.jalrenor.access.server.service.token;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * MapStruct mapper from an issued token to the token response, used through the static MAPPER.
 */
@Mapper(config = AccessCentralMapperConfig.class)
public interface TokenResponseModelMapper {
    TokenResponseModelMapper MAPPER = Mappers.getMapper(TokenResponseModelMapper.class);

    TokenResponseModel fromCreatedSignedToken(CreatedSignedToken createdSignedToken, String tokenType);
}
