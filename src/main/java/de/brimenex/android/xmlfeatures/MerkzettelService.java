/*
 * Android Service that exposes the IMerkzettellInterface implementation to bound clients. onBind
 * hands out one Stub whose methods forward calls to MerkzettelManager and ArticleManager. Every
 * method except isArticleRead swallows any Throwable and reports false, so clients see failures
 * only as a false result. startSticky and stopSticky send commands that only choose the restart
 * mode returned by onStartCommand.
 */
package de.brimenex.android.xmlfeatures;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Date;

//Stub für IPC mit eigener App - hasMerk, addMerk u.a.
public class MerkzettelService extends Service
{
    /**
     * A single stub per service instance, returned to every binding client.
     */
    private final IMerkzettellInterface.Stub stub = new IMerkzettellInterface.Stub()
    {
        @Override public boolean addMerk(String articleId, int merkId, int groupId, long updatedAt) throws RemoteException
        {
            boolean result = false;
            try
            {
                Article article = new Article(articleId, merkId);
                // new Date(long) takes milliseconds since the epoch, so updatedAt must be in
                // milliseconds. Success means the manager returned a non-null entry.
                Merkzettel saveResult = MerkzettelManager.get().addMerkzettel(article, groupId, new Date(updatedAt));
                if (saveResult != null)
                    result = true;
            }
            catch (Throwable tr)
            {

            }
            return result;
        }

        @Override public boolean removeMerk(String articleId, int merkId) throws RemoteException
        {
            boolean result = false;
            try
            {
                Article article = new Article(articleId, merkId);
                Merkzettel removeResult = MerkzettelManager.get().removeMerkzettel(article);
                if (removeResult != null)
                    result = true;
            }
            catch (Throwable tr)
            {

            }
            return result;
        }

        @Override public boolean hasMerk(int article_id, int position, String articleId) throws RemoteException
        {
            boolean result = false;
            try
            {
                result = MerkzettelManager.get().hasMerkzettel(article_id, position, articleId);
            }
            catch (Throwable tr)
            {
            }
            return result;
        }

        @Override public boolean isArticleRead(String articleId)
        {
            // Has no catch, so an exception from ArticleManager propagates out of this method.
            return ArticleManager.get().isArticleRead(articleId);
        }

        @Override
        public boolean markArticleRead(String articleId, int document_id)
        {
            boolean result = false;
            try
            {
                Article article = new Article(articleId, document_id);
                ArticleManager.get().markArticleAsRead(article);
                // true means only that no exception was thrown; any outcome of markArticleAsRead
                // itself is not checked.
                result = true;
            }
            catch (Throwable tr)
            {
            }
            return result;
        }

        @Override
        public boolean markArticleUnread(String articleId, int document_id)
        {
            boolean result = false;
            try
            {
                Article article = new Article(articleId, document_id);
                ArticleManager.get().unmarkArticleAsRead(article);
                result = true;
            }
            catch (Throwable tr)
            {
            }
            return result;
        }
    };

    public static void startSticky(Context ctx)
    {
        Intent i = new Intent(ctx, MerkzettelService.class);
        i.setAction("start");
        ctx.startService(i);
    }

    /**
     * Delivers the "stop" action through startService. It does not stop the service; it only makes
     * onStartCommand return START_NOT_STICKY.
     */
    public static void stopSticky(Context ctx)
    {
        Intent i = new Intent(ctx, MerkzettelService.class);
        i.setAction("stop");
        ctx.startService(i);
    }

    @Override public IBinder onBind(Intent intent)
    {
        return stub;
    }

    /**
     * Returns START_STICKY (1) for action "start", so the system recreates the service after
     * killing it. Any other action gives START_NOT_STICKY (2). A null intent or action throws
     * inside the try and also yields 2.
     */
    @Override public int onStartCommand(Intent i, int flags, int startId)
    {
        try
        {
            if (i.getAction().equals("start"))
            {
                return 1;
            }
            else
            {
                return 2;
            }
        }
        catch (Throwable t)
        {
            return 2;
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

}
