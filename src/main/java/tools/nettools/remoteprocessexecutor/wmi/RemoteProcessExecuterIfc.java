/*
 * Fluent contract for running one command on a target host: setters pick the target, credentials,
 * directory, timeout and command kind, then start runs it and getOutput returns the captured text.
 */
package tools.nettools.remoteprocessexecutor.wmi;

import java.io.IOException;

public interface RemoteProcessExecuterIfc {
	
	public RemoteProcessExecuterIfc onHostIP(String hostIP);
	public RemoteProcessExecuterIfc executeCommand(String cmd);
	public RemoteProcessExecuterIfc onHostName(String hostname);
	public RemoteProcessExecuterIfc inWorkingDirectory(String workingDirecotry);
	public RemoteProcessExecuterIfc withCredentials(String userName, String password);
	void  setIsConnectToHostCommand(boolean isConnectToHostCommand);
	void  setCheckOsBitCommand(boolean isCheckOsBitCommand);
	RemoteProcessExecuterIfc withTimeOut(Long timeout);
	boolean start() throws IOException, IllegalArgumentException ;
	String getOutput();

}
