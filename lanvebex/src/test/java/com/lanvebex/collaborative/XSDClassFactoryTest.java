/*
 * Checks that XSDClassFactory turns JSON objects into collaborative notifications, organizations,
 * collab spaces and persons, and turns notifications back into JSON, including the cases where
 * fields are missing, null or unknown.
 */
package com.lanvebex.collaborative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.JsonServices;

import jakarta.json.JsonObject;

/** Collaborative notifications, organization, collab space and person from and to JSON. */
class XSDClassFactoryTest {

	/**
	 * Parses JSON text into a jakarta JsonObject through JsonServices, so each case can be written
	 * inline.
	 */
	static JsonObject json(String s) {
		return JsonServices.getJsonObject(s);
	}

	@Test
	void notificationsAndModelsFromAndToJson() {
		CollabNotification n = XSDClassFactory.createCollabNotification(json("{\"message\":\"m1\",\"type\":\"INFORMATION\",\"code\":\"C1\"}"));
		assertEquals(Severity.INFORMATION, n.getSeverity());
		// The written object puts code before type whatever the input order, so the expected
		// string fixes that field order.
		assertEquals("{\"message\":\"m1\",\"code\":\"C1\",\"type\":\"INFORMATION\"}", XSDClassFactory.createCollabNotification(n).build().toString());
		// an unknown type is a warning, a missing one no severity; missing fields are written as null
		assertEquals(Severity.WARNING, XSDClassFactory.createCollabNotification(json("{\"type\":\"error\"}")).getSeverity());
		// An explicit null message with no type or code still yields a notification object.
		CollabNotification bare = XSDClassFactory.createCollabNotification(json("{\"message\":null}"));
		assertNull(bare.getSeverity());
		assertEquals("{\"message\":null,\"code\":null,\"type\":null}", XSDClassFactory.createCollabNotification(bare).build().toString());
		// The cast selects the overload that writes JSON; a null notification gives a null builder
		// instead of an exception.
		assertNull(XSDClassFactory.createCollabNotification((CollabNotification) null));

		assertEquals("O1", XSDClassFactory.createOrganization(json("{\"orgID\":\"O1\"}")).getOrgID());
		// An absent orgID leaves the identifier null, not empty.
		assertNull(XSDClassFactory.createOrganization(json("{}")).getOrgID());
		assertEquals("CS1", XSDClassFactory.createCollabSpace(json("{\"collabSpaceID\":\"CS1\"}")).getCollabSpaceID());
		Person p = XSDClassFactory.createPerson(json("{\"personID\":\"P1\",\"personFirstName\":\"Ann\",\"personLastName\":null}"));
		// The full name is not filled from the input, and an explicit JSON null last name becomes
		// a Java null; string concatenation prints both as "null".
		assertEquals("P1 null Ann null", p.personID + " " + p.personFullName + " " + p.personFirstName + " " + p.personLastName);
	}
}
