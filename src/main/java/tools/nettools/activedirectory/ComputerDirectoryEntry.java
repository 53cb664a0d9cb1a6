package tools.nettools.activedirectory;

/**
 * A computer of a domain: its name and its distinguished name. Entries order by their DNs, so a
 * sorted list comes root-first, grouped by OU.
 */
public class ComputerDirectoryEntry implements Comparable<ComputerDirectoryEntry> {

    public String name;
    public DistinguishedName dn;

    @Override
    public int compareTo(ComputerDirectoryEntry other) {
        return dn.compareTo(other.dn);
    }
}
