/*
 * Keeps a static, app-wide list of tasks and syncs changes with the current profile's provider, or
 * in demo mode with the list alone. A task with queue index -1 is created, and any other is
 * updated by queue index. Removal deletes in-progress tasks one at a time, from the highest index
 * down. Outside demo mode, created tasks join the list and deleted ones leave it only after the
 * provider reports 0, while updates replace the list entry before the request is sent.
 */
package ru.dalrovel.ghost.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.Listener;

public class TaskManager {

    public static int limit = 8;
    /**
     * Shared by all callers. getTasks hands out this live list, and setTasks and reset replace the
     * reference.
     */
    private static List<Task> tasks = new ArrayList<>();
    private static boolean initialized = false;

    public static void saveTask(Context context, final Task task, final Listener listener) {
        // Copied before any request, so backupValue holds the value as of this save.
        task.backupValue = task.value;
        if (task.queueIndex == -1) {
            // Demo mode gives the lowest queue index that no task holds, as a car gives a free
            // slot, keeps the list in slot order as a car's is, and reports success as the
            // provider would.
            if (AppHelper.isDemoMode()) {
                task.queueIndex = 0;
                // getTaskByIndex returns a fresh task with index -1 when no entry holds the index,
                // which ends the loop. The insert below then needs the found index to be no
                // greater than the list size.
                while (getTaskByIndex(task.queueIndex).queueIndex != -1) {
                    task.queueIndex++;
                }
                tasks.add(task.queueIndex, task);
                listener.onResult(0);
            } else {
                ProfileMgr.getCurrentProfile().getProvider().createTask(task, new Listener() {
                    @Override
                    public boolean onResult(int result) {
                        if (result == 0) {
                            // The car puts a new task in its first free slot (type -1), so the
                            // task takes that slot's place and queue index in the list.
                            int slot = 0;
                            while (slot < tasks.size() && tasks.get(slot).paramType != -1) {
                                slot++;
                            }
                            task.queueIndex = (byte) slot;
                            if (slot < tasks.size()) {
                                tasks.set(slot, task);
                            } else {
                                tasks.add(task);
                            }
                            listener.onResult(result);
                        }
                        // A non-zero result is not forwarded here, and the list is left unchanged.
                        return true;
                    }
                }, listener);
            }
        } else {
            // Every entry holding the same queue index is replaced and sends its own update
            // request. With no match, nothing is sent and the listener is not called.
            for (int i = 0; i < tasks.size(); i++) {
                Task localTask = tasks.get(i);
                if (localTask.queueIndex == task.queueIndex) {
                    tasks.set(i, task);
                    ProfileMgr.getCurrentProfile().getProvider().updateTask(task, new Listener() {
                        @Override
                        public boolean onResult(int result) {
                            if (result == 0) {
                                listener.onResult(result);
                            }
                            return true;
                        }
                    }, listener);
                }
            }
        }
    }

    public static void reset() {
        tasks = new ArrayList<>();
        initialized = false;
    }

    /**
     * Recurses after each successful removal until no in-progress task is left, then reports 5 to
     * the listener. 5 is also the only result when nothing is in progress at the start. A non-zero
     * delete result stops the chain without removing the task.
     */
    public static void removeNextTask(final Listener listener) {
        final Task task = findHighestActiveTask();
        if (task != null) {
            if (AppHelper.isDemoMode()) {
                tasks.remove(task);
                removeNextTask(listener);
            } else {
                // The final argument is whether more than one in-progress task remains, that is,
                // whether this is not the last deletion of the chain.
                ProfileMgr.getCurrentProfile().getProvider().deleteTask(task.queueIndex, new Listener() {
                    @Override
                    public boolean onResult(int result) {
                        if (result == 0) {
                            tasks.remove(task);
                            removeNextTask(listener);
                        }
                        return true;
                    }
                }, listener, countActiveTasks() > 1);
            }
        } else {
            listener.onResult(5);
        }
    }

    /**
     * Picks the in-progress task with the largest queue index and keeps the first one on ties.
     * Tasks at index -1 are never picked. For example, in-progress indices 0, 3 and 1 yield the
     * task at 3.
     */
    public static Task findHighestActiveTask() {
        byte best = -1;
        int bestIndex = -1;
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task.inProgress && task.queueIndex > best) {
                best = task.queueIndex;
                bestIndex = i;
            }
        }
        if (best != -1 && bestIndex >= 0 && bestIndex < tasks.size()) {

            return tasks.get(bestIndex);
        } else {

            return null;
        }
    }

    public static int countValidTasks() {
        int count = 0;
        for (int i = 0; i < tasks.size(); i++) {
            // Entries with type -1 are free slots, as saveTask treats them, and are not counted.
            if (tasks.get(i) != null && tasks.get(i).paramType != -1) {
                count++;
            }
        }
        return count;
    }

    public static int countActiveTasks() {
        int count = 0;
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).inProgress) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the last entry with this index, or otherwise a new Task with queueIndex -1 that is
     * not added to the list, so the result is never null.
     */
    public static Task getTaskByIndex(int index) {
        Task result = null;
        for (Task task : tasks) {
            if (task.queueIndex == index) {
                result = task;
            }
        }
        if (result == null) {
            result = new Task();
        }
        return result;
    }

    public static List<Task> getTasks() {
        return tasks;
    }

    public static void addTask(Task task) {
        tasks.add(task);
    }

    public static void setTasks(List<Task> newTasks) {
        tasks = newTasks;
    }
}
