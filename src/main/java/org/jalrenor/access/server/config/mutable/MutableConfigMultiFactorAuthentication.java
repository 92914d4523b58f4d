/*
 * Lets an update replace the authenticator list; the default list in AccessConfiguration holds
 * only "totp".
 */
package org.jalrenor.access.server.config.mutable;

import java.util.List;

import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;

public interface MutableConfigMultiFactorAuthentication extends ConfigMultiFactorAuthentication {

    void setAuthenticators(List<String> authenticators);
}
