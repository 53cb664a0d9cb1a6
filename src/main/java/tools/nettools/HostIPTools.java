package tools.nettools;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostIPTools {

	private static final Logger logger = LoggerFactory.getLogger(HostIPTools.class);

	/** Check if the host ip, is local host ip or not.
	 * @param hostIPOrName host IP or host name to check if this is the local ip.
     * @return true if hostIP is local host IP.
     */
    public boolean isLocalHost(String hostIPOrName)
    {
    	if (hostIPOrName == null) {
    		throw new IllegalArgumentException("hostIP is null!");
    	}
    	
    	// Only this exact literal is short-circuited; "localhost" or "::1" go through name
    	// resolution below.
    	if ("127.0.0.1".equals(hostIPOrName)) {
    		return true;
    	}
    	
    	try {
    		// Both sides are reduced to canonical names and compared ignoring case. If either
    		// lookup fails, the result is false.
    		String localHostCanonicalName = InetAddress.getLocalHost().getCanonicalHostName();
    		String checkingHostCanonicalName = InetAddress.getByName(hostIPOrName).getCanonicalHostName();
			return localHostCanonicalName.equalsIgnoreCase(checkingHostCanonicalName);
		} catch (UnknownHostException e) {
			logger.error("Could not get local host IP: {}", e.getMessage(), e);
		}
    	
    	return false;
    }

    /**
     * @param hostIPOrName Could be either a machine name, or a textual
     *                     representation of its IP address.
     * @return the IP address string in textual presentation.
     */
    public String getHostIP(String hostIPOrName) {
		String hostIP;
		try {
		    hostIP = InetAddress.getByName(hostIPOrName).getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn(e.getMessage());
		    // An unresolvable input is returned unchanged, so the result is not always an IP
		    // address.
		    hostIP = hostIPOrName;
		}
		return hostIP;
    }

    /**
     * Test if string is IP or not
     * @param hostIP
     * @return
     */
    public boolean isValidIP(String hostIP) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts with an empty last
        // one and is rejected. hostIP must not be null.
        String[] parts = hostIP.trim().split("\\.", -1);
        if (parts.length != 4) return false;

        boolean ans = true;
        for (int i = 0; i < parts.length && ans; i++) {
        	ans = isDecimalInRange(parts[i]);
        }
        
        return ans;

    }

    /**
     * parseInt also accepts a sign or leading zeros, so "+1" and "007" count as in range.
     */
    private boolean isDecimalInRange(String number) {
        try {
            Integer i = Integer.parseInt(number);
            if (i < 0 || i > 255) return false;
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Convert IPv6 string to internet hostName,
     * in case if the ipv6 is wrapper of ipv4 address then it will be converted
     * to internal host name w/o wrapping. In ipv6 world, ipv4 address is extracted
     * by simple prefix:<br/>
     * <pre>
     * workstation1.example/0:0:0:0:0:0:203.0.113.14
     * </pre>
     * where last 4 bytes defines this ipv4 address.
     * This method use {@link Inet6Address} to do this.   
     * @param addrV6AsString
     * @return canonical host name or if it ipv4 address
     * that returned without prefix  
     * @throws UnknownHostException if IP address is of illegal length, or 
     * if it can not be resolved   
     */
    public static String convertIPv6AddrToHostName(String addrV6AsString) throws UnknownHostException {
        // The input must resolve to an IPv6 address; otherwise the cast throws ClassCastException.
        Inet6Address inet6addr = (Inet6Address) Inet6Address.getByName(addrV6AsString);
        String hostName = inet6addr.getCanonicalHostName();

        // A canonical name containing ':' means reverse lookup only gave back the textual address,
        // which is returned as it is unless the address wraps an IPv4 address.
        if (hostName.contains(":") == false || !inet6addr.isIPv4CompatibleAddress()) // a host name, or no IPv4 address inside
            return hostName;
        
        byte[] v6AddrBytes = inet6addr.getAddress();        
        byte[] v4AddrBytes = new byte[4];
        v4AddrBytes[0] = v6AddrBytes[12];
        v4AddrBytes[1] = v6AddrBytes[13];
        v4AddrBytes[2] = v6AddrBytes[14];
        v4AddrBytes[3] = v6AddrBytes[15];
        InetAddress inet4addr = InetAddress.getByAddress(v4AddrBytes); 
        
        return inet4addr.getCanonicalHostName();
    }
}
