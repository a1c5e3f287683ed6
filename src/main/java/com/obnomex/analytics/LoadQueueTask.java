/*
 * Executor task, queued by EventQueue's constructor, that reads the encrypted queue file: an int
 * count followed by that many UTF-encoded JSON events.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.LinkedList;

import org.json.JSONObject;

class LoadQueueTask implements Runnable
{
    final EventQueue queue;

    LoadQueueTask(EventQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void run()
    {
        InputStream i = null;
        try
        {
            i = queue.tracker.openDecryptingStream(queue.tracker.mInitParams.mQueueFile);
            DataInputStream d = new DataInputStream(i);
            int elements = d.readInt();
            LinkedList<JSONObject> q = new LinkedList<>();
            for (int c = 0; c < elements; c++)
            {
                String data = d.readUTF();
                JSONObject eventObj = new JSONObject(data);
                q.add(eventObj);
            }
            // The list is assigned only after every event parsed, so a partial read never becomes
            // the queue.
            queue.queue = q;
        }
        catch (Throwable t)
        {
            queue.tracker.log("loadQueue", t);
            // Any read or parse failure starts with an empty list, dropping whatever the file
            // held.
            queue.queue = new LinkedList<>();
        }
        finally
        {
            try
            { i.close(); }
            catch (Throwable e)
            { }
        }
    }
}
