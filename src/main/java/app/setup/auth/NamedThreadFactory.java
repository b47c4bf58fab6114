/*
 * Creates daemon threads in one shared ThreadGroup, naming each from the template plus a running
 * count and giving each the fixed priority.
 */
package app.setup.auth;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public final String nameTemplate;
    public final int priority;
    public ThreadGroup group;
    public AtomicInteger threadCounter = new AtomicInteger(1);

    public NamedThreadFactory(String nameTemplate, int priority) {
        this.nameTemplate = nameTemplate;
        this.priority = priority;
        group = new ThreadGroup(nameTemplate);
    }

    @Override
    public Thread newThread(Runnable target) {
        Thread task = new Thread(group, target);
        // The counter starts at 1, so a template "auth" gives auth-1, auth-2 and so on.
        task.setName(nameTemplate + "-" + threadCounter.getAndIncrement());
        task.setPriority(priority);
        task.setDaemon(true);
        return task;
    }
}
