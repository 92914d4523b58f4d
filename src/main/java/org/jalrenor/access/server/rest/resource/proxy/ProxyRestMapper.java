/*
 * Converts between ProxySetting entities and the public and UI REST models, and is shared by both
 * proxy resources. The two toEntity overloads copy the same fields and normalise the services
 * string. The outbound methods copy every entity field back and set the final constructor argument
 * to true. The list variants map each element in order.
 */
package org.jalrenor.access.server.rest.resource.proxy;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.rest.proxy.ProxyBasicInfoRestModel;
import org.jalrenor.access.rest.proxy.ProxyRestModel;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.rest.resource.ui.proxy.UiProxyRestModel;
import org.jalrenor.access.server.service.proxy.ProxyServicesConstants;
import org.springframework.stereotype.Component;

@Component
public class ProxyRestMapper {

    /**
     * A null model yields an entity built from builder defaults rather than null; the resources
     * reject null bodies before calling this.
     */
    public ProxySetting toEntity(ProxyRestModel restModel) {
        if (restModel == null) {
            return ProxySetting.builder().build();
        }
        return ProxySetting.builder()
                .key(restModel.key())
                .host(restModel.host())
                .port(restModel.port())
                .username(restModel.username())
                .password(restModel.password())
                .ntHost(restModel.ntHost())
                .domain(restModel.domain())
                .platformDefault(restModel.platformDefault())
                .redirectedToHosts(restModel.redirectedToHosts())
                .services(formatServiceTypes(restModel.services()))
                .build();
    }

    /**
     * Same field copy as the public overload; the model's shouldUpdateRemotes value is not read.
     */
    public ProxySetting toEntity(UiProxyRestModel restModel) {
        if (restModel == null) {
            return ProxySetting.builder().build();
        }
        return ProxySetting.builder()
                .key(restModel.key())
                .host(restModel.host())
                .port(restModel.port())
                .username(restModel.username())
                .password(restModel.password())
                .ntHost(restModel.ntHost())
                .domain(restModel.domain())
                .platformDefault(restModel.platformDefault())
                .redirectedToHosts(restModel.redirectedToHosts())
                .services(formatServiceTypes(restModel.services()))
                .build();
    }

    /**
     * The entity's password is included in the response model, and the last argument is true
     * regardless of the entity's state.
     */
    public ProxyRestModel toRestModel(ProxySetting entity) {
        return new ProxyRestModel(
                entity.getKey(),
                entity.getHost(),
                entity.getPort(),
                entity.getUsername(),
                entity.getPassword(),
                entity.getNtHost(),
                entity.getDomain(),
                entity.isPlatformDefault(),
                entity.getRedirectedToHosts(),
                entity.getServices(),
                true);
    }

    public List<ProxyRestModel> toRestModels(List<ProxySetting> proxies) {
        return proxies.stream()
                .map(this::toRestModel)
                .toList();
    }

    /**
     * Reduced view for non-admin callers: only the key and platform-default flag of each proxy.
     */
    public List<ProxyBasicInfoRestModel> toBasicInfos(List<ProxySetting> proxies) {
        return proxies.stream()
                .map(proxy -> new ProxyBasicInfoRestModel(proxy.getKey(), proxy.isPlatformDefault()))
                .toList();
    }

    /**
     * Sets shouldUpdateRemotes to true on every UI model produced.
     */
    public UiProxyRestModel toUiRestModel(ProxySetting entity) {
        return new UiProxyRestModel(
                entity.getKey(),
                entity.getHost(),
                entity.getPort(),
                entity.getUsername(),
                entity.getPassword(),
                entity.getNtHost(),
                entity.getDomain(),
                entity.isPlatformDefault(),
                entity.getRedirectedToHosts(),
                entity.getServices(),
                true);
    }

    public List<UiProxyRestModel> toUiRestModels(List<ProxySetting> proxies) {
        return proxies.stream()
                .map(this::toUiRestModel)
                .toList();
    }

    /**
     * Null or blank input returns null. Otherwise the string is split on commas, each part is
     * trimmed, blank parts are dropped and repeats are removed keeping the first occurrence, then
     * each remaining part is validated. For example, " A, B ,,A" becomes "A,B" when A and B are
     * allowed. Input made only of commas, such as ",,", is not blank but leaves no parts, so it
     * returns an empty string.
     */
    private String formatServiceTypes(String services) {
        if (StringUtils.isBlank(services)) {
            return null;
        }

        return Arrays.stream(StringUtils.defaultString(services).split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .map(this::validateServiceType)
                .collect(Collectors.joining(","));
    }

    /**
     * The first invalid type in the stream throws and aborts the whole conversion, so no partial
     * services string is ever returned.
     */
    private String validateServiceType(String serviceType) {
        if (!ProxyServicesConstants.ALLOWED_SERVICE_TYPE.contains(serviceType)) {
            throw new IllegalArgumentException("Service type '" + serviceType + "' is not valid. Allowed types are: "
                    + ProxyServicesConstants.ALLOWED_SERVICE_TYPE);
        }
        return serviceType;
    }
}
