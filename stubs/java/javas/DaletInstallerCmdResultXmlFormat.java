/*
 * Stand-in for the missing outside installer command result types: the parsed result of one query,
 * with the operation's outcome, the CPU information and the process report (each part empty when the
 * query did not give it).
 */
package javas;

import java.util.List;

public class DaletInstallerCmdResultXmlFormat {

    private final OpRes opRes;
    private final CpuInfo cpuInfo;
    private final ProcRep procRep;

    public DaletInstallerCmdResultXmlFormat(OpRes opRes, CpuInfo cpuInfo, ProcRep procRep) {
        this.opRes = opRes;
        this.cpuInfo = cpuInfo;
        this.procRep = procRep;
    }

    public OpRes getOpRes() {
        return opRes;
    }

    public CpuInfo getCpuInfo() {
        return cpuInfo;
    }

    public ProcRep getProcRep() {
        return procRep;
    }

    public static class OpRes {
        private final String errorCode;
        private final String verbalDescription;

        public OpRes(String errorCode, String verbalDescription) {
            this.errorCode = errorCode;
            this.verbalDescription = verbalDescription;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getVerbalDescription() {
            return verbalDescription;
        }
    }

    public static class CpuInfo {
        private final String addressWidth;

        public CpuInfo(String addressWidth) {
            this.addressWidth = addressWidth;
        }

        public String getAddressWidth() {
            return addressWidth;
        }
    }

    public static class ProcRep {
        private final List<SingleProcessInformation> processes;

        public ProcRep(List<SingleProcessInformation> processes) {
            this.processes = processes;
        }

        public List<SingleProcessInformation> getProcesses() {
            return processes;
        }
    }
}
