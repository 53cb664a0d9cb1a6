package tools.nettools.processes.internal;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects process IDs from tasklist-style text, one match per line, since "." does not match line
 * breaks. Duplicate IDs collapse in the returned set.
 */
public class TaskListOutputParser {

	// Image Name                     PID Session Name        Session#    Mem Usage
	// =========================
	// ================ ========
	// System Idle Process              0 Services                0          8 K
	// System                           4 Services                0  2,960,404 K
	// Registry                        96 Services                0147,820 K
	// smss.exe                       556 Services                0      1,224 K
	// csrss.exe                      852 Services                0      5,412 K
	private static final Pattern  byNamePattern = Pattern.compile(".*? (\\d+) .*");
	
	//Image Name                     PID Services
	//========================= =========== ================================================
	//svchost.exe                    824 DcomLaunch, PlugPlay, Power
	//svchost.exe                    896 RpcEptMapper, RpcSs
	//System                           4 N/A
	//Registry                        96 N/A
	//smss.exe                       556 N/A
	private static final Pattern byDllPattern = Pattern.compile(".* (\\d+) .*");
	
	/**
	 * Header and separator lines have no space-bounded number, so they are skipped. A PID too
	 * large for long makes Long.parseLong throw NumberFormatException.
	 */
	public Set<Long>  getProcessesIdsByDll(String output) {
		Set<Long> res = new HashSet<>();
		
		Matcher matcher = byDllPattern.matcher(output);
		while (matcher.find()) {
			String pidStr=matcher.group(1);
			Long pid= Long.parseLong(pidStr);
			res.add(pid);
		}
		
		return res;
	}
	
	/**
	 * Group 1 is the first space-bounded number on the line, the PID column; Session# and Mem
	 * Usage may follow it with or without a space between them. Empty output yields an empty set.
	 */
	public Set<Long>  getProcessesIdsByName(String output) {
		Set<Long> res = new HashSet<>();
		
		Matcher matcher = byNamePattern.matcher(output);
		while (matcher.find()) {
			String pidStr=matcher.group(1);
			Long pid= Long.parseLong(pidStr);
			res.add(pid);
		}
		
		return res;
	}


}
