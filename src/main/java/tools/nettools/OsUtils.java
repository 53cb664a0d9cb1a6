/*
 * Works out whether a machine's operating system is 64-bit or 32-bit. getLocalMachineMemoryType
 * only checks Windows environment variables. getOsMemoryType asks an external installer command
 * wrapper for CPU information, locally or on a remote host with the given credentials, and maps
 * the reported address width onto OsMemoryType. HostDescriptor carries a host name, lowercased so
 * that descriptors built with different letter case compare and hash the same.
 */
package tools.nettools;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl;

import java.util.regex.Pattern;

import javas.DaletInstallerCmdResultXmlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsUtils {

	private static final int GET_OS_TYPE_TIMEOUT = 30000;

	private static final int GET_OS_TYPE_TIMEOUT_SINGLE_MACHINE = 5000;

	private static final String DALET_CMD_INSTALLER_EXE = "DaletInstallerCmd.exe";

	private static final Pattern pattern = Pattern.compile("(.+),(.+)");
	private static final Logger logger = LoggerFactory.getLogger(OsUtils.class);

	/**
	 * UNRECOGNIZED is returned whenever the width is anything but "64" or "32", or the command
	 * reports a failure code.
	 */
	public static enum OsMemoryType {
		X64BIT, X32BIT, UNRECOGNIZED
	}

	public static class HostDescriptor {
		public final String hostName;

		public HostDescriptor(String hostName) {
			// Lowercasing here is what makes equals and hashCode ignore the case of the name
			// given; a null name throws NullPointerException.
			this.hostName = hostName.toLowerCase();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HostDescriptor other = (HostDescriptor) obj;
			if (hostName == null) {
				if (other.hostName != null)
					return false;
			} else if (!hostName.equals(other.hostName))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "HostDescriptor [hostName=" + hostName + "]";
		}

	}

	public static OsMemoryType getLocalMachineMemoryType() {
		// Windows defines ProgramFiles(x86) only on 64-bit systems and ProgramFiles on both; where
		// neither is set, as outside Windows, the result is UNRECOGNIZED.
		if (System.getenv("ProgramFiles(x86)") != null) {
			return OsMemoryType.X64BIT;
		} else if (System.getenv("ProgramFiles") != null) {
			return OsMemoryType.X32BIT;
		} else {
			return OsMemoryType.UNRECOGNIZED;
		}
	}

	/**
	 * Synchronized on the class, so only one query runs at a time across all threads; userName and
	 * password are passed only on the remote path.
	 */
	public static synchronized OsMemoryType getOsMemoryType(HostDescriptor host, String userName, String password)
			throws Exception {
	
		HostIPTools hostIPTools = new HostIPTools();
		logger.debug("Using Dalet installer cmd at location " + DALET_CMD_INSTALLER_EXE);
		DaletInstallerCmdWrapperImpl daletInstallerCmd = new DaletInstallerCmdWrapperImpl(DALET_CMD_INSTALLER_EXE);

		// HostIPTools decides which path is taken; the local path calls the wrapper without
		// credentials.
		if (hostIPTools.isLocalHost(host.hostName)) {
			logger.debug("Checking memory on local host :" + host.hostName);

			DaletInstallerCmdResultXmlFormat localCpuResult = daletInstallerCmd.getLocalCpuResult();
			// The error code is compared as a string. "0" reads the address width, "-4" logs
			// warnings and still reads it, and any other code gives UNRECOGNIZED without touching
			// the CPU info.
			if (localCpuResult.getOpRes().getErrorCode().equalsIgnoreCase("0")) {

				// The width must equal "64" or "32" exactly, ignoring case; a value such as " 64"
				// with a leading space falls through to UNRECOGNIZED.
				if (localCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("64")) {
					return OsMemoryType.X64BIT;
				} else if (localCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("32")) {
					return OsMemoryType.X32BIT;
				} else {
					logger.error(" Unrecognized memory info (" + localCpuResult.getCpuInfo().getAddressWidth()
							+ ") returning UNRECOGNIZED system address width");
					return OsMemoryType.UNRECOGNIZED;
				}

			} else if (localCpuResult.getOpRes().getErrorCode().equalsIgnoreCase("-4")) {
				// Apart from the warnings, this code is handled like "0", so a width found in
				// partial data is still used.
				logger.warn("Could not extract all the details from dalet installer command line , error code is "
						+ localCpuResult.getOpRes().getErrorCode() + " Verbal description is "
						+ localCpuResult.getOpRes().getVerbalDescription());
				logger.warn("I will try to extract partial data anyway");
				if (localCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("64")) {
					return OsMemoryType.X64BIT;
				} else if (localCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("32")) {
					return OsMemoryType.X32BIT;
				} else {
					logger.error(" Unrecognized memory info (" + localCpuResult.getCpuInfo().getAddressWidth()
							+ ") returning UNRECOGNIZED system address width");
					return OsMemoryType.UNRECOGNIZED;
				}
			} else {
				logger.error("Could not check memory type on local host , error code is "
						+ localCpuResult.getOpRes().getErrorCode() + " Verbal description is "
						+ localCpuResult.getOpRes().getVerbalDescription());
				logger.error("WILL DEFAULT THIS HOST (" + host.hostName + ") TO OSMemoryType.UNRECOGNIZED");
				return OsMemoryType.UNRECOGNIZED;
			}

		}

		else {
			logger.debug("Checking memory on non local host :" + host.hostName);
			// The same three-way handling of the error code follows.
			DaletInstallerCmdResultXmlFormat remoteCpuResult = daletInstallerCmd.getRemoteCpuResult(userName, password,
					host.hostName);
			if (remoteCpuResult.getOpRes().getErrorCode().equalsIgnoreCase("0")) {
				if (remoteCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("64")) {
					return OsMemoryType.X64BIT;
				} else if (remoteCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("32")) {
					return OsMemoryType.X32BIT;
				} else {
					logger.error(" Unrecognized memory info (" + remoteCpuResult.getCpuInfo().getAddressWidth()
							+ ") returning UNRECOGNIZED system address width");
					return OsMemoryType.UNRECOGNIZED;

				}

			} else if (remoteCpuResult.getOpRes().getErrorCode().equalsIgnoreCase("-4")) {
				logger.warn("Could not extract all the details from dalet installer command line , error code is "
						+ remoteCpuResult.getOpRes().getErrorCode() + " Verbal description is "
						+ remoteCpuResult.getOpRes().getVerbalDescription());
				logger.warn("I will try to extract partial data anyway");
				
					if (remoteCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("64")) {
						return OsMemoryType.X64BIT;
					} else if (remoteCpuResult.getCpuInfo().getAddressWidth().equalsIgnoreCase("32")) {
						return OsMemoryType.X32BIT;
					} else {
						logger.error(" Unrecognized memory info (" + remoteCpuResult.getCpuInfo().getAddressWidth()
								+ ") returning UNRECOGNIZED system address width");
						return OsMemoryType.UNRECOGNIZED;
					}
			} else {
				// Remote failures also end as UNRECOGNIZED instead of an exception.
				logger.error("Could not check memory type on remote host , error code is "
						+ remoteCpuResult.getOpRes().getErrorCode() + " Verbal description is "
						+ remoteCpuResult.getOpRes().getVerbalDescription());
				logger.error("WILL DEFAULT THIS HOST (" + host.hostName + ") TO OSMemoryType.UNRECOGNIZED");
				return OsMemoryType.UNRECOGNIZED;
			}
		}
	}
	
}
