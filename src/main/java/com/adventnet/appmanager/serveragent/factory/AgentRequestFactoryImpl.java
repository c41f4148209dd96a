package com.adventnet.appmanager.serveragent.factory;

import com.adventnet.appmanager.serveragent.AgentConfigurationServletHandlerImpl;
import com.adventnet.appmanager.serveragent.ConfigurationServletImpl;
import com.adventnet.appmanager.serveragent.FileCollectorImpl;
import com.adventnet.appmanager.serveragent.InventoryReceiverImpl;
import com.adventnet.appmanager.serveragent.ServerAgentChildDiscovery;
import com.adventnet.appmanager.serveragent.ServerAgentServicesImpl;
import com.adventnet.appmanager.serveragent.ServerAgentValidatorImpl;
import com.adventnet.appmanager.serveragent.StatusActionServletImpl;
import com.adventnet.appmanager.serveragent.StatusUpdateHandlerImpl;
import com.adventnet.appmanager.serveragent.WMSResponseServletHandlerImpl;
import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.api.handler.ServerAgentRequestInterface;
import com.site24x7.plus.client.api.impl.AgentRequestFactoryCommonImpl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The Class AgentRequestFactoryImpl.
 */
public class AgentRequestFactoryImpl extends AgentRequestFactoryCommonImpl {

    /** The logger. */
    public static java.util.logging.Logger logger = null;

    /** The simple date format. */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
    
    /** The simple date format time. */
    private static SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm:ss:SSS");

    /**
     * Instantiates a new agent request factory impl.
     */
    public AgentRequestFactoryImpl() {
        initializeLogger();
    }

    /**
     * Gets the register agent impl.
     * 
     * @return the register agent impl
     */
    public ServerAgentRequestInterface getRegisterAgentImpl() {
        return new ServerAgentServicesImpl();
    }

    /**
     * Gets the validator impl.
     *
     * @return the validator impl
     */
    @Override
    public AgentRequestValidator getValidatorImpl() {
        return new ServerAgentValidatorImpl();
    }

    /**
     * Gets the logger.
     * 
     * @return the logger
     */
    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Gets the file collector impl.
     * 
     * @return the file collector impl
     */
    public ServerAgentRequestInterface getFileCollectorImpl() {
        return new FileCollectorImpl();
    }

    /**
     * Gets the status update impl.
     * 
     * @return the status update impl
     */
    public ServerAgentRequestInterface getStatusUpdateImpl() {
        return new StatusUpdateHandlerImpl();
    }

    /**
     * Gets the configuration servlet impl.
     * 
     * @return the configuration servlet impl
     */
    public ServerAgentRequestInterface getConfigurationServletImpl() {
        return new ConfigurationServletImpl();
    }

    /**
     * Gets the child discovery servlet impl.
     * 
     * @return the child discovery servlet impl
     */
    public ServerAgentRequestInterface getChildDiscoveryServletImpl() {
        return new ServerAgentChildDiscovery();
    }

    /**
     * Gets the inventory receiver impl.
     * 
     * @return the inventory receiver impl
     */
    public ServerAgentRequestInterface getInventoryReceiverImpl() {
        return new InventoryReceiverImpl();
    }

    /**
     * Gets the status action check impl.
     * 
     * @return the status action check impl
     */
    public ServerAgentRequestInterface getStatusActionCheckImpl() {
        return new StatusActionServletImpl();
    }

    /**
     * Initialize logger.
     */
    private void initializeLogger() {
        // The logger is static and shared, so only the first instance configures it. Later
        // instances skip this block and so never add a second file handler.
        if (logger == null) {
            logger = Logger.getLogger("Server");
            // The log folder sits beside the webnms.rootdir directory, under logs/agent. If the
            // property is unset, the path starts with the text "null".
            String logDirPath = System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + "logs" + File.separator + "agent";
            String logFileName = "agent_wrapper_log";
            // 10 * 1024 * 1024 = 10,485,760 bytes per file. With ten files, the rotation holds at
            // most about 100 MB.
            int maxFileSize = 10 * 1024 * 1024; // 10 MB
            int fileCount = 10; // Maximum number of log files

            try {
                // Create the directory if it doesn't exist
                File logDir = new File(logDirPath);
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }

                // Create a FileHandler with file rotation quota
                String logFilePattern = logDirPath + File.separator + logFileName + ".txt.%g";
                // %g becomes the generation number 0 to 9, giving agent_wrapper_log.txt.0 and so
                // on. Append mode true keeps earlier entries after a restart instead of truncating
                // .0.
                FileHandler fileHandler = new FileHandler(logFilePattern, maxFileSize, fileCount, true);
                // Records below INFO are dropped by this handler even if the logger level lets
                // them through.
                fileHandler.setLevel(Level.INFO);
                fileHandler.setFormatter(new CustomFormatter());
                logger.addHandler(fileHandler);
            } catch (Exception e) {
                // The logger stays non-null after a failure, so no later instance retries. This
                // record and later ones go only to handlers the logger already has or inherits.
                logger.log(Level.SEVERE, "Error creating FileHandler", e);
            }
        }
    }

    /**
     * The Class CustomFormatter.
     */
    private static class CustomFormatter extends SimpleFormatter {
        
        /* (non-Javadoc)
         * @see java.util.logging.SimpleFormatter#format(java.util.logging.LogRecord)
         */
        @Override
        public String format(final LogRecord record) {
            StringBuilder builder = new StringBuilder();
            // The timestamp is taken when the record is formatted, not from the record's own time.
            // Date and time come from two separate Date objects.
            builder.append("[").append(getFormattedDate()).append(" ")
                    .append(getFormattedTime()).append("] ");
            // FileHandler formats in the calling thread, so this is the name of the thread that
            // logged.
            builder.append("[").append(Thread.currentThread().getName()).append("] ");
            builder.append("[").append(record.getLoggerName()).append("] ");
            builder.append("[").append(record.getLevel()).append("]: ");
            // The raw message is used, so parameters such as {0} appear unreplaced.
            builder.append(record.getMessage());
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The full stack trace is appended on the same entry after " - ".
                record.getThrown().printStackTrace(pw);
                builder.append(" - ");
                builder.append(sw.toString());

            }
            // Entries end with the platform line separator, not a fixed newline.
            builder.append(System.getProperty("line.separator"));
            return builder.toString();
        }

        /**
         * Gets the formatted date.
         *
         * @return the formatted date
         */
        private String getFormattedDate() {
            return simpleDateFormat.format(new Date());
        }
        
        /**
         * Gets the formatted time.
         *
         * @return the formatted time
         */
        private String getFormattedTime() {
            return simpleDateFormatTime.format(new Date());
        }

    }

    /**
     * Gets the agent configuration servlet impl.
     *
     * @return the agent configuration servlet impl
     */
    @Override
    public ServerAgentRequestInterface getAgentConfigurationServletImpl() {
        return new AgentConfigurationServletHandlerImpl();
    }

    /**
     * Gets the WMS response servlet impl.
     *
     * @return the WMS response servlet impl
     */
    @Override
    public ServerAgentRequestInterface getWMSResponseServletImpl() {
        return new WMSResponseServletHandlerImpl();
    }
}
