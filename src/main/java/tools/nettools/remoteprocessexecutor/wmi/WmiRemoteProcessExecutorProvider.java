package tools.nettools.remoteprocessexecutor.wmi;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

/**
 * Guice provider that asks the injector for a RemoteProcessExecutor on every get call; each
 * executor can run only one command.
 */
public class WmiRemoteProcessExecutorProvider implements Provider<RemoteProcessExecuterIfc> {

	Injector injector;

	@Inject
	private WmiRemoteProcessExecutorProvider(Injector injector) {
		this.injector = injector;
	}

	@Override
	public RemoteProcessExecuterIfc get() {
		return injector.getInstance(RemoteProcessExecutor.class);
	}

}
