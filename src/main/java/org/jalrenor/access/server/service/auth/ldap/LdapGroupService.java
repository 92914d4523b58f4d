/*
 * Keeps LDAP group settings in a concurrent map keyed by name and uses them to mirror directory
 * groups into local groups. searchGroups resolves the referenced LDAP setting and asks findGroups
 * to query its directory by the setting's strategy. toGroups turns the entries into LdapGroup
 * values, and statusOf compares each one with the local group of the same name. importLdapGroups
 * and refresh then create or update local groups through GroupsService, storing realm attributes
 * that record the LDAP name, strategy and DN. A null strategy is treated as STATIC throughout.
 */
package org.jalrenor.access.server.service.auth.ldap;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.naming.ldap.LdapName;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupStatus;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.common.ClockUtils;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Service;

/**
 * The LDAP group settings, kept in memory by name, and the groups they find in the directory of
 * their LDAP setting. Imported groups are groups of realm LDAP here. A blank attribute or filter of
 * a setting takes the value of its strategy ({@link LdapGroupPopulatorStrategies#getDefaults()}).
 */
@Slf4j
@Service
public class LdapGroupService {

    private final Map<String, LdapGroupsSetting> settings = new ConcurrentHashMap<>();
    private final LdapSettingService ldapSettingService;
    private final GroupsService groupsService;

    public LdapGroupService(LdapSettingService ldapSettingService, GroupsService groupsService) {
        this.ldapSettingService = ldapSettingService;
        this.groupsService = groupsService;
    }

    public List<LdapGroupsSetting> list() {
        // ConcurrentHashMap has no iteration order, so the list is sorted by name on each call;
        // findGroupNamesOfUser relies on this order.
        return settings.values().stream().sorted(Comparator.comparing(LdapGroupsSetting::getName)).toList();
    }

    public Optional<LdapGroupsSetting> get(String name) {
        // ConcurrentHashMap.get throws on a null key, hence the guard.
        return Optional.ofNullable(name == null ? null : settings.get(name));
    }

    /**
     * @throws ClientErrorException 409 when a setting of the name exists
     */
    public void create(LdapGroupsSetting ldapGroupsSetting) {
        if (StringUtils.isBlank(ldapGroupsSetting.getName())) {
            throw new BadRequestException("LDAP group setting name is required");
        }
        // putIfAbsent checks and inserts atomically, so when two creates race for one name,
        // exactly one of them gets the conflict.
        if (settings.putIfAbsent(ldapGroupsSetting.getName(), ldapGroupsSetting) != null) {
            throw new ClientErrorException("LDAP group setting '" + ldapGroupsSetting.getName() + "' already exists", Response.Status.CONFLICT);
        }
    }

    /**
     * @throws NotFoundException when there is no setting of the name
     */
    public void replace(LdapGroupsSetting ldapGroupsSetting) {
        // replace swaps only an existing entry and returns null otherwise. The null name is
        // checked first because the map rejects null keys.
        if (ldapGroupsSetting.getName() == null || settings.replace(ldapGroupsSetting.getName(), ldapGroupsSetting) == null) {
            throw new NotFoundException("Ldap group not found. name: " + ldapGroupsSetting.getName());
        }
    }

    /**
     * @throws NotFoundException when there is no setting of the name
     */
    public void delete(String name) {
        if (name == null || settings.remove(name) == null) {
            throw new NotFoundException("Ldap group not found. name: " + name);
        }
    }

    /**
     * The groups that the setting finds: those of the user when a username is given (none for a
     * user the directory does not know), else all under its base DN that match its filter.
     *
     * @throws BadRequestException when the setting's LDAP setting does not exist
     */
    public List<LdapGroup> searchGroups(String username, LdapGroupsSetting ldapGroupsSetting) {
        if (ldapGroupsSetting == null) {
            throw new BadRequestException("LDAP group setting is required");
        }
        LdapSetting ldapSetting = ldapSettingService.get(ldapGroupsSetting.getLdapSettingKey())
                .orElseThrow(() -> new BadRequestException("LDAP setting '" + ldapGroupsSetting.getLdapSettingKey() + "' not found"));
        // Each group gets a status: NEW when no local group has the name, IN_SYNC when the trimmed
        // descriptions match, and UPDATE_NEEDED otherwise, whatever the local group's realm.
        return findGroups(ldapSettingService.directory(ldapSetting), username, ldapGroupsSetting).stream()
                .map(group -> group.toBuilder().requiredUpdate(statusOf(group)).build())
                .toList();
    }

    /**
     * @throws BadRequestException for an unknown strategy
     */
    public LdapGroupMappingStrategy getLdapGroupMappingStrategy(String strategy) {
        try {
            // The name is trimmed and upper-cased, so " dynamic" selects DYNAMIC. Null becomes "",
            // which valueOf rejects.
            return LdapGroupPopulatorStrategies.valueOf(StringUtils.trimToEmpty(strategy).toUpperCase()).getDefaults();
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Unknown LDAP group strategy: " + strategy);
        }
    }

    /**
     * Creates the groups here, of realm LDAP; an LDAP group that exists here is updated.
     *
     * @throws ClientErrorException 409 when a group of another realm has the name
     */
    public void importLdapGroups(List<LdapGroup> ldapGroups, LdapGroupPopulatorStrategies strategy) {
        ldapGroups.forEach(ldapGroup -> {
            if (ldapGroup == null || StringUtils.isBlank(ldapGroup.getGroupName())) {
                throw new BadRequestException("LDAP group name is required");
            }
            // Only a local group of realm LDAP is updated; a same-name group of another realm
            // falls through to create. A failure part-way leaves the earlier groups already
            // imported or updated.
            Optional<Group> existing = findGroup(ldapGroup.getGroupName()).filter(group -> group.getRealm() == Realm.LDAP);
            if (existing.isPresent()) {
                update(existing.get(), ldapGroup, strategy);
            } else {
                create(ldapGroup, strategy);
            }
        });
    }

    /**
     * Reads the groups of the setting again (of the user, when given): updates the LDAP groups here
     * whose description changed, and creates those missing here, as the operation says.
     *
     * @return the number of groups updated or created
     * @throws NotFoundException when there is no setting of the name
     */
    public int refresh(String username, String name, LdapGroupOperation operation) {
        LdapGroupsSetting ldapGroupsSetting = get(name).orElseThrow(() -> new NotFoundException("Ldap group not found. name: " + name));
        int count = 0;
        for (LdapGroup ldapGroup : searchGroups(username, ldapGroupsSetting)) {
            Optional<Group> existing = findGroup(ldapGroup.getGroupName());
            // Creates a group missing here when the operation imports. Updates a group when it is
            // present, of realm LDAP, the operation updates, and its description changed. Groups
            // of other realms and groups already in sync are skipped and not counted.
            if (existing.isEmpty() && operation.imports()) {
                create(ldapGroup, ldapGroupsSetting.getStrategy());
                count++;
            } else if (existing.isPresent() && existing.get().getRealm() == Realm.LDAP && operation.updates()
                    && ldapGroup.getRequiredUpdate() == LdapGroupStatus.UPDATE_NEEDED) {
                update(existing.get(), ldapGroup, ldapGroupsSetting.getStrategy());
                count++;
            }
        }
        return count;
    }

    /**
     * The names of the user's groups, by every group setting of the LDAP setting.
     */
    List<String> findGroupNamesOfUser(LdapSetting ldapSetting, LdapDirectory directory, String username) {
        // Only group settings whose LDAP setting key matches are used. Names are deduplicated,
        // keeping the first occurrence in setting-name order.
        return list().stream()
                .filter(ldapGroupsSetting -> Objects.equals(ldapSetting.getKey(), ldapGroupsSetting.getLdapSettingKey()))
                .flatMap(ldapGroupsSetting -> findGroups(directory, username, ldapGroupsSetting).stream())
                .map(LdapGroup::getGroupName)
                .distinct()
                .toList();
    }

    private List<LdapGroup> findGroups(LdapDirectory directory, String username, LdapGroupsSetting setting) {
        LdapGroupPopulatorStrategies strategy = Objects.requireNonNullElse(setting.getStrategy(), LdapGroupPopulatorStrategies.STATIC);
        LdapGroupMappingStrategy defaults = strategy.getDefaults();
        String filter = StringUtils.defaultIfBlank(setting.getFilter(), defaults.getFilter());
        // Without a username, the setting returns every entry under its group base DN that matches
        // its filter.
        if (StringUtils.isBlank(username)) {
            return toGroups(directory.search(setting.getGroupBaseDn(), filter, setting.isSubTree()).stream(), setting);
        }
        Optional<DirContextOperations> user = directory.findUser(username);
        // A user the directory does not know gives no groups rather than an error.
        if (user.isEmpty()) {
            return List.of();
        }
        String userDn = user.get().getNameInNamespace();
        String member = StringUtils.defaultIfBlank(setting.getGroupMemberAttribute(), defaults.getGroupKeyMember());
        LdapName groupBase = LdapUtils.newLdapName(StringUtils.trimToEmpty(setting.getGroupBaseDn()));
        return switch (strategy) {
            // STATIC matches groups whose member attribute holds the user's full DN or the bare
            // username, both filter-escaped. Filter "objectClass=groupOfNames", member "member"
            // and user "uid=u1,dc=ex" give
            // "(&(objectClass=groupOfNames)(|(member=uid=u1,dc=ex)(member=u1)))".
            case STATIC -> toGroups(directory.search(setting.getGroupBaseDn(), "(&" + enclosed(filter) + "(|(" + member + "="
                    + LdapEncoder.filterEncode(userDn) + ")(" + member + "=" + LdapEncoder.filterEncode(username) + ")))", setting.isSubTree()).stream(), setting);
            // DYNAMIC reads group DNs from the member attribute of the user's own entry. It keeps
            // those under the group base and looks each one up, dropping DNs outside the URL's
            // base or absent from the directory.
            case DYNAMIC -> toGroups(Stream.ofNullable(directory.attributeValues(userDn, member)).flatMap(Stream::of)
                    .filter(groupDn -> directory.relative(groupDn).startsWith(groupBase))
                    .map(directory::lookup).flatMap(Optional::stream), setting);
            // HIERARCHICAL treats ancestors of the user's entry as groups. LdapName index 0 is the
            // rightmost RDN, so getPrefix(size) yields ancestors. The range excludes the group
            // base itself and the user entry. With group base "ou=groups" (size 1) and user
            // "uid=u1,cn=dev,ou=groups" (size 3), only size 2 is tried: "cn=dev,ou=groups". Its
            // most specific RDN has type "cn", so it is kept when the name attribute is "cn".
            case HIERARCHICAL -> {
                LdapName relative = directory.relative(userDn);
                String nameAttribute = StringUtils.defaultIfBlank(setting.getGroupNameAttribute(), defaults.getGroupNameAttribute());
                yield toGroups(IntStream.range(groupBase.size() + 1, relative.size()).mapToObj(size -> (LdapName) relative.getPrefix(size))
                        .filter(ancestor -> ancestor.startsWith(groupBase) && ancestor.getRdn(ancestor.size() - 1).getType().equalsIgnoreCase(nameAttribute))
                        .map(ancestor -> directory.lookup(LdapUtils.prepend(ancestor, directory.base()).toString())).flatMap(Optional::stream), setting);
            }
        };
    }

    /**
     * Wraps a bare filter such as "objectClass=group" in parentheses so it can sit inside
     * "(&...)".
     */
    private static String enclosed(String filter) {
        return filter.startsWith("(") ? filter : "(" + filter + ")";
    }

    private List<LdapGroup> toGroups(Stream<DirContextOperations> entries, LdapGroupsSetting setting) {
        LdapGroupMappingStrategy defaults = Objects.requireNonNullElse(setting.getStrategy(), LdapGroupPopulatorStrategies.STATIC).getDefaults();
        String nameAttribute = StringUtils.defaultIfBlank(setting.getGroupNameAttribute(), defaults.getGroupNameAttribute());
        String descriptionAttribute = StringUtils.defaultIfBlank(setting.getDescriptionAttribute(), defaults.getDescription());
        // Entries without a non-blank name attribute are dropped; the description may be null.
        return entries.filter(entry -> StringUtils.isNotBlank(entry.getStringAttribute(nameAttribute)))
                .map(entry -> LdapGroup.builder().groupName(entry.getStringAttribute(nameAttribute))
                        .description(entry.getStringAttribute(descriptionAttribute)).groupDn(entry.getNameInNamespace()).build())
                .toList();
    }

    private LdapGroupStatus statusOf(LdapGroup ldapGroup) {
        return findGroup(ldapGroup.getGroupName())
                .map(group -> Objects.equals(StringUtils.trimToNull(group.getDescription()), StringUtils.trimToNull(ldapGroup.getDescription()))
                        ? LdapGroupStatus.IN_SYNC : LdapGroupStatus.UPDATE_NEEDED)
                .orElse(LdapGroupStatus.NEW);
    }

    private Optional<Group> findGroup(String name) {
        // Takes the first match only.
        return groupsService.findByNames(List.of(name), false).stream().findFirst();
    }

    private void create(LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        // The group is created without users.
        groupsService.createGroupWithUsers(GroupSpec.builder().name(ldapGroup.getGroupName()).description(ldapGroup.getDescription())
                .realm(Realm.LDAP).realmAttributes(realmAttributes(ldapGroup, strategy)).build(), null);
        log.info("Imported LDAP group '{}'", ldapGroup.getGroupName());
    }

    private void update(Group group, LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        // Copies the local group, replacing its description and realm attributes and stamping the
        // current epoch milliseconds as modified.
        groupsService.save(group.toBuilder().description(ldapGroup.getDescription()).realmAttributes(realmAttributes(ldapGroup, strategy))
                .modified(ClockUtils.epochMillis()).build());
        log.info("Updated LDAP group '{}'", ldapGroup.getGroupName());
    }

    private static String realmAttributes(LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        // Group "dev" with a null strategy and null DN gives
        // "ldapGroupName=dev;groupsStrategy=static;groupDn=".
        return "ldapGroupName=" + ldapGroup.getGroupName() + ";groupsStrategy="
                + Objects.requireNonNullElse(strategy, LdapGroupPopulatorStrategies.STATIC).name().toLowerCase()
                + ";groupDn=" + StringUtils.defaultString(ldapGroup.getGroupDn());
    }
}
