package com.syratec.agentconsole.model;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single worker thread that takes queued requests and processes them one at a time, in the order
 * they were queued.
 */
public class RightnowOperationThread extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(RightnowOperationThread.class);

	private volatile boolean alive;

	/** singleton instance */
	private static RightnowOperationThread cInstance = null;

	/**
	 * RightnowOperationRequest list
	 */
	private BlockingQueue<RightnowOperationRequest> listOfRequests = null;

	RightnowOperationThread() {

		this.listOfRequests = new LinkedBlockingQueue<RightnowOperationRequest>();
		this.alive = true;
		// The thread group comes from the thread that creates this instance, because a new thread
		// joins its creator's group.
		MetricMonitorRegistry.initRightNowOpMetrics(this.getThreadGroup());

	}

	/**
	 * Returns single instance of {@link RightnowOperationThread} (class is
	 * singleton)
	 * 
	 * @return
	 */
	public synchronized static RightnowOperationThread getInstance() {

		if (cInstance == null) {
			cInstance = new RightnowOperationThread();
			// The thread is created and started inside the synchronized block, so only one worker
			// is ever started.
			cInstance.start();
		}

		return cInstance;

	}
	
	public void stopThread() {
		// The interrupt wakes a worker blocked in take(), so the loop sees the flag and ends.
		alive = false;
		interrupt();
	}
	

	/**
	 * Add a {@link RightnowOperationRequest} to the queue to be processed
	 * 
	 * @param request
	 */
	void putRequest(RightnowOperationRequest request) {
		// The unbounded LinkedBlockingQueue refuses an offer only at Integer.MAX_VALUE entries. A
		// null request throws here instead.
		if (!listOfRequests.offer(request)) {
			LOGGER.error("Interaction [{}] was not added to queue", request.getSocialItemId());
		}
	}

	/**
	 * @return next {@link RightnowOperationRequest} that should be processed
	 * @throws InterruptedException
	 */
	private RightnowOperationRequest getRequest() throws InterruptedException {
		return listOfRequests.take();
	}

	/**
	 * Process requests from list {@link #listOfRequests}
	 */
	@Override
	public void run() {

		LOGGER.debug("RightnowOperationThread Started...");
		while (alive) {
			// Block until the next request is available, then process it
			try {
				RightnowOperationRequest lvCurrentRequest = getRequest();

				if (lvCurrentRequest != null) {
					handleRequest(lvCurrentRequest);
				}
			} catch (Exception e) {
				// Catching everything, InterruptedException included, keeps one failing request
				// from ending the loop.
				LOGGER.error("Unexpected error", e);
			}
		}

		LOGGER.debug("RightnowOperationThread Ended...");

	}

	/**
	 * Handle the request by process it
	 * 
	 * @param request
	 *            the request to be processed
	 */
	private void handleRequest(RightnowOperationRequest request) {
		LOGGER.debug("RightnowOperationThread handleRequest");
		request.process();
	}

}
