/*
 * Tests UObjectWithSelect as one handle over business objects, relationships and ids prefixed
 * "cid:". Before each test, BasicServicesData.load fills Store and returns the context. Tests read
 * basic fields, selects, filtered history, related objects and type flags. They also cover access
 * checked per user, select caching against later Store edits, and the empty history of ids
 * suffixed "/mib".
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

/** One handle on an object, a connection or a cid: object. */
class UObjectWithSelectTest {

	Context ctx;

	@BeforeEach
	void load() throws Exception {
		// Reloaded before each test because tests write into Store objects (owner, name, denied),
		// and those edits must not leak.
		ctx = BasicServicesData.load();
	}

	/**
	 * Shorthand for the StringList of select expressions that the API takes.
	 */
	static StringList sl(String... s) {
		return new StringList(s);
	}

	@Test
	void readsObjectsConnectionsAndCidObjects() throws Exception {
		UObjectWithSelect bike = UObjectWithSelect.newInstance(ctx, "P1");
		assertEquals(List.of("Cycle Part", "bike", "A", "Bike", "P1"),
				List.of(bike.getType(ctx), bike.getName(), bike.getRevision(), bike.getLabel(ctx), bike.getPhysicalId(ctx)));
		Map<?, ?> data = bike.getSelectData(ctx, sl("project.property[Title].value", "organization.property[Title].value"));
		assertEquals(List.of("Bike Project"), data.get("project.property[Title].value"));
		assertEquals(List.of("Acme Corp"), data.get("organization.property[Title].value"));
		// Of the object's history, only one modify entry passes these filters, and only the
		// selected action key is kept in it.
		assertEquals("[{action=modify}]", bike.getFilteredHistory(ctx, sl("action"), true, "alice", 150, 400, false, false, 5).toString());
		// Rows come in traversal order with a level each: spec at level 2 sits below wheel, and
		// shape is back at level 1.
		assertEquals("[{name=wheel, level=1}, {name=spec, level=2}, {name=shape, level=1}]",
				bike.getRelatedObjects(ctx, "*", "*", sl("name"), null, false, true, (short) 0, "", "", 0).toString());
		assertTrue(bike.exists(ctx) && bike.isIRPC(ctx) && !bike.isDECObject(ctx) && !bike.isDocument(ctx) && !bike.is3DShape(ctx));
		// Giving "BUS" as a third argument yields the same type as the two-argument form.
		assertEquals("Cycle Part", UObjectWithSelect.newInstance(ctx, "P1", "BUS").getType(ctx));
		assertTrue(UObjectWithSelect.newInstance(ctx, "P3").is3DShape(ctx));
		assertTrue(UObjectWithSelect.newInstance(ctx, "P4").isDECObject(ctx));

		UObjectWithSelect rel = UObjectWithSelect.newInstance(ctx, "R1");
		assertTrue(rel.isRelationship() && rel.isIRPC(ctx));
		// A relationship handle answers selects on its ends, such as from.name.
		assertEquals(List.of("VPMInstance", "wheel.1", "bike"), List.of(rel.getType(ctx), rel.getLabel(ctx), rel.getSelectData(ctx, "from.name")));

		// A cid: id has its own name and answers selects through its branch.
		UObjectWithSelect cid = UObjectWithSelect.newInstance(ctx, "cid:77");
		assertEquals(List.of("spec-cid", "bob"), List.of(cid.getName(), cid.getSelectData(ctx, "branch.owner")));
		assertTrue(cid.isDocument(ctx) && !cid.isDECObject(ctx));
	}

	@Test
	void accessIsCheckedPerUserAndForCidReservationOnTheBranch() throws Exception {
		Context bob = new Context("bob", "");
		assertFalse(UObjectWithSelect.newInstance(bob, "P2").checkAccess(bob, 1));
		assertTrue(UObjectWithSelect.newInstance(ctx, "P2").checkAccess(ctx, 1));
		// Putting alice on the denied list of object 1.5 makes the cid object's check fail for
		// her, which ties the check to that object, as the test name says through the branch.
		Store.get().object("1.5").put("denied", Arrays.asList("alice"));
		assertFalse(UObjectWithSelect.newInstance(ctx, "cid:77").checkAccess(ctx, 48));
	}

	@Test
	void cachedSelectsAreReadOnceAndKeptWhileUncachedOnesAreReadAgain() {
		UObjectWithSelect cached = UObjectWithSelect.newInstance(ctx, "1.1", "bus", "Cycle Part");
		UObjectWithSelect plain = UObjectWithSelect.newInstance(ctx, "1.1", "bus", "Cycle Part");
		cached.useCaching(true);
		assertEquals("alice", cached.getSelectData(ctx, "owner"));
		assertEquals("alice", plain.getSelectData(ctx, "owner"));
		// The edit comes after both first reads. The cached handle keeps the old owner but reads
		// the name it had not cached yet, while the plain handle sees bob.
		Store.get().object("1.1").put("owner", "bob").put("name", "bike2");
		assertEquals(List.of(List.of("alice"), List.of("bike2")), List.of(cached.getSelectData(ctx, sl("owner", "name")).get("owner"),
				cached.getSelectData(ctx, sl("name")).get("name")));
		assertEquals("bob", plain.getSelectData(ctx, "owner"));
	}

	@Test
	void mibIdsHaveNoHistory() throws Exception {
		// The "/mib" suffix on the id sets isMibObject, and history for such a handle is empty
		// whatever the filters.
		UObjectWithSelect mib = new UObjectWithSelect("1.1/mib", BusinessObjectWrapper.newInstance(ctx, "1.1"));
		assertTrue(mib.isMibObject);
		assertTrue(mib.getFilteredHistory(ctx, sl("user"), false, null, 0, 0, false, false, 0).isEmpty());
	}
}
