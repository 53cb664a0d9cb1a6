package tools.nettools.guicemodule;

import com.google.inject.AbstractModule;

import java.io.File;

import tools.nettools.LocalHostNameProvider;
import tools.nettools.guicemodule.annotations.LocalHostName;
import tools.nettools.guicemodule.annotations.PathToDaletInstallerCmd;
import tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc;
import tools.nettools.remoteprocessexecutor.wmi.WmiRemoteProcessExecutorProvider;

/**
 * Binds the library's injection points: the installer command's path, the local host name, and a
 * new single-use command executor for each request.
 */
public class NetToolsModule extends AbstractModule {

    private final File daletInstallerCmdExe;

    public NetToolsModule(File daletInstallerCmdExe) {
        this.daletInstallerCmdExe = daletInstallerCmdExe;
    }

    @Override
    protected void configure() {
        bind(File.class).annotatedWith(PathToDaletInstallerCmd.class).toInstance(daletInstallerCmdExe);
        bind(String.class).annotatedWith(LocalHostName.class).toProvider(LocalHostNameProvider.class);
        bind(RemoteProcessExecuterIfc.class).toProvider(WmiRemoteProcessExecutorProvider.class);
    }
}
