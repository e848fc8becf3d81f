package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Checks TCP ports of this machine.
 */
public class PortCheckerUtil {

    private static PortCheckerUtil portCheckerUtil = null;

    public static synchronized PortCheckerUtil getInstance() {
        if (portCheckerUtil == null) {
            portCheckerUtil = new PortCheckerUtil();
        }
        return portCheckerUtil;
    }

    /**
     * True when no program listens on the port, i.e. it can be bound here.
     */
    public boolean checkPortAvailability(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
