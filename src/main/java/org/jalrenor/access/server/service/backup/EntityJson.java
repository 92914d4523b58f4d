package org.jalrenor.access.server.service.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.Map;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;

/**
 * The JSON form of the stored entities, as a backup file and a federation peer carry them: every
 * field, the password hashes and sensitive custom data included.
 */
public final class EntityJson {

    public static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .addMixIn(CustomData.class, CustomDataMixIn.class)
            .build();

    private EntityJson() {
    }

    /**
     * Custom data is written as the map of its values.
     */
    abstract static class CustomDataMixIn {
        @JsonCreator
        CustomDataMixIn(Map<String, CustomDatum> data) {
        }

        @JsonValue
        abstract Map<String, CustomDatum> toMap();
    }
}
