/*
 * Contract for ending a named process on another host with given credentials.
 */
package tools.nettools.processes;

import java.io.IOException;

public interface RemoteProcessKillerIfc {
    void killRemoteProcess(String processName, String hostname, String userName, String domainName, String password) throws IOException ;
}
