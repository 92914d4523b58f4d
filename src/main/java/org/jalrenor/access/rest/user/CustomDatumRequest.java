package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One custom data entry of a user request.
 */
@JsonDeserialize(as = CustomDatumRequestImpl.class)
public interface CustomDatumRequest {

    String getValue();

    boolean isSensitive();

    boolean isClusterLocal();
}
