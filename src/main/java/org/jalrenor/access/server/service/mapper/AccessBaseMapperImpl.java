/*
 * A Spring bean of the mapper that adds nothing to its default methods.
 */
package org.jalrenor.access.server.service.mapper;

import org.springframework.stereotype.Component;

@Component
public class AccessBaseMapperImpl implements AccessBaseMapper {
}
