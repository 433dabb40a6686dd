// Stub: replacement for the write-listener hook of the extended mina build; plain interface, called by the session's write path.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest request);

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long remaining);

	public void onCompleteWriteRequest(IoFilter.WriteRequest request);
}
