/**
 * Spring's NonNullApi makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package org.jalrenor.access.server.rest.exception.mapper;

import org.springframework.lang.NonNullApi;
