// Stand-in for the scanned workstation (the device a scan reads; not rebuilt): answers, from the machine it runs on and
// at the time it is asked, what a scan reads: host name, operating system, memory, processors.
package com.calvodex.agent;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScanAgent {

    /** What a scan of the named workstation reads: HOSTNAME, OSNAME, OSVERSION, TOTALMEMORY (bytes), PROCESSORCOUNT. */
    public static Map<String, Object> scan(String workstationName) throws Exception {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("HOSTNAME", InetAddress.getLocalHost().getHostName());
        answer.put("OSNAME", os.getName() + " " + os.getArch());
        answer.put("OSVERSION", os.getVersion());
        answer.put("TOTALMEMORY", os.getTotalMemorySize());
        answer.put("PROCESSORCOUNT", os.getAvailableProcessors());
        return answer;
    }
}
