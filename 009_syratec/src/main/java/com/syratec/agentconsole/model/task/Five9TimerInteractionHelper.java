/*
 * Builds timer keys by joining a caller key and the task's action name with a dash, then forwards
 * start and cancel calls to the Five9Timer singleton.
 */
package com.syratec.agentconsole.model.task;

public class Five9TimerInteractionHelper {
    private static final String TASK_KEY_FORMAT = "%s-%s";

    private Five9TimerInteractionHelper() {
        throw new UnsupportedOperationException();
    }

    private static String keyBuilder(final String key, Five9Task task) {
        return keyBuilder(key, task.getActionName());
    }

    /**
     * For example, key abc and action Five9InteractionRequeueTask give
     * abc-Five9InteractionRequeueTask, so different task types for one key never replace each
     * other; for the same reason, cancelTimer needs the action name.
     */
    private static String keyBuilder(final String key, final String actionName) {
        return String.format(TASK_KEY_FORMAT, key, actionName);
    }

    public static void startTimer(final String key, Five9Task task, final int timeout, final boolean clearExisting) {
        String taskKey = keyBuilder(key, task);

        Five9Timer.getInstance().startTimer(taskKey, task, timeout, clearExisting);
    }

    public static void startScheduledTask(final String key, Five9Task task, final int timeout, final boolean clearExisting) {
        String taskKey = keyBuilder(key, task);

        Five9Timer.getInstance().startScheduledTask(taskKey, task, timeout, clearExisting);
    }

    public static void cancelTimer(final String key, final String actionName) {
        Five9Timer.getInstance().cancelTimer(keyBuilder(key, actionName));
    }
}
