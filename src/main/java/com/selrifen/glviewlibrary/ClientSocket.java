/*
 * Runs a non-blocking TCP client on its own thread and reports events to a SocketEventListener.
 * run connects, then loops on a selector with a 50 ms wait: connect completion calls OnConnect,
 * incoming bytes gather in a receive buffer passed to OnRead, and while connected OnWrite is
 * called on every pass so the listener can send. IO errors go to OnError, whose result decides
 * whether the loop goes on; on exit the channel and selector are closed.
 */
package com.selrifen.glviewlibrary;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class ClientSocket implements Runnable {

    static final int WAIT_PERIOD = 50;
    /**
     * 524288 bytes; unread bytes stay in it across reads, so partial messages can build up until
     * OnRead consumes them.
     */
    static final int RCV_BUFF_SIZE = 256*1024*2;
    private static final String TAG = "Client Socket";
    
    SocketChannel m_channel;
    Selector m_selector;
    ByteBuffer m_rcvBuffer;
    
    boolean m_conn = false;
    String m_server;
    int m_port;
    SocketEventListener m_listener;
    /**
     * Volatile because stop sets it from another thread while run polls it.
     */
    volatile boolean m_End;
    
    public static interface SocketEventListener {
        void OnConnect();
        void OnDisconnect();
        void OnRead(ByteBuffer rcv) throws IOException;
        void OnWrite(SocketChannel channel) throws IOException;
        boolean OnError(IOException e);
    }
    
    public ClientSocket(String server, int port, SocketEventListener listener) {
        m_server = server;
        m_port = port;
        m_listener = listener;
        m_End = false;
    }
    

    void handleConnect() throws IOException {
        m_channel = SocketChannel.open();
        m_channel.configureBlocking(false);
        m_selector = Selector.open();
        // OP_CONNECT fires once the non-blocking connect below completes or fails; finishConnect
        // in handleSelected tells which.
        m_channel.register(m_selector, SelectionKey.OP_CONNECT|SelectionKey.OP_READ);
        m_rcvBuffer = ByteBuffer.allocate(RCV_BUFF_SIZE);
        // Starts empty, as if all was read, so the first compact keeps nothing.
        ((Buffer) m_rcvBuffer).flip();

        SocketAddress remote = new InetSocketAddress(m_server, m_port);
        m_channel.connect(remote);
        
    }
    
    /**
     * Each ready key is removed from the selected set after handling, since the selector does not
     * clear that set itself. A failed finishConnect becomes an IOException that reaches OnError
     * through run.
     */
    void handleSelected() throws IOException {
        Set<SelectionKey> keys = m_selector.selectedKeys();
        Iterator<SelectionKey> itr = keys.iterator();
        
        while (itr.hasNext()) {
            SelectionKey key = itr.next();
            
            if (key.isConnectable()) {
                if (m_channel.finishConnect()) {
                    m_conn = true;
                    if (m_listener != null)
                        m_listener.OnConnect();
                } else
                    throw new IOException("failed to connect");
            } else if (key.isReadable()) {
                handleRead();
            }
            
            itr.remove();
        }
    }

    void handleRead() throws IOException {
        // compact moves the bytes OnRead left between position and limit to the front, so the next
        // read appends after them. Example: if OnRead consumed 100 of 150 bytes, the 50 left move
        // to index 0.
        if (m_listener != null) m_rcvBuffer.compact(); else ((Buffer) m_rcvBuffer).clear();
        
        int rcvsz = m_channel.read(m_rcvBuffer);
        
        // Only positive reads reach the listener. At end of stream (-1) the server has closed the
        // connection, so the loop ends and closes the socket.
        if (rcvsz > 0 && m_listener != null) {
            ((Buffer) m_rcvBuffer).flip();
            m_listener.OnRead(m_rcvBuffer);
        } else if (rcvsz < 0)
            m_End = true;
    }
    
    void handleWrite() throws IOException {
        if (m_listener != null) m_listener.OnWrite(m_channel);
    }
    
    /**
     * OnDisconnect fires only if finishConnect had succeeded.
     */
    void handleClose() {
        if (m_conn && m_listener != null) m_listener.OnDisconnect();
        
        try {
            if (m_channel != null) {
                m_channel.close();
                m_channel = null;
            }
            if (m_selector != null) {
                m_selector.close();
                m_selector = null;
            }
            
            m_rcvBuffer = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
    
    @Override
    public void run() {
    
        try {
            handleConnect();

            while (!m_End) {
                
                try {                
                    // Returns after at most WAIT_PERIOD ms, or early on notifyWrite, so m_End is
                    // rechecked and OnWrite runs at least that often while connected.
                    int cnt = m_selector.select(WAIT_PERIOD);
                    
                    if (cnt > 0) { handleSelected(); }

                    if (m_conn) handleWrite();
                }
                catch (IOException ioe) {
                    // OnError returning true keeps the loop going; false, or no listener, ends it.
                    if (m_listener != null) {
                        m_End = !m_listener.OnError(ioe);
                    } else 
                        m_End = true;
                }
            }
            
        } catch (IOException ex) {
            // Errors from handleConnect land here; OnError's result is not used, as the run ends
            // anyway.
            if (m_listener != null)
                m_listener.OnError(ex);
        } catch (Throwable th) {
            // Other throwables, such as runtime exceptions from listener callbacks, reach OnError
            // wrapped as an IOException.
            if (m_listener != null)
                m_listener.OnError(new IOException("unknown error: " + th.getMessage()));
        } finally {
            handleClose();
        }
        
    }
    
    /**
     * Cuts the current select wait short so the loop calls OnWrite sooner.
     */
    public void notifyWrite() {
        if (m_selector != null) m_selector.wakeup();
    }
    
    /**
     * Each call starts a new thread running run on this same instance.
     */
    public Thread start() {
        Thread thd = new Thread(this);
        thd.start();
        return thd;
    }
    
    /**
     * Only sets the flag; the loop exits after its current pass and closes the socket on its own
     * thread.
     */
    public void stop() {
        m_End = true;
    }
}
