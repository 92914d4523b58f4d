// Stand-in for the maker's shared library enum of the same name (not served by any registry): the values the code names.
package org.jalrenor.common.platform.subscription;

/**
 * Subscription levels, lowest first.
 */
public enum SubscriptionType {
    NONE,
    PRO,
    ENTERPRISE_XRAY_TEAM
}
