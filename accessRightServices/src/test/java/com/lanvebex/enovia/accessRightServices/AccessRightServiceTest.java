package com.lanvebex.enovia.accessRightServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import matrix.db.Store;

/** The /ar endpoints, called over HTTP on the service hosted in Jersey on Jetty, on the sample data. */
class AccessRightServiceTest {

	/**
	 * Started once for the whole class and stopped in stop(), so every test shares one server and
	 * one loaded data set.
	 */
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		// The sample data is loaded before the server starts, so the first request already sees
		// it. The path is relative to the working directory, which must be this module's folder.
		Store.load(new String(Files.readAllBytes(Paths.get("../stubs/sample-data.json")), StandardCharsets.UTF_8));
		// Tests reach the server only through server.getURI(), so no fixed port is assumed.
		server = AccessRightServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Returns {status, body}, with the status as text so it compares with "200". A null user sends
	 * no Authorization header, and a null body sends no body.
	 */
	static String[] call(String method, String path, String user, String body) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(server.getURI().resolve("/ar/" + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		if (user != null) {
			// Every user has the password "pw". For alice the header is "Basic " plus the Base64
			// of "alice:pw".
			r.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
		}
		// A new client is built for each call, so no connection or cookie is shared between
		// requests.
		HttpResponse<String> answer = HttpClient.newHttpClient().send(r.build(), BodyHandlers.ofString());
		return new String[] { String.valueOf(answer.statusCode()), answer.body() };
	}

	/** The "results" of an endpoint called by alice with the given ids. */
	static JSONObject results(String method, String path, String... ids) throws Exception {
		// The body is {"requests":[...ids]}. For example, "A","B" gives {"requests":["A","B"]}.
		String[] answer = call(method, path, "alice", new JSONObject().put("requests", ids).toString());
		// The body is used as the failure message, so a non-200 answer shows the server's error.
		assertEquals("200", answer[0], answer[1]);
		return new JSONObject(answer[1]);
	}

	@Test
	void embeddedComponentDataIsFlaggedWhenItsFirstNonEmbeddedParentIsNotRequested() throws Exception {
		// The expected string follows request order, so entries must come back in the order the
		// ids were sent.
		JSONArray flags = results("PUT", "getEmbeddedAndAggregatedComponentDataList", "AAAA0006", "AAAA0001", "AAAA0008")
				.getJSONArray("results");
		// AAAA0006 sits under embedded AAAA0005 under AAAA0001 (requested); AAAA0008's parent AAAA0007 is not requested
		assertEquals("AAAA0006 true false|AAAA0001 false false|AAAA0008 true true", flags.toList().stream().map(m -> {
			java.util.Map<?, ?> f = (java.util.Map<?, ?>) m;
			// Each entry is formatted as "physicalId EmbeddedComponent ECDataNotToTransfer".
			return f.get("physicalId") + " " + f.get("EmbeddedComponent") + " " + f.get("ECDataNotToTransfer");
		}).collect(java.util.stream.Collectors.joining("|")));
	}

	/**
	 * A walk up the parents that never stopped would hang. assertTimeoutPreemptively aborts it
	 * after 10 seconds.
	 */
	@Test
	void embeddedComponentDataWalkEndsAtAnEmbeddedParentWithoutParent() throws Exception {
		// AAAA0015 sits under embedded AAAA0014 (requested), which has no instance parent at all
		JSONArray flags = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> results("PUT", "getEmbeddedAndAggregatedComponentDataList", "AAAA0015", "AAAA0014").getJSONArray("results"));
		// Index 0 is AAAA0015 and index 1 is AAAA0014, following request order.
		assertEquals(false, flags.getJSONObject(0).getBoolean("ECDataNotToTransfer"));
		assertEquals(true, flags.getJSONObject(1).getBoolean("ECDataNotToTransfer"));
	}

	@Test
	void aggrListHoldsUnrequestedOnceInstantiableMandatoryChildren() throws Exception {
		// AAAA0011 is not mandatory, AAAA0012 (child of AAAA0007) is requested, AAAA0005 lacks the attributes
		JSONArray items = results("PUT", "getAggrList", "AAAA0001", "AAAA0007", "AAAA0012").getJSONObject("results")
				.getJSONArray("aggrItems");
		// Of the requested objects' children, only AAAA0010 meets all the conditions.
		assertEquals(1, items.length());
		assertEquals("AAAA0010", items.getJSONObject(0).getString("physicalId"));
	}

	@Test
	void completedDataSplitsValidAndInvalidIds() throws Exception {
		// partial: AAAA0004 is denied to alice, ZZZZ9999 does not exist; the cid: id is always valid
		JSONObject lists = results("POST", "getCompletedData", "AAAA0001", "AAAA0004", "cid:CCCC0001", "ZZZZ9999")
				.getJSONArray("results").getJSONObject(0);
		// Set.copyOf makes this check ignore order. The success check below compares exact JSON
		// text instead.
		assertEquals(Set.of("AAAA0001", "cid:CCCC0001"), Set.copyOf(lists.getJSONArray("validList").toList()));
		assertEquals(Set.of("AAAA0004", "ZZZZ9999"), Set.copyOf(lists.getJSONArray("invalidList").toList()));
		// success: only business objects are kept, so the connection RRRR0001 drops out
		assertEquals("{\"invalidList\":[],\"validList\":[\"AAAA0001\"]}",
				results("POST", "getCompletedData", "AAAA0001", "RRRR0001").getJSONArray("results").getJSONObject(0).toString());
	}

	@Test
	void privateProjectListHoldsTitlesOfPrivateProjects() throws Exception {
		String[] answer = call("GET", "getPrivateProjectList", "alice", null);
		// The whole JSON text is compared, so both member order and list order matter.
		assertEquals("{\"PrivateProjects\":{\"PrivateProjectList\":[\"Secret Laboratory\",\"Skunk Works\"]}}", answer[1]);
		// A call with no credentials gives 401, not an empty list.
		assertEquals("401", call("GET", "getPrivateProjectList", null, null)[0]);
	}

	@Test
	void attributesForAccessRightsDescribeEachObject() throws Exception {
		JSONObject answer = results("POST", "getAttributesForAccessRights", "AAAA0007", "AAAA0013", "AAAA0002", "cid:CCCC0001");
		assertEquals("{\"invalidList\":[\"AAAA0002\"],\"validList\":[\"AAAA0007\",\"AAAA0013\",\"cid:CCCC0001\"]}",
				answer.getJSONObject("completionData").toString());
		// There are four entries for four ids, so the id placed in invalidList is still described
		// (index 2).
		JSONArray objects = answer.getJSONArray("results");
		// a 3DPart titled "Wheel" owned by bob, in a project titled "Secret Laboratory"
		JSONObject wheel = objects.getJSONObject(0);
		// Seven fields are joined with "|", so a failure shows them all at once.
		assertEquals("Wheel|Bob Durand|Secret Laboratory|B|3D Part|/snresources/images/icons/small/I_3DPart.png|false",
				String.join("|", wheel.getString("name"), wheel.getString("responsibleName"), wheel.getString("collabSpaceTitle"),
						wheel.getString("Revision"), wheel.getString("typeDisplayName"), wheel.getString("typeIcon"),
						String.valueOf(wheel.getBoolean("isPortConnection"))));
		// a port named by its external id (its V_Name is blank), with its type's icon and display name
		JSONObject port = objects.getJSONObject(1);
		assertEquals("Axle port|Alice Martin|true|Port|/snresources/images/icons/small/I_VPMPort.png", String.join("|",
				port.getString("name"), port.getString("responsibleName"), String.valueOf(port.getBoolean("isPortConnection")),
				port.getString("typeDisplayName"), port.getString("typeIcon")));
		assertEquals("iss-1", objects.getJSONObject(2).getString("name"));
		// the cid: object reads owner, project and organization through its branch (AAAA0007)
		JSONObject cid = objects.getJSONObject(3);
		assertEquals("cid:CCCC0001|Front wheel|bob|Bob Durand|Secret Lab|Company Name|Physical Product", String.join("|",
				cid.getString("physicalId"), cid.getString("name"), cid.getString("owner"), cid.getString("responsibleName"),
				cid.getString("project"), cid.getString("orgTitle"), cid.getString("typeDisplayName")));
	}

	@Test
	void attributesForAccessRightsGiveTheDefaultIconToATypeWithoutIcon() throws Exception {
		// Acme Issue has no symbolic name, so the system bundle holds no icon for it
		JSONObject issue = results("POST", "getAttributesForAccessRights", "AAAA0003").getJSONArray("results").getJSONObject(0);
		assertEquals("iss-2|Acme Issue|/snresources/images/icons/small/iconSmallDefault.gif",
				String.join("|", issue.getString("name"), issue.getString("typeDisplayName"), issue.getString("typeIcon")));
	}

	@Test
	void requestLanguageIsTheLanguageOfTheFirstAcceptLanguageEntry() throws Exception {
		matrix.db.Context context = new matrix.db.Context("alice", "");
		// The proxy answers every HttpServletRequest method with this one string, so any header
		// read gets it. A method that does not return String would fail with ClassCastException.
		ENOAccessRightRestService.setContextLocaleFromRequest(context, (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "fr-FR,fr;q=0.9,en;q=0.8"));
		// Only the first entry, "fr-FR", counts. Its q weight and the later entries are ignored.
		assertEquals("fr", context.getLocale().getLanguage());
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
		// An id that fails the access check is in neither list, and the valid list is kept because
		// no id is invalid.
		assertEquals("{\"results\":[{\"invalidList\":[],\"validList\":[\"AAAA0001\"]}]}", answer[1]);

		assertEquals("401", call("POST", "isTypeSupportedToCommand", null, body)[0]);
		// An unknown user is refused like a missing one.
		assertEquals("401", call("POST", "isTypeSupportedToCommand", "nobody", body)[0]);
		// A request without "type" is rejected as a bad request.
		assertEquals("400", call("POST", "isTypeSupportedToCommand", "alice", "{\"requests\":[{\"objectID\":\"AAAA0001\"}]}")[0]);
	}
}
