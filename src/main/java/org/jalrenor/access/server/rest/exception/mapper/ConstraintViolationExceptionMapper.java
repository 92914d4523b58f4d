/*
 * Converts bean-validation failures into a JSON ErrorsModel response. Violations whose property
 * path ends in status, messageCode or message act as overrides, their messages supplying the HTTP
 * status, error code and error text; otherwise the answer is 400 with code BAD_REQUEST and a
 * message built from all violations.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.internal.engine.path.PathImpl;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.stereotype.Component;

@Provider
@Component
@Slf4j
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

    private static final Set<String> errorProps = Set.of("status", "messageCode", "message");

    @Override
    public Response toResponse(ConstraintViolationException e) {
        // The casts require Hibernate Validator's path type. When two matching violations share
        // a leaf name, the first one encountered is kept.
        Map<String, String> props = e.getConstraintViolations().stream()
                .filter(c -> errorProps.contains(((PathImpl) c.getPropertyPath()).getLeafNode().asString()))
                .collect(Collectors.toMap(constraintViolation -> ((PathImpl) constraintViolation.getPropertyPath()).getLeafNode().asString(),
                        ConstraintViolation::getMessage, (first, second) -> first));
        return Response.status(resolveStatus(props))
                .entity(ErrorsModel.builder()
                        .error(
                                props.getOrDefault("messageCode", "BAD_REQUEST"),
                                props.getOrDefault("message", getMessage(e.getConstraintViolations()))
                        ).build()
                ).build();
    }

    private Response.Status resolveStatus(Map<String, String> props) {
        if (props.containsKey("status")) {
            // The override must name a Response.Status constant such as NOT_FOUND; other text
            // makes valueOf throw IllegalArgumentException.
            return Response.Status.valueOf(props.get("status"));
        }
        return Response.Status.BAD_REQUEST;
    }

    private String getMessage(Set<ConstraintViolation<?>> constraintViolations) {
        // Each violation becomes its snake_case field name, a space and its message, joined by
        // commas; a leaf without a name falls back to its parent's name. Example: maxAge with must
        // be positive gives max_age must be positive.
        return constraintViolations.stream()
            .map(cv -> {
                return toSnakeCase(
                    Optional.ofNullable(((PathImpl) cv.getPropertyPath()).getLeafNode())
                        .map(node -> {
                            return node.getName() == null ? node.getParent().getName() : node.getName();
                        }).orElse("")
                ) + " " + cv.getMessage();
            }).collect(Collectors.joining(","));
    }

    private String toSnakeCase(String fieldName) {
        // Underscores go only between a lowercase letter and a following uppercase one: userName
        // becomes user_name, URLPath becomes urlpath.
        return fieldName.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }
}
