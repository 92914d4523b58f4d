// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.function.Consumer;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final JsonUtils INSTANCE = new JsonUtils();

    private JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException when the value cannot be written as JSON
     */
    public String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not write JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * The JSON text of a value, as {@link #writeValueAsString} writes it.
     */
    public String valueToString(Object value) {
        return writeValueAsString(value);
    }

    /**
     * @throws IllegalArgumentException when the value cannot be written as JSON
     */
    public JsonNode valueToTree(Object value) {
        return MAPPER.valueToTree(value);
    }

    /**
     * @throws IllegalArgumentException when the text is not JSON of the type
     */
    public <T> T readValue(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not read JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * @throws JsonSensitiveDataException when the bytes are not JSON of the type (the message leaves
     *                                    the content out)
     */
    public <T> T readValue(byte[] json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new JsonSensitiveDataException("Could not read JSON as " + type.getSimpleName(), e);
        }
    }

    /**
     * The tree of a JSON text; null or empty text gives a missing node.
     *
     * @throws IllegalArgumentException when the text is not JSON
     */
    public JsonNode readTree(String json) {
        if (json == null) {
            return MissingNode.getInstance();
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not read JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * Applies a JSON merge patch (RFC 7386) to the original: objects merge member by member, a null
     * removes the member, any other value replaces it.
     *
     * @param validateMerged when not null, checks the merged JSON before it is read as the type
     * @throws JsonMergeException when the patch is not a JSON object, or the merged JSON is not the type
     */
    public static <T> T jsonMerge(T original, String patch, Class<? extends T> type, Consumer<JsonNode> validateMerged) {
        try {
            JsonNode patchNode = patch == null ? null : MAPPER.readTree(patch);
            if (patchNode == null || !patchNode.isObject()) {
                throw new JsonMergeException("invalid input, the patch must be a JSON object", null);
            }
            JsonNode merged = merge(MAPPER.valueToTree(original), patchNode);
            if (validateMerged != null) {
                validateMerged.accept(merged);
            }
            return MAPPER.treeToValue(merged, type);
        } catch (JsonProcessingException e) {
            throw new JsonMergeException("invalid input, could not merge the patch: " + e.getOriginalMessage(), e);
        }
    }

    private static JsonNode merge(JsonNode target, JsonNode patch) {
        if (!patch.isObject()) {
            return patch;
        }
        ObjectNode result = target != null && target.isObject() ? (ObjectNode) target : MAPPER.createObjectNode();
        patch.properties().forEach(member -> {
            if (member.getValue().isNull()) {
                result.remove(member.getKey());
            } else {
                result.set(member.getKey(), merge(result.get(member.getKey()), member.getValue()));
            }
        });
        return result;
    }
}
