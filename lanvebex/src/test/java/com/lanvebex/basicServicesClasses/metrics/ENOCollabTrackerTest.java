/*
 * Runs the usage tracker end to end. Store gets a tenant, a super user, core and custom packages
 * with type and relationship hierarchies, and a LifecycleAnalyticsDaemon expression. A local
 * UsageUploadServer receives uploads at the host named by a system property. Each test first sets
 * the expression and polls until initEvent returns an event. Requests are built as proxies, and
 * the test then waits on the server's received parts and the daemon's static counters. The server
 * and counters are shared by all tests, so checks use differences from values read at the start
 * and pick parts by web service name.
 */
package com.lanvebex.basicServicesClasses.metrics;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import matrix.db.Context;
import matrix.db.Store;
import usageupload.UsageUploadServer;
import usageupload.UsageUploadServer.Part;

/** Usage tracking: events go through the daemon, set by the LifecycleAnalyticsDaemon expression, to the upload server. */
class ENOCollabTrackerTest {

	/**
	 * Every test starts from this value; settingsComeFromTheExpression changes it and sets it
	 * back.
	 */
	static final String ACTIVE = "activate_period_1_flush_100";
	/**
	 * Started once for the class and shared by every test, so its parts accumulate across tests.
	 */
	static UsageUploadServer server;
	static Context user;

	@BeforeAll
	static void setUp() throws Exception {
		Store.load("{\"tenant\":\"acme01\",\"settings\":{\"superUser\":\"creator\"},"
				+ "\"persons\":[{\"name\":\"creator\"},{\"name\":\"alice\"}],"
				+ "\"packages\":[{\"name\":\"CoreP\",\"custom\":\"FALSE\"},{\"name\":\"AcmeP\",\"custom\":\"TRUE\"}],"
				+ "\"types\":[{\"name\":\"PartBase\",\"package\":\"CoreP\"},{\"name\":\"PartRef\",\"derived\":\"PartBase\",\"package\":\"CoreP\"},"
				+ "{\"name\":\"Acme Part\",\"derived\":\"PartRef\",\"package\":\"AcmeP\"},{\"name\":\"Acme Sub Part\",\"derived\":\"Acme Part\",\"package\":\"AcmeP\"},"
				+ "{\"name\":\"Acme Root\",\"package\":\"AcmeP\"},{\"name\":\"Doc\",\"package\":\"CoreP\"}],"
				+ "\"relationships\":[{\"name\":\"Inst\",\"package\":\"CoreP\"},{\"name\":\"Acme Inst\",\"derived\":\"Inst\",\"package\":\"AcmeP\"},"
				+ "{\"name\":\"Acme Link\",\"derived\":\"Inst\",\"package\":\"AcmeP\"}],"
				+ "\"expressions\":[{\"name\":\"LifecycleAnalyticsDaemon\",\"value\":\"" + ACTIVE + "\"}]}");
		server = UsageUploadServer.start();
		// Set before any event is built; the tracker sends to this host, not to a request's
		// X-Forwarded-Host, as the second test shows.
		System.setProperty("LIFECYCLE_ANALYTICS_UPLOAD_HOST", server.host());
		// Built empty, then given the user alice and connected; the user hash in each event is
		// computed from this name.
		user = new Context("");
		user.setUser("alice");
		user.connect();
	}

	@AfterAll
	static void tearDown() {
		server.close();
	}

	@Test
	void eventsOfTwoRequestsArriveWithTheirComputedFields() throws Exception {
		// Polling here also waits until the daemon has picked up the expression, which an earlier
		// test may have changed.
		awaitActive(ACTIVE);
		// Baselines, because events from other tests have already moved these counters.
		long sent = ENOCollabTrackerDaemon.GetNumberEventsSent(), uploads = ENOCollabTrackerDaemon.GetNumberUpload();

		ENOCollabTrackerObject ok = ENOCollabTracker.initEvent(request("/space/resources/v1/parts/search"), user);
		// Two data entries with types, plus metrics whose UXName and client_app_name reappear
		// under other field names in the event.
		ENOCollabTracker.setInputMessage(ok, Json.createObjectBuilder()
				.add("data", Json.createArrayBuilder().add(Json.createObjectBuilder().add("type", "Acme Part"))
						.add(Json.createObjectBuilder().add("type", "PartBase")))
				.add("metrics", Json.createObjectBuilder().add("UXName", "Search").add("client_app_name", "web")).build());
		ENOCollabTracker.finalyzeCheckSendEvent(ok, Json.createObjectBuilder().add("status", "success").build());

		// The CAA variant takes com.matrixone JSONObject input and output instead of jakarta.json.
		ENOCollabTrackerObject ko = ENOCollabTracker.initCAAEvent(request("/space/resources/v1/caa/update"), user);
		ENOCollabTracker.setInputMessage(ko, new JSONObject("{\"data\":[{\"type\":\"Acme Inst\"}]}"));
		ENOCollabTracker.finalyzeCheckSendCAAEvent(ko, new JSONObject("{\"status\":\"error\",\"errorReport\":[{\"errorCode\":\"E_LOCKED\"}]}"));

		// Waits for both the counter and the parts, since the counter can move before the server
		// has stored the upload.
		await(() -> ENOCollabTrackerDaemon.GetNumberEventsSent() == sent + 2 && parts("v1/parts/search", "v1/caa/update").size() == 2);
		List<Part> got = parts("v1/parts/search", "v1/caa/update");
		JSONObject s = event(got, "v1/parts/search"), f = event(got, "v1/caa/update");
		// Expected user hash: SHA-256 of "alice" in UTF-8, as uppercase hex.
		String hash = java.util.HexFormat.of().withUpperCase()
				.formatHex(MessageDigest.getInstance("SHA-256").digest("alice".getBytes(StandardCharsets.UTF_8)));
		for (JSONObject e : List.of(s, f)) {
			// The tenant is sent in uppercase, and source__address is the X-Forwarded-For value
			// the proxy returns.
			assertEquals("ACME01", e.getString("tenant__id"));
			assertEquals(hash, e.getString("user__hash"));
			assertEquals("10.0.0.7", e.getString("source__address"));
			assertEquals("sulifecyclewebservices", e.getString("r_schemaName"));
		}
		assertEquals("UXService", s.getString("web_service__category"));
		assertEquals("success", s.getString("web_service__status"));
		assertFalse(s.has("web_service__error"));
		// Acme Part is reported as PartRef, its first core ancestor, and PartBase stays as it is.
		// Two types give "multiType", and event__value is 2, matching the two data entries.
		assertEquals(List.of("PartRef", "PartBase"), s.getJSONArray("object__types").toList());
		assertEquals("multiType", s.getString("object__type"));
		assertEquals(2, s.getInt("event__value"));
		assertEquals("Search", s.getString("event__label"));
		assertEquals("web", s.getString("client__app__name"));

		assertEquals("CAAService", f.getString("web_service__category"));
		assertEquals("failure", f.getString("web_service__status"));
		// Status "error" becomes "failure", and the first errorCode of errorReport becomes
		// web_service__error.
		assertEquals("E_LOCKED", f.getString("web_service__error"));
		// Acme Inst maps to the core relationship Inst; with one type, object__type is that type.
		assertEquals(List.of("Inst"), f.getJSONArray("object__types").toList());
		assertEquals("Inst", f.getString("object__type"));

		// parts are numbered from 1 within each upload; the upload counter counts those posts
		Set<Integer> posts = new HashSet<>();
		for (Part p : got) {
			// Position of p among all received parts of the same upload, counted from 1. For
			// example, the second part of an upload must be named usage2 with file
			// usagemetricspayload2.json.
			int index = server.parts().stream().filter(q -> q.upload() == p.upload()).collect(Collectors.toList()).indexOf(p) + 1;
			assertEquals("usage" + index, p.name());
			assertEquals("usagemetricspayload" + index + ".json", p.fileName());
			posts.add(p.upload());
		}
		// The upload counter grows by the number of distinct uploads that carried this test's
		// parts.
		await(() -> ENOCollabTrackerDaemon.GetNumberUpload() == uploads + posts.size());
		// the Task monitor event of each task that sent them counts the events
		Set<String> tasks = got.stream().map(p -> p.event().getString("daemon__task_id")).collect(Collectors.toSet());
		await(() -> monitor("Task").filter(e -> tasks.contains(e.getString("event__id"))).count() == tasks.size());
		// Across the tasks that sent this test's parts, the counted events sum to 2, the two
		// events sent here.
		assertEquals(2, monitor("Task").filter(e -> tasks.contains(e.getString("event__id")))
				.mapToLong(e -> e.getLong("daemon__event__number")).sum());
	}

	@Test
	void eventsGoToTheConfiguredHostWhateverTheirForwardedHost() throws Exception {
		awaitActive(ACTIVE);
		// The second server is given as the forwarded host; nothing must reach it.
		try (UsageUploadServer other = UsageUploadServer.start()) {
			ENOCollabTracker.finalyzeCheckSendEvent(ENOCollabTracker.initEvent(request("/space/resources/v1/elsewhere", other.host()), user),
					Json.createObjectBuilder().build());
			await(() -> parts("v1/elsewhere").size() == 1);
			assertEquals(0, other.parts().size());
		}
	}

	@Test
	void anEventThatCannotBeBuiltLeavesTheOthersOfItsBatch() throws Exception {
		awaitActive(ACTIVE);
		ENOCollabTrackerObject bad = ENOCollabTracker.initEvent(request("/space/resources/v1/bad"), user);
		// A numeric UXName makes this event impossible to build; the event finalized after it must
		// still arrive.
		ENOCollabTracker.setInputMessage(bad, Json.createObjectBuilder().add("metrics", Json.createObjectBuilder().add("UXName", 5)).build());
		ENOCollabTracker.finalyzeCheckSendEvent(bad, Json.createObjectBuilder().build());
		ENOCollabTracker.finalyzeCheckSendEvent(ENOCollabTracker.initEvent(request("/space/resources/v1/good"), user), Json.createObjectBuilder().build());
		await(() -> parts("v1/good").size() == 1);
		// Checked only once "good" has arrived, so "bad" had the same chance to be sent.
		assertEquals(0, parts("v1/bad").size());
	}

	@Test
	void settingsComeFromTheExpression() throws Exception {
		awaitActive(ACTIVE);
		// Opened while tracking is active, and finalized only after it has been switched off.
		ENOCollabTrackerObject opened = ENOCollabTracker.initEvent(request("/space/resources/v1/late"), user);
		// deactivate: no new event, and one opened before is dropped, nothing is sent
		setExpression("deactivate_period_1_flush_100");
		// initEvent returning null shows that the daemon has read the new value.
		await(() -> ENOCollabTracker.initEvent(request("/space/resources/v1/none"), user) == null);
		long sent = ENOCollabTrackerDaemon.GetNumberEventsSent(), skipped = ENOCollabTrackerDaemon.GetNumberEventsSkipped();
		int received = server.parts().size();
		ENOCollabTracker.finalyzeCheckSendEvent(opened, Json.createObjectBuilder().build());
		// Nothing can be awaited when nothing should happen, so a fixed wait is followed by checks
		// that both counts did not change.
		Thread.sleep(1500);
		assertEquals(received, server.parts().size());
		assertEquals(sent, ENOCollabTrackerDaemon.GetNumberEventsSent());

		// flush_2: more than 2 queued events are skipped at the next task, and a Flush monitor event says how many
		awaitActive("activate_period_1_flush_2");
		long flushes = ENOCollabTrackerDaemon.GetNumberFlush();
		// Four events are queued at once, more than the flush limit of 2.
		for (int i = 0; i < 4; i++) {
			ENOCollabTracker.finalyzeCheckSendEvent(ENOCollabTracker.initEvent(request("/space/resources/v1/many"), user),
					Json.createObjectBuilder().build());
		}
		// Each of the four events ends up either sent or skipped, so the two differences add up to
		// 4.
		await(() -> ENOCollabTrackerDaemon.GetNumberEventsSent() - sent + ENOCollabTrackerDaemon.GetNumberEventsSkipped() - skipped == 4);
		assertEquals(flushes + 1, ENOCollabTrackerDaemon.GetNumberFlush());
		long nowSkipped = ENOCollabTrackerDaemon.GetNumberEventsSkipped() - skipped;
		// At least 3 of the 4 were skipped rather than sent.
		assertTrue(nowSkipped >= 3);
		// The Flush monitor event carries the skip count in daemon__event__number.
		await(() -> monitor("Flush").anyMatch(e -> e.optLong("daemon__event__number") == nowSkipped));
		// Set back at the end; each later test also calls awaitActive, which sets the value again.
		setExpression(ACTIVE);
	}

	@Test
	void customTypesMapToTheirFirstOutOfTheBoxAncestor() {
		// Fills the cache for tenant acme01; "No Such Type" is not loaded in Store.
		ENOCollabTrackerServices.enrichTypesCacheIfNecessary("acme01",
				new HashSet<>(List.of("Acme Sub Part", "Doc", "Acme Link", "Acme Root", "No Such Type")));
		// Acme Sub Part derives from Acme Part, which is custom, so the lookup goes on to PartRef,
		// the first type in a non-custom package.
		assertEquals("PartRef", ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache("acme01", "Acme Sub Part"));
		assertEquals("Inst", ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache("acme01", "Acme Link"));
		// a custom type without parent and an unknown type stay as they are
		assertEquals("Acme Root", ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache("acme01", "Acme Root"));
		assertEquals("No Such Type", ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache("acme01", "No Such Type"));
		// out-of-the-box types are shared by all tenants, custom mappings are not
		assertEquals("Doc", ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache("other", "Doc"));
		// Another tenant sees core types such as Doc but gets null for acme01's custom mapping.
		assertNull(ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache("other", "Acme Link"));
	}

	static void setExpression(String value) throws Exception {
		// $1 and $2 are filled from the arguments that follow, so the value is passed without
		// building the command text.
		MqlUtil.mqlCommand(user, "mod expr $1 value $2", "LifecycleAnalyticsDaemon", value);
	}

	/**
	 * Sets the value, then probes with an event for v1/none, which is never finalized, until
	 * initEvent stops returning null.
	 */
	static void awaitActive(String expression) throws Exception {
		setExpression(expression);
		await(() -> ENOCollabTracker.initEvent(request("/space/resources/v1/none"), user) != null);
	}

	/**
	 * Checks the condition before each 50 ms sleep and fails with "timed out" once 8 seconds have
	 * passed.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	/**
	 * Received parts whose event's web_service__name is one of the given names.
	 */
	static List<Part> parts(String... services) {
		return server.parts().stream().filter(p -> List.of(services).contains(p.event().optString("web_service__name")))
				.collect(Collectors.toList());
	}

	/**
	 * Daemon monitor events of one category, taken from all parts the server has received.
	 */
	static java.util.stream.Stream<org.json.JSONObject> monitor(String category) {
		return server.parts().stream().map(Part::event).filter(e -> category.equals(e.optString("daemon__event__category")));
	}

	/**
	 * Copies the first matching part's event into a com.matrixone JSONObject through its string
	 * form; throws NoSuchElementException if none matches.
	 */
	static JSONObject event(List<Part> parts, String service) {
		return new JSONObject(parts.stream().filter(p -> service.equals(p.event().optString("web_service__name")))
				.findFirst().orElseThrow().event().toString());
	}

	/**
	 * By default the forwarded host is the upload server's own host.
	 */
	static HttpServletRequest request(String uri) {
		return request(uri, server.host());
	}

	/**
	 * Only getRequestURI and getHeader are answered, with X-Forwarded-For fixed to 10.0.0.7. Every
	 * other method returns null, so calling a method with a primitive return type on this proxy
	 * throws NullPointerException.
	 */
	static HttpServletRequest request(String uri, String forwardedHost) {
		return (HttpServletRequest) Proxy.newProxyInstance(ENOCollabTrackerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getRequestURI" -> uri;
				case "getHeader" -> "X-Forwarded-Host".equals(args[0]) ? forwardedHost : "X-Forwarded-For".equals(args[0]) ? "10.0.0.7" : null;
				default -> null;
				});
	}
}
