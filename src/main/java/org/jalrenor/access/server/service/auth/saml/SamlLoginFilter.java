package org.jalrenor.access.server.service.auth.saml;

import jakarta.annotation.Priority;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Form;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.server.ContainerRequest;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.springframework.stereotype.Component;

/**
 * The authentication step of the SAML login ({@code POST /ui/saml/login}): the posted SAMLResponse
 * is checked and its user logged in before the resource runs, which reads the user from the
 * security context. Runs right after the Authorization header is read, before the authorization
 * filters.
 */
@Slf4j
@Component
@Priority(Priorities.AUTHENTICATION + 100)
public class SamlLoginFilter implements ContainerRequestFilter {

    static final String LOGIN_PATH = "ui/saml/login";
    static final String SAML_RESPONSE = "SAMLResponse";

    private final SamlService samlService;
    private final AuthenticationService authenticationService;

    @Context
    private HttpRequestContext httpRequestContext;

    public SamlLoginFilter(SamlService samlService, AuthenticationService authenticationService) {
        this.samlService = samlService;
        this.authenticationService = authenticationService;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        if (!HttpMethod.POST.equals(request.getMethod()) || !LOGIN_PATH.equals(trimSlashes(request.getUriInfo().getPath()))) {
            return;
        }
        ContainerRequest containerRequest = (ContainerRequest) request;
        // Buffered, so that the resource reads the same form again.
        containerRequest.bufferEntity();
        Form form = containerRequest.readEntity(Form.class);
        String samlResponse = form == null ? null : form.asMap().getFirst(SAML_RESPONSE);
        User user = samlService.login(samlResponse, httpRequestContext.getRemoteAddress());
        authenticationService.login(new UserPrincipal(user));
        request.setProperty(AuthenticationService.REQUEST_PROP_USERNAME, user.getUsername());
    }

    private static String trimSlashes(String path) {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }
}
