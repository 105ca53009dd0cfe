package sgcc.nds.jdbc.pkt;

import java.util.Arrays;

import sgcc.nds.jdbc.dbaccess.NdsMsg;

/**
 * A request that carries one text after its header, such as the version or the list of
 * addresses that the balancer should skip.
 */
public class VersionMsg extends NdsMsg {

	public void setVersion(String version) {
		setLength(HEAD_LEN);
		putString(version, null);
	}

	public byte[] getBuf() {
		return Arrays.copyOf(getBuffer(), getLength());
	}
}
