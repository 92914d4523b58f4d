/*
 * Pairs a built-in user property key with a boolean value and default.
 */
package org.jalrenor.access.server.rest.filter;

import org.jalrenor.access.user.UsersUtil;

public @interface UserProperty {
    UsersUtil.BuiltInUserProperty key();

    boolean value();

    boolean defaultValue() default false;
}
