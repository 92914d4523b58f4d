package org.jalrenor.access.server.service.auth.ldap;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.stereotype.Service;

/**
 * Logs in users of realm LDAP against the directories of the enabled LDAP settings, in their
 * order. At each login the user's email and LDAP groups are taken from the directory: the groups
 * that the group settings of the LDAP setting find for the user and that exist here as LDAP groups.
 */
@Slf4j
@Service
public class LdapLoginService {

    private final LdapSettingService ldapSettingService;
    private final LdapGroupService ldapGroupService;
    private final UsersService usersService;
    private final GroupsService groupsService;

    public LdapLoginService(LdapSettingService ldapSettingService, LdapGroupService ldapGroupService, UsersService usersService,
                            GroupsService groupsService) {
        this.ldapSettingService = ldapSettingService;
        this.ldapGroupService = ldapGroupService;
        this.usersService = usersService;
        this.groupsService = groupsService;
    }

    /**
     * Creates the user, of realm LDAP, when the directory of an enabled setting that creates users
     * accepts the password.
     *
     * @return the user created, else empty
     */
    public Optional<User> createUserOnLogin(String username, String password) {
        for (LdapSetting setting : ldapSettingService.listEnabled()) {
            if (setting.isAutoCreateUser() && authenticate(setting, username, password).isPresent()) {
                User user = usersService.createAnonymous(UserSpec.builder().username(username).realm(Realm.LDAP).build(), false);
                log.info("Created LDAP user '{}' on login through '{}'", username, setting.getKey());
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    /**
     * Whether the directory of an enabled setting accepts the user's password; when it does, the
     * user's email and LDAP groups are updated from it.
     */
    public boolean authenticate(User user, String password) {
        for (LdapSetting setting : ldapSettingService.listEnabled()) {
            Optional<DirContextOperations> entry = authenticate(setting, user.getUsername(), password);
            if (entry.isPresent()) {
                update(user, setting, entry.get());
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the directory of an enabled setting has the user; a directory that cannot be reached
     * counts as not having it.
     */
    public boolean userExists(String username) {
        for (LdapSetting setting : ldapSettingService.listEnabled()) {
            try {
                if (ldapSettingService.directory(setting).findUser(username).isPresent()) {
                    return true;
                }
            } catch (NamingException | BadRequestException e) {
                log.warn("LDAP setting '{}' could not look up '{}': {}", setting.getKey(), username, e.getMessage());
            }
        }
        return false;
    }

    /**
     * The user's entry when the setting's directory accepts the password; empty also when the
     * directory cannot be reached.
     */
    private Optional<DirContextOperations> authenticate(LdapSetting setting, String username, String password) {
        try {
            return ldapSettingService.directory(setting).authenticate(username, password);
        } catch (NamingException | BadRequestException e) {
            log.warn("LDAP setting '{}' could not authenticate '{}': {}", setting.getKey(), username, e.getMessage());
            return Optional.empty();
        }
    }

    private void update(User user, LdapSetting setting, DirContextOperations entry) {
        String email = StringUtils.isBlank(setting.getEmailAttribute()) ? null : entry.getStringAttribute(setting.getEmailAttribute());
        Set<String> groups;
        try {
            groups = userGroups(user, ldapGroupService.findGroupNamesOfUser(setting, ldapSettingService.directory(setting), user.getUsername()));
        } catch (NamingException e) {
            log.warn("LDAP groups of '{}' could not be read through '{}': {}", user.getUsername(), setting.getKey(), e.getMessage());
            groups = user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
        }
        User current = usersService.findByUsername(user.getUsername());
        usersService.save(current.toBuilder().email(email == null ? current.getEmail() : email)
                .groups(groups.stream().map(UserGroup::new).collect(Collectors.toSet())).build());
    }

    /**
     * The user's groups other than LDAP groups, and the LDAP groups of these names.
     */
    private Set<String> userGroups(User user, List<String> ldapGroupNames) {
        Set<String> groups = new HashSet<>();
        List<String> current = user.getGroups().stream().map(UserGroup::getName).toList();
        Set<String> ldapGroups = groupsService.findByNames(current, false).stream().filter(group -> group.getRealm() == Realm.LDAP)
                .map(Group::getName).collect(Collectors.toSet());
        current.stream().filter(name -> !ldapGroups.contains(name)).forEach(groups::add);
        groupsService.findByNames(ldapGroupNames, false).stream().filter(group -> group.getRealm() == Realm.LDAP)
                .map(Group::getName).forEach(groups::add);
        return groups;
    }
}
