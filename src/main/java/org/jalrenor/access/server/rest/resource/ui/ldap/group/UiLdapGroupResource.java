/*
 * Exposes the admin UI REST endpoints under /ui/ldap/groups for listing, reading, creating,
 * replacing, deleting, searching and importing LDAP group settings, plus a lookup of a group
 * mapping strategy. Every endpoint calls the impersonation-admin-or-service-admin authorization
 * check before it reaches LdapGroupService. Request bodies are converted to domain objects by
 * UiLdapGroupRestMapper. Service results are converted back with the same mapper before they are
 * returned as JSON.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.group;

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
import org.jalrenor.access.server.service.auth.ldap.LdapGroupService;
import org.springframework.stereotype.Component;

@Component
@Path(UiLdapGroupResource.UI_LDAP_PATH)
@Slf4j
public class UiLdapGroupResource {

  /**
   * Root path shared by every endpoint in this class; the {name}, search, strategy and import
   * sub-paths are resolved relative to it.
   */
  public static final String UI_LDAP_PATH = "/ui/ldap/groups";

  /**
   * Spring injects all three collaborators through the constructor, and none is reassigned after
   * construction.
   */
  private final AuthorizationService authorizationService;
  private final LdapGroupService ldapGroupService;
  private final UiLdapGroupRestMapper mapper;

  public UiLdapGroupResource(
    AuthorizationService authorizationService,
    LdapGroupService ldapGroupService,
    UiLdapGroupRestMapper mapper
  ) {
    this.authorizationService = authorizationService;
    this.ldapGroupService = ldapGroupService;
    this.mapper = mapper;
  }

  /**
   * List all LDAP groups.
   */
  @GET
  @Produces("application/json; charset=UTF-8")
  public List<UiLdapGroupsSettingRestModel> listLdapGroups() {
    log.debug("listLdapGroups request");
    // Each endpoint runs this authorization call before any service call, so no data is read or
    // changed ahead of the check.
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    Collection<LdapGroupsSetting> ldapGroupsSettings = ldapGroupService.list();
    // Each setting is mapped on its own; an empty collection yields an empty JSON array.
    // Stream.toList returns an unmodifiable list.
    return ldapGroupsSettings.stream().map(mapper::toRestModel).toList();
  }

  /**
   * Get an LDAP group by name.
   */
  @GET
  @Path("{name}")
  @Produces("application/json; charset=UTF-8")
  public UiLdapGroupsSettingRestModel getLdapGroup(
    @PathParam("name") String name
  ) {
    log.debug("getLdapGroup request. name: {}", name);
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    // An empty Optional becomes NotFoundException, whose message carries the requested name, for
    // example "Ldap group not found. name: eng".
    LdapGroupsSetting ldapGroupsSetting = ldapGroupService
      .get(name)
      .orElseThrow(() ->
        new NotFoundException("Ldap group not found. name: " + name)
      );
    return mapper.toRestModel(ldapGroupsSetting);
  }

  /**
   * Delete a LDAP group.
   */
  @DELETE
  @Path("{name}")
  @Produces("application/json; charset=UTF-8")
  public Response deleteLdapGroup(@PathParam("name") String name) {
    log.debug("deleteLdapGroup request. name: {}", name);
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    ldapGroupService.delete(name);
    // Replies 204 with no body; nothing from the service call is passed back to the caller.
    return Response.noContent().build();
  }

  /**
   * Create a new LDAP group.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createLdapGroup(
    @Valid UiLdapGroupsSettingRestModel ldapGroupsSettingRestModel
  ) {
    log.debug(
      "createLdapGroup: '{}'",
      ldapGroupsSettingRestModel.getName()
    );
    authorizationService.assertImpersonationAdminOrServiceAdmin();

    // Because the parameter is marked @Valid, Bean Validation checks the body before this method
    // body runs.
    LdapGroupsSetting ldapGroupsSetting = mapper.toEntity(
      ldapGroupsSettingRestModel
    );
    ldapGroupService.create(ldapGroupsSetting);
    // Replies 201 with a body re-mapped from the same setting object that was passed to create,
    // not one read back from the service.
    return Response
      .status(Response.Status.CREATED)
      .entity(mapper.toRestModel(ldapGroupsSetting))
      .build();
  }

  /**
   * Replace an LDAP group.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response replaceLdapGroup(
    UiLdapGroupsSettingRestModel ldapGroupsSettingRestModel
  ) {
    log.debug(
      "replaceLdapGroup: '{}'",
      ldapGroupsSettingRestModel.getName()
    );
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    LdapGroupsSetting ldapGroupsSetting = mapper.toEntity(
      ldapGroupsSettingRestModel
    );
    // The replaced group is identified only by the fields inside the body, because this PUT has no
    // path parameter.
    ldapGroupService.replace(ldapGroupsSetting);
    // Replies 200 and echoes the submitted setting after its round trip through the mapper.
    return Response
      .ok()
      .entity(mapper.toRestModel(ldapGroupsSetting))
      .build();
  }

  /**
   * Search LDAP groups.
   */
  @POST
  @Path("search")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response searchLdapGroups(
    @QueryParam("username") String username,
    UiLdapGroupsSettingRestModel ldapGroupsSettingRestModel
  ) {
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    log.debug(
      "searchLdapGroups request. username: {}, ldapGroupsSettingRestModel: {}",
      username,
      ldapGroupsSettingRestModel
    );
    // The body is not stored; it is converted to a setting and used together with the optional
    // username query parameter as search input. The results are mapped through the LdapGroup
    // overload of toRestModel.
    List<LdapGroup> ldapGroups = ldapGroupService.searchGroups(username, mapper.toEntity(ldapGroupsSettingRestModel));
    return Response.ok(ldapGroups.stream().map(mapper::toRestModel).toList()).build();
  }

  @GET
  @Path("strategy")
  @Produces(MediaType.APPLICATION_JSON)
  public Response ldapGroupMappingStrategy(
    @QueryParam("strategy") String strategy
  ) {
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    // The raw query string is passed through unchanged; when the query parameter is absent, JAX-RS
    // supplies null.
    LdapGroupMappingStrategy ldapGroupMappingStrategy =
      ldapGroupService.getLdapGroupMappingStrategy(strategy);
    return Response
      .ok(toGroupMappingResponse(ldapGroupMappingStrategy))
      .build();
  }

  /**
   * Copies exactly four fields, the group key member, filter, name attribute and description, into
   * the UI response object.
   */
  private UiGroupMappingStrategy toGroupMappingResponse(
    LdapGroupMappingStrategy ldapGroupMappingStrategy
  ) {
    return UiGroupMappingStrategy.builder()
      .groupKeyMember(ldapGroupMappingStrategy.getGroupKeyMember())
      .filter(ldapGroupMappingStrategy.getFilter())
      .groupNameAttribute(ldapGroupMappingStrategy.getGroupNameAttribute())
      .description(ldapGroupMappingStrategy.getDescription())
      .build();
  }

  @POST
  @Path("import")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response importLdapGroup(
    UiLdapImportRestModel ldapImportModel
  ) {
    authorizationService.assertImpersonationAdminOrServiceAdmin();
    // Each import group is converted with the toEntity overload that matches its element type. The
    // strategy is read from the nested group settings, so the body must contain those settings, or
    // this line throws a NullPointerException.
    ldapGroupService.importLdapGroups(
      ldapImportModel.getImportGroups().stream().map(mapper::toEntity).toList(),
      ldapImportModel.getLdapGroupSettings().getStrategy()
    );
    // Replies 204 whatever the service does with the import, so the response carries no per-group
    // result.
    return Response.noContent().build();
  }
}
