/*
 * Record wrapping one SSO token string, with generated accessor and equality.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

public record UserSso(String ssoToken)
{
}
