/*
 * Turns a form URL encoded request body into a RequestEntityModel: Jersey's FormProvider parses
 * the stream into a Form, then each known parameter is copied onto the model, with numeric and
 * boolean fields converted from their strings.
 */
package org.jalrenor.access.server.rest.resource.tokens;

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
import org.springframework.stereotype.Component;

/**
 * Jersey Message Body Reader that wraps Form provider and provides request RequestEntityModel
 * instead of Form. Only support form URL encoded content type and does not support multi part.
 *
 */
@Provider
@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
@Component
public class RequestFormMessageBodyReader implements MessageBodyReader<RequestEntityModel> {

    /**
     * A single parser, held statically, is shared by every instance of this reader.
     */
    private static final FormProvider formProvider = new FormProvider();

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The identity comparison matches RequestEntityModel itself, not its subclasses.
        return type == RequestEntityModel.class;
    }

    @Override
    public RequestEntityModel readFrom(Class<RequestEntityModel> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                    MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        // Parsing is delegated to Jersey's form reader, asked for a plain Form, with the generic
        // type passed as null.
        Form form = formProvider.readFrom(Form.class, null, annotations, mediaType, httpHeaders, entityStream);
        if (form == null) {
            return null;
        }
        MultivaluedMap<String, String> formMap = form.asMap();
        RequestEntityModel model = new RequestEntityModel();
        // getFirst keeps only the first value of a repeated parameter, and an absent parameter
        // leaves the field null.
        model.setGrantTypeString(formMap.getFirst("grant_type"));
        model.setRefreshToken(formMap.getFirst("refresh_token"));
        model.setUsername(formMap.getFirst("username"));
        model.setScope(formMap.getFirst("scope"));
        // An absent expires_in stays null; "3600" becomes 3600L, while a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        model.setExpiresIn(Optional.ofNullable(formMap.getFirst("expires_in")).map(Long::valueOf).orElse(null));
        // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give false, as
        // does an absent parameter.
        model.setRefreshable(Optional.ofNullable(formMap.getFirst("refreshable")).map(Boolean::valueOf).orElse(false));
        model.setIncludeReferenceToken(Optional.ofNullable(formMap.getFirst("include_reference_token")).map(Boolean::valueOf).orElse(false));
        model.setAudience(formMap.getFirst("audience"));
        model.setDescription(formMap.getFirst("description"));
        return model;
    }
}
