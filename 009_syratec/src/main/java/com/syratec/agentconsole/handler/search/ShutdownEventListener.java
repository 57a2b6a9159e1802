/*
 * On a context close or stop event, sets a process-wide stopped flag, stops the async monitor,
 * then stops each Kafka and then each SEDA route consumer of the Camel context as separate tasks
 * on one fixed thread pool, so the consumers stop in parallel. The flag lives in a lazily loaded
 * static holder and any caller can read it through isContextStopped. The pool is created on demand
 * by getExecutorService while shutdownConsumers submits tasks. After both consumer kinds are
 * submitted, the pool is shut down and waited on for at most 20 seconds.
 */
package com.syratec.agentconsole.handler.search;

import com.syratec.agentconsole.handler.AsyncMonitor;
import com.syratec.agentconsole.metrics.MetricMonitorRegistry;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Consumer;
import org.apache.camel.Route;
import org.apache.camel.component.kafka.KafkaConsumer;
import org.apache.camel.component.seda.SedaConsumer;
import org.apache.camel.support.EventHelper;
import org.apache.camel.support.service.ServiceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.stereotype.Component;

/**
 * Stops Kafka and SEDA consumers in parallel when the application context is closed or stopped.
 */
@Component
public class ShutdownEventListener implements ApplicationListener<ApplicationEvent> {

	private static final Logger LOG = LoggerFactory.
			getLogger(ShutdownEventListener.class);

	/** Holder object for context statuses */
	private static class AplicationContextHolder {
		/** Context provider */
		private static final InnerContextResource CONTEXT_PROV = new InnerContextResource();

	};

	/** Thread safe context provider */
	private static final class InnerContextResource {
		/** Context status */
		private volatile boolean contextStopped = false;

		/**
		 * @param contextStopped set flag if context was stopped
		 */
		private void setContextStopped(final boolean contextStopped) {
			this.contextStopped = contextStopped;
		}

	}

		/* the thread pool for the kafka consumers for shutdown */
		private ExecutorService executor;

		/** timeout which is needed for closing kafka session */
		private static final int CONSUMER_SHUTDOWN_TIMEOUT = 20;

		/** Number of consumer (seda, kafka) shuthdown threads*/
		private static final int THREAD_POOL_SIZE_FORSHUTDOWN = 20;

		/**
		 * Source of the routes to scan; its executor service manager also builds the shutdown
		 * pool.
		 */
		@Autowired
		CamelContext camelContext;
		@Autowired
		AsyncMonitor asyncMonitor;

	/**
	 * @return current context status
	 */
	public static boolean isContextStopped() {
		// False until a close or stop event has been handled; nothing in this class sets it back
		// to false.
		return AplicationContextHolder.CONTEXT_PROV
				.contextStopped;
	}

	@Override
	public void onApplicationEvent(final ApplicationEvent applicationEvent) {
		// Close and stop events run the same sequence; any other application event is ignored.
		if(applicationEvent instanceof ContextClosedEvent  || applicationEvent instanceof ContextStoppedEvent)   {
			LOG.debug("onApplicationEvent: Context stop is invoked");
			// The flag is raised before any consumer is stopped, so it already reads true while
			// consumers are shutting down.
			AplicationContextHolder.CONTEXT_PROV.
					setContextStopped(true);
			//Stop pulling events
			asyncMonitor.stop();
			//Stop consumers of incoming consumers
			shutdownConsumers(KafkaConsumer.class);
			// Kafka tasks are queued before SEDA ones, so with more than 20 matching consumers the
			// Kafka stops get threads first; completion order between the two kinds is not
			// enforced.
			shutdownConsumers(SedaConsumer.class);

			if(executor != null) {
				try {
					LOG.debug("Wait untill all consumers stopped");

					// shutdown accepts no new tasks but lets queued and running stops finish;
					// awaitTermination then blocks this listener for up to
					// CONSUMER_SHUTDOWN_TIMEOUT seconds.
					executor.shutdown();
					if(!executor.awaitTermination(CONSUMER_SHUTDOWN_TIMEOUT,
							TimeUnit.SECONDS)) {
						LOG.debug(
								"NOT all consumers stopped. Start agressive shutdown of Kafka consumers");
						// shutdownNow interrupts running stop tasks and drops queued ones, so some
						// consumers can stay unstopped.
						executor.shutdownNow();
					} else {
						LOG.debug("All consumers stopped");
					}
				} catch(InterruptedException e) {
					LOG.error("Forcing shutdown of ExecutorService: {} due interrupted.",
							executor);
					executor.shutdownNow();
				}
			}
		}
	}


	/**
	 * Submits one stop task per route whose consumer is an instance of clazz; for example three
	 * Kafka routes and two SEDA routes give three tasks on the first call and two on the second,
	 * all on the same pool.
	 */
	private <T> void shutdownConsumers(final Class<T> clazz) {
		List<Route> routeStartupList = camelContext.getRoutes();
		LOG.debug("There are [{}] routes to check for [{}] consumer",
				routeStartupList.size(), clazz.getName());

		for(Route route : routeStartupList) {
			final Consumer consumer = route.getConsumer();
			if(clazz.isInstance(consumer)) {
				LOG.debug("Submit shutdown task for [{}] consumer[{}] ",
						clazz.getName(), consumer.getEndpoint());
				getExecutorService().submit(() -> {
					try {
						LOG.debug("Stop [{}] consumer[{}] ",
								clazz.getName(), consumer.getEndpoint());
						// A failing stop is logged and published as a service stop failure event;
						// it does not affect the other tasks.
						ServiceHelper.stopService(consumer);
						LOG.debug("[{}] consumer[{}] stopped",
								clazz.getName(), consumer.getEndpoint());
					} catch(Exception e) {
						LOG.warn("Error occurred while shutting down route: " + consumer
								+ ". This exception will be ignored.", e);
						EventHelper.notifyServiceStopFailure(consumer.getEndpoint().
								getCamelContext(), consumer, e);
					}
				});
			}
		}
	}

	/**
	 * Obtain thread pool for the consumers disposal
	 * @return newFixedThreadPool
	 */
	private ExecutorService getExecutorService() {
		// A pool shut down by an earlier event is replaced, so a second close or stop event gets a
		// fresh pool of THREAD_POOL_SIZE_FORSHUTDOWN threads.
		if(executor == null || executor.isShutdown()) {
			executor = camelContext.getExecutorServiceManager().
					newFixedThreadPool(this, "KafkaShutdownTask",
							THREAD_POOL_SIZE_FORSHUTDOWN);
		}
		// The cast requires the Camel manager to return a ThreadPoolExecutor; any other type
		// throws ClassCastException here.
		MetricMonitorRegistry.initShutdownEventMetrics((ThreadPoolExecutor) executor);
		return executor;
	}
}
