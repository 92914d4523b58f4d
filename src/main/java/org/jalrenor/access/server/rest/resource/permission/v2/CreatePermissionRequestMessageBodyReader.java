/*
 * Reads a JSON request body into a CreatePermissionRequest with its own Jackson mapper, which
 * rejects any property not declared on the target class. A misspelled or extra field therefore
 * fails deserialization instead of being silently dropped. As a JAX-RS provider limited to
 * application/json, it is used only when the target type is exactly CreatePermissionRequest.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.rest.permission.v2.CreatePermissionRequest;
import org.springframework.stereotype.Component;

/**
 * MessageBodyReader that will deserialize messages into a {@link CreatePermissionRequest} and fail on unknown fields.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Component
public class CreatePermissionRequestMessageBodyReader implements MessageBodyReader<CreatePermissionRequest> {

  /**
   * This is a private mapper, so the strict unknown-property setting affects only this reader. A
   * configured ObjectMapper is thread-safe, so one instance serves every request.
   */
  private final ObjectMapper mapper =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // The check compares exact class identity, so subclasses of CreatePermissionRequest are not
    // handled by this reader.
    return type == CreatePermissionRequest.class;
  }

  @Override
  public CreatePermissionRequest readFrom(Class<CreatePermissionRequest> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType,
      MultivaluedMap<String, String> httpHeaders,
      InputStream entityStream) throws IOException, WebApplicationException {
    // The whole body is buffered into a string and decoded as UTF-8, whatever charset mediaType
    // declares.
    String resourceStr = IOUtils.toString(entityStream, StandardCharsets.UTF_8);
    // An unknown property makes readValue throw a Jackson exception, which is an IOException
    // subtype and so fits the declared throws clause.
    return mapper.readValue(resourceStr, CreatePermissionRequest.class);
  }

}
