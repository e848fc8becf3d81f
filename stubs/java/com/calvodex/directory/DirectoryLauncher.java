// Stand-in for the directory server (LDAP / Active Directory domain controller) that the LDAP import
// and the AD sync talk to: UnboundID's in-memory directory server on 127.0.0.1 with the entries of an
// LDIF file (stubs/directory.ldif) and one bind user.
//   java -cp target/classes:<unboundid-ldapsdk jar> com.calvodex.directory.DirectoryLauncher [port] [ldif]
package com.calvodex.directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class DirectoryLauncher {

    public static final String BASE_DN = "dc=example,dc=com";
    public static final String BIND_DN = "cn=admin,dc=example,dc=com";
    public static final String BIND_PASSWORD = "secret";

    /** Starts the server on the port (0: a free one) with the LDIF's entries. */
    public static InMemoryDirectoryServer start(int port, String ldifFile) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9190, args.length > 1 ? args[1] : "stubs/directory.ldif");
        System.out.println("Directory on ldap://127.0.0.1:" + server.getListenPort() + " base " + BASE_DN + ", bind " + BIND_DN + " / " + BIND_PASSWORD);
        Thread.currentThread().join();
    }
}
