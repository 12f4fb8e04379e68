/*
 * Frames encoded audio and video into packets and streams them to a server over one TCP socket,
 * and decodes the server's replies into ReceiveHandler callbacks. connect opens the socket and
 * starts a worker thread, which sends the login packet first and then loops. Each pass polls
 * incoming bytes without blocking, then sends queued packets once the state is Login or
 * Disconnecting, then waits on m_FrameLock. sendVideo, sendAudio and sendend only enqueue a packet
 * and notify the worker, so all socket writes happen on that one thread. Every packet starts with
 * bytes 0xf4 0x32, a 4-byte little-endian total length and a type byte.
 */
package com.selrifen.glviewlibrary;

import android.media.MediaCodec;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketConnection {

	private static final String TAG = "Socket Connection";

	public interface ReceiveHandler {
		void OnConnect();
		void OnLogin(boolean isOK, int channelNum);
		void OnDisconnect();
		void OnChatData(long stamp, byte[] data, int offset, int len);
		boolean OnError(IOException ex);
	}

	public enum State {
		None,
		Connected,
		Login,
		Disconnecting,
		Disconnected,
		Error
	}

	private final short HEADER_WORD = 0x32f4;

	/**
	 * Caps packets written per worker pass, so incoming messages are still polled during heavy
	 * output.
	 */
	private final int MAX_SEND			= 16;
	private final int RCV_BUFF_SIZE 	= 128*1024;
	/**
	 * Age in milliseconds after which a droppable video packet is discarded instead of sent.
	 */
	private final int MAX_SEND_LAG 		= 5000;


	private static final String ERR_CONN        = "connect error";

	/**
	 * Type codes go at byte 6 of each outgoing packet, which is the same position handlemsg reads
	 * on replies.
	 */
	private final byte S_LOGIN 			= 1;
	private final byte S_FORMAT 		= 2;
	private final byte S_VIDEO 			= 3;
	private final byte S_AUDIO 			= 4;
	private final byte S_END 			= 5;

	private Socket m_Socket;
	private BufferedInputStream m_In;
	private BufferedOutputStream m_Out;
	/**
	 * The worker waits here for up to 50 ms per pass, and producers notify it after queueing so it
	 * wakes sooner.
	 */
	private Object m_FrameLock;

	private State m_State;
	private ConcurrentLinkedQueue<FramePacket> m_Frames;

	private Thread m_Worker;
	private boolean m_EndWorker;
	private ReceiveHandler m_Handler;
	private byte m_Check[];

	/**
	 * Holds at most one incoming message. m_rcvSize is 0 when empty and 6 while only the header
	 * has arrived, and handlemsg resets it to 0.
	 */
	private byte[] m_rcvBuf;
	private int m_rcvSize;
	private int	m_videoWidth;
	private int	m_videoHeight;

	private int m_channelNum;

	public SocketConnection(ReceiveHandler handler, byte[] check, int vwd, int vht, int channel) {
		m_Frames = new ConcurrentLinkedQueue<>();
		m_Check = check;
		m_FrameLock = new Object();
		m_State = State.None;
		m_Socket = null;
		m_Handler = handler;
		m_In = null;
		m_Out = null;
		m_Worker = null;
		m_EndWorker = false;
		m_rcvBuf = new byte[RCV_BUFF_SIZE];
		m_rcvSize = 0;
		m_videoWidth = vwd; m_videoHeight = vht;
		m_channelNum = channel;
	}


	/**
	 * Reads four bytes as a little-endian int. Each shifted byte is masked to undo sign extension,
	 * so byte 0xf4 gives 244 rather than -12.
	 */
	private static int readint(int offset, byte[] data) {
		int a0 = data[offset++];
		int a1 = data[offset++] << 8;
		int a2 = data[offset++] << 16;
		int a3 = data[offset++] << 24;
		int res = (a0 & 0xff) | (a1 & 0xff00) | (a2 & 0xff0000) | (a3 & 0xff000000);
		return res;
	}

	/**
	 * Combines two little-endian ints, with the low word first, into one long.
	 */
	private static long readlong(int offset, byte[] data) {
		long lo = readint(offset, data);
		long hi = readint(offset+4, data);
		long res = (lo & 0xffffffffL) | (hi<<32 & 0xffffffff00000000L);
		return res;
	}


	public State getState() {
		return m_State;
	}

	public int RcvLength() {
		return m_rcvSize;
	}

	/**
	 * Blocks the caller for up to 5000 ms to connect. OnConnect runs on the caller's thread before
	 * the worker starts. Returns false and logs on any failure.
	 */
	public boolean connect(String server, int port) {
		boolean res = false;
		try {
			Socket socket = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(server, port);
			socket.connect(sockaddr, 5000);
			m_In = new BufferedInputStream(socket.getInputStream());
			m_Out = new BufferedOutputStream(socket.getOutputStream());
			m_Socket = socket;
			m_State = State.Connected;
			if (m_Handler != null) {
				m_Handler.OnConnect();
			}
			m_Worker = new Thread(new Runnable() {
				@Override
				public void run() {
					sendlogin();
					WorkerLoop();
				}
			});
			m_Worker.start();
			res = true;
		}
		catch(Throwable tr) {
			Log.e(TAG, ERR_CONN, tr);
		}
		return res;
	}

	
	/**
	 * When logged in, an end packet is queued and the worker keeps running until the server
	 * answers with type 2. In any other state the worker is stopped at once.
	 */
	public void disconnect() {
		if (m_State == State.Login) {
			m_State = State.Disconnecting;
			sendend();			
		}
		else {
			m_State = State.Disconnected;
			m_EndWorker = true;
			if (m_Handler != null) {
				m_Handler.OnDisconnect();
			}
		}
	}

	/**
	 * Writes directly rather than through the queue, because it runs on the worker before
	 * WorkerLoop starts. A handler returning false from OnError moves the state to Error.
	 */
	void sendlogin() {
		FramePacket packet = new FramePacket();
		packet.setLogin(m_Check);
		try {
			m_Out.write(packet.data);
			m_Out.flush();
		}
		catch(IOException ex) {
			if (m_Handler != null) {
				if (!m_Handler.OnError(ex)) {
					m_State = State.Error;
				}
			}
			else {
				m_State = State.Error;
			}
		}
	}

	/**
	 * Sent from handlemsg right after a successful login reply, so the format always follows login
	 * on the worker thread.
	 */
	void sendformat() {
		FramePacket packet = new FramePacket();
		packet.setFormat(m_videoWidth, m_videoHeight, m_channelNum);
		try {
			m_Out.write(packet.data);
			m_Out.flush();
		}
		catch(IOException ex) {
			if (m_Handler != null) {
				if (!m_Handler.OnError(ex)) {
					m_State = State.Error;
				}
			}
			else {
				m_State = State.Error;
			}
		}
	}

	
	/**
	 * Goes through the queue behind pending frames, so data already queued is sent before the end
	 * packet.
	 */
	void sendend() {
		FramePacket packet = new FramePacket();
		packet.setEnd();
		m_Frames.add(packet);
		synchronized(m_FrameLock) {
			m_FrameLock.notify();
		}
	}

	/**
	 * Dispatches one complete message on byte 6. Messages without the 0xf4 0x32 header are
	 * discarded but still consumed.
	 */
	void handlemsg() {

		int chnum;

		if (m_rcvBuf[0] == (byte)0xf4 && m_rcvBuf[1] == (byte)0x32) {
			switch (m_rcvBuf[6]) {
				case S_LOGIN:
					boolean isOk = (m_rcvBuf[7] == 1);
					chnum = 0;
					if (isOk) {
						m_State = State.Login;
						chnum = m_rcvBuf[8];
						sendformat();
					}
					if (m_Handler != null) {
						m_Handler.OnLogin(isOk,chnum);
					}
					Log.d("uuu","OnLogin Socketpublisher handlemsg");
					break;
				// The server's type 2 reply ends the session and stops the worker.
				case 2:
					m_State = State.Disconnected;
					m_EndWorker = true;
					if (m_Handler != null) {
						m_Handler.OnDisconnect();
					}
					break;
				case 3:
					// 15 bytes are 7 header bytes plus an 8-byte stamp. Bytes from offset 15
					// onward are the chat payload.
					if (m_rcvSize < 15) break;
					long stamp = readlong(7, m_rcvBuf);
					if (m_Handler != null) {
						m_Handler.OnChatData(stamp, m_rcvBuf, 15, m_rcvSize-15);
					}
					break;
			}				
		}

		m_rcvSize = 0;
	}

	/**
	 * Grows the buffer to needLen while keeping the m_rcvSize bytes already received, such as the
	 * 6-byte header.
	 */
	void checkRcvBuff(int needLen) {
		if (m_rcvBuf.length >= needLen) return;

		byte[] newdata = new byte[needLen];
		if (m_rcvSize>0) {
			System.arraycopy(m_rcvBuf, 0, newdata, 0, m_rcvSize);
		}
		m_rcvBuf = newdata;
	}

	/**
	 * Reads only what available() reports, so the worker never blocks here. A header read without
	 * its body stays in m_rcvBuf until a later pass.
	 */
	void handlemessages() throws IOException {
		int len, sz;
		while (true) {
			if (m_rcvSize == 0 && m_In.available() >= 6) {
				sz = m_In.read(m_rcvBuf, 0, 6);
				if (sz != 6) return;
				m_rcvSize = sz;
			}
			if (m_rcvSize != 6) return;
			len = readint(2, m_rcvBuf);
			// The length includes the 6 bytes already read, so any value below 6 cannot be a valid
			// message.
			if (len < m_rcvSize) {
				throw new IOException("invalid message length: " + len);
			}
			if (m_In.available() < len-m_rcvSize) return;
			checkRcvBuff(len);
			sz = m_In.read(m_rcvBuf, m_rcvSize, len-m_rcvSize);
			if (sz != len-m_rcvSize) break;
			m_rcvSize += sz;
			handlemsg();
		}
	}


	/**
	 * Returns the next packet worth sending, or null. Dropping is limited to disposable video
	 * packets.
	 */
	synchronized FramePacket getSendPacket() {
		FramePacket res = null;
		FramePacket packet;
		long ntime = System.currentTimeMillis();
		while (!m_Frames.isEmpty()) {
			packet = m_Frames.poll();
			if (packet.disposable && packet.vIndex <= vdropInd) {
				continue;
			}
			// Once one delta frame is stale, vdropInd skips every later delta frame of the same
			// key-frame group. For example, with vIndex 3 over 5000 ms old, the rest of group 3 is
			// dropped until a key frame raises vIndex to 4.
			if (packet.disposable && packet.birthtime + MAX_SEND_LAG < ntime) {
				vdropInd = packet.vIndex;
				continue;
			}
			res = packet;
			break;
		}
		return res;
	}

	int vdropInd = -1;

	/**
	 * Stops at the first write error so the worker can check the state.
	 */
	void sendalldata() {
		FramePacket packet;
		for (int i=0; i<MAX_SEND; i++) {
			packet = getSendPacket();
			if (packet == null) break;
			try {
				m_Out.write(packet.data);
				m_Out.flush();
			}
			catch(IOException ex) {
				if (m_Handler != null) {
					if (!m_Handler.OnError(ex)) {
						m_State = State.Error;
					}
				}
				else {
					m_State = State.Error;
				}
				return;
			}
		}
	}

	/**
	 * Exits when m_EndWorker is set or the state becomes Error, and then closes the socket.
	 */
	void WorkerLoop() {
		while (!m_EndWorker) {
			try {
				handlemessages();
			}
			catch(IOException ex) {
				if (m_Handler != null) {
					if (!m_Handler.OnError(ex)) {
						m_State = State.Error;
					}
				}
				else {
					m_State = State.Error;
				}
			}
			if (m_State == State.Login || m_State == State.Disconnecting) {
				sendalldata();
			}
			else if (m_State == State.Error) {
				break;
			}
			synchronized(m_FrameLock) {
				try {
					m_FrameLock.wait(50);
				}
				catch (InterruptedException ex) {
				}
			}
		}
		try {
			m_Socket.close();
		}
		catch (Throwable ex) {
			Log.e(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Copies the encoder buffer into a packet immediately, so the caller may reuse buf after
	 * return.
	 */
	public void sendVideo(ByteBuffer buf, MediaCodec.BufferInfo info) {
		FramePacket packet = new FramePacket();
		packet.setVideo(buf, info);
		m_Frames.add(packet);
		synchronized(m_FrameLock) {
			m_FrameLock.notify();
		}		
	}
	
	/**
	 * Counts key frames seen. setVideo stamps each video packet with it.
	 */
	int vframeInd;

	public void sendAudio(ByteBuffer buf, MediaCodec.BufferInfo info) {
		FramePacket packet = new FramePacket();
		packet.setAudio(buf, info);
		m_Frames.add(packet);
		synchronized(m_FrameLock) {
			m_FrameLock.notify();
		}
	}

	/**
	 * Inner class, so setVideo can update the outer vframeInd.
	 */
	private class FramePacket {
		public byte[] data;
		public boolean disposable = false;
		public long birthtime;
		public int vIndex = 0;
		
		public FramePacket() {
			birthtime = System.currentTimeMillis();
		}

		private int writeheader(int offset) {
			data[offset++] = (byte)0xf4;
			data[offset++] = (byte)0x32;
			return offset;
		}

		/**
		 * Writes the two bytes little-endian, matching readint's order.
		 */
		private int writeshort(int offset, short val) {
			data[offset++] = (byte)(val & 0xff);
			data[offset++] = (byte)((val>>8) & 0xff);
			return offset;
		}

		private int writeint(int offset, int val) {
			data[offset++] = (byte)(val & 0xff);
			data[offset++] = (byte)((val>>8) & 0xff);
			data[offset++] = (byte)((val>>16) & 0xff);
			data[offset++] = (byte)((val>>24) & 0xff);
			return offset;
		}

		private int writelong(int offset, long val) {
			int val32 = (int)(val & 0xffffffff);
			data[offset++] = (byte)(val32 & 0xff);
			data[offset++] = (byte)((val32>>8) & 0xff);
			data[offset++] = (byte)((val32>>16) & 0xff);
			data[offset++] = (byte)((val32>>24) & 0xff);
			val32 = (int)((val>>32) & 0xffffffff);
			data[offset++] = (byte)(val32 & 0xff);
			data[offset++] = (byte)((val32>>8) & 0xff);
			data[offset++] = (byte)((val32>>16) & 0xff);
			data[offset++] = (byte)((val32>>24) & 0xff);
			return offset;
		}


		/**
		 * Size is 7 header bytes plus the check bytes.
		 */
		public void setLogin(byte[] check) {
			int sz = check.length;
			int len = sz + 7;
			data = new byte[len];
			int offset = 0;
			offset = writeheader(offset);
			offset = writeint(offset, len);
			data[offset++] = S_LOGIN;
			System.arraycopy(check, 0, data, offset, sz);
		}

		/**
		 * 12 bytes in total: 2 header, 4 length, 1 type, 2 width, 2 height and 1 channel byte.
		 * Width and height are truncated to 16 bits.
		 */
		public void setFormat(int wd, int ht, int channel) {
			int len = 12;
			data = new byte[len];
			int offset = 0;
			offset = writeheader(offset);
			offset = writeint(offset, len);
			data[offset++] = S_FORMAT;
			offset = writeshort(offset, (short)wd);
			offset = writeshort(offset, (short)ht);
			data[offset] = (byte)channel;
		}

		/**
		 * Size is 19 bytes plus info.size: 2 header, 4 length, 1 type, 4 flags and 8
		 * presentation-time bytes.
		 */
		public void setVideo(ByteBuffer buf, MediaCodec.BufferInfo info) {
			int sz = info.size;
			int len = sz + 19;
			data = new byte[len];
			int offset = 0;
			offset = writeheader(offset);
			offset = writeint(offset, len);
			data[offset++] = S_VIDEO;
			offset = writeint(offset, info.flags);
			offset = writelong(offset, info.presentationTimeUs);
			buf.get(data, offset, sz);

			// Key frames start a new group and are never disposable. Only frames with no flags may
			// be dropped.
			if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
				vframeInd++;
			}
			else if (info.flags == 0) {
				disposable = true;
			}
			vIndex = vframeInd;
		}

		public void setAudio(ByteBuffer buf, MediaCodec.BufferInfo info) {
			int sz = info.size;
			int len = sz + 19;
			data = new byte[len];
			int offset = 0;
			offset = writeheader(offset);
			offset = writeint(offset, len);
			data[offset++] = S_AUDIO;
			offset = writeint(offset, info.flags);
			offset = writelong(offset, info.presentationTimeUs);
			buf.get(data, offset, sz);
		}
		
		/**
		 * A 7-byte packet with no payload.
		 */
		public void setEnd() {
			int len = 7;
			data = new byte[len];
			int offset = 0;
			offset = writeheader(offset);
			offset = writeint(offset, len);
			data[offset] = S_END;		
		}
		
	}
	
}
