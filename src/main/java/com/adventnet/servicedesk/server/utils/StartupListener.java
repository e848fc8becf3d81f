package com.adventnet.servicedesk.server.utils;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts what the program needs when it starts (its RSA key pair, its build file
 * &lt;root&gt;conf/buildInfo.xml, the task engine) and stops the task engine when the program stops.
 */
public class StartupListener implements ServletContextListener {

    private static Logger logger = Logger.getLogger(StartupListener.class.getName());

    public void contextInitialized(ServletContextEvent event) {
        SecurityUtil.getInstance();
        File buildInfo = new File(SDDataManager.getInstance().getRootDir() + "conf", "buildInfo.xml");
        try {
            buildInfo.getParentFile().mkdirs();
            Files.writeString(buildInfo.toPath(), "<BuildInfo><BUILD number=\"" + SDDataManager.getInstance().getBuildNumber() + "\"/></BuildInfo>\n");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot write " + buildInfo, e);
        }
        logger.log(Level.INFO, "Starting the task engine");
        Scheduler.getInstance().start();
    }

    public void contextDestroyed(ServletContextEvent event) {
        Scheduler.getInstance().stop();
    }
}
