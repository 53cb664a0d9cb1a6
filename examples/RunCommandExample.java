import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.io.File;

import tools.nettools.guicemodule.NetToolsModule;
import tools.nettools.guicemodule.annotations.LocalHostName;
import tools.nettools.remoteprocessexecutor.wmi.RemoteProcessExecuterIfc;

/**
 * Prints the injected local host name, runs the command given on the command line on 127.0.0.1
 * and prints its output.
 */
public class RunCommandExample {

    public static void main(String[] args) throws Exception {
        // The relative path is resolved against the working directory, so this runs from the
        // folder that holds stubs.
        Injector injector = Guice.createInjector(new NetToolsModule(new File("stubs/bin/DaletInstallerCmd.exe")));
        System.out.println("local host name: " + injector.getInstance(Key.get(String.class, LocalHostName.class)));

        RemoteProcessExecuterIfc executor = injector.getInstance(RemoteProcessExecuterIfc.class);
        boolean succeeded = executor.onHostIP("127.0.0.1").executeCommand(String.join(" ", args)).start();
        System.out.println("succeeded: " + succeeded);
        System.out.print(executor.getOutput());
    }
}
