/*
 * Unchecked exception that start throws when an executor instance is started a second time.
 */
package tools.nettools.remoteprocessexecutor.wmi;

class RemoteExecutionRuntimeException extends RuntimeException {

	RemoteExecutionRuntimeException(String message) {
		super(message);
	}
}
