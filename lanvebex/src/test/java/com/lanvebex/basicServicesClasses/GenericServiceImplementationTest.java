/*
 * Exercises the generic service helpers against shared test data that is reloaded before each
 * test. The helpers sort ids into business objects and relationships, read the current security
 * context and its parts, and pick the request language. They also turn MQL error text into coded
 * notifications or an error sub-response, with messages looked up by code in a resource bundle.
 * Lock checks run for the shared user, an administrator and another user, and the metatype
 * constants are checked for their MQL names and prefixes.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.properties.models.NotificationBase;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import matrix.db.Context;

/** Generic services (ids, security context, language, MQL errors, locks) and their constants. */
class GenericServiceImplementationTest {

	/**
	 * Bundle the error helpers read messages from; the expected message texts below come from it.
	 */
	static final String BUNDLE = "enoAttributesStringResource";

	Context ctx;

	/**
	 * Each test gets a freshly loaded store and context, so no test sees changes left by another.
	 */
	@BeforeEach
	void load() throws Exception {
		ctx = BasicServicesData.load();
	}

	/**
	 * Flattens notifications into "code=message" pairs joined by "|", so a whole list compares as
	 * one string.
	 */
	static String codes(List<NotificationBase> notifications) {
		return notifications.stream().map(n -> n.getCode() + "=" + n.getMessage()).collect(Collectors.joining("|"));
	}

	/**
	 * Request stub built as a dynamic proxy: any getHeader call returns the given language
	 * whatever header is asked, and every other method returns null.
	 */
	static HttpServletRequest request(String language) {
		return (HttpServletRequest) Proxy.newProxyInstance(GenericServiceImplementationTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getHeader".equals(m.getName()) ? language : null);
	}

	@Test
	void classifiesIdsReadsTheSecurityContextAndTurnsMqlErrorsIntoNotifications() throws Exception {
		// Ids are sorted into "bus" or "rel"; the dotted id and the "cid:" id count as business
		// objects, and with the flag set the map also carries "_numberOfBus", here 3 of the 4 ids.
		Map<String, String> kinds = GenericServiceImplementation.findTypeBusRelFromId(ctx, Arrays.asList("P1", "R1", "1.2", "cid:77"), true);
		assertEquals(Map.of("P1", "bus", "R1", "rel", "1.2", "bus", "cid:77", "bus", "_numberOfBus", "3"), kinds);

		// The security context comes back as the full dotted string followed by its three
		// dot-separated parts, which the getters below read as role, organization and project.
		assertArrayEquals(new String[] { "VPLMCreator.Acme.Bikes", "VPLMCreator", "Acme", "Bikes" },
				GenericServiceImplementation.getSecurityContext(ctx));
		DomainObject sc = GenericServiceImplementation.getSecurityContext(ctx, "ctx::VPLMCreator.Acme.Bikes");
		assertEquals(List.of("Bikes", "VPLMCreator", "Acme"), List.of(GenericServiceImplementation.getProjectName(ctx, sc),
				GenericServiceImplementation.getRoleName(ctx, sc), GenericServiceImplementation.getOrganizationName(ctx, sc)));

		// The header value is returned as is, quality weights included; with no header the
		// language falls back to "en".
		assertEquals("fr-FR,fr;q=0.9", GenericServiceImplementation.getLanguage(ctx, request("fr-FR,fr;q=0.9")));
		assertEquals("en", GenericServiceImplementation.getLanguage(ctx, request(null)));

		// A failing command yields notifications carrying the bundle's message for the code, while
		// a command that succeeds yields null.
		assertEquals("1900068=The administration object does not exist.",
				codes(GenericServicesEvolved.executeMQL(ctx, "print type $1 select $2", List.of("Nope", "derived"), "")));
		assertNull(GenericServicesEvolved.executeMQL(ctx, "print type $1 select $2", List.of("Document", "derived"), ""));

		// Each "Error: #code: text" line becomes one error in an INTERNAL_SERVER_ERROR body; code
		// 1500061 gets its bundle message, while 42 has none and keeps its text, leading space
		// included, as the message.
		SubResponse sub = GenericServiceImplementation.generateErrorSubResponseFromStringErrors(ctx,
				"Error: #1500061: business object 'X' does not exist\nError: #42: Bad value", "", BUNDLE);
		assertEquals(Response.Status.INTERNAL_SERVER_ERROR, sub.getStatus());
		assertEquals("{\"errors\":[{\"originalMessage\":\" business object 'X' does not exist\",\"message\":\"The object does not exist.\","
				+ "\"code\":\"1500061\"},{\"originalMessage\":\" Bad value\",\"message\":\" Bad value\",\"code\":\"42\"}]}",
				sub.getBody().toString());

		// For the shared user P1 counts as held by someone else, so the check returns the
		// reserved-object code.
		assertEquals(GenericServiceImplementation.ERRCODERESERVED,
				GenericServiceImplementation.checkIsLockedByOtherPerson(ctx, UObjectWithSelect.newInstance(ctx, "P1")).getCode());

		// The "rel" metatype maps to the MQL word "connection", and "bus" has the prefix 'B'.
		assertEquals("connection", GenericServiceConstants.MetaType.build("rel", Response.Status.BAD_REQUEST).getMQLType());
		assertEquals('B', GenericServiceConstants.MetaType.build("bus", Response.Status.BAD_REQUEST).getPrefix());
	}

	@Test
	void errorTextLayoutsAndCodes() throws Exception {
		// a code with a message for its writen code, one dropped after 1900068, one without any message
		assertEquals("1900068=The administration object does not exist.|1500029=The command is not valid.",
				codes(GenericServiceImplementation.generateErrorsFromStringErrors(ctx,
						"Error: #1900068: no type\nError: #1500029: syntax", null, BUNDLE, new String[0])));
		// A "Warning:" line is parsed like an error line; code 7 has no bundle message, so its
		// text becomes the message.
		assertEquals("1900068=The administration object does not exist.|7= other",
				codes(GenericServiceImplementation.generateErrorsFromStringErrors(ctx,
						"Error: #1900068: no type\nWarning: #7: other", "", BUNDLE, new String[0])));
		// The second layout, "Message: ... Severity: ... ErrorCode: n", is split at each
		// "Message:"; with no bundle name the texts themselves are the messages.
		assertEquals("12=first|13=second one", codes(GenericServiceImplementation.generateErrorsFromStringErrors(ctx,
				"Message: first Severity: ERROR ErrorCode: 12 Message: second one Severity: WARNING ErrorCode: 13", "", null, new String[0])));
		// Empty error text gives no sub-response at all.
		assertNull(GenericServiceImplementation.generateErrorSubResponseFromStringErrors(ctx, "", "", BUNDLE));
		// a message that cannot be formatted with the parameters given keeps the MQL text
		assertEquals("{\"errors\":[{\"originalMessage\":\"first\",\"message\":\"first\",\"code\":\"12\"}]}",
				GenericServiceImplementation.generateErrorSubResponseFromStringErrors(ctx, "Message: first Severity: ERROR ErrorCode: 12",
						"", NumberMessages.class.getName(), new String[] { "ten" }).getBody().toString());
	}

	/** A bundle whose message takes a number. */
	public static class NumberMessages extends ListResourceBundle {
		/**
		 * Supplies one message for code 12 whose pattern expects a number, so formatting it with
		 * "ten" fails.
		 */
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "enoAttributes.Server.Error.update.Code12", "Over {0,number} characters." } };
		}
	}

	// 1500249 right after 1900068 is dropped; the writen code "attr" has no messages, so the MQL texts are kept
	@Test
	void mqlErrorsFollowingEachOther() throws Exception {
		// Three error lines yield two notifications, kept in input order.
		assertEquals("1900068= no type|1500029= syntax", codes(GenericServicesEvolved.generateNotificationFromStringErrors(
				ctx, "Error: #1900068: no type\nError: #1500249: update failed\nError: #1500029: syntax", "attr", BUNDLE)));
	}

	@Test
	void lockedObjectsAreReportedOnlyWhenAnotherPersonHoldsThemAndTheUserIsNoAdmin() throws Exception {
		// cid:77 passes for the shared user but is refused for bob, so the check compares the lock
		// holder with the context user.
		assertNull(GenericServiceImplementation.checkIsLockedByOtherPerson(ctx, UObjectWithSelect.newInstance(ctx, "P4")));
		assertNull(GenericServiceImplementation.checkIsLockedByOtherPerson(ctx, UObjectWithSelect.newInstance(ctx, "cid:77")));
		Context admin = new Context("admin_platform", "VPLMAdmin");
		// The administrator context is not refused even on P1, which the shared user is refused.
		assertNull(GenericServiceImplementation.checkIsLockedByOtherPerson(admin, UObjectWithSelect.newInstance(admin, "P1")));
		Context bob = new Context("bob", "");
		assertEquals(GenericServiceImplementation.ERRCODERESERVED,
				GenericServiceImplementation.checkIsLockedByOtherPerson(bob, UObjectWithSelect.newInstance(bob, "cid:77")).getCode());
	}

	@Test
	void unassignedSecurityContextsAndUnknownMetatypesAreRefused() {
		// A security context whose role is not assigned to the user throws instead of returning an
		// object.
		assertThrows(FrameworkException.class, () -> GenericServiceImplementation.getSecurityContext(ctx, "ctx::VPLMAdmin.Acme.Bikes"));
		// Metatype names are case-sensitive: "BUS" fails with a WebApplicationException carrying
		// the status passed in, here 404.
		assertEquals(404, assertThrows(WebApplicationException.class,
				() -> GenericServiceConstants.MetaType.build("BUS", Response.Status.NOT_FOUND)).getResponse().getStatus());
	}
}
