/*
 * Builds a TokenRequestEntityModel from a form-urlencoded body. Jersey's FormProvider parses the
 * body, then each named form field is copied into the model, with two typed conversions.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.FormProvider;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.springframework.stereotype.Component;

/**
 * JAX-RS extension to read a token request model from a form-urlencoded request body.
 */
@Provider
@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
@Component
public class TokenRequestFormMessageBodyReader implements MessageBodyReader<TokenRequestEntityModel> {
    /**
     * One static FormProvider serves every read, so it is shared across all requests.
     */
    private static final FormProvider formProvider = new FormProvider();
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Only the exact class is accepted; subclasses of TokenRequestEntityModel are not read by
        // this provider.
        return type == TokenRequestEntityModel.class;
    }

    @Override
    public TokenRequestEntityModel readFrom(Class<TokenRequestEntityModel> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders,
            InputStream entityStream) throws IOException, WebApplicationException {
        Form form = formProvider.readFrom(Form.class, null, annotations, mediaType, httpHeaders, entityStream);
        if (form == null) return null;

        MultivaluedMap<String, String> formMap = form.asMap();

        TokenRequestEntityModel model = new TokenRequestEntityModel();
        // getFirst keeps only the first value of a repeated parameter and gives null for a missing
        // one.
        model.setGrantTypeString(formMap.getFirst("grant_type"));
        model.setRefreshToken(formMap.getFirst("refresh_token"));
        model.setUsername(formMap.getFirst("username"));
        model.setScope(formMap.getFirst("scope"));
        // "3600" becomes 3600L and an absent field stays null. A non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        model.setExpiresIn(Optional.ofNullable(formMap.getFirst("expires_in")).map(Long::valueOf).orElse(null));
        // An absent field defaults to true. A present one is true only for "true" in any case, so
        // "yes" gives false.
        model.setRefreshable(Optional.ofNullable(formMap.getFirst("refreshable")).map(Boolean::valueOf).orElse(true));
        model.setExtension(formMap.getFirst("extension"));
        model.setAudience(formMap.getFirst("audience"));
        model.setDescription(formMap.getFirst("description"));

        return model;
    }
}
