package org.jalrenor.access.server.service.auth.ldap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.query.SearchScope;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.support.LdapUtils;

/**
 * The directory of one LDAP setting, reached as its manager (anonymously without a manager DN).
 * Names are relative to the base DN of the setting's URL; {@link DirContextOperations#getNameInNamespace()}
 * gives an entry's full DN. The spring-ldap exceptions of a failed call are thrown as they are.
 */
final class LdapDirectory {

    private static final ContextMapper<DirContextOperations> ENTRY = DirContextOperations.class::cast;

    private final LdapSetting setting;
    private final LdapContextSource source;
    private final LdapTemplate template;
    private final LdapName base;

    /**
     * @param managerPassword the manager's password in clear
     * @throws BadRequestException when the setting has no ldap:// or ldaps:// URL
     */
    LdapDirectory(LdapSetting setting, String managerPassword) {
        String url = StringUtils.trimToEmpty(setting.getLdapUrl());
        if (!StringUtils.startsWithAny(url.toLowerCase(), "ldap://", "ldaps://")) {
            throw new BadRequestException("The LDAP URL must start with ldap:// or ldaps://");
        }
        int path = url.indexOf('/', url.indexOf("//") + 2);
        this.setting = setting;
        this.base = LdapUtils.newLdapName(path < 0 ? "" : URLDecoder.decode(url.substring(path + 1), StandardCharsets.UTF_8));
        source = new LdapContextSource();
        source.setUrl(path < 0 ? url : url.substring(0, path));
        source.setBase(base.toString());
        LdapSearchPattern search = setting.getSearch();
        if (search != null && StringUtils.isNotBlank(search.getManagerDn())) {
            source.setUserDn(search.getManagerDn());
            source.setPassword(StringUtils.defaultString(managerPassword));
        } else {
            source.setAnonymousReadOnly(true);
        }
        source.setBaseEnvironmentProperties(Map.of("com.sun.jndi.ldap.connect.timeout", "5000", "com.sun.jndi.ldap.read.timeout", "15000"));
        source.afterPropertiesSet();
        template = new LdapTemplate(source);
        template.setIgnorePartialResultException(true);
    }

    /**
     * Binds as the manager, or anonymously.
     */
    void bindManager() {
        LdapUtils.closeContext(source.getReadOnlyContext());
    }

    /**
     * The user's entry: at the DN of the setting's pattern, else the first that the setting's
     * search finds.
     */
    Optional<DirContextOperations> findUser(String username) {
        if (StringUtils.isNotBlank(setting.getUserDnPattern())) {
            try {
                return Optional.of(template.lookupContext(patternDn(username)));
            } catch (NameNotFoundException e) {
                // not there: the search may still find the user
            }
        }
        LdapSearchPattern search = setting.getSearch();
        if (search == null || StringUtils.isBlank(search.getSearchFilter())) {
            return Optional.empty();
        }
        String filter = search.getSearchFilter().replace("{0}", LdapEncoder.filterEncode(username));
        return search(search.getSearchBase(), filter, search.isSearchSubTree()).stream().findFirst();
    }

    /**
     * The user's entry when the directory accepts the password. With a DN pattern the user binds
     * directly, so the entry is then read as the user; otherwise the user is found first.
     */
    Optional<DirContextOperations> authenticate(String username, String password) {
        if (StringUtils.isBlank(username) || StringUtils.isEmpty(password)) {
            return Optional.empty();
        }
        if (StringUtils.isNotBlank(setting.getUserDnPattern())) {
            Optional<DirContextOperations> user = bind(LdapUtils.prepend(patternDn(username), base).toString(), password, true);
            if (user.isPresent()) {
                return user;
            }
        }
        LdapSearchPattern search = setting.getSearch();
        if (search == null || StringUtils.isBlank(search.getSearchFilter())) {
            return Optional.empty();
        }
        return findUser(username).flatMap(user -> bind(user.getNameInNamespace(), password, false).map(bound -> user));
    }

    /**
     * The entries under the base (relative to the URL's base DN) that match the filter.
     */
    List<DirContextOperations> search(String searchBase, String filter, boolean subTree) {
        return template.search(LdapQueryBuilder.query().base(StringUtils.trimToEmpty(searchBase))
                .searchScope(subTree ? SearchScope.SUBTREE : SearchScope.ONELEVEL)
                .filter(new HardcodedFilter(StringUtils.defaultIfBlank(filter, "(objectClass=*)"))), ENTRY);
    }

    /**
     * The entry of a full DN, when it is under the URL's base DN and exists.
     */
    Optional<DirContextOperations> lookup(String fullDn) {
        LdapName name = LdapUtils.newLdapName(fullDn);
        if (!name.startsWith(base)) {
            return Optional.empty();
        }
        try {
            return Optional.of(template.lookupContext(LdapUtils.removeFirst(name, base)));
        } catch (NameNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * The values of the attribute (also an operational one) of the entry of a full DN; null when
     * it has none.
     */
    String[] attributeValues(String fullDn, String attribute) {
        try {
            return template.lookup(relative(fullDn), new String[]{attribute},
                    (ContextMapper<String[]>) entry -> ((DirContextOperations) entry).getStringAttributes(attribute));
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The base DN of the setting's URL.
     */
    LdapName base() {
        return base;
    }

    /**
     * A DN relative to the URL's base DN, from a full one.
     */
    LdapName relative(String fullDn) {
        LdapName name = LdapUtils.newLdapName(fullDn);
        return name.startsWith(base) ? LdapUtils.removeFirst(name, base) : name;
    }

    private LdapName patternDn(String username) {
        return LdapUtils.newLdapName(setting.getUserDnPattern().replace("{0}", LdapEncoder.nameEncode(username)));
    }

    private Optional<DirContextOperations> bind(String fullDn, String password, boolean readEntry) {
        DirContext context = null;
        try {
            context = source.getContext(fullDn, password);
            if (!readEntry) {
                return Optional.of(new DirContextAdapter());
            }
            LdapName relative = relative(fullDn);
            return Optional.of(new DirContextAdapter(context.getAttributes(relative), relative, base));
        } catch (AuthenticationException e) {
            return Optional.empty();
        } catch (javax.naming.NamingException e) {
            throw LdapUtils.convertLdapException(e);
        } finally {
            LdapUtils.closeContext(context);
        }
    }
}
