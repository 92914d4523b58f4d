package org.jalrenor.access.server.model.project;

import lombok.Builder;
import lombok.Value;

/**
 * A project's storage quota. Boxed so that an edit can leave a field unset (null).
 */
@Value
@Builder
public class StorageQuotaEntity {
    Boolean softLimit;
    Long storageQuotaBytes;
    Boolean disableEmailNotification;
}
