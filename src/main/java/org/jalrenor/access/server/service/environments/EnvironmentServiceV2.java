package org.jalrenor.access.server.service.environments;

import org.springframework.stereotype.Service;

/**
 * The second store of environments, written beside the first and read where the configuration
 * enables it.
 */
@Service
public class EnvironmentServiceV2 extends EnvironmentsService {
}
