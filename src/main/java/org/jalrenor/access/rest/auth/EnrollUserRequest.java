/*
 * Request body that carries one username; toString prints it.
 */
package org.jalrenor.access.rest.auth;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
public class EnrollUserRequest {

    private String username;
}
