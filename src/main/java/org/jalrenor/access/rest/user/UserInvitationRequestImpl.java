/*
 * A read-only body Jackson fills from invited_email and source; ToString prints both fields.
 */
package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * On the wire: invited_email, source.
 */
@Getter
@ToString
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserInvitationRequestImpl {

    /**
     * Null when absent from the body.
     */
    private String invitedEmail;
    private String source;
}
