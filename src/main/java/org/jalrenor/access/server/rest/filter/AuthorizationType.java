package org.jalrenor.access.server.rest.filter;

/**
 * AuthorizationFilter maps each constant to its checks, and Authorized defaults to SERVICE. A new
 * constant needs a case in that switch, which has no default and otherwise performs no check for
 * it.
 */
public enum AuthorizationType {
    /**
     * Method should be accessible only to JFrog Access service admin.
     */
    SERVICE,
    /**
     * Method should be accessible only to JFrog Access service admin, or to platform admin
     */
    ADMIN,
    /**
     * Method should be accessible to any project admin, or to platform admin
     */
    ANY_PROJECT_ADMIN,
    /**
     * Method should be accessible only to project admin, or to platform admin.
     * Requires {@link Authorized#projectKeyPathParam()} to be set, or present in the query.
     * <p>
     * + Extra: For admin/membership of target user/group, use {@link Authorized#manageProjectMembers()}.
     * + Extra: For arbitrary resources (i.e. repositories), use {@link Authorized#manageProjectResources()}.
     */
    PROJECT_ADMIN,
    /**
     * Method should be accessible only via Service Admin credentials, or user impersonation.
     */
    IMPERSONATION,
    /**
     * Method should be accessible only via Admin credentials, Service Admin credentials or user impersonation.
     */
    IMPERSONATION_ADMIN,
    /**
     * Method should be accessible via any project admin credentials, Service Admin credentials or user impersonation.
     */
    IMPERSONATION_ANY_PROJECT_ADMIN,
    /**
     * Method should be accessible only via any project admin credentials, Service admin credentials or user impersonation.
     * Requires {@link Authorized#projectKeyPathParam()} to be set, or present in the query.
     */
    IMPERSONATION_PROJECT_ADMIN
}
