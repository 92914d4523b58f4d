package org.jalrenor.access.server.service.auth.oidc;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.oidc.OIDCDiscovery;
import org.jalrenor.access.server.service.oidc.OIDCProviderClient;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.utils.NameValidator;
import org.springframework.stereotype.Service;

/**
 * OIDC provider configs and their identity mappings, kept in memory. Names are unique ignoring
 * case: providers among providers, mappings within their provider. Changing or deleting a mapping
 * needs the right to manage the resources of its project (an admin for a global mapping).
 */
@Slf4j
@Service
public class OIDCService {

    public static final String PROVIDER_TYPE_GITHUB = "GitHub";
    public static final String PROVIDER_TYPE_GENERIC = "generic";
    private static final String DEFAULT_PROJECT = "default";

    /**
     * Starting points for a new provider, offered by the UI.
     */
    public static final List<OIDCConfig> OIDC_TEMPLATES = List.of(
            OIDCConfig.builder().name("github").providerType(PROVIDER_TYPE_GITHUB)
                    .issuerUrl("https://token.actions.githubusercontent.com")
                    .description("GitHub Actions workflows").strictConfiguration(true).build(),
            OIDCConfig.builder().name("azure").providerType("Azure")
                    .issuerUrl("https://login.microsoftonline.com/<tenant id>/v2.0")
                    .description("Azure DevOps pipelines and Azure workloads").build(),
            OIDCConfig.builder().name("gitlab").providerType(PROVIDER_TYPE_GENERIC)
                    .issuerUrl("https://gitlab.com")
                    .description("GitLab CI/CD jobs").build(),
            OIDCConfig.builder().name("generic").providerType(PROVIDER_TYPE_GENERIC)
                    .issuerUrl("https://")
                    .description("Any OpenID Connect provider").build());

    private static final Comparator<IdentityMapping> PRIORITY_ORDER = Comparator
            .comparing(IdentityMapping::priority, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(mapping -> mapping.name().toLowerCase(Locale.ROOT));

    private final Map<String, OIDCConfig> configs = new ConcurrentHashMap<>();
    private final Map<String, Map<String, IdentityMapping>> mappings = new ConcurrentHashMap<>();
    private final OIDCProviderClient providerClient;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;

    public OIDCService(OIDCProviderClient providerClient, ProjectAdminAuthenticator projectAdminAuthenticator) {
        this.providerClient = providerClient;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
    }

    /**
     * @throws BadRequestException when the name is not valid
     * @throws ClientErrorException (409) when a provider of that name exists
     */
    public synchronized OIDCConfig createOIDCConfig(OIDCConfig config) {
        NameValidator.validate(config.name()).ifPresent(error -> {
            throw new BadRequestException(error);
        });
        if (configs.containsKey(key(config.name()))) {
            throw new ClientErrorException("OIDC setting " + config.name() + " already exists", Response.Status.CONFLICT);
        }
        configs.put(key(config.name()), config);
        mappings.put(key(config.name()), new ConcurrentHashMap<>());
        log.info("OIDC provider {} created", config.name());
        return config;
    }

    /**
     * Replaces the provider's settings; it keeps its name and its identity mappings.
     *
     * @throws NotFoundException when there is no such provider
     */
    public synchronized OIDCConfig updateOIDCConfig(String name, OIDCConfig config) {
        OIDCConfig existing = requireConfig(name);
        OIDCConfig updated = config.toBuilder().name(existing.name()).build();
        configs.put(key(name), updated);
        return updated;
    }

    public Optional<OIDCConfig> getOIDCConfig(String name) {
        return Optional.ofNullable(name).map(OIDCService::key).map(configs::get);
    }

    public List<OIDCConfig> getAllOIDCConfigurations() {
        return configs.values().stream().sorted(Comparator.comparing(config -> key(config.name()))).toList();
    }

    /**
     * Deletes the provider with its identity mappings.
     *
     * @throws NotFoundException when there is no such provider
     */
    public synchronized void deleteOIDCConfig(String name) {
        requireConfig(name);
        configs.remove(key(name));
        mappings.remove(key(name));
        log.info("OIDC provider {} deleted", name);
    }

    /**
     * The provider's discovery document, read from its issuer.
     *
     * @throws NotFoundException   when there is no such provider
     * @throws BadRequestException when the document cannot be read
     */
    public OIDCDiscovery getOpenIdConfiguration(String name) {
        OIDCConfig config = requireConfig(name);
        try {
            return providerClient.getDiscovery(config);
        } catch (OIDCProviderClient.OIDCProviderException e) {
            throw new BadRequestException("Could not read the discovery document of OIDC provider " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * The number of the provider's identity mappings: all of them for a blank project key, the
     * global ones for "default", the project's otherwise.
     */
    public int countMappings(String providerName, String projectKey) {
        Map<String, IdentityMapping> providerMappings = mappings.getOrDefault(key(providerName), Map.of());
        if (StringUtils.isBlank(projectKey)) {
            return providerMappings.size();
        }
        return (int) providerMappings.values().stream().filter(inProject(projectKey)).count();
    }

    /**
     * @throws NotFoundException       when there is no such provider
     * @throws ClientErrorException (409) when the provider has a mapping of that name
     */
    public synchronized IdentityMapping createIdentityMapping(String providerName, IdentityMapping mapping) {
        Map<String, IdentityMapping> providerMappings = requireMappings(providerName);
        if (providerMappings.containsKey(key(mapping.name()))) {
            throw new ClientErrorException("Identity mapping " + mapping.name() + " already exists", Response.Status.CONFLICT);
        }
        providerMappings.put(key(mapping.name()), mapping);
        return mapping;
    }

    /**
     * Replaces the mapping; it keeps its name.
     *
     * @throws NotFoundException  when there is no such provider or mapping
     * @throws ForbiddenException when the caller may not manage the mapping's project
     */
    public synchronized IdentityMapping updateIdentityMapping(String providerName, String mappingName, IdentityMapping mapping) {
        IdentityMapping existing = getIdentityMappingByName(providerName, mappingName);
        assertCanManage(existing);
        IdentityMapping updated = mapping.toBuilder().name(existing.name()).build();
        assertCanManage(updated);
        requireMappings(providerName).put(key(mappingName), updated);
        return updated;
    }

    /**
     * @throws NotFoundException when there is no such provider or mapping
     */
    public IdentityMapping getIdentityMappingByName(String providerName, String mappingName) {
        return Optional.ofNullable(mappingName).map(name -> requireMappings(providerName).get(key(name)))
                .orElseThrow(() -> new NotFoundException("Identity mapping not found: " + mappingName));
    }

    /**
     * The provider's mappings, in the order they are tried: by priority, then name.
     *
     * @throws NotFoundException when there is no such provider
     */
    public List<IdentityMapping> getAllIdentityMappings(String providerName) {
        return requireMappings(providerName).values().stream().sorted(PRIORITY_ORDER).toList();
    }

    public List<IdentityMapping> getAllGlobalIdentityMappings(String providerName) {
        return getAllIdentityMappings(providerName).stream().filter(OIDCService::isGlobal).toList();
    }

    public List<IdentityMapping> getAllProjectsIdentityMappings(String providerName) {
        return getAllIdentityMappings(providerName).stream().filter(mapping -> !isGlobal(mapping)).toList();
    }

    /**
     * The mappings of the project; the global ones for "default".
     */
    public List<IdentityMapping> getProjectIdentityMappings(String providerName, String projectKey) {
        return getAllIdentityMappings(providerName).stream().filter(inProject(projectKey)).toList();
    }

    /**
     * @throws NotFoundException  when there is no such provider or mapping
     * @throws ForbiddenException when the caller may not manage the mapping's project
     */
    public synchronized void deleteIdentityMapping(String providerName, String mappingName) {
        IdentityMapping existing = getIdentityMappingByName(providerName, mappingName);
        assertCanManage(existing);
        requireMappings(providerName).remove(key(mappingName));
    }

    public static boolean isGlobal(IdentityMapping mapping) {
        return StringUtils.isBlank(mapping.projectKey()) || DEFAULT_PROJECT.equals(mapping.projectKey());
    }

    private static Predicate<IdentityMapping> inProject(String projectKey) {
        return mapping -> DEFAULT_PROJECT.equals(projectKey) ? isGlobal(mapping) : Objects.equals(projectKey, mapping.projectKey());
    }

    private void assertCanManage(IdentityMapping mapping) {
        if (!projectAdminAuthenticator.canAdminOrProjectAdminManageResources(isGlobal(mapping) ? null : mapping.projectKey())) {
            throw new ForbiddenException("Not allowed to manage identity mapping " + mapping.name());
        }
    }

    private OIDCConfig requireConfig(String name) {
        return getOIDCConfig(name).orElseThrow(() -> new NotFoundException("OIDC setting not found: " + name));
    }

    private Map<String, IdentityMapping> requireMappings(String providerName) {
        requireConfig(providerName);
        return mappings.computeIfAbsent(key(providerName), provider -> new ConcurrentHashMap<>());
    }

    private static String key(String name) {
        return StringUtils.trimToEmpty(name).toLowerCase(Locale.ROOT);
    }
}
