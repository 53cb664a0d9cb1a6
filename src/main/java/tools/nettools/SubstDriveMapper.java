package tools.nettools;

import com.dalet.processrunner.DefaultEventListener;
import com.dalet.processrunner.ProcessRunner;
import com.dalet.processrunner.outputmessages.LineOutputMessage;
import com.dalet.processrunner.outputmessages.OutputMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create mapping between drive letter and physical directory.
 */
public class SubstDriveMapper {
    private static final Logger logger = LoggerFactory.getLogger(SubstDriveMapper.class);

    private SubstLinesProcessor substLinesProcessor = new SubstLinesProcessor();

    /**
     * Splits a path into its drive letter and the remainder, e.g. v:\file.doc gives "v" and
     * "\file.doc".
     */
    Pattern pathPattern = Pattern.compile("(.):(.*)");

    /**
     * Set only after the subst command succeeds, so a failed run is retried on the next call.
     */
    boolean computedDrives = false;

    private void computeDrivesIfNeeded() {
        if (!computedDrives) {
            ProcessRunner processRunner = new ProcessRunner();
            List<String> cmd = Arrays.asList("subst");
            try {
                // Runs subst with no arguments, which lists the current mappings, and feeds each
                // output line to substLinesProcessor.
                processRunner.executeCmd(ProcessRunner.DEFAULT_OUTPUT_MASSAGE_ANALYZER, cmd, substLinesProcessor);
                computedDrives = true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convert drive letter to physical directory prefix, e.g. v to c:\\ws\\v03.
     *
     * @param drive drive letter, e.g. v
     * @return physical directory of the drive, or the drive itself if it is not substituted
     */
    public String virtualDriveToPath(String drive) {
        computeDrivesIfNeeded();

        if (drive.length() < 1) {
            throw new IllegalArgumentException("No drive specified");
        }

        // Only the first character is used, so "v:" and "v" both look up "v".
        drive = drive.substring(0, 1);

        String ans;
        // subst prints its letters in upper case, so the letter is looked up in upper case.
        if (substLinesProcessor.getDrivesMap().containsKey(drive.toUpperCase())) {
            ans = substLinesProcessor.getDrivesMap().get(drive.toUpperCase());
        } else {
            // A drive that is not substituted maps to itself with a colon, e.g. "c" gives "c:".
            ans = drive + ":";
        }
        return ans;
    }

    /**
     * Convert virtualPath to physical path, e.g. v:\\file.doc to c:\\ws\\v03\\file.doc.
     *
     * @param path path on a possibly substituted drive
     * @return physical path
     */
    public String virtualPathToPath(String path) {
        computeDrivesIfNeeded();

        // Forward slashes are converted first so that mixed-separator input produces a
        // Windows-style result.
        path = path.replace('/', '\\');

        Matcher matcher = pathPattern.matcher(path);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Path does not match pattern (" + pathPattern + "):" + path);
        }
        String drivePhysicalPath = virtualDriveToPath(matcher.group(1));
        // The mapped prefix is joined directly with the remainder, which still starts with a
        // backslash when one was given.
        return drivePhysicalPath + matcher.group(2);
    }

    /**
     * Process output of subst command.
     */
    private static class SubstLinesProcessor extends DefaultEventListener {
        private Map<String, String> drivesMap = new HashMap<>();

        /**
         * Matches subst lines such as "V:\: => C:\ws\v03", keeping the first letter and the text
         * after the arrow.
         */
        Pattern substLinePattern = Pattern.compile("(.):.* => (.*)");

        public void onOutputMessage(OutputMessage message) throws Exception {
            String s = ((LineOutputMessage) message).getLine();

            if (s == null) {
                return;
            }

            Matcher matcher = substLinePattern.matcher(s);
            if (matcher.matches()) {
                String drive = matcher.group(1);
                String path = matcher.group(2);
                // A repeated drive letter overwrites the earlier mapping.
                drivesMap.put(drive, path);
            }
        }

        public Map<String, String> getDrivesMap() {
            return drivesMap;
        }
    }
}
