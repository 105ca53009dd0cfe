/*
 * Packs and parses a fixed 10-byte packet header: a 4-byte total length, a type byte, a crypt-load
 * byte and a 4-byte option, written through Convertion into the reused buf. sendHeader writes the
 * current fields out, and readHeader overwrites them from a stream, so one instance can serve both
 * directions. With sec_level 1, the type and option bytes are XORed with 0x58 on the way out and
 * again on the way in, which restores them; the length and crypt-load bytes are never masked.
 */
package sgcc.nds.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sgcc.nds.util.common.Convertion;

public class PacketHeader {

	private int packetLength;
	private int packetType;
	private int packetCryptLoad;
	private int packetOption;
	
	/**
	 * Only the int constructor can make this nonzero, and only the value 1 turns masking on.
	 */
	private int sec_level;
	
	byte[] buf;

	public PacketHeader() {
		packetLength = -1;
		packetType = -1;
		packetCryptLoad = 0;
		packetOption = 0;
		sec_level = 0;
		buf = new byte[10];

	}
	
	/**
	 * sec_mode becomes both the crypt-load byte the peer sees and the local masking switch.
	 */
	public PacketHeader( int sec_mode) {
		packetLength = -1;
		packetType = -1;
		packetCryptLoad = sec_mode;
		packetOption = 0;
		sec_level = sec_mode;
		buf = new byte[10];

	}	
	
	public PacketHeader(int packetLength, int packetType, int packetCryptLoad,
			int packetOption) {
		super();
		this.packetLength = packetLength;
		this.packetType = packetType;
		this.packetCryptLoad = packetCryptLoad;
		this.packetOption = packetOption;
		buf = new byte[10];
	}

	public void setPacketLength(int packetLength) {
		this.packetLength = packetLength;
	}

	public int getPacketLength() {
		return packetLength;
	}

	public void setPacketType(int packetType) {
		this.packetType = packetType;
	}

	public int getPacketType() {
		return packetType;
	}

	public void setPacketCryptLoad(int packetCryptLoad) {
		this.packetCryptLoad = packetCryptLoad;
	}

	public int getPacketCryptLoad() {
		return packetCryptLoad;
	}

	public void setPacketOption(int packetOption) {
		this.packetOption = packetOption;
	}

	public int getPacketOption() {
		return packetOption;
	}

	public void sendHeader(OutputStream out) throws IOException {

		int offset = 0;

		Convertion.setInt(buf, offset, packetLength);
		offset += 4;
		// Only the low 8 bits fit, so a type of 300 is sent as 44.
		Convertion.setByte(buf, offset, (byte) packetType);
		offset++;
		Convertion.setByte(buf, offset, (byte) packetCryptLoad);
		offset++;
		Convertion.setInt(buf, offset, packetOption);

		/**
		 * 安全级别为1时，类型字节和选项字节与0x58异或后发送，长度和加密标志字节不变
		 */
		if (sec_level==1) {
		// The masked bytes go into a copy, leaving buf plain; e.g. type 3 is sent as 0x5B, and
		// 0x5B XOR 0x58 on read gives 3 again.
		byte[] tmp = new byte[10];
		int i = 0;
		for (i = 0; i < 4; i++) {
			tmp[i] = buf[i];
		}

		tmp[4] = (byte) (buf[4] ^ 0x58);
		tmp[5] = buf[5];
		for (i = 6; i < 10; i++) {
			tmp[i] = (byte) (buf[i] ^ 0x58);
		}

		out.write(tmp, 0, tmp.length);
		return;
		}
		out.write(buf, 0, buf.length);
	}

	public void readHeader(InputStream in) throws IOException {
		PacketNet.readFully(in, buf, 0, buf.length);

		/**
		 * 解密
		 */
		byte[] tmp = new byte[10];
		// The unmasked copy is built on every read but parsed only when sec_level is 1; otherwise
		// buf is parsed as received.
		int i = 0;
		for (i = 0; i < 4; i++) {
			tmp[i] = buf[i];
		}
		tmp[4] = (byte) (buf[4] ^ 0x58);
		tmp[5] = buf[5];
		for (i = 6; i < 10; i++) {
			tmp[i] = (byte) (buf[i] ^ 0x58);
		}

		int offset = 0;

		if (sec_level == 1) {
			packetLength = Convertion.getInt(tmp, offset);
			offset += 4;
			packetType = Convertion.getByte(tmp, offset);
			offset++;
			packetCryptLoad = Convertion.getByte(tmp, offset);
			offset++;
			packetOption = Convertion.getInt(tmp, offset);
		} else {
			packetLength = Convertion.getInt(buf, offset);
			offset += 4;
			packetType = Convertion.getByte(buf, offset);
			offset++;
			packetCryptLoad = Convertion.getByte(buf, offset);
			offset++;
			packetOption = Convertion.getInt(buf, offset);
		}

	}
	static long pack_time=0;
	/**
	 * Parses buf with no unmasking, so it fits only unmasked headers; it also adds each read's
	 * wall time to the static pack_time, shared by every instance, and prints the total.
	 */
	public void readHeader2(InputStream in) throws IOException {
		long  start_time_read=System.currentTimeMillis();
		PacketNet.readFully(in, buf, 0, buf.length);
		long end_time_read=System.currentTimeMillis();
		pack_time=pack_time+(end_time_read-start_time_read);
		System.out.println(" readHeader\ufffd\ufffd\u02b1 "+pack_time+"ms" );
		int offset = 0;

		packetLength = Convertion.getInt(buf, offset);
		offset += 4;
		packetType = Convertion.getByte(buf, offset);
		offset++;
		packetCryptLoad = Convertion.getByte(buf, offset);
		offset++;
		packetOption = Convertion.getInt(buf, offset);
	}
}
