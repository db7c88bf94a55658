/*
 * Periodically requests a session report. Each executeTask call makes the generator produce a
 * report and returns a randomized delay from waitInterval. The default generator is this object,
 * which posts "SendSessionReport" to "DesktopManager". On the first run after becoming ready, the
 * interval is reloaded from configuration. setReady(true) arms that first-run step again.
 */
package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.mfwj.MessageHandler;
import com.vmware.vdi.mfwj.PropertyBag;

public class AsyncSessionReporter extends AbstractJmsConnectionUser
implements AsyncSessionReportGenerator {
    private static final Logger logger = Logger.getLogger(AsyncSessionReporter.class);

     public static long waitInterval(int intervalSeconds) {
        // The interval is scaled to between 75% and just under 100% of itself, in milliseconds.
        // For 150 seconds that is 112500 up to under 150000 ms, before TimeUtil adjusts it.
        long optimal = (long) (intervalSeconds * (0.75 + Math.random() * 0.25) * 1000);
        return TimeUtil.getOptimalSleepTime(optimal);
    }

     private boolean firstTrigger = true;
    /**
     * Null only after setGenerator(null). executeTask then reports that reporting is disabled.
     */
    private AsyncSessionReportGenerator generator = null;

    private int intervalSeconds = 0;

    public AsyncSessionReporter(JmsConnectionManager manager) {
        super(manager);
        generator = this;
    }

    public AsyncSessionReporter(JmsConnectionManager manager, AsyncSessionReportGenerator generator) {
        super(manager);
        // generator=null means to send the default generator
        if (generator != null) {
            // A null generator falls back to this object's own generateReport.
            this.generator = generator;
        } else {
            this.generator = this;
        }
    }

    @Override
    public void generateReport() {
        String msaName = "DesktopManager";
    PropertyBag pParam = new PropertyBag();
    String command = "SendSessionReport";
    MessageHandler.PostMsg(msaName, command, pParam);
    }

    @Override
    public long executeTask() {
        if (generator == null) {
            logger.debug("Async session reporting is disabled");
            // Returns -1 instead of a delay when there is no generator.
            return -1L;
        }
        if (firstTrigger) {
            // on very first trigger, sync current config.
            reconfigure();
            logger.debug("Sending initial async session report");
            firstTrigger = false;
        }
        logger.trace("Triggering new async session report");
        generator.generateReport();
        return waitInterval(intervalSeconds);
    }

    public void reconfigure() {
        intervalSeconds = getManager().getConfig().getAsyncSessionSeconds();
        // Configured intervals below 5 seconds are raised to 5.
        if (intervalSeconds < 5) {
            intervalSeconds = 5;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("async session reporter reconfigured: maxInterval=" + intervalSeconds);
        }
    }

    public void setGenerator(AsyncSessionReportGenerator generator) {
       checkReady(false);
       this.generator = generator;
    }

     @Override
     public void setReady(boolean ready) throws IllegalStateException {
        // setReady(false) disarms the first-run step and setReady(true) re-arms it, so each ready
        // period starts by reloading configuration.
        this.firstTrigger = ready;
        super.setReady(ready);
    }
}
