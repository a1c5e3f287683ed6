package com.obnomex.analytics;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps events in memory and mirrors them to an encrypted file; queue mutations and saves run as
 * tasks on the tracker executor.
 */
class EventQueue
{
    protected P4PLifeTracker tracker;
    protected List<JSONObject> queue;
    protected JSONArray batch;
    protected int batchCount;

    EventQueue(P4PLifeTracker tracker)
    {
        this.tracker = tracker;
        // queue stays null until this task has run on the executor.
        tracker.mExecutor.execute(new LoadQueueTask(this));
    }

    /**
     * Add an event to the queue.
     */
    public void enqueue(final JSONObject event)
    {
        tracker.mExecutor.execute(new Runnable()
        {
            public void run()
            {
                // Drops the oldest event once the size passes MAX_EVENT_QUEUE_SIZE, so the queue
                // holds at most that many.
                queue.add(event);
                if (queue.size() > P4PLifeTracker.MAX_EVENT_QUEUE_SIZE)
                    queue.remove(0);
            }
        });
        // Queued after the add, so the save sees the new event.
        tracker.mExecutor.execute(new SaveQueueTask(this));
    }

    /**
     * Get the first 'count' unconfirmed events.
     * There's always a single batch available to query. The caller has to confirm a batch by calling ackBatch
     * after a call to takeBatch, otherwise the calls to take batch will always return the same batch.
     */
    public JSONArray takeBatch(int count)
    {
        if (batch != null)
            return batch;

        batch = new JSONArray();
        // Example: count 50 with 12 queued gives a batch of 12.
        batchCount = Math.min(count, queue.size());
        int i = 0;
        for (JSONObject e : queue)
        {
            if (i >= batchCount)
                break;
            batch.put(e);
            i++;
        }
        // Records the number actually copied, which ackBatch removes from the front.
        batchCount = i;
        return batch;
    }

    /**
     * Confirm the batch you took with takeBatch. Note that you have to explicitly confirm each batch, otherwise
     * takeBatch will return the same batch over and over.
     */
    public void ackBatch(boolean successful)
    {
        if (batch == null)
            return;
        if (successful)
        {
            int i = 0;
            Iterator<JSONObject> iterator = queue.iterator();
            // Removes the first batchCount events, relying on new events only being appended at
            // the end.
            while (iterator.hasNext() && i < batchCount)
            {
                iterator.next();
                iterator.remove();
                i++;
            }
            tracker.mExecutor.execute(new SaveQueueTask(this));
        }

        // A failed batch stays queued and is rebuilt on the next takeBatch.
        batch = null;
        batchCount = 0;
    }

    static void saveQueue(EventQueue q)
    {
        OutputStream s = null;
        try
        {
            s = q.tracker.openEncryptingStream(q.tracker.mInitParams.mQueueFile);
            DataOutputStream d = new DataOutputStream(s);
            // File layout: an int count followed by one UTF string per event, read back by
            // LoadQueueTask.
            d.writeInt(q.queue.size());
            for (JSONObject eventObj : q.queue)
            {
                String str = eventObj.toString();
                d.writeUTF(str);
            }
        }
        catch (Throwable t)
        {
            q.tracker.log("saveQueue.run", t);
        }
        finally
        {
            try
            { s.close(); }
            catch (Throwable e)
            { }
        }
    }
}
