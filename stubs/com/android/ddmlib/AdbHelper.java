/*
 * Stand-in for this app's variant of ddmlib's AdbHelper: speaks adb's wire protocol to an
 * adbd listening on TCP (CNXN handshake, OPEN "framebuffer:", WRTE/OKAY/CLSE) and reads the
 * framebuffer header and pixels into a RawImage; crc32 is a CRC-32 of the bytes.
 */
package com.android.ddmlib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class AdbHelper {
	private static final int A_CNXN = 0x4e584e43;
	private static final int A_OPEN = 0x4e45504f;
	private static final int A_OKAY = 0x59414b4f;
	private static final int A_CLSE = 0x45534c43;
	private static final int A_WRTE = 0x45545257;
	private static final int A_VERSION = 0x01000000;
	private static final int MAX_PAYLOAD = 4096;
	private static final int LOCAL_ID = 1;

	public static RawImage getAdbdFrameBuffer(InetSocketAddress address) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(address, 5000);
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();

			send(out, A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\0".getBytes("US-ASCII"));
			int[] header = new int[6];
			byte[] payload = read(in, header);
			while (header[0] != A_CNXN) {
				payload = read(in, header);
			}

			send(out, A_OPEN, LOCAL_ID, 0, "framebuffer:\0".getBytes("US-ASCII"));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			while (true) {
				payload = read(in, header);
				if (header[0] == A_WRTE) {
					stream.write(payload);
					send(out, A_OKAY, LOCAL_ID, header[1], new byte[0]);
				} else if (header[0] == A_CLSE) {
					break;
				}
			}

			ByteBuffer buf = ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			if (buf.remaining() < 52) {
				throw new IOException("adbd closed framebuffer: without an image");
			}
			RawImage image = new RawImage();
			image.version = buf.getInt();
			image.bpp = buf.getInt();
			image.size = buf.getInt();
			image.width = buf.getInt();
			image.height = buf.getInt();
			image.red_offset = buf.getInt();
			image.red_length = buf.getInt();
			image.blue_offset = buf.getInt();
			image.blue_length = buf.getInt();
			image.green_offset = buf.getInt();
			image.green_length = buf.getInt();
			image.alpha_offset = buf.getInt();
			image.alpha_length = buf.getInt();
			if (buf.remaining() < image.size) {
				throw new EOFException("framebuffer: short of " + image.size + " bytes");
			}
			image.data = new byte[image.size];
			buf.get(image.data);
			return image;
		} finally {
			socket.close();
		}
	}

	public static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xff;
		}
		ByteBuffer buf = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
		buf.put(data);
		out.write(buf.array());
		out.flush();
	}

	// reads one message: header gets command, arg0, arg1, length, checksum, magic
	private static byte[] read(DataInputStream in, int[] header) throws IOException {
		byte[] raw = new byte[24];
		in.readFully(raw);
		ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 6; i++) {
			header[i] = buf.getInt();
		}
		if (header[5] != ~header[0]) {
			throw new IOException("bad adb message header");
		}
		byte[] payload = new byte[header[3]];
		in.readFully(payload);
		return payload;
	}
}
