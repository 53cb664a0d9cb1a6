/*
 * Runs a single command per instance, either locally or on a remote host, using one of three
 * forms: a net use call, a direct wmic call for the OS-bit check, or a helper executable that
 * reads its arguments from a temporary file. Callers configure the target and credentials through
 * the fluent setters and then call start. start validates the state, takes the local path when the
 * host IP is recognised as this machine and the remote path otherwise, and reports success as a
 * zero exit value. Both paths capture stdout and stderr together into an in-memory stream, which
 * getOutput reads once and then caches.
 */
package tools.nettools.remoteprocessexecutor.wmi;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.nettools.HostIPTools;

public class RemoteProcessExecutor implements RemoteProcessExecuterIfc {
	
	private static final Logger logger = LoggerFactory.getLogger(RemoteProcessExecutor.class);
	/**
	 * Resolved once, at class load, from the SystemRoot environment variable.
	 */
	private static final String WMIC = System.getenv("SystemRoot") + "\\system32\\wbem\\wmic.exe";

	/**
	 * The host IP is placed inside quotes after the node switch.
	 */
	private static final String NODE_OPTION_KEY = "/NODE:\"%s\"";
	/**
	 * Both markers must appear in a local command before startOnLocalHost rewrites the password
	 * between them.
	 */
	private static final String PASSWORD_OPTION_KEY = "/password ";
	private static final String DIS_AGENT_INSTALLER_OPTIONS_KEY = "/S /D=";

	
	private HostIPTools hostIPTools;
	private String hostIP;
	private String hostname;
	/**
	 * Empty by default, so validate passes when withCredentials is never called; withCredentials
	 * can set them to null, which validate rejects.
	 */
	private String username = "";
	private String password = "";
	private String workingDirectory;
	private Long timeoutMilliseconds;
	private ByteArrayOutputStream outputStream;
	/**
	 * Holds the text after getOutput closes the stream, so repeated calls return the same value;
	 * cleared whenever a new executor is configured.
	 */
	private String outputValueCache;
	/**
	 * Set by the first start; any later start throws.
	 */
	private boolean isUsed;
	private boolean isCheckOsBitCommand;
	private String currentCmd;
	/**
	 * Only onHostName clears this, so an IP given through onHostIP is never checked by validate.
	 */
	private boolean bWithoutHostIp = true;
	private boolean isConnectToHostCommand = false;
	/**
	 * Set as soon as the temp file exists, so the finally block in startOnRemoteHost can remove it
	 * even if writing its content fails.
	 */
	private Path credentialsFile;
	

	/**
	 * Private, so instances come from the injector, as WmiRemoteProcessExecutorProvider obtains
	 * them.
	 */
	@Inject
	private RemoteProcessExecutor(HostIPTools hostIPTools)  {
		this.hostIPTools = hostIPTools;
		isUsed = false;
		hostIP = null;
		hostname = null;
		workingDirectory = null;
		currentCmd = null;
		timeoutMilliseconds = null;
	}
	
	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#inWorkingDirectory(java.lang.String)
	 */
	@Override
	public RemoteProcessExecuterIfc inWorkingDirectory(String workingDirecotry) {
		this.workingDirectory = workingDirecotry;
		return this;
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#withCredentials(java.lang.String, java.lang.String)
	 */
	@Override
	public RemoteProcessExecuterIfc withCredentials(String user, String password) {
		this.username = user;
		this.password = password;
		return this;
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#executeCommand(java.lang.String)
	 */
	@Override
	public RemoteProcessExecuterIfc executeCommand(String cmd) {
		this.currentCmd = cmd;
		return this;
	}
	
	/**
	 * The helper's only argument is a temp file holding user name, password, host IP and command
	 * on four newline-separated lines. An IO failure becomes an ExecuteException with exit value
	 * -1, which startOnRemoteHost catches like a failed run.
	 */
	private CommandLine buildWmicCommand(String cmd) throws ExecuteException {
		
		CommandLine currentCommand = new CommandLine("C:\\Program Files (x86)\\Examplesoft\\ExamplesoftInstallerSiteAdmin\\bin\\Java\\ExamplesoftInstallerSiteAdmin\\wmic.exe");
		try {
			// the helper executable reads user, password, host and command from this file
			Path tmp = Files.createTempFile("dis", ".txt");
			credentialsFile = tmp;
			String content = String.format("%s\n%s\n%s\n%s", username, password, hostIP, cmd);
			Files.writeString(tmp, content);
			currentCommand.addArgument( tmp.toAbsolutePath().toString() , false);
			return currentCommand;
		} catch (IOException e) {
			logger.error("buildWmicCommand", e);
			throw new ExecuteException("buildWmicCommand", -1, e);
		}

		
	}
	

	
	/**
	 * Node, user and password become wmic switches, followed by the caller's command split into
	 * words. A password ending in a backslash is passed unquoted, since a backslash directly
	 * before a closing quote would escape that quote.
	 */
	private CommandLine buildWmicCpuCommand(String cmd) {
		
		
		CommandLine currentCommand = new CommandLine(WMIC);
		currentCommand.addArgument(String.format(NODE_OPTION_KEY, hostIP), false);
		currentCommand.addArgument(String.format("/USER:\"%s\"", username), false);
		
		if (password.endsWith("\\")) {
			currentCommand.addArgument(String.format("/PASSWORD:%s", password), false);
		} else {
			currentCommand.addArgument(String.format("/PASSWORD:\"%s\"", password), false);
		}
		currentCommand.addArguments(cmd, false);
		return currentCommand;
		
	}

	/**
	 * The caller supplies every word that follows use.
	 */
	private CommandLine buildNetUseCommand(String cmd) {
		
		CommandLine currentCommand = new CommandLine("net");
		currentCommand.addArgument("use");
		currentCommand.addArguments(cmd, false);
		return currentCommand;
		
	}
	
	/**
	 * net use takes precedence over the OS-bit check, and the helper form is the fallback. A
	 * nonzero exit, a timeout kill or a build failure arrives as ExecuteException, and its exit
	 * value is returned rather than thrown, so only other IOExceptions reach start.
	 */
	private long startOnRemoteHost() throws IOException  {
		long errorCodeOrPid = 0L;
		CommandLine currentCommand = null;
		
		DefaultExecutor executor = createAndConfigExecutor();
		
		try {
			
			
			if (isConnectToHostCommand()) {
				currentCommand = buildNetUseCommand(currentCmd);
				// Only the first word is logged, so credentials after the first space stay out of
				// the log.
				final String cmd = currentCmd.split(" ", 2)[0];

				logger.debug("going to execute net use command: {}", cmd);
			} else if (isCheckOsBitCommand) {
				currentCommand = buildWmicCpuCommand(currentCmd);
				
			} else {  // aka wmic 
				currentCommand = buildWmicCommand(currentCmd);
				
				String cmdStr = currentCommand.toString();
				// Everything from the first case-insensitive "password" onward is dropped from the
				// logged text.
				int pwdPosition = cmdStr.toLowerCase().indexOf("password");
				if (pwdPosition == -1) {
					logger.debug("going to execute wmi command: {}", cmdStr);
					
				} else {
					final String cmd = cmdStr.substring(0, pwdPosition);
					logger.debug("going to execute wmi command: {} password ***", cmd);
				} 
				
			}
			errorCodeOrPid = executor.execute(currentCommand);
			// getOutput reads and caches the captured text here and closes the stream; later calls
			// return the cache.
			logger.debug("output process executor is: {}. Error code is: {}", getOutput(), errorCodeOrPid);
		} catch (ExecuteException e) {
			// This is -1 when buildWmicCommand could not write its file.
			errorCodeOrPid = e.getExitValue();
			// currentCommand is still null when building the helper's command failed.
			String cmdString = String.valueOf(currentCommand);
			// Text from the first "pass" onward is cut; a null command prints as "null" and stays
			// whole.
			int index = cmdString.toLowerCase().indexOf("pass");
			if (index > 0) {
				cmdString = cmdString.substring(0, index);
			}
			// For net use, the log entry leaves out the command text entirely.
			if (currentCommand != null && currentCommand.getExecutable().equals("net")) {
				logger.error(String.format("Failed to execute WMIC command net use command  with exit code %d%n%s",
						errorCodeOrPid, getOutput()), e);
			}
			else {
				logger.error(String.format("Failed to execute WMIC command %s with exit code %d%n%s", cmdString,
						errorCodeOrPid, getOutput()), e);
			}
		} finally {
			// Removes the helper's file whether execution returned or threw; it does nothing for
			// the other two command kinds.
			deleteCredentialsFile();
		}

		return errorCodeOrPid;

	}

	/**
	 * The field is nulled even when deletion fails, so nothing retries the delete later.
	 */
	private void deleteCredentialsFile() {
		if (credentialsFile != null) {
			try {
				Files.deleteIfExists(credentialsFile);
			} catch (IOException e) {
				logger.error("deleteCredentialsFile", e);
			}
			credentialsFile = null;
		}
	}

	private boolean isConnectToHostCommand() {
		return this.isConnectToHostCommand;
	}

	@Override
	public void setIsConnectToHostCommand(boolean isConnectToHostCommand) {
		this.isConnectToHostCommand = isConnectToHostCommand;
	}

	private void logCmd(String cmd) {

		String logMessageWithHiddenPassword = hidePasswordFromMessage(cmd);

		if (this.hostname != null) {
			logger.debug("executing on host {}: {}", this.hostname, logMessageWithHiddenPassword);

		} else {
			logger.debug("executing: {}", logMessageWithHiddenPassword);

		}

	}

	/**
	 * Masks the run of class characters after each case-insensitive "password ", stopping at the
	 * first character outside the class, such as a space or a backslash. For example, "x /password
	 * abc /S" logs as "x /password ***** /S".
	 */
	private String hidePasswordFromMessage(String message) {
		final Pattern p = Pattern.compile("password ([a-zA-Z%_(){}$*+-/\"#',;.@!?0-9]+)", Pattern.CASE_INSENSITIVE);
		final Matcher m = p.matcher(message);
		return m.replaceAll("password *****");
	}

	/**
	 * Each run gets a fresh capture stream, so getOutput cannot return an earlier run's text. With
	 * no timeout, no watchdog is attached and execute waits until the process ends.
	 */
	private DefaultExecutor createAndConfigExecutor() {
		DefaultExecutor executor = new DefaultExecutor();
		outputValueCache = null;
		outputStream = new ByteArrayOutputStream();
		executor.setStreamHandler(new PumpStreamHandler(outputStream));
		if (timeoutMilliseconds != null) {
			ExecuteWatchdog watchDog = new ExecuteWatchdog(timeoutMilliseconds);
			executor.setWatchdog(watchDog);
		}
		return executor;
	}

	private void startOnLocalHost() throws IOException {
		outputStream = new ByteArrayOutputStream();
		DefaultExecutor executor = createAndConfigExecutor();
		if (workingDirectory != null) {
			executor.setWorkingDirectory(new File(workingDirectory));
		}
		// quote the installer password and escape its backslashes
		if (currentCmd.contains(PASSWORD_OPTION_KEY) && currentCmd.contains(DIS_AGENT_INSTALLER_OPTIONS_KEY)) {
			currentCmd = currentCmd.substring(0, currentCmd.indexOf(PASSWORD_OPTION_KEY) + PASSWORD_OPTION_KEY.length()) + "\"" +
					currentCmd.substring(currentCmd.indexOf(PASSWORD_OPTION_KEY) + PASSWORD_OPTION_KEY.length(),currentCmd.indexOf(DIS_AGENT_INSTALLER_OPTIONS_KEY.substring(0, DIS_AGENT_INSTALLER_OPTIONS_KEY.length() - 1))).replaceAll("\\\\", "\\\\\\\\")
					+ "\"" + currentCmd.substring(currentCmd.indexOf(DIS_AGENT_INSTALLER_OPTIONS_KEY) - 1);
			// When the installer folder marker is present, everything before it is replaced with
			// \\localhost, turning the path into a UNC path on this machine.
			if(currentCmd.contains("\\EXAMPLESOFT_INSTALLER\\examplesoftInstaller_"))
					currentCmd = "\\\\localhost" + currentCmd.substring(currentCmd.indexOf("\\EXAMPLESOFT_INSTALLER\\examplesoftInstaller_"));
		}
		logCmd(currentCmd);

		CommandLine commandLine;
		// The local OS-bit check still goes through wmic with the node switch but passes no
		// credentials; any other command is parsed whole by CommandLine.parse.
		if (isCheckOsBitCommand) {
			commandLine = buildWmicCpuCommandOnLocal(currentCmd);
		} else {
			commandLine = CommandLine.parse(currentCmd);
		}
		// Unlike the remote path, a nonzero exit here propagates out of start as ExecuteException.
		executor.execute(commandLine);
	}

	private CommandLine buildWmicCpuCommandOnLocal(String currentCmd) {
		CommandLine currentCommand = new CommandLine(WMIC);
		currentCommand.addArgument(String.format(NODE_OPTION_KEY, hostIP), false);
		currentCommand.addArguments(currentCmd, false);
		return currentCommand;

	}


	/**
	 * The instance is marked used before any argument check, so even a call that fails validation
	 * consumes it.
	 */
	private void validate(boolean bWithoutHostIp) {
		if (isUsed) {
			throw new RemoteExecutionRuntimeException(RemoteProcessExecutor.class.getSimpleName() + " can be used only once");
		}
		isUsed = true;
		
		if (!bWithoutHostIp) {
			if (hostIP == null) {
				logger.error("hostIP is null.");
				throw new IllegalArgumentException("hostIP is null.");
			}
			if (!hostIPTools.isValidIP(hostIP)) {
				logger.error("hostIP is not valid.");
				throw new IllegalArgumentException("hostIP is not valid.");
			}
		}
		
		if (username == null) {
			logger.error("username is null.");
			throw new IllegalArgumentException("username is null.");
		}
		if (password == null) {
			logger.error("password is null.");
			throw new IllegalArgumentException("password is null.");
		}
	
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#onHostIP(java.lang.String)
	 */
	@Override
	public RemoteProcessExecuterIfc onHostIP(String hostIP) {
		// Only one target may be set: once either onHostIP or onHostName has run, any further call
		// to either one throws.
		validateHostIpAndHostNameAreNotSet();
		this.hostIP = hostIP;
		return this;
	}

	private void validateHostIpAndHostNameAreNotSet() {
		if (hostname == null && hostIP == null ) {
			return;
		}
		throw new IllegalArgumentException("Can not set hostIP and hostName. Or can not set hostIP twice.");
		
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#start()
	 */
	@Override
	public boolean start() throws IOException  {
		validate(bWithoutHostIp);
		long res = 0;
		// Local execution needs a known IP that isLocalHost accepts. With no IP, the remote path
		// runs, and the helper file then holds "null" on its host line.
		if (hostIP != null && hostIPTools.isLocalHost(hostIP)) {
			startOnLocalHost();
		} else {
			res = startOnRemoteHost();
		}
		// A local run that returns always reports true, since its failures throw instead of
		// setting res.
		return res == 0;
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#getOutput()
	 */
	@Override
	public String getOutput() {
		// Before any run this returns null; after a run, the first call reads and closes the
		// stream, and later calls return the cached text.
		if (outputStream != null) {
			outputValueCache = outputStream.toString();			
		}
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return outputValueCache;
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#onHostName(java.lang.String)
	 */
	@Override
	public RemoteProcessExecuterIfc onHostName(String hostname) {
		validateHostIpAndHostNameAreNotSet();
		this.hostname = hostname;
		// The IP is resolved at once, and clearing the flag makes start reject a null or invalid
		// result.
		this.hostIP = hostIPTools.getHostIP(hostname);
		this.bWithoutHostIp = false;
		return this;
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#setCheckOsBitCommand(boolean)
	 */
	@Override
	public void setCheckOsBitCommand(boolean isCheckOsBitCommand) {
		this.isCheckOsBitCommand = isCheckOsBitCommand;
	}

	/* (non-Javadoc)
	 * @see tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc#withTimeOut(java.lang.Long)
	 */
	@Override
	public RemoteProcessExecuterIfc withTimeOut(Long timeout) {
		// Null disables the watchdog; the value is read when start configures the executor.
		this.timeoutMilliseconds = timeout;
		return this;
	}

}
