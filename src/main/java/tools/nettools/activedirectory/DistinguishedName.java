/*
 * Parses an LDAP-style distinguished name into a list of typed RDN entries and gives the result
 * value equality, an ordering and a string form. Only DC, OU and CN types are accepted. The
 * constructor splits on unescaped commas and prepends each entry, so the list is stored
 * root-first. compareTo walks that list from the root, and toString reverses it back into
 * leaf-first text.
 */
package tools.nettools.activedirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

public class DistinguishedName implements Comparable<DistinguishedName> {

    /**
     * The declaration order sets the type ordering used by RdnEntry.compareTo: DC sorts before OU,
     * and OU sorts before CN.
     */
    public enum RdnType {DC, OU, CN};

    public class RdnEntry implements Comparable<RdnEntry> {
        public RdnType rdnType;
        public String value;

        @Override
        public int compareTo(RdnEntry other) {
            // Entries are ordered by type ordinal first and then by value with case-sensitive
            // String.compareTo, so "CN=a" sorts after "OU=z".
            if (rdnType.ordinal() > other.rdnType.ordinal()) {
                return 1;
            } else if (rdnType.ordinal() < other.rdnType.ordinal()) {
                return -1;
            }

            return value.compareTo(other.value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RdnEntry rdnEntry = (RdnEntry) o;
            return rdnType == rdnEntry.rdnType && Objects.equals(value, rdnEntry.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(rdnType, value);
        }
    }

    public List<RdnEntry> RDNs = new ArrayList<RdnEntry>();

    // dnAsString may contain escaped commas which do not mean RDN separation but are part of RDN contents
    public DistinguishedName(String dnAsString) throws Exception {
        // Escaped commas become "*" so the tokenizer does not split on them, and the value is
        // switched back after splitting. For example, "OU=100-101(10A\,11A)" stays one token and
        // keeps its backslash in the stored value.
        dnAsString = dnAsString.replace("\\,", "*");
        StringTokenizer st = new StringTokenizer(dnAsString, ",");

        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            // A token must contain exactly one "=". A token with none, with a second "=", or with
            // an empty value such as "CN=" fails here, because split drops the trailing empty
            // string.
            String[] pair = nextToken.split("=");
            if (pair.length != 2) {
                throw new IllegalArgumentException("dnAsString:" + dnAsString);
            }

            RdnEntry newRdnEntry = new RdnEntry();

            newRdnEntry.value = pair[1].trim().replace("*", "\\,");

            String typeStr = pair[0].trim();
            // The type is compared case-insensitively after trimming and stored as the enum, so
            // toString always prints it in uppercase.
            if (typeStr.equalsIgnoreCase("DC")) {
                newRdnEntry.rdnType = RdnType.DC;
            }
            else if (typeStr.equalsIgnoreCase("OU")) {
                newRdnEntry.rdnType = RdnType.OU;
            }
            else if (typeStr.equalsIgnoreCase("CN")) {
                newRdnEntry.rdnType = RdnType.CN;
            }
            else{
                throw new Exception("error while parsing distinguished name \"" + dnAsString + "\": token \"" + nextToken);
            }

            // Prepending reverses the input order, so the sample in main is stored as DC=example,
            // DC=corp, OU=..., CN=HOST-WS001.
            RDNs.add(0, newRdnEntry);
        }
    }

    @Override
    public int compareTo(DistinguishedName other) {
        // Entries are compared pairwise from the root, and the first pair that differs decides. A
        // name that is a root-side prefix of another sorts first: "DC=corp,DC=example" sorts below
        // "CN=x,DC=corp,DC=example".
        for (int index = 0; index < this.RDNs.size(); index++) {
            if (other.RDNs.size() <= index) {
                return 1;
            }

            RdnEntry thisRdn = RDNs.get(index);
            RdnEntry otherRdn = other.RDNs.get(index);

            int compareVal = thisRdn.compareTo(otherRdn);
            if (compareVal != 0) {
                return compareVal;
            }
        }

        if (other.RDNs.size() > this.RDNs.size()) {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DistinguishedName that = (DistinguishedName) o;
        return Objects.equals(RDNs, that.RDNs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(RDNs);
    }

    @Override
    public String toString()
    {
        String result = "";
        for(RdnEntry rdnEntry : RDNs) {
            String currentStr = rdnEntry.rdnType.toString() + "=" +rdnEntry.value;
            if (result.length() == 0) {
                result = currentStr;
            }
            else{
                // Each later entry is prepended, which undoes the root-first storage. An empty
                // list gives an empty string.
                result = currentStr + "," + result;
            }
        }

        return result;
    }

    public static void main(String[] args) throws Exception {
        DistinguishedName dn = new DistinguishedName("CN=HOST-WS001,OU=100-101(10A\\,11A),DC=corp,DC=example");

        for (RdnEntry rdn : dn.RDNs) {
            System.out.println("--> " + rdn.rdnType + ", " + rdn.value);
        }
    }


}
