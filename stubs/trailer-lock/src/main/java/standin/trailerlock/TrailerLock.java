/*
 * Stand-in for the trailer lock the app reaches over Bluetooth's serial port profile, which
 * can't be had here. It keeps its own state (locked or unlocked; for a while after a command it is
 * closing or opening) and its 4-digit code, and speaks the frames the app builds and decodes
 * (app.ui.BtLockFragment, app.ui.BluetoothConnection, app.ui.ResponseHandler). Every frame ends in
 * the big-endian CRC32 of the bytes before it:
 *   F7 11 00 00 +crc                     status request; answer E7 11, 23 bytes +crc: byte 20 the
 *                                        work state (0x80 locked, 0x01 opening, 0x02 closing),
 *                                        bytes 21 and 22 0x0F (nothing to report)
 *   F7 10 00 00 CMD CODEhi CODElo +crc   lock (CMD 100) or unlock (any other CMD); answer
 *                                        E7 10 00 00 CMD RESULT MOTION +crc: RESULT 0 accepted,
 *                                        MOTION 1 closing or 0 opening; RESULT 0x0B a wrong code
 * A frame whose CRC does not match, or of a kind it does not know, gets no answer (the app's wait
 * for it times out). When a motion ends while connected it says so on its own with
 * E7 12 00 00 STATE +crc, STATE as in the status.
 */
package standin.trailerlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class TrailerLock
{
    private static final int LOCKED = 0x80, OPENING = 0x01, CLOSING = 0x02;

    private final int code;
    private final long motionMillis;
    private boolean locked;
    /** OPENING or CLOSING until motionEnds (System.nanoTime), else 0. */
    private int motion;
    private long motionEnds;
    private Link link;

    /** An unlocked lock with this code whose bolt takes motionMillis to close or open. */
    public TrailerLock(int code, long motionMillis)
    {
        this.code = code;
        this.motionMillis = motionMillis;
    }

    /** A new connection (the lock serves one at a time): its answers go to toApp. */
    public synchronized Link connect(OutputStream toApp)
    {
        if (link != null)
            link.close();
        // A motion that ended while no one was connected is not told on its own.
        settle();
        link = new Link(toApp);
        link.start();
        return link;
    }

    /** Ends a motion that is over; true when one ended. */
    private synchronized boolean settle()
    {
        if (motion == 0 || System.nanoTime() - motionEnds < 0)
            return false;
        motion = 0;
        return true;
    }

    private synchronized int state()
    {
        settle();
        return (locked ? LOCKED : 0) | motion;
    }

    /** The answer to one frame, or null for none. */
    private synchronized byte[] answer(byte[] frame)
    {
        if (!crcMatches(frame))
            return null;
        if (frame[1] == 0x11)
        {
            byte[] status = new byte[23];
            status[0] = (byte) 0xE7;
            status[1] = 0x11;
            status[20] = (byte) state();
            status[21] = 0x0F;
            status[22] = 0x0F;
            return withCrc(status);
        }
        int command = frame[4] & 0xFF;
        boolean close = command == 100;
        int result = ((frame[5] & 0xFF) << 8 | (frame[6] & 0xFF)) == code ? 0 : 0x0B;
        if (result == 0 && state() != (close ? LOCKED : 0))
        {
            locked = close;
            motion = close ? CLOSING : OPENING;
            motionEnds = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(motionMillis);
        }
        return withCrc(new byte[]{(byte) 0xE7, 0x10, 0, 0, (byte) command, (byte) result, (byte) (close ? 1 : 0)});
    }

    private synchronized long millisToMotionEnd()
    {
        return motion == 0 ? Long.MAX_VALUE : Math.max(1, TimeUnit.NANOSECONDS.toMillis(motionEnds - System.nanoTime()) + 1);
    }

    private static long crc(byte[] data, int length)
    {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return crc.getValue();
    }

    private static boolean crcMatches(byte[] frame)
    {
        long value = crc(frame, frame.length - 4);
        for (int i = 0; i < 4; i++)
            if (frame[frame.length - 4 + i] != (byte) (value >>> (24 - 8 * i)))
                return false;
        return true;
    }

    private static byte[] withCrc(byte[] data)
    {
        byte[] frame = new byte[data.length + 4];
        System.arraycopy(data, 0, frame, 0, data.length);
        long value = crc(data, data.length);
        for (int i = 0; i < 4; i++)
            frame[data.length + i] = (byte) (value >>> (24 - 8 * i));
        return frame;
    }

    /**
     * One connection: the bytes the app sends come in through receive() as a stream, are cut into
     * frames by their header (8 bytes for F7 11, 11 for F7 10; anything else is dropped) and
     * answered on the lock's own thread.
     */
    public final class Link extends Thread
    {
        private final OutputStream toApp;
        private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private volatile boolean open = true;

        private Link(OutputStream toApp)
        {
            super("trailer lock");
            setDaemon(true);
            this.toApp = toApp;
        }

        /** Bytes the app sent. */
        public void receive(byte[] data, int offset, int length)
        {
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            received.add(copy);
        }

        /** The app closed the connection. */
        public void close()
        {
            open = false;
            interrupt();
        }

        @Override
        public void run()
        {
            try
            {
                while (open)
                {
                    byte[] data = received.poll(Math.min(millisToMotionEnd(), 1000), TimeUnit.MILLISECONDS);
                    if (settle())
                        send(withCrc(new byte[]{(byte) 0xE7, 0x12, 0, 0, (byte) state()}));
                    if (data == null)
                        continue;
                    pending.write(data, 0, data.length);
                    byte[] frame;
                    while ((frame = nextFrame()) != null)
                    {
                        byte[] answer = answer(frame);
                        if (answer != null)
                            send(answer);
                    }
                }
            }
            catch (InterruptedException | IOException e)
            {
                // the connection was closed
            }
        }

        private void send(byte[] frame) throws IOException
        {
            toApp.write(frame);
            toApp.flush();
        }

        private byte[] nextFrame()
        {
            byte[] bytes = pending.toByteArray();
            if (bytes.length < 2)
                return null;
            int length = bytes[0] != (byte) 0xF7 ? 0 : bytes[1] == 0x11 ? 8 : bytes[1] == 0x10 ? 11 : 0;
            if (length == 0)
            {
                pending.reset();
                return null;
            }
            if (bytes.length < length)
                return null;
            pending.reset();
            pending.write(bytes, length, bytes.length - length);
            byte[] frame = new byte[length];
            System.arraycopy(bytes, 0, frame, 0, length);
            return frame;
        }
    }
}
