/*
 * Executor task that writes the event queue's current contents to its file through saveQueue.
 */
package com.obnomex.analytics;

class SaveQueueTask implements Runnable
{
    final EventQueue queue;

    SaveQueueTask(EventQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void run()
    {
        EventQueue.saveQueue(queue);
    }
}
