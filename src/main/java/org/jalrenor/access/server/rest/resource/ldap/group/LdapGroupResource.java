/*
 * Exposes admin-only REST endpoints under /v1/ldap/groups. They list, read, create, replace and
 * delete LDAP group settings, search groups, describe a mapping strategy, import groups and
 * refresh a setting. Each handler calls authorizationService.assertAdmin, converts request models
 * to domain objects with LdapGroupRestMapper, hands them to LdapGroupService and maps the results
 * back for the response. A lookup of a missing setting surfaces as NotFoundException.
 */
package org.jalrenor.access.server.rest.resource.ldap.group;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.ldap.LdapGroupOperation;
import org.jalrenor.access.server.service.auth.ldap.LdapGroupService;
import org.springframework.stereotype.Component;

@Component
@Path(LdapGroupResource.LDAP_PATH)
@Slf4j
public class LdapGroupResource {
    public static final String LDAP_PATH = "/v1/ldap/groups";
    private final AuthorizationService authorizationService;
    private final LdapGroupService ldapGroupService;
    private final LdapGroupRestMapper mapper;

    public LdapGroupResource(AuthorizationService authorizationService, LdapGroupService ldapGroupService, LdapGroupRestMapper mapper) {
        this.authorizationService = authorizationService;
        this.ldapGroupService = ldapGroupService;
        this.mapper = mapper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public List<LdapGroupsSettingRestModel> listLdapGroups() {
        log.debug("listLdapGroups request");
        authorizationService.assertAdmin();
        Collection<LdapGroupsSetting> ldapGroupsSettings = ldapGroupService.list();
        // Each stored setting is converted to its REST form; an empty collection yields an empty
        // JSON array.
        return ldapGroupsSettings.stream().map(mapper::toRestModel).toList();
    }

    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public LdapGroupsSettingRestModel getLdapGroup(@PathParam("name") String name) {
        log.debug("getLdapGroup request. name: {}", name);
        authorizationService.assertAdmin();
        // An absent setting becomes a NotFoundException that carries the requested name, instead
        // of a null body.
        LdapGroupsSetting ldapGroupsSetting = ldapGroupService.get(name)
                .orElseThrow(() -> new NotFoundException("Ldap group not found. name: " + name));
        return mapper.toRestModel(ldapGroupsSetting);
    }

    @DELETE
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response deleteLdapGroup(@PathParam("name") String name) {
        log.debug("deleteLdapGroup request. name: {}", name);
        authorizationService.assertAdmin();
        ldapGroupService.delete(name);
        // Replies 204 with no body once the service call returns.
        return Response.noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createLdapGroup(@Valid LdapGroupsSettingRestModel ldapGroupsSettingRestModel){
        log.debug("createLdapGroup: '{}'", ldapGroupsSettingRestModel.getName());
        authorizationService.assertAdmin();
        LdapGroupsSetting ldapGroupsSetting = mapper.toEntity(ldapGroupsSettingRestModel);
        ldapGroupService.create(ldapGroupsSetting);
        // The 201 body is rebuilt from the same entity object that was passed to create.
        return Response.status(Response.Status.CREATED).entity(mapper.toRestModel(ldapGroupsSetting)).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response replaceLdapGroup(LdapGroupsSettingRestModel ldapGroupsSettingRestModel){
        log.debug("replaceLdapGroup: '{}'", ldapGroupsSettingRestModel.getName());
        authorizationService.assertAdmin();
        LdapGroupsSetting ldapGroupsSetting = mapper.toEntity(ldapGroupsSettingRestModel);
        ldapGroupService.replace(ldapGroupsSetting);
        // Replies 200 with the submitted setting mapped back to REST form.
        return Response.ok().entity(mapper.toRestModel(ldapGroupsSetting)).build();
    }

    @POST
    @Path("search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchLdapGroups(@QueryParam("username") String username, LdapGroupsSettingRestModel ldapGroupsSettingRestModel){
        authorizationService.assertAdmin();
        log.debug("searchLdapGroups request. username: {}, ldapGroupsSettingRestModel: {}", username, ldapGroupsSettingRestModel);
        // The request body supplies the group search settings, converted to an entity only for
        // this call. The username query parameter is passed to the service unchanged.
        List<LdapGroup> ldapGroups = ldapGroupService.searchGroups(username, mapper.toEntity(ldapGroupsSettingRestModel));
        return Response.ok(ldapGroups.stream().map(mapper::toRestModel).toList()).build();
    }

    @GET
    @Path("strategy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ldapGroupMappingStrategy(@QueryParam("strategy") String strategy) {
        authorizationService.assertAdmin();
        // The raw strategy query value is resolved by the service; it is null when the parameter
        // is absent.
        LdapGroupMappingStrategy ldapGroupMappingStrategy = ldapGroupService.getLdapGroupMappingStrategy(strategy);
        return Response.ok(toGroupMappingResponse(ldapGroupMappingStrategy)).build();
    }

    /**
     * Copies the four client-visible fields into a GroupMappingStrategy response object.
     */
    private GroupMappingStrategy toGroupMappingResponse(LdapGroupMappingStrategy ldapGroupMappingStrategy) {
        return GroupMappingStrategy.builder()
                .groupKeyMember(ldapGroupMappingStrategy.getGroupKeyMember())
                .filter(ldapGroupMappingStrategy.getFilter())
                .groupNameAttribute(ldapGroupMappingStrategy.getGroupNameAttribute())
                .description(ldapGroupMappingStrategy.getDescription())
                .build();
    }

    @POST
    @Path("import")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response importLdapGroup(LdapImportRestModel ldapImportModel) {
        authorizationService.assertAdmin();
        // Each import entry is converted with the single-group mapping. The strategy is read from
        // the embedded group settings, so those settings must be present in the request.
        ldapGroupService.importLdapGroups(
                ldapImportModel.getImportGroups().stream().map(mapper::toEntity).toList(),
                ldapImportModel.getLdapGroupSettings().getStrategy()
        );
        return Response.noContent().build();
    }

    @POST
    @Path("{name}/refresh")
    @Produces(MediaType.TEXT_PLAIN)
    public Response refresh(@PathParam("name") String name,
                            @QueryParam("username") String username,
                            @QueryParam("operation") LdapGroupOperation operation) {
        authorizationService.assertAdmin();
        log.debug("refresh request. username: {}, ldapGroupsSetting: {}, operation: {}", username, name, operation);
        // A request without an operation parameter defaults to UPDATE_AND_IMPORT.
        if (operation == null) {
            operation = LdapGroupOperation.UPDATE_AND_IMPORT;
        }
        int count = ldapGroupService.refresh(username, name, operation);
        // The service's count goes into a plain-text message; for example, a count of 3 gives
        // "Successfully imported 3 ldap groups".
        String message = String.format("Successfully imported %s ldap groups", count);
        return Response.ok(message).build();
    }
}
