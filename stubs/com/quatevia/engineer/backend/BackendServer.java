package com.quatevia.engineer.backend;

import com.easemob.chat.EMChatManager;
import com.quatevia.engineer.util.MD5;
import com.quatevia.engineer.util.PackageUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the app's backend on localhost:8090: answers JSON (result 1 done, 0 failed, msg) and serves files. */
public class BackendServer implements HttpHandler {

	private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
	private final Map<String, JSONObject> engineers = new HashMap<String, JSONObject>();
	private final Map<String, File> files = new HashMap<String, File>();
	private JSONObject newest = new JSONObject();

	public BackendServer() throws IOException {
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public JSONObject addEngineer(String sessionId, String phone, String password, File headImage) throws JSONException {
		files.put(headImage.getName(), headImage);
		engineers.put(sessionId, new JSONObject().put("phone", phone).put("password", password).put("headImage", headImage.getName()));
		return engineers.get(sessionId);
	}

	public void setNewestVersion(int versionNum, String versionName, String des, File apk) throws JSONException {
		files.put(apk.getName(), apk);
		newest = new JSONObject().put("versionNum", versionNum).put("serverVersionShow", versionName).put("des", des).put("url", apk.getName());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		byte[] body;
		try {
			File file = files.get(method.replace("files/", ""));
			body = method.startsWith("files/") && file != null ? Files.readAllBytes(file.toPath())
					: answer(method, params, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/").toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject answer(String method, Map<String, String> params, String files) throws JSONException {
		JSONObject engineer = engineers.get(params.get("sessionId"));
		JSONObject answer = new JSONObject().put("result", 1);
		if (engineer == null) {
			return answer.put("result", 0).put("msg", "登录已失效，请重新登录");
		} else if (method.equals("checkNewVersion")) {
			boolean newer = Integer.parseInt(params.get("versionNum")) < newest.optInt("versionNum");
			return new JSONObject(newest.toString()).put("result", 1).put("updateStatus", newer ? 1 : 0).put("url", files + newest.optString("url"));
		} else if (method.equals("centerIndex")) {
			return answer.put("headImage", files + engineer.getString("headImage"));
		} else if (method.equals("reportLngLat")) {
			engineer.put("lng", params.get("lng")).put("lat", params.get("lat"));
			return answer;
		} else if (method.equals("resetEasemobPassword")) {
			EMChatManager.getInstance().setPassword(PackageUtil.HX_ENGINEER_PREFIX + engineer.getString("phone"), MD5.getMD5(engineer.getString("password")));
			return answer;
		}
		return answer.put("result", 0).put("msg", "未知接口：" + method);
	}
}
