/*
 * Keeps one TCP connection to host:port for sending command frames and receiving framed replies.
 * The first sendMessage starts this thread. Its run() connects, publishes the streams under the
 * lock, then reads byte by byte and passes each complete frame to the OnMessageReceived listener.
 * Each send runs on its own thread, which waits for the output stream before writing. Every write
 * and every complete frame restarts a 5-second timer that calls ServiceProvider's onTimeout if the
 * client is still running. When reading ends, run() closes the socket and clears all state.
 */
package ru.dalrovel.ghost.utils;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.dalrovel.ghost.GhostApp;

/**
 * A reader thread plus one short writer thread per send, all sharing a single socket. The fair
 * lock guards running, connected, input and output. Thread.start may be called only once per
 * instance, so a send to a stopped client does not start it again.
 */
public class TCPClient extends Thread {
    private String host = null;
    private int port;
    /**
     * True only between a successful connect and teardown in run().
     */
    private boolean connected;
    /**
     * Set true by sendMessage just before start() and again in run(). Cleared by stopClient or
     * teardown. The reader and waiting senders stop when it is false.
     */
    private boolean running;
    private InputStream input;
    private OutputStream output;

    private OnMessageReceived messageReceiver = null;
    private Lock lock = null;
    /**
     * Replaced on every reset. It is guarded by this object's monitor through the synchronized
     * resetTimeout, not by lock.
     */
    private Timer timeoutTimer;

    public TCPClient(String host, int port, OnMessageReceived listener)
    {
        this.messageReceiver = listener;
        this.host = host;
        this.port = port;
        connected = false;
        running = false;
        input = null;
        output = null;
        lock = new ReentrantLock(true);
    }

    /**
     * A frame is complete when its first byte is one of 0xC0..0xC6 and its second byte equals the
     * count read so far. For example, C1 04 xx yy is valid at count 4. The length byte is signed,
     * so only lengths 2..127 can match.
     */
    private boolean isValidPacket(byte[] buff, int buffLen) {
        boolean startByteCorrect = false;
        boolean lengthCorrect = false;

        byte[] realData = new byte[buffLen];
        System.arraycopy(buff, 0, realData, 0, buffLen);

        switch (realData[0]) {
            case (byte) 0xc0:
                startByteCorrect = true;
                break;
            case (byte) 0xc1:
                startByteCorrect = true;
                break;
            case (byte) 0xc2:
                startByteCorrect = true;
                break;
            case (byte) 0xc3:
                startByteCorrect = true;
                break;
            case (byte) 0xc4:
                startByteCorrect = true;
                break;
            case (byte) 0xc5: //197
                startByteCorrect = true;
                break;
            case (byte) 0xc6: //198
                startByteCorrect = true;
                break;
        }

        // With one byte read, realData has length 1 and index 1 throws. The catch leaves
        // lengthCorrect false, so the frame waits for more bytes.
        try {
            lengthCorrect = buffLen == realData[1];
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return startByteCorrect && lengthCorrect;
    }

    private void broadcastStatus(int status) {
        Logger.debug("Broadcasting message: " + status);
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, status);
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Cancelling first means only the latest write or frame starts the countdown. It is
     * synchronized because sender threads and the reader call it concurrently. The task releases
     * lock before calling onTimeout, so the callback does not run while holding it.
     */
    public synchronized void resetTimeout() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                lock.lock();
                if (running) {
                    lock.unlock();
                    ServiceProvider.getInstance().onTimeout();
                } else {
                    lock.unlock();
                }
            }
        }, 5000);

    }

    public boolean isStopped() {
        lock.lock();
        boolean ret = !running;
        lock.unlock();
        return ret;
    }

    public boolean isConnected() {
        lock.lock();
        boolean ret = connected;
        lock.unlock();
        return ret;
    }

    /**
     * Setting running before start() keeps the sender thread from seeing false and giving up
     * before run() begins. The NEW check keeps start() from being called on a finished thread,
     * which would throw.
     */
    public void sendMessage(final byte[] message, final OnMessageSend listener)
    {
        Logger.debug("sendMessage threadRun=%b", running);
        lock.lock();
        if(!running && getState() == State.NEW){
            running = true;
            lock.unlock();
            start();
        }else
            lock.unlock();
        // Each message gets its own thread, so two quick sends may be written in either order.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try{
                    Logger.debug("sendMessage new Thread runnable run()");
                    // Polls every 100 ms until run() publishes the output stream. A failed
                    // connect or a stop ends the wait, and the message is dropped.
                    while(true){
                        lock.lock();
                        if(output!=null){
                            lock.unlock();
                            break;
                        }
                        if(!running){
                            lock.unlock();
                            return;
                        }
                        lock.unlock();
                        Thread.sleep(100L);
                    }

                    // Writing under the lock keeps frames from concurrent senders from
                    // interleaving. onSent runs on this sender thread after flush.
                    lock.lock();
                    try {
                        output.write(message);
                        output.flush();
                    } finally {
                        lock.unlock();
                    }
                    resetTimeout();
                    if (listener != null) {
                        listener.onSent(message);
                    }
                    Logger.debug("sendMessage new Thread runnable run() end");
                }catch(Exception e)
                {
                    Logger.error(e);
                }
            }
        });
        t.start();
    }

    /**
     * Only clears the flag and the timer. The reader checks running between bytes, so it leaves
     * only once its current blocking read returns.
     */
    public void stopClient()
    {
        lock.lock();
        running = false;
        lock.unlock();
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        Logger.debug("BSP StopTCPClient()");
    }

    @Override
    public void run()
    {
        Logger.debug("BSP begin run()");
        lock.lock();
        running = true;
        lock.unlock();
        Socket socket = null;
        try
        {
            InetAddress serverAddr = InetAddress.getByName(host);
            socket = new Socket();
            // Waits up to 120 seconds for the connection.
            socket.connect(new InetSocketAddress(serverAddr,port),120*1000);

            // Publishing output here is what releases the sender threads polling for it.
            lock.lock();
            connected = true;
            input = socket.getInputStream();
            output = socket.getOutputStream();
            lock.unlock();

            byte[] buff = new byte[2048];
            int readIndex = 0;
            int retVal;
            while(true)
            {
                lock.lock();
                if(!running){
                    lock.unlock();
                    break;
                }
                lock.unlock();
                lock.lock();
                if(input==null){
                    lock.unlock();
                    break;
                }
                lock.unlock();
                // Blocks until one byte arrives; -1 means the peer closed the stream.
                retVal = input.read();
                if(retVal != -1)
                {
                    buff[readIndex] = (byte) retVal;
                    readIndex++;
                    if (isValidPacket(buff, readIndex)) {
                        resetTimeout();
                        // buff[1] equals readIndex here, so the copy holds exactly one whole
                        // frame, and the listener gets its own array.
                        byte[] responseBytes = new byte[buff[1]];
                        System.arraycopy(buff, 0, responseBytes, 0, buff[1]);
                        Logger.debug("tcp data received: %s", BaseServiceProvider.toHex(responseBytes));
                        if(messageReceiver != null)
                        {
                            messageReceiver.onReceived(responseBytes);
                        }
                        readIndex = 0;
                        buff = new byte[2048];
                    }
                    // If 2048 bytes arrive without a valid frame, they are dropped and parsing
                    // starts over.
                    if(readIndex>=2048){
                        buff = new byte[2048];
                        readIndex = 0;
                    }
                }else{
                    // End of stream leaves the loop without broadcasting status 0; only exceptions
                    // broadcast it.
                    break;
                }
            }
        }catch(SocketException e){
            AppHelper.logDebug("Exception socket "+e.getLocalizedMessage());
            broadcastStatus(0);
            Logger.error(e);
        } catch (Exception e) {
            AppHelper.logDebug("Exception socket "+e.getLocalizedMessage());
            broadcastStatus(0);
            Logger.error(e);
        }
        Logger.debug( "BSP end [1] run()" );
        // Clearing the streams makes any waiting sender see running false and drop its message.
        // stopClient also cancels the timer, so no timeout fires after close.
        try {
            if(socket != null){
                socket.close();
            }
            lock.lock();
            running = false;
            connected = false;
            input = null;
            output = null;
            lock.unlock();
            stopClient();
            Logger.debug("TCP Client Closed");
        } catch (Exception e) {
            Logger.error(e);
        }
        Logger.debug( "BSP end [2] run()" );
    }

    /**
     * Called on the sender thread after the frame is written and flushed.
     */
    public interface OnMessageSend{
        void onSent(byte[] message);
    }

    /**
     * Called on the reader thread with a fresh array holding one complete frame.
     */
    public interface OnMessageReceived{
        void onReceived(byte[] message);
    }
}
