/*
 * Resolves host names to fully qualified canonical names, reads the local machine's DNS suffix,
 * and fetches A records through the JNDI DNS provider. Canonical lookups all go through
 * callNsLookup. On Linux it asks InetAddress directly; elsewhere it runs nslookup in a Windows
 * shell, parses the text with parseOutput, and falls back to InetAddress if that fails. Two caches
 * sit in front of it: IP_CACHE keeps results for ten seconds and is used only when the caller
 * wants no exception, and the static cache map keeps every successful nslookup result for the life
 * of the process. The error flag chooses between throwing UnknownHostException and returning a
 * fallback value.
 */
package tools.nettools;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NslookupUtil {
	private static final Logger logger = LoggerFactory.getLogger(NslookupUtil.class);
	/**
	 * Holds nslookup results keyed by the requested name; entries are only added, never removed or
	 * expired, and only non-empty names are stored.
	 */
	private static final ConcurrentHashMap<String,String>  cache=new ConcurrentHashMap<String,String>();
	
	/**
	 * Bounded to 10000 entries, each dropped ten seconds after it is written. The loader passes
	 * error=false, so a failed lookup loads a fallback value instead of failing: an empty string
	 * on Linux, or the input name elsewhere.
	 */
	private static LoadingCache<String, String> IP_CACHE = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(10, TimeUnit.SECONDS).
			build(
					new CacheLoader<String, String>() {
						@Override
						public String load(String key) throws Exception {
							return nsLookupHostCanonicalNamePrivate(key,false);
						}
					});
	
	private NslookupUtil(){
	}
	
	/**
	 * Returns the DNS suffix of the local machine. This is done by taking the
	 * canonical host name and removing all parts except for the DNS suffix,
	 * i.e. the first dot and anything left of it. The returned string does not
	 * start with a dot.
	 * 
	 * @throws Exception
	 *             if for some reason the DNS suffix could not be extracted.
	 */
	public static String getDnsSuffixOfLocalMachine() throws Exception {
		try {
			String canonicalHostName = InetAddress.getLocalHost()
					.getCanonicalHostName();
			// For example, "pc1.corp.example" gives "corp.example"; a name without a dot skips the
			// return and reaches the exception below.
			int index = canonicalHostName.indexOf('.');
			if (index != -1) {
				return canonicalHostName.substring(index + 1);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		throw new Exception("Could not get DNS suffix of local machine.");
	}
	
	public static List<String> resolveNameToIpAddresses(String nameToResolve,String dnsSuffix) throws NamingException {
		java.util.Hashtable<String, String> env = new  java.util.Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		env.put("java.naming.provider.url", "dns:///"+dnsSuffix);

			DirContext ictx = new InitialDirContext(env);
			try {
			Attributes attrs = ictx.getAttributes(nameToResolve, new String[] { "A" });
			List<String> result=new ArrayList<String>();
			// Only the A attribute is requested above, so the set holds it alone, or nothing for a
			// name without A records; each of its values, one per address, is added as a string.
			for (NamingEnumeration<? extends Attribute> attributes = attrs.getAll(); attributes.hasMore();) {
				for (NamingEnumeration<?> enumeration = attributes.next().getAll(); enumeration.hasMore();) {
					result.add(enumeration.next().toString());
				}
			}
			return result;
			} finally {
				ictx.close();
			}
	}
	
	public static List<String> findAllDcServersOfDomain(String domainNameAsDnsStyle) throws NamingException{
		// An empty suffix makes the given domain name resolve as it stands, so the result is the
		// A-record addresses of the domain name itself.
		return resolveNameToIpAddresses(domainNameAsDnsStyle, "");
	}
	
	public static  String  getCanonicalName(final String hostName) throws UnknownHostException  {
		return nsLookupHostCanonicalName(hostName,false);
	}

	public static String nsLookupHostCanonicalName(String hostName,boolean error) throws UnknownHostException {
		// With error set, the ten-second cache is skipped, so a failure can surface as
		// UnknownHostException instead of a cached fallback.
		if (error){
			return nsLookupHostCanonicalNamePrivate(hostName,error);
		}
		try {
			return  IP_CACHE.get(hostName);
		} catch (ExecutionException e) {
			logger.error("IP_CACHE",e);
		}
		return hostName;
	}

	public static String nsLookupHostCanonicalNamePrivate(String hostName,boolean error) throws UnknownHostException {
		return callNsLookup(hostName, error,false);
	}

	private static String callNsLookup(String hostName, boolean error, boolean failsIfNslookupFailed) throws UnknownHostException {
		// On Linux no process is run and the static map is never consulted; a failed lookup throws
		// when error is set and otherwise returns an empty string.
		if (SystemUtils.IS_OS_LINUX){
			try {
			     return 	InetAddress.getByName(hostName).getCanonicalHostName();
			} 
			catch (UnknownHostException ex) {
				logger.error(ex.getMessage(), ex);
				if (error)
					throw new UnknownHostException(hostName);
				else
					return "";
			}
		}
	try {
		String	fqdn = cache.getOrDefault(hostName, "");
		if (!fqdn.isEmpty()){
			return fqdn;
		}
		String out=runNsLookup(hostName);
		fqdn = parseOutput(out);
		logger.debug("fqdn:"+fqdn);
		// An empty parse result becomes an IOException so that it takes the same fallback path as
		// a failed process run.
		if (fqdn.isEmpty()) {
			logger.debug(out);
			throw new IOException("Can not get canonical name from nslookup");
		}
		 
		cache.put(hostName, fqdn);
		return fqdn;

		} catch (IOException e) {
			try{
				// When the caller wants nslookup alone, this throw is caught by the handler just
				// below, which then applies the error flag instead of consulting InetAddress.
				if (failsIfNslookupFailed){
					throw new UnknownHostException(hostName);
				}
				return InetAddress.getByName(hostName).getCanonicalHostName();
			} 
			catch (UnknownHostException ex) {
				logger.error(e.getMessage(), e);
				// Without error set, the caller gets the requested name back unchanged, so this
				// path never yields null or an empty string.
				if (error)
					throw new UnknownHostException(hostName);
				else
					return hostName;
		
			}
		}
	}

	/**
	 * Parses the output of {@code nslookup} to get the canonicalized host name.
	 * 
	 * @param output
	 *            the output from running {@code nslookup}.
	 * @return The canonicalized name for the host name in question or the empty
	 *         string if no name could be retrieved.
	 * @throws UnknownHostException
	 *             if the output has fewer than four non-empty lines.
	 */
	public static String parseOutput(String output) throws IOException {
		String[] lines = output.split("\n");
		int count=0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line == null) {
				continue;
			}
			line = line.replace("\r", "").trim();
			if (line.isEmpty()){
				continue;
			}
			++count;
		}
		// Output with fewer than four non-empty lines is treated as having no answer and is
		// reported as UnknownHostException.
		if (count < 4){
			throw new  UnknownHostException("HostNotFound");
		}
		// index follows i, but the break skips the loop's increment, so index stops at the first
		// "key: value" line whose value is non-empty, normally the server line.
		int index = 0;
		for (int i = 0; i < lines.length; i++,++index) {
			String line = lines[i];
			if (line == null) {
				continue;
			}
			String[] pair = line.split(":");
			if (pair.length != 2) {
				continue;
			}
			String value = pair[1].replace("\r", "").trim();
			if (value.isEmpty()){
				continue;
			}
			break;
		}
		index+=2;
		for (int i = index; i < lines.length; i++) {
			String line = lines[i];
			if (line == null) {
				continue;
			}
			// A line with more than one colon splits into more than two parts and is skipped.
			String[] pair = line.split(":");
			if (pair.length != 2) {
				continue;
			}
			String value = pair[1].trim();
			if (!value.isEmpty()) {
				return value;
			}
		}
		return "";
	}

	/**
	 * The name is checked before anything runs because it is pasted into the shell command string;
	 * everything nslookup prints is returned as one string.
	 */
	private static String runNsLookup(String hostName) throws IOException{
		// only plain host names and addresses are handed to the shell
		if (!hostName.matches("[A-Za-z0-9._:-]*")) {
			throw new IOException("Invalid host name: " + hostName);
		}
		ByteArrayOutputStream  outputStream = new ByteArrayOutputStream();
        DefaultExecutor executor = new DefaultExecutor();
        // The single stream receives both standard output and standard error of the process.
        PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
        executor.setStreamHandler( streamHandler );
		// The watchdog kills nslookup once it has run for 5000 ms.
		ExecuteWatchdog executeWatchdog=new ExecuteWatchdog(5000);
        CommandLine cmd = new CommandLine("cmd");
        cmd.addArgument("/C", false);
        // Quoting is turned off so that cmd receives "nslookup name" as a single argument after
        // /C.
        cmd.addArgument(String.format("nslookup %s", hostName), false);
        executor.setWatchdog(executeWatchdog);
        // execute blocks until the process ends and throws ExecuteException, an IOException, for a
        // non-zero exit value; callNsLookup treats that as a failed lookup.
        executor.execute( cmd );
        return outputStream.toString();
	}
	
	public static void main(String[] args) throws IOException{
		String sample=
				"Server:  ns-primary.intranet.example\n"+
				"Address:  203.0.113.34\n"+
				"\n"+
				"*** ns-primary.intranet.example can't find workstation.intranet.example.intranet.example: Non-existent domain";
		// The sample has only three non-empty lines, so parseOutput throws UnknownHostException
		// here instead of printing a name.
		String ret=parseOutput(sample);
		System.out.println(ret);
	}

	public static String getCanonicalNameOrException(String hostName) throws UnknownHostException {
		// Uses the same path with error set, so IP_CACHE is bypassed and failures throw.
		return nsLookupHostCanonicalName(hostName,true);
	}

	public static String nsLookupHostCanonicalNameOnly(String hostName) throws UnknownHostException {
		// Uses nslookup only: an empty or failed result throws UnknownHostException instead of
		// falling back to InetAddress, although Linux still uses InetAddress.
		return callNsLookup(hostName, true,true);
	}
}
