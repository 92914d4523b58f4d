package org.jalrenor.access.rest.system.backup;

import lombok.Value;

/**
 * The request to import the server's export; saas marks an import into a SaaS server.
 */
@Value
public class ImportRequest {

    boolean saas;
}
