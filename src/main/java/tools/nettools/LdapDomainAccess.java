/*
 * Gives access to a Windows domain. The constructor tries each listed domain controller in order
 * and keeps the first LDAP context whose creation and probe lookup succeed, and it throws
 * IOException if none does. getTrustedDomains searches that kept context.
 * getComputerListFromDomain ignores it and runs an external listing executable with the stored
 * domain, user and password, reading the results back from a temporary file. A failing constructor
 * leaves no object, so both lookups can assume the fields are set. Static helpers convert between
 * two timestamp scales and read the logon domain from the environment.
 */
package tools.nettools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.activedirectory.ComputerDirectoryEntry;
import tools.nettools.activedirectory.DistinguishedName;

/** This class implements several methods for accessing microsoft domains through LDAP API.
 *
 */
public class LdapDomainAccess {

    private static final Logger logger = LoggerFactory.getLogger(LdapDomainAccess.class);

    /**
     * Set only by the constructor loop, on the first controller that answers; getTrustedDomains
     * relies on it being non-null.
     */
    private DirContext ldapContext = null;

    private String domainAsDnsStyleName = null;
    
    /**
     * Kept as given for the external listing process, which receives them as command-line
     * arguments; they are set before any connection attempt.
     */
    private String user;
    private String password;
    private String domain;

    /**
     * Referrals are followed automatically; any exception from creating the context counts in the
     * constructor as a failed controller.
     */
    private DirContext createLdapContext(String dcServerName, String userName, String password) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.REFERRAL, "follow");
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + dcServerName);
    
        return new InitialDirContext( env );
    }

    public LdapDomainAccess(List<String> domainControllerServers, String domainAsDnsStyleName, String userName, String password) throws Exception {
        logger.debug("User name for LDAP authentication: " + userName);
        // For example "corp.example" becomes "DC=corp,DC=example", the root entry used to probe
        // each controller.
        String domainFqdn = convertDnsToFqdn(domainAsDnsStyleName);
        
        user = userName;
        this.password = password;
        domain = domainAsDnsStyleName;
        
        boolean hasConnection = false;
        // Any exception moves on to the next controller, and the break after the try is reached
        // only on success, so later servers are never contacted once one works. An empty list
        // leaves hasConnection false.
        for (String possibleDomainControllerServer : domainControllerServers) {
            try {
        	logger.debug("trying initializing LDAP connection to actual server " + possibleDomainControllerServer + "... ");
                DirContext ldapContext = createLdapContext(possibleDomainControllerServer, userName, password);
                ldapContext.getAttributes(domainFqdn);
                logger.debug("successfully connected to server " + possibleDomainControllerServer);

                this.ldapContext = ldapContext;
                this.domainAsDnsStyleName = domainAsDnsStyleName;
                
                hasConnection = true;
            } catch (Exception e) {
                String errorMessage = "Failed connecting to DC server '" + possibleDomainControllerServer + "', trying the next one.";
                logger.debug(errorMessage);
                continue;
            }
            break;
        }
        
        if (!hasConnection) {
            // The message joins every listed server with commas; for an empty list the quoted part
            // is empty.
            String errorMessage = "Failed connecting to DC server '" + domainControllerServers.stream().collect(Collectors.joining(",")) + "'";
            throw new IOException(errorMessage);
        }
    }

    /**
     * Get computers from domain.
     *
     * @return List of computer directory entries, describing all hosts on the domain.
     * @throws Exception
     */
    public List<ComputerDirectoryEntry> getComputerListFromDomain() throws Exception {
        String LIST_PC_EXE = "listpcfromdomain.exe";
        // Looks for the helper first in the current working directory, then under .\package\
        // relative to it, so the result depends on where the process was started.
        if (!new File(LIST_PC_EXE).exists()) {
            if (new File(".\\package\\" + LIST_PC_EXE).exists()) {
                LIST_PC_EXE = ".\\package\\" + LIST_PC_EXE;
            } else {
                throw new IOException(String.format("File %s is missing", LIST_PC_EXE));
            }
        }
        List<ComputerDirectoryEntry> result = new ArrayList<>();

        logger.debug("starting listpcfromdomain");
        File temp = File.createTempFile("dis", ".tmp");
        // Passing an argument array keeps a password with spaces as one argument; the helper
        // writes its output into the temp file, not to standard output.
        String args[] = {LIST_PC_EXE, domain, user, password, temp.getAbsolutePath()};

        Process child = Runtime.getRuntime().exec(args);
        // A non-zero exit is logged and yields an empty list rather than an exception, so callers
        // cannot tell it apart from a domain with no computers.
        child.waitFor();
        if (child.exitValue() != 0) {
            logger.error("Failed getting  hosts. try execute manually:listpcfromdomain.exe domain user password");
            temp.delete();
            return result;
        }

        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(temp));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF8"))) {
            List<String> strings = new ArrayList<>();
            String line = bufferedReader.readLine();
            while (line != null) {
                logger.debug(line);
                strings.add(line);
                line = bufferedReader.readLine();
            }

            logger.debug("starting parsing");
            for (String str : strings) {
                ComputerDirectoryEntry computerDirectoryEntry = new ComputerDirectoryEntry();
                // Each line must split into exactly three fields, and only the name and
                // distinguished name are used. String.split drops trailing empty fields, so
                // "PC1;CN=PC1,DC=corp;" gives two tokens and is skipped.
                String tokens[] = str.split(";");
                if (tokens.length != 3) {
                    logger.error("Bad token" + str);
                    continue;
                }
                computerDirectoryEntry.name = tokens[0];
                logger.debug("starting parsing DN");
                computerDirectoryEntry.dn = new DistinguishedName(tokens[1]);

                logger.debug("added new computerDirectoryEntry");
                result.add(computerDirectoryEntry);
            }
            logger.debug("before sorting");
            // Relies on the natural ordering of ComputerDirectoryEntry.
            Collections.sort(result);
            logger.debug("before sorting " + result.size());

        } finally {
            // Deletion runs whether or not reading or parsing threw; the logged value is the
            // boolean result of delete().
            if (temp.exists()) {
                logger.debug("TempFile deleted: " + temp.delete());
            }
        }
        return result;
    }

    /**
     * Get a list of trusted domains from CurrentDomainController.
     *
     * @return
     * @throws Exception
     */
    public List<String> getTrustedDomains() throws Exception {
        List<String> result = new ArrayList<>();
        SearchControls searchControls = new SearchControls();
        String attributeFilter[] = {"cn"};
        // At most 10000 entries are requested, and each returns only its cn attribute.
        searchControls.setCountLimit(10000l);
        searchControls.setReturningAttributes(attributeFilter);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String filter = "(objectClass=trustedDomain)";

        NamingEnumeration<SearchResult> results =
                ldapContext.search(convertDnsToFqdn(domainAsDnsStyleName),
                        filter, searchControls);
        try {
            // An exception while iterating is logged and ends the loop, so the caller gets only
            // the domains found before it. This includes the NullPointerException from an entry
            // without cn.
            while (results.hasMore()) {

                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();
                Attribute attr = attrs.get("cn");

                result.add(attr.get().toString());
                logger.info("Found trusted domain: " + attr.get().toString());
            }
        } catch (Exception ex) {
            logger.error("Failed getting next trusted domain.", ex);

        } finally {
            // Closed in finally so the search is released even after a failure.
            results.close();
        }
        return result;
    }

    /**
     * Convert DNS style name to fully qualified domain name.
     *
     * @param dnsInput DNS-style name.
     * @return FullyQualifiedDomainName
     */
    private String convertDnsToFqdn(String dnsInput) {
        // The dot is escaped because replaceAll takes a regular expression, where an unescaped dot
        // would match every character.
        return "DC=" + dnsInput.replaceAll("\\.", ",DC=");
    }

    /**
     * Convert Microsoft-style date-time to Java's one.
     *
     * @param windowsTime
     * @return Java-style date-time.
     */
    public static long converWindowsTimeToUnixTime(long windowsTime) {
        // Integer division drops the part below 10000, so a round trip loses it. For example,
        // convertUnixTimeToWindowsTime(0) is 116444736000000000, and converting that back gives 0.
        long time = windowsTime / 10000;
        // Example: 116444736010000000 / 10000 = 11644473601000, and subtracting diff gives 1000.
        long diff = 11644473600000l;
        return time - diff;
    }

    /**
     * Convert Java-style date-time to Microsoft-style date-time.
     *
     * @param linuxTime
     * @return Microsoft-style date-time.
     */
    public static long convertUnixTimeToWindowsTime(long linuxTime) {
        // Example: 1000 becomes (1000 + 11644473600000) * 10000 = 116444736010000000. The
        // multiplication overflows without error once linuxTime + diff exceeds Long.MAX_VALUE /
        // 10000, which is 922337203685477.
        long diff = 11644473600000l;
        long time = linuxTime + diff;
        return time * 10000;
    }

    /**Get the current logon domain defined in the USERDNSDOMAIN environment variable.
     * If the variable is undefined, then returns null.
     *
     * @return Current logon domain as DNS-style name
     */
    public static String getCurrentLogonDomainAsDnsStyleName() {
        return System.getenv("USERDNSDOMAIN");
    }

    /**
     * Lists computers through a single controller and discards the result.
     */
    public static void main(String args[]) throws Exception {
        List<String> lst = new ArrayList<>();
        lst.add("dc1.example");
        LdapDomainAccess ldapDomainAccess = new LdapDomainAccess(lst, "corp.example","Administrator","<password>");
        ldapDomainAccess.getComputerListFromDomain();

    }
}
