package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import sgcc.nds.jdbc.dbaccess.DBError;

/**
 * Reader over an NdsBlob (typeFlag 0), an NdsClob (1) or a byte array (3); bytes are read as the
 * characters 0 to 255. Any other source type throws NumberFormatException.
 */
public class NdsClobReader extends Reader {
	public NdsBlob blob = null;
	private NdsClob clob = null;
	private int typeFlag;
	boolean fromRowSet = false;
	String serverEncoding = null;
	byte[] byteBuffer = null;
	int currentPos = 0;
	/**
	 * Smallest number of units requested from the LOB when the buffer runs dry.
	 */
	final static int blobLen = 20404;	
	int curPos = 0;
	int byteLen = 0;
	public NdsClobReader(Object source,String serverEncoding)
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
        char c[] = new char[1];
        int retLen = read(c, 0, 1);
        if (retLen == -1) return -1;
        return c[0];
    }
	/**
	 * Treats \r as noise and splits lines on \n. A last line without \n is still returned, and
	 * null is returned only when nothing at all was read.
	 */
	public String readLine() throws IOException {
		int n = 0;
		StringBuilder readText = new StringBuilder();
		while ((n = read()) != -1) {
			char c = (char) n;
			if (c == '\r') { // return
				continue;
			} else if (c == '\n') { // new line
				return readText.toString();
			} else {
				readText.append(c);
			}
		}
		if (readText.length() != 0) {
			return readText.toString();
        } else {
			return null;
        }

	}
	public int available() throws IOException {
		int len = 0;	
		try {
		switch (typeFlag) {
		case 0:
                	len = (int) this.blob.length() - this.currentPos + this.byteLen;
			break;
		case 1:
			len = (int)this.clob.length();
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
		// Remaining count is the LOB length less what was taken before the current buffer and the
		// offset in it; a CLOB's curPos counts every character already given.
		return (len - this.curPos);
	}
	/**
	 * Writes at most len units into b from index off.
	 */
	public int read(char[] b, int off, int len) throws IOException {

		int curLen = 0;
		int retLen = -1;
		int needLen = len;

		try {
		switch (typeFlag) {
		case 0:
			curLen = 0;
			retLen = -1;
			needLen = len;
			/* has remain data */
			if (this.curPos < this.byteLen) {
			/* buffer have more length */
				if (len > (this.byteLen - this.curPos)) {
					curLen = (this.byteLen - this.curPos);
				} else {
					curLen = len;
				}
				new String(this.byteBuffer, this.curPos, curLen, "ISO-8859-1").getChars(0, curLen, b, off);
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
				// currentPos counts the LOB units already taken and turns into the 1-based start
				// of the next fetch.
				this.byteBuffer = this.blob.getBytes((this.currentPos + 1),curLen);
				if (this.byteBuffer != null && this.byteBuffer.length != 0) {
					this.byteLen = this.byteBuffer.length;
					this.curPos = 0;
					this.currentPos += this.byteLen;

					int realNeedLen = needLen;
					if(this.byteLen < realNeedLen) realNeedLen = this.byteLen;
					// The new chunk goes just after what the old buffer already supplied, at
					// off + len - needLen.
					new String(this.byteBuffer, this.curPos, realNeedLen, "ISO-8859-1").getChars(0,
							realNeedLen, b, off + len - needLen);
					this.curPos += realNeedLen;
					if (retLen == -1)
						retLen = realNeedLen;
					else
						retLen += realNeedLen;
				} else {
					return retLen; // get lob error !!!
				}
			}
			break;
		case 1:
			/* has remain data */
			if (this.curPos < this.byteLen) {
				/* buffer have more length */
				if (len > (this.byteLen - this.curPos)) {
					curLen = (this.byteLen - this.curPos);
				} else {
					curLen = len;
				}
				new String(this.byteBuffer, this.curPos, curLen, "ISO-8859-1").getChars(0, curLen, b, off);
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
            			// Asks for len characters from currentPos + 1 and moves on by those returned.
            			String str = this.clob.getSubString((this.currentPos + 1), len);
            			if (str == null || str.length() < 1) {
					return retLen; // get lob error !!!
            			} 
            			this.currentPos += str.length();
            			System.arraycopy(str.toCharArray(), 0, b, off, str.length());
				retLen = str.length();
            			this.curPos +=  retLen;
	    			if (str == null || str.length() < 1) {
					return retLen; // get lob error !!!
				}
					
			}
			break;

		// Reads from the array given to the constructor and returns -1 once it is used up.
		case 3:
			if (this.curPos >= this.byteLen)
				return -1;
			if (len > (this.byteLen - this.curPos)) {
				curLen = (this.byteLen - this.curPos);
			} else {
				curLen = len;
			}
			new String(this.byteBuffer, this.curPos, curLen, "ISO-8859-1").getChars(0, curLen, b, off);
			this.curPos += curLen;
			retLen = curLen;
			break;
		default:
			throw new IOException("io read error.");
		}

		} catch (SQLException e) {
			throw DBError.SQLToIOException(e);
		}

		return retLen;
	}

	public void close() throws IOException {
	}
}
