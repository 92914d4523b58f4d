/*
 * Serves the /v2/permissions REST endpoints: create, list, read, replace, merge-patch and delete
 * permissions and their per-resource-type entries. Each endpoint runs its guards before calling
 * PermissionsService: most call assertAdmin first (the listing endpoint carries a permission-scope
 * annotation instead), then the license or entitlement check, then input checks. Names and
 * resource types must be non-blank, within length, and pass an XSS check on their URL-decoded
 * form. A MapStruct mapper converts between the REST DTOs and the model types on the way in and
 * out.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.jalrenor.access.rest.permission.v2.CreatePermissionRequest;
import org.jalrenor.access.rest.permission.v2.Patterns;
import org.jalrenor.access.rest.permission.v2.PermissionSlimResponse;
import org.jalrenor.access.rest.permission.v2.PermissionsResponse;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.jalrenor.common.validator.UserValidator;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

/**
 * A Spring component, so the constructor's dependencies are injected; the JAX-RS runtime routes
 * requests under /v2/permissions to its annotated methods.
 */
@Component
@Path("/v2/permissions")
public class PermissionsResourceV2 {

    private static final Logger log = LoggerFactory.getLogger(PermissionsResourceV2.class);
    /**
     * Obtained from MapStruct's factory, not injected; it is used for every conversion between
     * REST DTOs and the permission model.
     */
    private final PermissionRestMapper permissionMapper = Mappers.getMapper(PermissionRestMapper.class);
    private final PermissionsService permissionsService;
    /**
     * Length limit that requireMaxLength enforces on permission names and resource types.
     */
    public static final int MAX_NAME_LENGTH = 255;
    /**
     * Prefix for each listed permission's uri; the name is appended as an encoded path segment,
     * e.g. "a b" gives "/access/api/v2/permissions/a%20b".
     */
    private static final String ACCESS_API_V2_PERMISSIONS_URI = "/access/api/v2/permissions/";
    /**
     * Regex character class matching newline, carriage return or tab; each matched character is
     * replaced on its own.
     */
    private static final String PATTERN_BREAKING_CHARS_REPLACE = "[\n\r\t]";
    private final AuthorizationService authorizationService;
    private final LegacyLicenseService licenseService;
    private final InternalConfigurationServicePool configurationService;
    private final EntitlementService entitlementService;
    private final Requirement requirement;

    @Autowired
    public PermissionsResourceV2(PermissionsService permissionsService, AuthorizationService authorizationService,
                                 LegacyLicenseService licenseService, InternalConfigurationServicePool configurationService,
                                 EntitlementService entitlementService) {
        this.permissionsService = permissionsService;
        this.authorizationService = authorizationService;
        this.licenseService = licenseService;
        this.configurationService = configurationService;
        this.entitlementService = entitlementService;
        // Built once and reused by every call to assertSufficientLicense: at least a PRO
        // subscription or a COMMERCIAL license, with trials accepted. The forbidden messages quote
        // these minimums.
        this.requirement = Requirement.builder()
                .entitlementName("")
                .minSubscriptionType(SubscriptionType.PRO)
                .minLicenseType(Product.Type.COMMERCIAL)
                .isAllowedInTrail(true)
                .build();
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    @POST
    public Response createPermission(CreatePermissionRequest permissionRequest) {
        // Admin and license checks run before input validation, so a caller without rights is
        // rejected before any field is inspected.
        authorizationService.assertAdmin();
        assertSufficientLicense();
        assertValidPermissionName(permissionRequest.getName());
        // Perform input validation before attempting to create the permission.
        resourcesInputValidation(permissionRequest.getResources());
        log.debug("createPermission request with permission request {}", permissionRequest);
        // The request is mapped to a spec and created; the 201 body is the stored permission
        // mapped back to its REST form, with RestUtils' cache-control header.
        Permission permission = permissionsService.create(permissionMapper.toPermissionSpec(permissionRequest));
        return Response.status(Response.Status.CREATED)
                .entity(permissionMapper.toPermissionResponse(permission))
                .type("application/json; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    @AllowedPermissionScope("system:permissions:r")
    public Response getAllPermissions(@QueryParam("cursor") String cursor, @QueryParam("limit") @DefaultValue("1000") int limit) {
        // No assertAdmin call here; access depends on the system:permissions:r scope annotation.
        // The limit is 1000 when the query parameter is absent.
        assertSufficientLicense();
        RestUtils.assertValidLimit(limit);
        log.debug("getAllPermissions request with limit: {}, cursor: {}", limit, cursor);
        // Fetches one page of names, starting after the given cursor.
        List<String> names = permissionsService.findAllNames(limit, cursor);

        // The cursor is the last name of the page, or "" for an empty page; e.g. names [a, b, c]
        // give cursor "c", which the client sends back for the next page. Entries are gathered
        // into a Set, so the body does not keep the page order.
        PermissionsResponse payload = PermissionsResponse.builder()
                .cursor(names.isEmpty() ? "" : names.get(names.size() - 1))
                .permissions(names.stream()
                        .map(PermissionsResourceV2::getSlimResponse)
                        .collect(Collectors.toSet()))
                .build();
        return Response.ok(payload, "application/json; charset=UTF-8")
                .build();
    }

    /**
     * The ".+" regex lets the captured name include '/' characters.
     */
    @GET
    @Path("{name:.+}")
    @Produces("application/json; charset=UTF-8")
    public Response findPermissionByName(@PathParam("name") String name) {
        authorizationService.assertAdmin();
        assertSufficientLicense();
        assertValidPermissionName(name);
        // The guard skips building the sanitized string when debug logging is off; sanitizing
        // keeps line breaks in the name from splitting the log entry.
        if (log.isDebugEnabled()) {
            log.debug("findPermissionByName request with permission name {}", getStringWithoutPatternBreakingChars(name));
        }
        // The found permission goes through filterSuperUser before it is mapped to the response.
        Permission permission = permissionsService.filterSuperUser(permissionsService.findPermissionByPermName(name));
        return Response.ok()
                .entity(permissionMapper.toPermissionResponse(permission))
                .type("application/json; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @GET
    @Path("{name}/{resourceType}")
    @Produces("application/json; charset=UTF-8")
    public Response findPermissionResourceByNameAndResourceType(@PathParam("name") String name, @PathParam("resourceType") String resourceType) {
        authorizationService.assertAdmin();
        log.debug("findPermissionResourceByNameAndResourceType request with permission name {} and resource type {}", name, resourceType);
        assertSufficientLicense();
        assertValidPermissionName(name);
        assertValidResourceType(resourceType);
        // The found resource goes through removeSuperFromResource before mapping, as
        // findPermissionByName does for whole permissions.
        Resource resource = permissionsService.findPermissionResourceByNameAndResourceType(name, resourceType);
        return Response.ok()
                .entity(permissionMapper.toPermissionResourceRest(permissionsService.removeSuperFromResource(resource)))
                .build();
    }

    @PUT
    @Path("{name}/{resource_type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    public Response upsertPermissionResource(@PathParam("name") String name, // Name from Access
                                             @PathParam("resource_type") String resourceType, // Resource Type from Access
                                             org.jalrenor.access.rest.permission.v2.Resource resourceRequest) {
        authorizationService.assertAdmin();
        assertSufficientLicense();
        assertValidPermissionName(name);
        assertValidResourceType(resourceType);
        // Requires a non-null body, XSS-checks its user, group and target keys and patterns, and
        // has the service assert no super user on the mapped resource.
        assertValidResource(resourceType, resourceRequest);
        if (log.isDebugEnabled()) {
            log.debug("upsertPermissionResource request with permission name {}, and resource type {}",
                    getStringWithoutPatternBreakingChars(name), getStringWithoutPatternBreakingChars(resourceType));
        }
        // The resource type is trimmed and lowercased with Locale.ROOT, so locale-specific case
        // rules cannot change it; e.g. " Repo " becomes "repo".
        Resource resourceModel = permissionMapper.toPermissionSpecResource(
                resourceType.trim().toLowerCase(Locale.ROOT), resourceRequest);
        // The single resource is upserted in a one-element list. The response then echoes the
        // mapped model rather than re-reading it from the service.
        permissionsService.upsertPermissionResources(name, List.of(resourceModel));
        return Response.ok()
                .entity(permissionMapper.toPermissionResourceRest(resourceModel))
                .type("application/json; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    /**
     * Takes the body as a raw JSON merge-patch string and applies it to the stored resource.
     */
    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    @Path("{name}/{resource_type}")
    public Response patchPermissionResource(@PathParam("name") String name, // Name from Access
                                            @PathParam("resource_type") String resourceType, // Resource Type from Access
                                            String jsonMergePatch) {
        authorizationService.assertAdmin();
        assertSufficientLicense();
        assertValidPermissionName(name);
        assertValidResourceType(resourceType);
        if (log.isDebugEnabled()) {
            log.debug("patchPermissionResource request with permission name {}, and resource type {}",
                    getStringWithoutPatternBreakingChars(name), getStringWithoutPatternBreakingChars(resourceType));
        }
        // Get the original resource, convert it to rest-object and change it.
        Resource originalResource = permissionsService.findPermissionResourceByNameAndResourceType(name, resourceType);
        // The stored resource is converted to its REST form so the patch merges against the same
        // shape clients send.
        org.jalrenor.access.rest.permission.v2.Resource restResource = permissionMapper.toPermissionResourceRest(originalResource);
        // jsonMerge returns a new object holding the stored values overlaid with the patch; keys
        // the patch adds must be validated afterwards.
        org.jalrenor.access.rest.permission.v2.Resource patchedResource = JsonUtils.jsonMerge(restResource, jsonMergePatch, org.jalrenor.access.rest.permission.v2.Resource.class, null);
        // The XSS check runs on the merged result, so users, groups or targets added by the patch
        // are covered.
        resourceXSSValidation(patchedResource);
        // Change JSON to model and update DB.
        Resource patchedResourceModel = permissionMapper.toPermissionSpecResource(resourceType, patchedResource);
        // The super-user assertion runs on the final merged model, covering both kept and newly
        // patched entries, before anything is written.
        permissionsService.assertNoSuperUser(patchedResourceModel);
        permissionsService.upsertPermissionResources(name, List.of(patchedResourceModel));
        // Returns the merged REST object as sent to the upsert.
        return Response.ok()
                .entity(patchedResource)
                .type("application/json; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteMultiplePermissions(DeleteMultiplePermissionsRequest deleteMultiplePermissionsRequest) {
        // The names come from the request body as a Set, so duplicate names in it collapse to one.
        final Set<String> permissionNames = deleteMultiplePermissionsRequest.getPermissionNames();
        log.debug("deleteMultiplePermissions request with names {}", permissionNames);
        authorizationService.assertAdmin();
        assertSufficientLicense();
        // Every name is validated before the delete call, so one invalid name rejects the whole
        // request and nothing is removed.
        permissionNames.forEach(permissionName -> assertValidField(permissionName, "Name", MAX_NAME_LENGTH));
        permissionsService.deletePermissionsByNames(permissionNames);
        return Response.noContent().build();
    }


    @DELETE
    @Path("{permissionName}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deletePermission(@PathParam("permissionName") String permissionName) {
        log.debug("deletePermission request with name {}", permissionName);
        authorizationService.assertAdmin();
        assertSufficientLicense();
        assertValidField(permissionName, "Name", MAX_NAME_LENGTH);
        // A single name is wrapped in Set.of to reuse the batch delete; both delete paths answer
        // 204 with no body.
        permissionsService.deletePermissionsByNames(Set.of(permissionName));
        return Response.noContent().build();
    }


    @DELETE
    @Path("{permissionName}/{resourceType}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deletePermissionResourceType(@PathParam("permissionName") String permissionName, @PathParam("resourceType") String resourceType) {
        log.debug("deleteResourceTypeOfPermission request for {} and resourceType {}", permissionName, resourceType);
        authorizationService.assertAdmin();
        assertSufficientLicense();
        assertValidField(permissionName, "Name", MAX_NAME_LENGTH);
        // The resource type is passed in a one-element list to the service's removal method.
        permissionsService.deletePermissionResourcesTypeByName(permissionName, List.of(resourceType));
        return Response.noContent().build();
    }


    /**
     * Replaces all `\n\t\r` characters with `_`, so the value cannot break the log line.
     *
     * @param field the field that is used for logging.
     * @return the string with the pattern breaking characters replaced.
     */
    private static String getStringWithoutPatternBreakingChars(String field) {
        // replaceAll treats the constant as a regex; e.g. "a\nb\tc" becomes "a_b_c".
        return field.replaceAll(PATTERN_BREAKING_CHARS_REPLACE, "_");
    }

    private void assertValidPermissionName(String name) {
        assertValidField(name, "Name", MAX_NAME_LENGTH);
    }

    private void assertValidResourceType(String resourceType) {
        assertValidField(resourceType, "ResourceType", MAX_NAME_LENGTH);
    }

    /**
     * Checks run in order: blank, then length, then XSS on the URL-decoded value, so an encoded
     * form such as "%3C" is checked as "<". URLDecoder also turns '+' into a space and throws
     * IllegalArgumentException on a malformed escape like "%zz".
     */
    private void assertValidField(String fieldValue, String fieldType, int fieldMaxLength) {
        ArgUtils.requireNonBlank(fieldValue, "Invalid input, " + fieldType + " cannot be empty");
        ArgUtils.requireMaxLength(fieldValue, fieldMaxLength, fieldType + " must be less than " + fieldMaxLength + " characters");
        UserValidator.validateXSS(URLDecoder.decode(fieldValue, StandardCharsets.UTF_8), fieldType);
    }

    /**
     * A null map is accepted, so a permission may be created without resources.
     */
    private void resourcesInputValidation(Map<String, org.jalrenor.access.rest.permission.v2.Resource> resources) {
        if (resources == null) {
            return;
        }
        // All resource-type keys are validated first, then each entry's resource, so a bad key
        // fails before any resource is inspected.
        resources.keySet().forEach(resourceType -> assertValidField(resourceType, "ResourceType", MAX_NAME_LENGTH));
        resources.forEach(this::assertValidResource);
    }

    private void assertValidResource(String resourceType, org.jalrenor.access.rest.permission.v2.Resource resource) {
        ArgUtils.requireNonNull(resource, "Invalid resource, cannot bu null");
        resourceXSSValidation(resource);
        // The resource is mapped to the model so the service checks the same shape it would store.
        permissionsService.assertNoSuperUser(permissionMapper.toPermissionSpecResource(resourceType, resource));
    }

    /**
     * Verifies the resource fields don't contain XSS strings.
     *
     * @param resource the resource, to get the field to verify.
     */
    private void resourceXSSValidation(org.jalrenor.access.rest.permission.v2.Resource resource) {
        // Actions, users, groups and targets are each optional and null-checked level by level;
        // only the user and group names (map keys) are XSS-checked, not their action values.
        if (resource.getActions() != null) {
            if (resource.getActions().getUsers() != null) {
                fieldXSSValidation(resource.getActions().getUsers().keySet(), "Username");
            }
            if (resource.getActions().getGroups() != null) {
                fieldXSSValidation(resource.getActions().getGroups().keySet(), "GroupName");
            }
        }
        if (resource.getTargets() != null) {
            // Checks the target names, then every include and exclude pattern across all targets.
            fieldXSSValidation(resource.getTargets().keySet(), "Target");
            fieldXSSValidation(getUnifiedPatterns(resource), "Pattern");
        }
    }

    /**
     * Get an unified view of the patterns of a resource object.
     *
     * @param resource the resource, to get the patterns out of.
     * @return a set of the patterns of the resource.
     */
    private Set<String> getUnifiedPatterns(org.jalrenor.access.rest.permission.v2.Resource resource) {
        // Flattens the patterns of all targets into one set, so a pattern repeated across targets
        // is checked once.
        return resource.getTargets().values().stream()
                .flatMap(patterns -> unifyPatterns(patterns).stream())
                .collect(Collectors.toSet());
    }

    private Set<String> unifyPatterns(Patterns patterns) {
        if (patterns.getIncludePatterns() == null && patterns.getExcludePatterns() == null) {
            return Set.of();
        } else if (patterns.getIncludePatterns() == null) {
            // excludePattern is not null
            return patterns.getExcludePatterns();
        } else if (patterns.getExcludePatterns() == null) {
            // includePattern is not null
            return patterns.getIncludePatterns();
        } else {
            // SetUtils.union returns a view that reads both sets, without building a merged copy.
            return SetUtils.union(patterns.getIncludePatterns(), patterns.getExcludePatterns());
        }
    }

    private void fieldXSSValidation(Set<String> fields, String fieldType) {
        // Each value is URL-decoded, then validated; the first failure throws and the remaining
        // values are not checked.
        fields.forEach(field -> UserValidator.validateXSS(URLDecoder.decode(field, StandardCharsets.UTF_8), fieldType));
    }

    private static PermissionSlimResponse getSlimResponse(String name) {
        // Path-segment encoding escapes characters such as '/' (as %2F), so a name containing a
        // slash stays one segment in the uri.
        return PermissionSlimResponse.builder()
                .name(name)
                .uri(ACCESS_API_V2_PERMISSIONS_URI + UriUtils.encodePathSegment(name, StandardCharsets.UTF_8))
                .build();
    }

    // Checks entitlement by subscription / license, or falls back to the legacy license check.
    private void assertSufficientLicense() {
        // The configuration flag is read on every call, choosing between the entitlement flow and
        // the legacy license check.
        if (configurationService.getSystemConfiguration().useNewEntitlementFlow()) {
            Result result = this.entitlementService.isEntitled(requirement);
            if (!result.isEntitled()) {
                log.debug("Bad request to Permission endpoint: {} entitlement isn't present.", requirement);
                // The entitlement type picks the message: SUBSCRIPTION quotes the minimum
                // subscription type, LICENSE quotes the minimum license type, and any other type
                // quotes the entitlement name.
                switch (result.entitlementType()) {
                    case SUBSCRIPTION:
                        throw new ForbiddenException(requirement.minSubscriptionType() + " subscription or above is required for Permission API.");
                    case LICENSE:
                        throw new ForbiddenException(requirement.minLicenseType() + " license or above is required for Permission API.");
                    default:
                        throw new ForbiddenException("Not entitled - " + requirement.entitlementName());
                }
            }
        } else {
            // In the legacy flow the decision, and any rejection, comes from the license service's
            // public-API check.
            this.licenseService.assertPublicApiEnabledByLicense();
        }
    }


}
