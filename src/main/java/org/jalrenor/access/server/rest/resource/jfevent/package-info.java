@ParametersAreNonnullByDefault
package org.jalrenor.access.server.rest.resource.jfevent;

import javax.annotation.ParametersAreNonnullByDefault;
