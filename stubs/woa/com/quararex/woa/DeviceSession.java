/* Stand-in for the unavailable sign-in SDK's device session: the GUID the service issues. The
 * service can't be reached, so GuidLookup hands out none. */
package com.quararex.woa;

public class DeviceSession {
	private String guid;

	public String getGuid() {
		return guid;
	}
}
