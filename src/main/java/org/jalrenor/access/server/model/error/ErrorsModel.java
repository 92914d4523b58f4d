/*
 * Collects errors one at a time in a Builder and fixes them into an unmodifiable list on build;
 * each entry leaves its null fields out of the JSON.
 */
package org.jalrenor.access.server.model.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

/**
 * The error body: {"errors":[{"code":..,"message":..,"detail":..}]}.
 */
@Value
public class ErrorsModel {

    List<ErrorModel> errors;

    public static Builder builder() {
        return new Builder();
    }

    @Value
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ErrorModel {
        String code;
        String message;
        String detail;
    }

    public static class Builder {
        private final List<ErrorModel> errors = new ArrayList<>();

        public Builder error(String code, String message) {
            // Leaves detail null, so NON_NULL drops it from that entry's JSON.
            return error(code, message, null);
        }

        public Builder error(String code, String message, String detail) {
            errors.add(new ErrorModel(code, message, detail));
            return this;
        }

        public ErrorsModel build() {
            // Copies, so errors added to the same builder afterwards do not change a model already
            // built.
            return new ErrorsModel(List.copyOf(errors));
        }
    }
}
