package com.syratec.agentconsole.webhook.service;

import com.syratec.agentconsole.metrics.MetricMonitorRegistry;
import com.syratec.foundation.logging.LoggingContext;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-conversation action executor. The task executor has 32 worker threads. Conversations are spread
 * over 32 locked segments by id; each conversation has a queue of actions that are processed one by one,
 * with retries applied to an action in case of failure. Actions of different conversations may run in
 * parallel, actions of the same conversation never do.
 */
public class WebhookTaskExecutor {
  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookTaskExecutor.class);

  static final int CONCURRENCY_FACTOR = 32;

  private final ScheduledExecutorService tasksExecutor;
  private final int maxRetryCount;
  private final long retryInterval;

  /**
   * Each segment owns its own lock and map, so submits for ids in different segments never
   * contend.
   */
  private final Segment segments[] = new Segment[CONCURRENCY_FACTOR];

  public WebhookTaskExecutor(int maxRetryCount, long retryInterval) {
    for (int i = 0; i < segments.length; i++) {
      segments[i] = new Segment();
    }
    this.maxRetryCount = maxRetryCount;
    this.retryInterval = retryInterval;
    // ScheduledThreadPoolExecutor extends ThreadPoolExecutor, so the cast for metrics on the next
    // line always succeeds.
    this.tasksExecutor = new ScheduledThreadPoolExecutor(CONCURRENCY_FACTOR);
    MetricMonitorRegistry.initWebhookTaskExecMetrics((ThreadPoolExecutor) this.tasksExecutor);
  }

  final class Segment {
    private final Lock lock = new ReentrantLock();

    // Map of (conversation_id, conversation_task)
    private final Map<String, ConversationTask> tasks = new HashMap<>();

    void lockSegment() {
      lock.lock();
    }

    void unlockSegment() {
      lock.unlock();
    }

    /**
     * Caller must hold the segment lock because the HashMap is not thread safe.
     */
    void removeTask(String id) {
      tasks.remove(id);
    }

    /**
     * Submit a runnable task for a conversation. If conversation is not associated with any
     * conversation task then a new one is created, otherwise the runnable task is appended
     * to the conversation task. In case of a new created task we add the task to the global executor.
     * @param id conversation identifier
     * @param action runnable webhook call
     */
    void submit(String id, Runnable action) {
      ConversationTask newTask;
      try {
        lockSegment();
        ConversationTask existingTask = tasks.get(id);
        if (existingTask == null) {
          // no conversation task exists for this id, create a new one
          newTask = new ConversationTask(this, id);
          newTask.append(action);
          // add it to our conversation's tasks map
          tasks.put(id, newTask);
        } else {
          // append the new action to the existing conversation task
          existingTask.append(action);
          newTask = null;
        }
      } finally {
        unlockSegment();
      }

      // start a new conversation task to be picked by a worker thread
      if (newTask != null) {
        // Submitted outside the lock; the task is already in the map, so concurrent appends reach
        // its queue.
        tasksExecutor.submit(newTask);
      }
    }
  }

  /**
   * Possible conversation task state's
   */
  enum ConversationActionOperation {
    EXECUTE_FIRST, EXECUTE_NEXT, STOP_PROCESSING
  }

  /**
   * Final conversation task. When executed, runs the first action in queue and removes it once done. If the action
   * throws and there are still retries available, it reschedules itself after the retry interval, otherwise
   * logs the error and proceeds immediately with the next action available in the conversation
   * task queue.
   */
  final class ConversationTask implements Runnable {

    private final Segment segment;

    private final String id;

    private final Deque<Runnable> actions;

    /**
     * Starts at maxRetryCount because the first run passes through prepareForRetry and drops it by
     * one.
     */
    private int taskRetryCount = maxRetryCount;

    public ConversationTask(Segment queueSegment, String id) {
      this.segment = queueSegment;
      this.id = id;
      this.actions = new LinkedList<>();
    }

    private Runnable getActionIfExists() {
      if (actions.isEmpty()) {
        return null;
      }
      // The action is peeked, not removed, so it stays at the head until it succeeds or runs out
      // of retries.
      return actions.getFirst();
    }

    /**
     * Prepare for execution after an error, decrease retry count
     */
    private void prepareForRetry() {
      this.taskRetryCount--;
    }

    /**
     * Prepare state for processing of next task, remove previous task from list,
     * reset task retry count and cleanup state if processing is over
     */
    private void prepareForNextTask() {
      actions.removeFirst();
      // The next action skips prepareForRetry, so it starts already decremented. With
      // maxRetryCount 3, every action gets 2, 1, 0 remaining: three attempts in total.
      this.taskRetryCount = maxRetryCount - 1;
      // if this was the last action, let's cleanup and remove from the conversation's tasks
      if (actions.isEmpty()) {
        // This runs under the segment lock, the same lock submit takes. A later submit therefore
        // either appends before this point or finds no entry and starts a fresh task, so at most
        // one task per id is ever live.
        this.segment.removeTask(id);
      }
    }

    public void append(Runnable action) {
      this.actions.addLast(action);
    }

    @Override
    public void run() {
      try {
        LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, id);
        // Every run starts here, including a rescheduled retry run, which is why a retry run
        // decrements the count.
        ConversationActionOperation taskState = ConversationActionOperation.EXECUTE_FIRST;
        while (taskState != ConversationActionOperation.STOP_PROCESSING) {
          Runnable nextAction;
          int remainingRetries;
          try {
            segment.lockSegment();
            if (taskState == ConversationActionOperation.EXECUTE_NEXT) {
              prepareForNextTask();
            } else {
              prepareForRetry();
            }

            // The action is read under the lock but run outside it, so a slow webhook does not
            // block other conversations in the segment.
            nextAction = getActionIfExists();
            remainingRetries =  taskRetryCount;
          } finally {
            segment.unlockSegment();
          }

          // no more actions for this conversation, stop processing
          if (nextAction == null) {
            taskState = ConversationActionOperation.STOP_PROCESSING;
            continue;
          }

          try {
            // actually run the action, continue the processing only if it was successfully executed,
            // and process next action on the list, otherwise reschedule the current conversation
            // action if max retries have not reached
            nextAction.run();
            taskState = ConversationActionOperation.EXECUTE_NEXT;
          } catch (Exception e) {
            // while retries remain, reschedule this task after the retry interval; once they are
            // exhausted, give up on this action and move on to the next one right away
            if (remainingRetries != 0) {
              LOGGER.error("Error invoking webhook, will retry again after delay", e);
              // The same instance is rescheduled, so its queue and retry count carry over. It
              // stays in the map, so new actions queue behind the failing one.
              tasksExecutor.schedule(this, retryInterval, TimeUnit.MILLISECONDS);
              taskState = ConversationActionOperation.STOP_PROCESSING;
            } else {
              LOGGER.error("Final error invoking webhook, proceed to the next task", e);
              taskState = ConversationActionOperation.EXECUTE_NEXT;
            }
          }
        }
      } finally {
          LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
      }
    }
  }

  /**
   * Get corresponding segment index based on key hash
   * @param id conversation id
   * @return segment index for specific conversation id
   */
  private int getSegmentIndex(String id) {
    // clear the sign bit so negative hash codes still map to a valid segment index
    return (id.hashCode() & Integer.MAX_VALUE) % CONCURRENCY_FACTOR;
  }

  public void submit(String id, Runnable action) {
    // The same id always maps to the same segment, so all its actions share one lock and one task.
    int segmentIndex = getSegmentIndex(id);
    segments[segmentIndex].submit(id, action);
  }

  public void shutdown() throws InterruptedException {
    this.tasksExecutor.shutdown();
    // Returns after at most 500 ms, whether or not queued actions or delayed retries have
    // finished.
    this.tasksExecutor.awaitTermination(500, TimeUnit.MILLISECONDS);
  }
}
