package org.jalrenor.access.server.rest.provider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * JAX-RS {@link MessageBodyReader} that decodes {@code application/x-www-form-urlencoded}
 * request bodies into a bean. Opt into it per-class via the {@link FromFormUrlEncoded}
 * marker annotation.
 *
 * <p>Implementation detail: this reads the raw input stream as a {@link Form} (via the
 * {@link Form} reader reachable through {@link Providers}), keeps the first value of each
 * field, and hands the resulting map to Jackson for bean conversion.
 *
 * <p>Unknown fields are ignored — {@link DeserializationFeature#FAIL_ON_UNKNOWN_PROPERTIES}
 * is disabled.
 */
@Provider
@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
@Component
public class FormUrlEncodedMessageBodyReader implements MessageBodyReader<Object> {

    /**
     * One mapper shared by all requests; it is only configured here, so reuse is fine. Form fields
     * with no matching bean property are ignored instead of failing the request.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Injected by the JAX-RS container.
     */
    @Context
    private Providers providers;

    /** Default no-arg constructor so Spring's component scan can instantiate this bean. */
    public FormUrlEncodedMessageBodyReader() {}

    /** Constructor that injects the {@link Providers} lookup directly. */
    FormUrlEncodedMessageBodyReader(Providers providers) {
        this.providers = providers;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Claims only classes marked with FromFormUrlEncoded. Other form-encoded parameters keep
        // their usual readers.
        return type.isAnnotationPresent(FromFormUrlEncoded.class)
                && MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        // Delegate the raw body parsing to the registered Form reader; only the first value per key is kept.
        MessageBodyReader<Form> formReader = providers.getMessageBodyReader(Form.class, Form.class,
                annotations, mediaType);
        // Fails with a clear message if no Form reader is registered, rather than a
        // NullPointerException on the next line.
        if (formReader == null) {
            throw new IllegalStateException("No MessageBodyReader registered for jakarta.ws.rs.core.Form / "
                    + MediaType.APPLICATION_FORM_URLENCODED);
        }
        Form form = formReader.readFrom(Form.class, Form.class, annotations, mediaType, httpHeaders, entityStream);
        Map<String, String> flat = new HashMap<>();
        // Repeated keys keep only the first value, so "a=1&a=2" yields a="1". A key with an empty
        // value list is left out, and the bean keeps its default for that field.
        form.asMap().forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                flat.putIfAbsent(k, v.get(0));
            }
        });
        // Every value is passed as a String, so bean fields rely on Jackson's string coercion. For
        // example, "42" becomes 42 for an int field.
        return MAPPER.convertValue(flat, type);
    }
}
