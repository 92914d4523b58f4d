/**
 * Makes non-null the default for parameters and return values throughout this package.
 */
@NonNullApi
package org.jalrenor.access.server.rest.exception;

import org.springframework.lang.NonNullApi;
