/*
 * Forwards each message to a listener held only weakly, so a queued or delayed message does not
 * keep the listener reachable. Messages that arrive after the listener is collected are dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Utilizes a weak reference so the system can garbage collect the message listener.
 */
public class WeakMessageHandler extends Handler{
    private final WeakReference<MessageListener> listenerRef;

    public interface MessageListener{
        void onMessage(Message message);
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
     * created on a thread that has one.
     */
    public WeakMessageHandler(MessageListener listener){
        listenerRef = new WeakReference<WeakMessageHandler.MessageListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if(listener!=null){
            listener.onMessage(msg);
        }
    }

}
