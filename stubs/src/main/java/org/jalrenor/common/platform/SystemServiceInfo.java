// Stand-in for the maker's shared library class of the same name (not served by any registry): what a service tells of itself.
package org.jalrenor.common.platform;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A service's id and type, its base URL, and the offset and id of its time zone.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SystemServiceInfo {

    private final String serviceId;
    private final String serviceType;
    private final String baseUrl;
    private final String timeZoneOffset;
    private final String timeZoneId;

    public SystemServiceInfo(String serviceId, String serviceType, String baseUrl, String timeZoneOffset, String timeZoneId) {
        this.serviceId = serviceId;
        this.serviceType = serviceType;
        this.baseUrl = baseUrl;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneId = timeZoneId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
