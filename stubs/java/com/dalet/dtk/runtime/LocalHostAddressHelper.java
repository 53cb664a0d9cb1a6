/*
 * Stand-in for the missing outside library class of the same name: gives this machine's host name
 * as the name under which it publishes itself.
 */
package com.dalet.dtk.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalHostAddressHelper {

    private static final LocalHostAddressHelper INSTANCE = new LocalHostAddressHelper();

    public static LocalHostAddressHelper getInstance() {
        return INSTANCE;
    }

    public String getPublishOrHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
