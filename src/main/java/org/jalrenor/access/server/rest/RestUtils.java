package org.jalrenor.access.server.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.core.CacheControl;

import java.util.function.Consumer;

public final class RestUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RestUtils() {
    }

    /**
     * Answers that must be neither stored nor reused.
     */
    public static CacheControl getCacheControl() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return cacheControl;
    }

    /**
     * Applies a JSON merge patch (RFC 7386) to the original: objects merge member by member, a null
     * removes the member, any other value replaces it.
     *
     * @param validateMerged when not null, checks the merged JSON before it is read as the type
     * @throws IllegalArgumentException when the patch is not a JSON object
     */
    public static <T> T jsonMerge(T original, String patch, Class<? extends T> type, Consumer<JsonNode> validateMerged) {
        try {
            JsonNode patchNode = MAPPER.readTree(patch);
            if (patchNode == null || !patchNode.isObject()) {
                throw new IllegalArgumentException("invalid input, the patch must be a JSON object");
            }
            JsonNode merged = merge(MAPPER.valueToTree(original), patchNode);
            if (validateMerged != null) {
                validateMerged.accept(merged);
            }
            return MAPPER.treeToValue(merged, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("invalid input, could not merge the patch", e);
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
