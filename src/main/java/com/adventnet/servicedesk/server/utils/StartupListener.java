package com.adventnet.servicedesk.server.utils;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts what the program needs when it starts (its RSA key pair, the task engine) and stops the
 * task engine when the program stops.
 */
public class StartupListener implements ServletContextListener {

    private static Logger logger = Logger.getLogger(StartupListener.class.getName());

    public void contextInitialized(ServletContextEvent event) {
        SecurityUtil.getInstance();
        logger.log(Level.INFO, "Starting the task engine");
        Scheduler.getInstance().start();
    }

    public void contextDestroyed(ServletContextEvent event) {
        Scheduler.getInstance().stop();
    }
}
