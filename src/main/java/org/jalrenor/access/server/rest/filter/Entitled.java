package org.jalrenor.access.server.rest.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * Entitled checks that the {@link Product.Type} and {@link SubscriptionType} specified exists in the license entitlements.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Entitled {
    String value() default "";
    Product.Type license() default Product.Type.ENTERPRISE;
    Product.Type saasLicense() default Product.Type.ENTERPRISE;
    // subscriptionType has no default, so every use of Entitled must name one; the other members
    // default to ENTERPRISE or an empty value.
    SubscriptionType subscriptionType();
}
