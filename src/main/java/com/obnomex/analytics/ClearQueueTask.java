/*
 * Executor task that empties the event queue's list, then writes the empty queue to its file.
 */
package com.obnomex.analytics;

class ClearQueueTask implements Runnable
{
    final EventQueue queue;

    ClearQueueTask(EventQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void run()
    {
        queue.queue.clear();
        EventQueue.saveQueue(queue);
    }
}
