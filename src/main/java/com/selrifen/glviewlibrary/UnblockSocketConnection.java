/*
 * Streams encoded audio and video to a server over a non-blocking socket, and reports the server's
 * login, chat and end replies to a ReceiveHandler. The caller creates the connection and calls
 * connect, and the socket then calls back OnConnect, OnWrite, OnRead and OnError. OnWrite runs the
 * handshake first: it sends the login packet, waits for the login reply that OnRead hands to
 * handlemsg, then sends the format packet. Only after that does it drain the FramePacket objects
 * that sendVideo and sendAudio queue in m_Frames, in the order getPacket chooses. Every message in
 * both directions starts with the bytes 0xF4 0x32, then a little-endian int giving the total
 * length, then a type byte at offset 6.
 */
package com.selrifen.glviewlibrary;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnblockSocketConnection implements ClientSocket.SocketEventListener {

    public enum State {
        None,           // 1
        Connected,      // 2
        Verify,         // 3
        Login,          // 4
        Play,           // 5
        Disconnecting,  // 6
        Disconnected,   // 7
        Error           // 8
    }

    // 发送头部2字节验证
    private final short HEADER_WORD = 0x32F4;
    // 每次写事件最大发送包数
    private final int MAX_SEND = 16;
    // socket接受缓冲区大小
    private final int RCV_BUFF_SIZE = 128 * 1024;
    // 发送视频帧最大延迟时间
    private final int MAX_SEND_LAG = 5000;

    // 发送登录数据包
    private final byte S_LOGIN = 1;
    // 发送格式数据包
    private final byte S_FORMAT = 2;
    // 发送视频数据包
    private final byte S_VIDEO = 3;
    // 发送音频数据包
    private final byte S_AUDIO = 4;
    // 发送结束数据包
    private final byte S_END = 5;

    // 网络监听器
    public interface ReceiveHandler {
        // socket连接事件
        void OnConnect();

        // 登录回应
        void OnLogin(boolean isOK, int channelNum);

        // 接收到聊天数据
        void OnChatData(long stamp, byte[] data, int offset, int len);

        // socket连接断开事件
        void OnDisconnect();

        // socket错误处理
        boolean OnError(IOException ex);
    }

    private static final String TAG = "Unblock Sock";
    private State m_State;
    private ReceiveHandler m_Handler;
    private ClientSocket m_Socket;
    /**
     * Login payload, copied byte for byte after the 7-byte prefix of the login packet; the
     * server's reply to it decides the move to Login.
     */
    private byte[] m_Check;

    // 发送buffer缓冲区
    private ConcurrentLinkedQueue<FramePacket> m_Frames;
    /**
     * A packet that OnWrite could only partly write; getPacket returns it again until its buffer
     * is empty, so the bytes of two messages never interleave on the stream.
     */
    private FramePacket m_PrevPacket = null;

    // 接收数据临时buffer
    private byte[] m_rcvBuf;
    private int m_videoWidth, m_videoHeight, m_channelNum;

    public UnblockSocketConnection(ReceiveHandler handler, byte[] check, int vwd, int vht, int channel) {
        m_Handler = handler;
        m_Frames = new ConcurrentLinkedQueue<FramePacket>();
        m_Check = check;
        m_State = State.None;
        m_Socket = null;
        // Holds one incoming message at a time; checkRcvBuff grows it when a message is longer,
        // and it is never shrunk afterwards.
        m_rcvBuf = new byte[RCV_BUFF_SIZE];
        m_videoWidth = vwd;
        m_videoHeight = vht;
        m_channelNum = channel;
    }

    // 读取4个字节
    private static int readint(int offset, byte[] data) {
        int idx = offset;
        // Builds a little-endian int, masking each shifted byte so sign extension cannot spill
        // into higher bits; the bytes 0C 00 00 00 give 12.
        int b0 = data[idx++] & 0xFF;
        int b1 = (data[idx++] << 8) & 0xFF00;
        int b2 = (data[idx++] << 16) & 0xFF0000;
        int b3 = (data[idx++] << 24) & 0xFF000000;
        return b0 | b1 | b2 | b3;
    }

    // 读取8个字节
    private static long readlong(int offset, byte[] data) {
        long b0 = readint(offset, data);
        long b1 = readint(offset + 4, data);
        // Low word from offset, high word from offset+4; the mask on b0 removes the sign extension
        // the int-to-long widening adds when bit 31 is set.
        return (b0 & 0xFFFFFFFFL) | ((b1 << 32) & 0xFFFFFFFF00000000L);
    }

    // 获取当前状态
    public State getState() {
        return m_State;
    }

    // 连接socket
    public boolean connect(String server, int port) {
        m_Socket = new ClientSocket(server, port, this);
        m_Socket.start();
        return true;
    }

    // 断开连接
    public void disconnect() {
        // In Login or Play an end packet is queued and the socket stays open until the server's
        // type-2 reply reaches handlemsg; in any other state the socket stops at once. Requires
        // connect to have set m_Socket.
        if (m_State == State.Login || m_State == State.Play) {
            m_State = State.Disconnecting;
            sendend();
        } else {
            m_State = State.Disconnected;
            m_Socket.stop();
        }
    }

    ////////////////////////////////// 以下是发送消息 ///////////////////////////
    // 发送登录消息
    void sendlogin(SocketChannel sc) throws IOException {
        FramePacket packet = new FramePacket();
        // Login and format packets are written straight to the channel rather than queued, so they
        // go out ahead of any queued media.
        packet.setLogin(m_Check);
        packet.send(sc);
    }

    // 发送格式消息
    void sendformat(SocketChannel sc) throws IOException {
        FramePacket packet = new FramePacket();
        packet.setFormat(m_videoWidth, m_videoHeight, m_channelNum);
        packet.send(sc);
    }

    // 发送结束消息
    void sendend() {
        // 添加进发送队列，防止丢失
        FramePacket packet = new FramePacket();
        packet.setEnd();
        // Queued behind media already waiting, so it goes out last; OnWrite drains it in the
        // Disconnecting state.
        m_Frames.add(packet);
        m_Socket.notifyWrite();
    }

    ////////////////////////////////// 以下是接收消息 ///////////////////////////
    // 处理消息
    void handlemsg(int msz) throws IOException {
        // The header is checked only after the whole message has been copied in, and a bad one
        // fails the read with an IOException.
        if (m_rcvBuf[0] != (byte) 0xF4 || m_rcvBuf[1] != (byte) 0x32) {
            Log.e(TAG, "header error");
            throw new IOException("msg header error");
        }

        // Byte 6 is the message type; types other than 1, 2 and 3 are ignored.
        switch (m_rcvBuf[6]) {
            case 1: {
                // 处理登录验证
                boolean ok = true;
                int chnum = 0;
                // Byte 7 equal to 1 means accepted. Only then does the state become Login, which
                // lets the next OnWrite send the format packet, and byte 8 is taken as the channel
                // count.
                if (m_rcvBuf[7] != 1) {
                    ok = false;
                }
                if (ok) {
                    m_State = State.Login;
                    chnum = m_rcvBuf[8];
                }

                if (m_Handler != null) {
                    m_Handler.OnLogin(ok, chnum);
                }
                Log.d("uuu", "OnLogin handlemsg");
                break;
            }

            case 2: {
                // 处理结束
                m_State = State.Disconnected;
                m_Socket.stop();
                break;
            }

            case 3: {
                // 处理聊天消息
                if (msz < 15) {
                    Log.e(TAG, "chat msg length error");
                    throw new IOException("msg length error");
                }
                long stamp = readlong(7, m_rcvBuf);
                if (m_Handler != null) {
                    // The handler gets the shared receive buffer, which the next message
                    // overwrites, so it must copy any bytes it keeps.
                    m_Handler.OnChatData(stamp, m_rcvBuf, 15, msz - 15);
                }
                break;
            }
        }
    }

    void checkRcvBuff(int needLen, int rsz) {
        // Keeps the rsz prefix bytes already read; a 200000-byte message turns the 131072-byte
        // buffer into a 200000-byte one holding the 6 copied bytes.
        if (m_rcvBuf.length < needLen) {
            byte[] newdata = new byte[needLen];
            if (rsz > 0) {
                System.arraycopy(m_rcvBuf, 0, newdata, 0, rsz);
            }
            m_rcvBuf = newdata;
        }
    }

    // 处理接收到的所有消息
    void handlemessages(ByteBuffer buffer) throws IOException {
        int msz = buffer.remaining();
        // msz counts the bytes not yet consumed; more than 6 are needed before a prefix is read.
        while (msz > 6) {
            buffer.mark();
            int rsz = 6;
            buffer.get(m_rcvBuf, 0, rsz);
            // Only the 6-byte prefix has been read at this point, which is enough to get the total
            // length stored at offset 2.
            int len = readint(2, m_rcvBuf);
            // A length under 7 cannot hold the prefix and type byte, and the stream cannot be
            // resynchronised.
            if (len < 7) {
                Log.e(TAG, "length error");
                throw new IOException("msg length error");
            }
            if (len > msz) {
                // Partial message: the position returns to the mark, so its bytes stay unread; for
                // example, msz 100 and len 150 leaves all 100 bytes.
                buffer.reset();
                break;
            }
            // 检查缓冲区大小是否足够
            checkRcvBuff(len, rsz);
            // 继续读取剩余
            buffer.get(m_rcvBuf, rsz, len - rsz);
            msz -= len;
            // 处理消息
            handlemsg(len);
        }
    }

    // 发送视频数据
    public void sendVideo(ByteBuffer buf, MediaCodec.BufferInfo info) {
        FramePacket packet = new FramePacket();
        packet.setVideo(buf, info);
        m_Frames.add(packet);
        m_Socket.notifyWrite();
    }

    // 发送音频数据
    public void sendAudio(ByteBuffer buf, MediaCodec.BufferInfo info) {
        FramePacket packet = new FramePacket();
        packet.setAudio(buf, info);
        m_Frames.add(packet);
        m_Socket.notifyWrite();
    }

    ////////////////////////////////// 以下是Socket回调事件 ///////////////////////////
    @Override
    public void OnConnect() {
        // 连接上服务器
        m_State = State.Connected;
        if (m_Handler != null) {
            m_Handler.OnConnect();
        }
    }

    @Override
    public void OnDisconnect() {
        // 连接断开
        if (m_Handler != null) {
            m_Handler.OnDisconnect();
        }
    }

    @Override
    public void OnRead(ByteBuffer buffer) throws IOException {
        // 有数据可读
        handlemessages(buffer);
    }

    // 取得下一个发送包
    synchronized FramePacket getPacket() {

        // A packet with bytes left is always resumed before a new one is taken.
        if ((m_PrevPacket == null) || (m_PrevPacket.remainSize() <= 0)) {
            m_PrevPacket = null;
        } else {
            return m_PrevPacket;
        }

        long ntime = System.currentTimeMillis();
        // 循环取发送队列，有可能会出现丢帧现象
        while (!m_Frames.isEmpty()) {
            FramePacket packet = m_Frames.poll();
            // vdropInd表示可丢帧，那么会丢掉此视频帧之前的内容
            if (packet.disposable && packet.vIndex <= vdropInd) {
                continue;
            }
            // 可丢帧，发送延迟MAX_SEND_LAG，那么更新vdropInd并丢弃本帧
            if (packet.disposable && (packet.birthtime + MAX_SEND_LAG < ntime)) {
                vdropInd = packet.vIndex;
                continue;
            }
            m_PrevPacket = packet;
            break;
        }

        // Null when the queue is empty or held only dropped frames.
        return m_PrevPacket;
    }

    @Override
    public void OnWrite(SocketChannel sc) throws IOException {
        // 准备可以发送数据
        // 第一次会先登录服务器
        switch (m_State) {
            case Connected:
                m_State = State.Verify;
                // 发送校验码
                sendlogin(sc);
                break;

            case Login:
                m_State = State.Play;
                // 登录成功后发送格式信息
                sendformat(sc);
                break;
        }

        // Frames queued during the handshake wait in m_Frames and may be dropped as stale.
        if (m_State == State.Play || m_State == State.Disconnecting) {
            for (int i = 0; i < MAX_SEND; ++i) {
                FramePacket packet = getPacket();
                if (packet == null) {
                    break;
                }
                packet.send(sc);
                // A partial write means the channel takes no more for now; getPacket resumes this
                // packet on the next write event.
                if (packet.remainSize() > 0) {
                    break;
                }
            }
        }
    }

    @Override
    public boolean OnError(IOException ex) {
        // 错误处理
        boolean res = false;
        if (m_Handler != null) {
            res = m_Handler.OnError(ex);
        }
        // When the handler returns false, or there is no handler, the state becomes Error.
        if (!res) {
            m_State = State.Error;
        }
        return res;
    }

    ////////////////////////////////// 以下是发送消息的封装类 ///////////////////////////
    private int vdropInd = -1;
    private int vframeInd = 0;
    /**
     * One complete outgoing message in a buffer sized to its length field and flipped for writing;
     * send writes what the channel accepts and remainSize reports the rest.
     */
    private class FramePacket {
        private ByteBuffer buff;

        public boolean disposable = false;
        public long birthtime;
        public int vIndex = 0;

        public FramePacket() {
            birthtime = System.currentTimeMillis();
            vIndex = 0;
        }

        private void writeheader() {
            buff.put((byte)0xF4);
            buff.put((byte)0x32);
        }

        private void writeshort(short val) {
            // Low byte first, matching readint.
            buff.put((byte)(val & (0x000000FF)));
            buff.put((byte)((val >> 8) & (0x000000FF)));
        }

        private void writeint(int val) {
            buff.put((byte)(val & (0x000000FF)));
            buff.put((byte)((val >> 8) & (0x000000FF)));
            buff.put((byte)((val >> 16) & (0x000000FF)));
            buff.put((byte)((val >> 24) & (0x000000FF)));
        }

        private void writelong(long val) {
            // Low 32 bits first, then high, matching readlong.
            int n = (int)((val) & 0x00000000FFFFFFFFL);
            buff.put((byte)(n & (0x000000FF)));
            buff.put((byte)((n >> 8) & (0x000000FF)));
            buff.put((byte)((n >> 16) & (0x000000FF)));
            buff.put((byte)((n >> 24) & (0x000000FF)));
            n = (int)((val >> 32) & 0x00000000FFFFFFFFL);
            buff.put((byte)(n & (0x000000FF)));
            buff.put((byte)((n >> 8) & (0x000000FF)));
            buff.put((byte)((n >> 16) & (0x000000FF)));
            buff.put((byte)((n >> 24) & (0x000000FF)));
        }

        public void setLogin(byte []check) {
            // The total counts the 7-byte prefix; a 16-byte check code gives 23.
            int len = check.length + 7;
            buff = ByteBuffer.allocate(len);
            writeheader();      // 0 1
            writeint(len);      // 2 3 4 5
            buff.put(S_LOGIN);  // 6
            buff.put(check, 0, check.length);
            buff.flip();
        }

        public void setFormat(int width, int height, int channel) {
            // 12 = 7-byte prefix + 2 width + 2 height + 1 channel byte.
            int len = 12;
            buff = ByteBuffer.allocate(len);
            writeheader();      // 0 1
            writeint(len);      // 2 3 4 5
            buff.put(S_FORMAT); // 6
            writeshort((short)width);
            writeshort((short)height);
            buff.put((byte)channel);
            buff.flip();
        }

        public void setVideo(ByteBuffer buf, MediaCodec.BufferInfo info) {
            // 19 = 7-byte prefix + 4-byte flags + 8-byte time; buf must have exactly info.size
            // bytes remaining.
            int len = info.size + 19;
            buff = ByteBuffer.allocate(len);
            writeheader();      // 0 1
            writeint(len);      // 2 3 4 5
            buff.put(S_VIDEO);  // 6
            writeint(info.flags);   // 7
            writelong(info.presentationTimeUs); // 11
            buff.put(buf);
            buff.flip();

            // Key frames start a new index. Frames with no flags become disposable. Frames with
            // other flags, such as codec config, are never dropped.
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                vframeInd++;
            } else if (info.flags == 0) {
                disposable = true;
            }
            // Taken after the increment, so a key frame and the frames after it share one index.
            vIndex = vframeInd;
        }

        public void setAudio(ByteBuffer buf, MediaCodec.BufferInfo info) {
            // Same layout as video under S_AUDIO; audio is never marked disposable.
            int len = info.size + 19;
            buff = ByteBuffer.allocate(len);
            writeheader();      // 0 1
            writeint(len);      // 2 3 4 5
            buff.put(S_AUDIO);  // 6
            writeint(info.flags);   // 7
            writelong(info.presentationTimeUs); // 11
            buff.put(buf);
            buff.flip();
        }

        public void setEnd() {
            int len = 7;
            buff = ByteBuffer.allocate(len);
            writeheader();      // 0 1
            writeint(len);      // 2 3 4 5
            buff.put(S_END);    // 6
            buff.flip();
        }

        public int remainSize() {
            return buff.remaining();
        }

        public void send(SocketChannel sc) throws IOException {
            sc.write(buff);
        }
    }
}
