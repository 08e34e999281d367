package com.lanvirio.crowd.common.scheduler;

import com.lanvirio.crowd.common.handler.MoPluginConfigurationHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the connectors from Crowd on a fixed period while a Crowd URL is stored. The host
 * creates one instance as a component of the add-on.
 */
public class MoGetCrowdSSOConfigurationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoGetCrowdSSOConfigurationService.class);
    private static final long PERIOD_MINUTES = 30;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "crowd-idp-config-refresh");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> job;

    /**
     * (Re)starts the job: the first refresh runs at once, the next ones every PERIOD_MINUTES.
     */
    public synchronized void reschedule() {
        unschedule();
        LOGGER.debug("Scheduling the Crowd IdP refresh every " + PERIOD_MINUTES + " minutes");
        job = executor.scheduleAtFixedRate(MoPluginConfigurationHandler::fetchUpdatedCrowdIDPConfig, 0, PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    public synchronized void unschedule() {
        if (job != null) {
            LOGGER.debug("Stopping the Crowd IdP refresh");
            job.cancel(false);
            job = null;
        }
    }
}
