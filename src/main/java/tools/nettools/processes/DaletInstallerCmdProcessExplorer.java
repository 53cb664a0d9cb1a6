/*
 * Finds local process ids by calling an installer command wrapper's process listing and filtering
 * the result with two regular expressions. The constructor only stores the executable path. Each
 * call to getProcessByExecutablePathPattren builds a new wrapper from that path, so no state is
 * shared between calls. A process is kept when its lowercased path or its lowercased command line
 * fully matches the matching pattern.
 */
package tools.nettools.processes;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.CommandRunException;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javas.DaletInstallerCmdResultXmlFormat;
import javas.SingleProcessInformation;

public class DaletInstallerCmdProcessExplorer {

    private String DALET_CMD_INSTALLER_EXE = "";
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DaletInstallerCmdProcessExplorer.class);

    public DaletInstallerCmdProcessExplorer(String DaletInstallerCmdExe) throws IOException {
        this.DALET_CMD_INSTALLER_EXE = DaletInstallerCmdExe;
    }
    public Set<Long> getProcessByExecutablePathPattren(String processPathPattern, String commandLinePattern) throws IOException, InterruptedException {
        logger.debug("Using Dalet installer cmd at location " + DALET_CMD_INSTALLER_EXE );
        DaletInstallerCmdWrapperImpl daletInstallerCmd = new DaletInstallerCmdWrapperImpl(DALET_CMD_INSTALLER_EXE) ;
        // Both patterns are compiled before the command runs, so an invalid expression throws
        // PatternSyntaxException without listing any processes.
        Pattern compiledProcessPathPattern = Pattern.compile(processPathPattern);
		Pattern compiledCommandLinePattern = Pattern.compile(commandLinePattern);

        Set<Long> res = new HashSet<>(0);

        try {
            DaletInstallerCmdResultXmlFormat result = daletInstallerCmd.getLocalProcesses();
            // Only the error code "0" yields results; any other code falls through and returns the
            // empty set.
            if (result.getOpRes().getErrorCode().equalsIgnoreCase("0")) {
                for (SingleProcessInformation currentProcess  : result.getProcRep().getProcesses()) {
                    // The input is lowercased and matches() needs the whole string to match.
                    // Patterns must therefore be lowercase or carry (?i), and must cover the
                    // entire value, as in ".*sname.*" rather than "sname".
                    Matcher commandLineMatcher = compiledCommandLinePattern.matcher(currentProcess.getCommandLine().toLowerCase());
                    Matcher pathMatcher = compiledProcessPathPattern.matcher(currentProcess.getPath().toLowerCase());
                    if (pathMatcher.matches() || commandLineMatcher.matches()){
                        res.add(Long.valueOf(currentProcess.getPid()));
                    }
                }
            }
        }  catch (CommandRunException e1) {
            logger.error("Error while running daletInstallerCmd , Command run exception , error is " +e1 ,e1 );
            return new HashSet<>();
        } catch (XMLparsingException e1) {
            logger.error("Error while running daletInstallerCmd , Parsing exception, error is "+e1,e1);
            return new HashSet<>();
        }

        return res;
    }


    /**
     * Sample run that prints each pid matching the sample patterns.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
		DaletInstallerCmdProcessExplorer w = new DaletInstallerCmdProcessExplorer("DaletInstallerCmd.exe");
		try {
			Set<Long> processByExecutablePathPattren = w.getProcessByExecutablePathPattren("src\\\\(?i)((bin)|(daletp~\\d))",".*sname.*");
			for (Long aLong : processByExecutablePathPattren) {
				System.out.println("aLong = " + aLong);
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
