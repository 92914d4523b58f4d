package org.jalrenor.access.common;

import lombok.Value;

/**
 * A service's id, formatted {@code <type>@<instance id>}; either part may be {@code *} in an
 * audience.
 */
@Value
public class ServiceId {
    String serviceType;
    String instanceId;

    /**
     * @throws IllegalArgumentException when the name is not {@code <type>@<instance id>}
     */
    public static ServiceId fromFormattedName(String formattedName) {
        String[] parts = formattedName.split("@", -1);
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            throw new IllegalArgumentException("Invalid service id: " + formattedName);
        }
        return new ServiceId(parts[0], parts[1]);
    }

    /**
     * As {@link #fromFormattedName}: reads a path or query parameter.
     */
    public static ServiceId valueOf(String formattedName) {
        return fromFormattedName(formattedName);
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    /**
     * The formatted name, as headers and messages show the id.
     */
    @Override
    public String toString() {
        return getFormattedName();
    }

    /**
     * Whether this (possibly wildcard) id names the given service.
     */
    public boolean matches(ServiceId serviceId) {
        return ("*".equals(serviceType) || serviceType.equals(serviceId.serviceType))
                && ("*".equals(instanceId) || instanceId.equals(serviceId.instanceId));
    }
}
