package org.jalrenor.access.server.service.auth;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.CrowdRestClient;
import org.jalrenor.access.server.service.auth.ldap.LdapLoginService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

/**
 * Asks the directory of a user's realm whether it still has the user: the enabled LDAP settings'
 * directories for LDAP, the Crowd server of the enabled integration for Crowd. A realm with no
 * directory to ask (internal, SAML, OAuth, ...) answers from the server's own users. A directory
 * that cannot be reached counts as not having the user.
 */
@Slf4j
@Service
public class ExternalUserService {

    private final LdapLoginService ldapLoginService;
    private final AccessCrowdClientSupplier crowdClientSupplier;
    private final UsersService usersService;

    public ExternalUserService(LdapLoginService ldapLoginService, AccessCrowdClientSupplier crowdClientSupplier, UsersService usersService) {
        this.ldapLoginService = ldapLoginService;
        this.crowdClientSupplier = crowdClientSupplier;
        this.usersService = usersService;
    }

    public boolean exist(Realm realm, String username) {
        if (realm == Realm.LDAP) {
            return ldapLoginService.userExists(username);
        }
        if (realm == Realm.CROWD) {
            return crowdClientSupplier.getClient().map(client -> existsInCrowd(client, username)).orElse(false);
        }
        return usersService.findOptionalUser(username).map(User::getRealm).filter(userRealm -> userRealm == realm).isPresent();
    }

    private static boolean existsInCrowd(CrowdRestClient client, String username) {
        try {
            client.getGroupsOfUser(username);
            return true;
        } catch (CrowdRestClient.CrowdClientException e) {
            if (e.getReason() != CrowdRestClient.Reason.USER_NOT_FOUND) {
                log.warn("The Crowd server could not look up '{}': {}", username, e.getMessage());
            }
            return false;
        }
    }
}
