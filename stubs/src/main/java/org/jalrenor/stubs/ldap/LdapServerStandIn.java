// Stand-in for an LDAP directory (an outside host, reached by the LDAP settings, LDAP group
// settings and the login of LDAP users): UnboundID's in-memory directory server on the loopback
// address, loaded from an LDIF file (by default stubs/ldap/sample.ldif: the users alice and bob and
// the groups developers and readers under dc=example,dc=com).
package org.jalrenor.stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * An LDAP directory on {@code ldap://127.0.0.1:<port>/dc=example,dc=com}, with the manager
 * {@code cn=manager,dc=example,dc=com} / {@code manager-password}; anonymous reads are allowed. The
 * schema is not checked, so entries may carry any attribute (e.g. memberOf).
 * <p>
 * Start, from the project's folder, after {@code mvn package}:
 * {@code java -cp target/access-server-1.0.0-SNAPSHOT.jar -Dloader.main=org.jalrenor.stubs.ldap.LdapServerStandIn
 * org.springframework.boot.loader.launch.PropertiesLauncher [port [ldif]]} (defaults 10389, {@code stubs/ldap/sample.ldif}).
 */
public class LdapServerStandIn {

    public static final String BASE_DN = "dc=example,dc=com";
    public static final String MANAGER_DN = "cn=manager," + BASE_DN;
    public static final String MANAGER_PASSWORD = "manager-password";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String ldif = args.length > 1 ? args[1] : "stubs/ldap/sample.ldif";
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.addAdditionalBindCredentials(MANAGER_DN, MANAGER_PASSWORD);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        int entries = server.importFromLDIF(true, ldif);
        server.startListening();
        System.out.println("LDAP stand-in: ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE_DN + " with " + entries
                + " entries from " + ldif + "; manager " + MANAGER_DN + " / " + MANAGER_PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.shutDown(true)));
        Thread.currentThread().join();
    }
}
