package org.jalrenor.access.server.rest.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation — applied on JAX-RS request DTOs that arrive as
 * {@code application/x-www-form-urlencoded}. Lets {@link FormUrlEncodedMessageBodyReader}
 * decide whether to claim a given class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FromFormUrlEncoded {}
