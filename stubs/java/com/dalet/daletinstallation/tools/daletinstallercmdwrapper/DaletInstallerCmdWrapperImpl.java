/*
 * Stand-in for the missing outside installer command wrapper. It runs the installer command exe as
 * given (a bare name is found through PATH) and parses the XML on its standard output.
 *
 * Queries, one a run:
 *   EXE -LocalCpu                           this machine's CPU information
 *   EXE -RemoteCpu USER PASSWORD HOST       the CPU information of HOST
 *   EXE -LocalProcesses                     this machine's processes
 *
 * Answer, with each part present only where the query gives it:
 *   <Result>
 *     <OpRes errorCode="0" verbalDescription="..."/>
 *     <CpuInfo addressWidth="64"/>
 *     <ProcRep>
 *       <Process pid="1" path="/sbin/init" commandLine="/sbin/init splash"/>
 *     </ProcRep>
 *   </Result>
 */
package com.dalet.daletinstallation.tools.daletinstallercmdwrapper;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.CommandRunException;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import javas.DaletInstallerCmdResultXmlFormat;
import javas.DaletInstallerCmdResultXmlFormat.CpuInfo;
import javas.DaletInstallerCmdResultXmlFormat.OpRes;
import javas.DaletInstallerCmdResultXmlFormat.ProcRep;
import javas.SingleProcessInformation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DaletInstallerCmdWrapperImpl {

    private final String exe;

    public DaletInstallerCmdWrapperImpl(String exe) {
        this.exe = exe;
    }

    public DaletInstallerCmdResultXmlFormat getLocalCpuResult() throws CommandRunException, XMLparsingException {
        return parse(run("-LocalCpu"));
    }

    public DaletInstallerCmdResultXmlFormat getRemoteCpuResult(String user, String password, String host)
            throws CommandRunException, XMLparsingException {
        return parse(run("-RemoteCpu", user, password, host));
    }

    public DaletInstallerCmdResultXmlFormat getLocalProcesses() throws CommandRunException, XMLparsingException {
        return parse(run("-LocalProcesses"));
    }

    private byte[] run(String... args) throws CommandRunException {
        List<String> cmd = new ArrayList<>();
        cmd.add(exe);
        cmd.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            byte[] output = process.getInputStream().readAllBytes();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new CommandRunException(exe + " " + args[0] + " exited with code " + exitCode, null);
            }
            return output;
        } catch (IOException e) {
            throw new CommandRunException("could not run " + exe, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandRunException("interrupted while running " + exe, e);
        }
    }

    private DaletInstallerCmdResultXmlFormat parse(byte[] xml) throws XMLparsingException {
        Element root;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml));
            root = document.getDocumentElement();
        } catch (Exception e) {
            throw new XMLparsingException("output is not XML", e);
        }
        Element opRes = child(root, "OpRes");
        if (!"Result".equals(root.getTagName()) || opRes == null) {
            throw new XMLparsingException("output is not an installer command result", null);
        }
        Element cpuInfo = child(root, "CpuInfo");
        Element procRep = child(root, "ProcRep");
        List<SingleProcessInformation> processes = new ArrayList<>();
        if (procRep != null) {
            NodeList nodes = procRep.getElementsByTagName("Process");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element process = (Element) nodes.item(i);
                processes.add(new SingleProcessInformation(process.getAttribute("pid"), process.getAttribute("path"),
                        process.getAttribute("commandLine")));
            }
        }
        return new DaletInstallerCmdResultXmlFormat(
                new OpRes(opRes.getAttribute("errorCode"), opRes.getAttribute("verbalDescription")),
                cpuInfo == null ? null : new CpuInfo(cpuInfo.getAttribute("addressWidth")),
                procRep == null ? null : new ProcRep(processes));
    }

    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }
}
