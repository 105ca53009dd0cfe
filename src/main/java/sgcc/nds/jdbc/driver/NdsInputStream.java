/*
 * Streams a LOB's bytes from an NdsBlob (typeFlag 0), an NdsClob (1) or a byte array (3), keeping
 * one fetched chunk in byteBuffer with curPos as the read offset and byteLen as its size. For the
 * two LOB sources, currentPos counts what has been fetched, so the next fetch starts at currentPos
 * + 1. BLOB chunks come from getBytes and CLOB chunks from getSubString, which are then encoded to
 * bytes. For a BLOB, a caller can set lob_pos_input and lob_len_input and call read_to_pos to skip
 * ahead; reads then stop after lob_len_input bytes counted from the start of the LOB.
 */
package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import sgcc.nds.jdbc.dbaccess.DBError;
import sgcc.nds.util.common.Convertion;

/**
 * description: implement a InputStream for java code to read a lob field.
 */
public class NdsInputStream extends InputStream {
	public NdsBlob blob = null;
	private NdsClob clob = null;
	private int typeFlag;
	boolean fromRowSet = false;
	String serverEncoding = null;
	byte[] byteBuffer = null;
	/**
	 * Amount taken from the LOB so far: bytes for a BLOB, characters for a CLOB.
	 */
	int currentPos = 0;
	/**
	 * Smallest fetch size; a larger unmet request is fetched whole.
	 */
	final static int blobLen = 20404;
	int curPos = 0;
	int byteLen = 0;

	long lob_pos_input = 0;
	/**
	 * Limits apply only to a BLOB and only when lob_pos_input is at least 1; lob_len_input caps
	 * bytes counted from the LOB start, including skipped ones.
	 */
	long lob_len_input = 0;

	public NdsInputStream(Object source, String serverEncoding)
			throws  NumberFormatException {
		if (source instanceof NdsBlob) {
			this.typeFlag = 0;
			this.blob = (NdsBlob) source;
		} else if (source instanceof NdsClob) {
			this.typeFlag = 1;
			this.clob = (NdsClob) source;

		} else if (source instanceof byte[]) {
			this.typeFlag = 3;
			this.byteBuffer = (byte[])source;
			this.curPos = 0;

			if(this.byteBuffer == null) {
        			this.byteLen = 0;
			} else {
				this.byteLen = this.byteBuffer.length;
			}
		} else
			throw new NumberFormatException("cast error.");
	}

    public int read() throws IOException {
        byte b[] = new byte[1];
        int retLen = read(b);
        if (retLen == -1) return -1;
        // Masks to 0-255 so a 0xFF byte is not mistaken for the -1 end marker.
        return b[0] & 0xFF;
    }

	/**
	 * Skips lob_pos_input - 1 bytes with one-byte reads, so the next read starts at position
	 * lob_pos_input; it stops early at end of stream and only prints an IOException.
	 */
	public void read_to_pos() {
		if(this.lob_pos_input <= 1) {
			return;
		}

                byte b[] = new byte[1];
                int retLen = -1;
		long loop = this.lob_pos_input - 1;
		for(int i=0;i<loop;i++) {
			try {
                		retLen = read(b);
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			if(retLen == -1) {
				return;
			}
		}	
	}

	/**
	 * Remaining bytes are the LOB length less what was fetched before the current chunk and the
	 * offset in it: a 1000-byte BLOB with currentPos 1000, byteLen 1000 and curPos 300 gives 700.
	 * The CLOB case uses the character length with currentPos in characters and byteLen in bytes.
	 */
	public int available() throws IOException {
		int len = 0;
		try {
			switch (this.typeFlag) {
			case 0:
				len = (int) this.blob.length() - this.currentPos + this.byteLen;
				break;
			case 1:
				len = (int)this.clob.length() - this.currentPos + this.byteLen;
				break;
			case 3:
				len = this.byteBuffer.length;
				break;
			default:
				throw new IOException("io read error.");
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
		return (len - this.curPos);
	}

	/**
	 * Set once the lob_len_input limit cuts a read; later BLOB reads then return -1.
	 */
	int blob_haspos_over = 0; 

	/**
	 * Fills b from index 0, first from what is left of the current chunk and then, if b still has
	 * room, from one newly fetched chunk written at b.length - needLen. Returns the bytes copied,
	 * or -1 when the source has nothing more.
	 */
	public int read(byte[] b) throws IOException {

		int curLen = 0;
		int retLen = -1;
		int needLen = b.length;

		try {
		switch (this.typeFlag) {
		case 0:
			curLen = 0;
			retLen = -1;
			needLen = b.length;
			/* has remain data */
			if (this.curPos < this.byteLen) {
				/* buffer have more length */
				if (b.length > (this.byteLen - this.curPos)) {
					curLen = (this.byteLen - this.curPos);
				} else {
					curLen = b.length;
				}
				if(this.lob_pos_input >= 1) 
				{
					if(this.blob_haspos_over == 1) return -1;
			

					// For buffered bytes the copy is shortened so curPos does not pass need_len_m,
					// the limit's offset inside this chunk.
					if(this.currentPos > this.lob_len_input) {
						int cur_before = (this.currentPos - this.byteLen);
						int need_len_m = (int)(this.lob_len_input - cur_before);
						if((this.curPos + curLen) > need_len_m){
							int last_len = need_len_m - this.curPos;
							curLen = last_len; 
							this.blob_haspos_over = 1; 
						}
						
					}
				}
				System.arraycopy(this.byteBuffer, this.curPos, b, 0, curLen);
				this.curPos += curLen;
				needLen -= curLen;
				retLen = curLen;
			}
			/* old buffer have no data, need more data */
			if (this.curPos >= this.byteLen) {
				// Fetches at least blobLen bytes, or what b still needs if that is more.
				if (needLen > blobLen) {
					curLen = needLen;
				} else {
					curLen = blobLen;
				}
				// getBytes takes a 1-based position, hence currentPos + 1.
				this.byteBuffer = this.blob.getBytes((this.currentPos + 1),curLen);
				if (this.byteBuffer != null && this.byteBuffer .length != 0) {
					this.byteLen = this.byteBuffer.length;
					this.curPos = 0;
					this.currentPos += this.byteLen;

					int realNeedLen = needLen;
					if(this.byteLen < realNeedLen) realNeedLen = this.byteLen;

					if(this.lob_pos_input >= 1) 
					{
						if(this.blob_haspos_over == 1) return -1;
				

						// With lob_len_input 100, a first 4096-byte read fetches 20404 bytes,
						// giving currentPos 20404, cur_before 0 and need_len_m 100. realNeedLen
						// then drops from 4096 to 100 and blob_haspos_over is set, so the next
						// read returns -1.
						if(this.currentPos > this.lob_len_input) {
							int cur_before = (this.currentPos - this.byteLen);
							int need_len_m = (int)(this.lob_len_input - cur_before);
							if(need_len_m<realNeedLen){	
								realNeedLen = need_len_m;
								this.blob_haspos_over = 1; 
							}
							
						}
					}
					System.arraycopy(this.byteBuffer, this.curPos, b, b.length- needLen, realNeedLen);
					this.curPos += realNeedLen;
					if (retLen == -1)
						retLen = realNeedLen;
					else
						retLen += realNeedLen;
				} else {
					// Nothing fetched: -1 if this call copied nothing, otherwise the partial
					// count.
					return retLen; // get lob error !!!
				}
			}
			break;
		case 1:
			/* has remain data */
			if (this.curPos < this.byteLen) {
				/* buffer have more length */
				if (b.length > (this.byteLen - this.curPos)) {
					curLen = (this.byteLen - this.curPos);
				} else {
					curLen = b.length;
				}
				System.arraycopy(this.byteBuffer, this.curPos, b, 0, curLen);
				this.curPos += curLen;
				needLen -= curLen;
				retLen = curLen;
			}
			/* old buffer have no data, need more data */
			if (this.curPos >= this.byteLen) {
				if (needLen > blobLen) {
					curLen = needLen;
				} else {
					curLen = blobLen;
				}
         		    // Asks for curLen characters; currentPos then advances by characters while
         		    // byteLen counts the encoded bytes.
         		    String str = this.clob.getSubString((this.currentPos + 1), curLen);
         			if (str == null || str.length() < 1) {
		 			    return retLen; // get lob error !!!
         			} 
					this.byteBuffer = Convertion.getBytes(str, 0,str.length(),null);
					this.byteLen = this.byteBuffer.length;
					this.curPos = 0;
					this.currentPos += str.length();

					int realNeedLen = needLen;
					if(this.byteLen < realNeedLen) realNeedLen = this.byteLen;
	
					System.arraycopy(this.byteBuffer, this.curPos, b, b.length- needLen, realNeedLen);
					this.curPos += realNeedLen;
					if (retLen == -1)
						retLen = realNeedLen;
					else
						retLen += realNeedLen;

			}
			break;

		case 3:
			// Array source: -1 once every byte has been read; each read copies at most b.length
			// bytes.
			if (this.curPos >= this.byteLen)
				return -1;
			if (b.length > (this.byteLen - this.curPos)) {
				curLen = (this.byteLen - this.curPos);
			} else {
				curLen = b.length;
			}
			System.arraycopy(this.byteBuffer, this.curPos, b, 0, curLen);
			this.curPos += curLen;
			retLen = curLen;
			break;
		default:
			throw new IOException("io read error.");
		}

		} catch (SQLException e) {
			throw DBError.SQLToIOException(e);
		}
		// at the lob_len_input limit nothing is left to read
		if (retLen == 0 && this.blob_haspos_over == 1) return -1;
		return retLen;
	}


}
