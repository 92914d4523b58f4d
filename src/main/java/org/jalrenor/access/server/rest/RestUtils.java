package org.jalrenor.access.server.rest;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.core.CacheControl;

import java.util.function.Consumer;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.common.JsonMergeException;
import org.jalrenor.common.JsonUtils;

public final class RestUtils {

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
            return JsonUtils.jsonMerge(original, patch, type, validateMerged);
        } catch (JsonMergeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @throws BadRequestException when the page size is not positive
     */
    public static void assertValidLimit(int limit) {
        if (limit <= 0) {
            throw new BadRequestException("Invalid input, limit must be a positive number");
        }
    }
}
