/*
 * Supplies the local host name as an injectable string. Each get() asks the shared helper for its
 * publish or host name and falls back to the loopback address when that lookup fails.
 */
package tools.nettools;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.google.inject.Provider;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHostNameProvider implements Provider<String> {

    private static final String DEFAULT_LOCAL_HOST_NAME = "127.0.0.1";

    private static final Logger logger = LoggerFactory.getLogger(LocalHostNameProvider.class);

    @Override
    public String get() {
        String localHostName = null;
        try {
            localHostName = LocalHostAddressHelper.getInstance().getPublishOrHostName();
        } catch (UnknownHostException ex) {
            // With this fallback, an unresolvable host name still yields a usable address string
            // instead of failing the injection.
            localHostName = DEFAULT_LOCAL_HOST_NAME;
            logger.error("Could not get local host name. Setting it to default: " + DEFAULT_LOCAL_HOST_NAME, ex);
        }

        return localHostName;
    }
}
