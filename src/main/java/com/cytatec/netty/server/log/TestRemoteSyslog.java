/*
 * Logs one info message through SLF4J to check the configured logging output, then prints a
 * completion line to the console.
 */
package com.cytatec.netty.server.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  TestRemoteSyslog {

    private static final Logger LOG = LoggerFactory.getLogger(TestRemoteSyslog.class);

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    	LOG.info("Test from alex's mbp!!中文中文~");
    	System.out.println("Finished!!");
    }

}
