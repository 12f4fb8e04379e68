/*
 * Stand-in for the game's live socket server (a game's server, not rebuilt here). It speaks the
 * frame protocol of SocketConnection and UnblockSocketConnection: frames both ways are F4 32, the
 * whole frame's length (int32 little-endian), a type byte and a body. From the client: 1 login (the
 * check bytes), 2 format (short width, short height, byte channels), 3 video and 4 audio (int flags,
 * long pts, data), 5 end. To the client: 1 login reply (byte 1 = ok, byte chat channels), 2 end,
 * 3 chat (long stamp, AAC data). It accepts the check code it was started with and answers with one
 * chat channel, echoes each audio frame back as chat, answers end with end and closes, and records
 * what it received.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LiveServerStandIn implements Closeable {
    private final ServerSocket mServer;
    private final byte[] mCheck;
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();

    /** How long the server takes before it answers a login, as a slow server would. */
    public volatile long loginDelayMs;
    /** Check codes of the logins received, as Arrays.toString. */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    /** Formats received, as "width x height / channels". */
    public final List<String> formats = new CopyOnWriteArrayList<>();
    /** The flags of each video frame received. */
    public final List<Integer> videoFlags = new CopyOnWriteArrayList<>();
    public final AtomicInteger audioFrames = new AtomicInteger();
    public final AtomicInteger ends = new AtomicInteger();

    public LiveServerStandIn(int port, byte[] check) throws IOException {
        mCheck = check;
        mServer = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = mServer.accept();
                    mClients.add(client);
                    new Thread(() -> serve(client), "live-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "live-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    private static byte[] frame(int type, byte[] body) {
        ByteBuffer frame = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0xF4).put((byte) 0x32).putInt(7 + body.length).put((byte) type).put(body);
        return frame.array();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[6];
            while (true) {
                in.readFully(head);
                ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int length = header.getInt(2);
                if (head[0] != (byte) 0xF4 || head[1] != 0x32 || length < 7)
                    return;
                byte[] rest = new byte[length - 6];
                in.readFully(rest);
                ByteBuffer body = ByteBuffer.wrap(rest, 1, rest.length - 1).order(ByteOrder.LITTLE_ENDIAN);
                switch (rest[0]) {
                    case 1: {
                        byte[] check = Arrays.copyOfRange(rest, 1, rest.length);
                        logins.add(Arrays.toString(check));
                        Thread.sleep(loginDelayMs);
                        boolean ok = Arrays.equals(check, mCheck);
                        out.write(frame(1, new byte[] {(byte) (ok ? 1 : 0), (byte) (ok ? 1 : 0)}));
                        out.flush();
                        if (!ok)
                            return;
                        break;
                    }
                    case 2:
                        formats.add(body.getShort() + "x" + body.getShort() + "/" + body.get());
                        break;
                    case 3:
                        videoFlags.add(body.getInt());
                        break;
                    case 4: {
                        body.getInt();
                        long stamp = body.getLong();
                        ByteBuffer chat = ByteBuffer.allocate(8 + body.remaining()).order(ByteOrder.LITTLE_ENDIAN);
                        chat.putLong(stamp).put(body);
                        audioFrames.incrementAndGet();
                        out.write(frame(3, chat.array()));
                        out.flush();
                        break;
                    }
                    case 5:
                        ends.incrementAndGet();
                        out.write(frame(2, new byte[0]));
                        out.flush();
                        return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Writes raw bytes to the client that connected last, to see how it takes a malformed frame. */
    public void sendRaw(byte[] bytes) throws IOException {
        OutputStream out = mClients.get(mClients.size() - 1).getOutputStream();
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        for (Socket client : mClients)
            client.close();
    }
}
