/*
 * Shared MapStruct mapper interface that supplies a null-preserving trim helper.
 */
package org.jalrenor.access.server.rest.resource.ui;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface UiRestMapper {
    /**
     * Null stays null, otherwise whitespace is trimmed at both ends: "  dev  " becomes "dev".
     */
    default String trimmedString(String source) {
        return source == null ? null :
                source.trim();
    }
}
