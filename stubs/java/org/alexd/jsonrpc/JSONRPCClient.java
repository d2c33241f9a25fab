// Stand-in for android-json-rpc (org.alexd.jsonrpc, not served): a JSON-RPC call over httpclient, POST
// {"id","method","params"} (HTTP/1.0, application/json); the reply's "result" as a string, or its "error" thrown.
package org.alexd.jsonrpc;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

public class JSONRPCClient {
	private static final Random random = new Random();
	private final String uri;
	private int connectionTimeout;
	private int soTimeout;

	private JSONRPCClient(String uri) {
		this.uri = uri;
	}

	public static JSONRPCClient create(String uri) {
		return new JSONRPCClient(uri);
	}

	public void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	public String callString(String method, Object... params) throws JSONRPCException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			JSONArray jsonParams = new JSONArray();
			for (Object p : params)
				jsonParams.put(p);
			JSONObject request = new JSONObject();
			request.put("id", random.nextInt(Integer.MAX_VALUE));
			request.put("method", method);
			request.put("params", jsonParams);

			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_0);
			HttpPost post = new HttpPost(uri);
			StringEntity entity = new StringEntity(request.toString(), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity()));
			if (reply.has("error") && !reply.isNull("error"))
				throw new JSONRPCException(reply.get("error").toString(), null);
			return reply.getString("result");
		} catch (JSONRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONRPCException(e.toString(), e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
