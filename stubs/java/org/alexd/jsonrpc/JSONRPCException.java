// Stand-in for android-json-rpc (org.alexd.jsonrpc, not served): a failed JSON-RPC call.
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {
	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
