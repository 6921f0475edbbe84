package com.lanvebex.enovia.accessRightServices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import matrix.db.Store;

/** The /ar endpoints, called over HTTP on the service hosted in Jersey on Jetty, on the sample data. */
class AccessRightServiceTest {

	static Server server;

	@BeforeAll
	static void start() throws Exception {
		Store.load(new String(Files.readAllBytes(Paths.get("../stubs/sample-data.json")), StandardCharsets.UTF_8));
		server = AccessRightServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String[] call(String method, String path, String user, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getURI().resolve("/ar/" + path).toString()).openConnection();
		c.setRequestMethod(method);
		if (user != null) {
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(c.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	@Test
	void isTypeSupportedToCommandSplitsBlockedTypesAndTheirKinds() throws Exception {
		String body = "{\"requests\":[{\"objectID\":\"AAAA0001\",\"type\":\"VPMReference\"},"
				+ "{\"objectID\":\"AAAA0002\",\"type\":\"Issue\"},{\"objectID\":\"AAAA0003\",\"type\":\"Acme Issue\"},"
				+ "{\"objectID\":\"AAAA0004\",\"type\":\"Document\"}]}";
		String[] answer = call("POST", "isTypeSupportedToCommand", "alice", body);
		assertEquals("200", answer[0]);
		JSONObject lists = new JSONObject(answer[1]).getJSONArray("results").getJSONObject(0);
		// a blocked type and a kind of it are invalid; with any invalid id the valid list is emptied
		assertEquals(0, lists.getJSONArray("validList").length());
		assertEquals(2, lists.getJSONArray("invalidList").length());
		assertEquals(true, lists.getJSONArray("invalidList").toList().containsAll(java.util.List.of("AAAA0002", "AAAA0003")));
		// AAAA0004 fails alice's access check and drops out of both lists
		answer = call("POST", "isTypeSupportedToCommand", "alice", "{\"requests\":[{\"objectID\":\"AAAA0001\",\"type\":\"VPMReference\"},"
				+ "{\"objectID\":\"AAAA0004\",\"type\":\"Document\"}]}");
		assertEquals("{\"results\":[{\"invalidList\":[],\"validList\":[\"AAAA0001\"]}]}", answer[1]);

		assertEquals("401", call("POST", "isTypeSupportedToCommand", null, body)[0]);
		assertEquals("401", call("POST", "isTypeSupportedToCommand", "nobody", body)[0]);
		assertEquals("400", call("POST", "isTypeSupportedToCommand", "alice", "{\"requests\":[{\"objectID\":\"AAAA0001\"}]}")[0]);
	}
}
