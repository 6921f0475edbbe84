/*
 * Checks how ENONavUtils walks the type, relationship and interface hierarchies. It covers parent
 * chains from a name up to its root, derivatives of a root, kind tests on wrapped objects and
 * relationships, and matching names against lists of candidate ancestors. The first test runs on
 * the basic-services data. The second test builds a thirteen-step interface chain to show that a
 * long chain is followed to its end and that an unknown name is returned as its own chain.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;

import matrix.db.Context;
import matrix.db.Store;

/** Parents, derivatives and kinds of types, relationships and interfaces; types found in lists. */
class ENONavUtilsTest {

	@Test
	void parentsDerivativesKindsAndTypesInLists() throws Exception {
		Context ctx = BasicServicesData.load();
		// The chain starts with the name itself and goes parent by parent up to PLMEntity.
		assertEquals(List.of("Cycle Part", "VPMReference", "PLMCoreReference", "PLMEntity"),
				ENONavUtils.getAllParents(ctx, "Cycle Part", ElementType.BUSINESSOBJECT, false));
		// The list form leaves the name itself out and maps each name to its parents by level,
		// with the direct parent at 0; Reference Document has no parent and maps to an empty map.
		assertEquals(Map.of("VPMInstance", Map.of(0, List.of("PLMInstance")), "Reference Document", Map.of()),
				ENONavUtils.getAllParents(ctx, List.of("VPMInstance", "Reference Document"), ElementType.RELATIONSHIP));
		// Derivatives come back in this order and do not include PLMEntity itself.
		assertArrayEquals(new String[] { "PLMCoreReference", "VPMReference", "Cycle Part", "3DShape" },
				ENONavUtils.getDerivatives(ctx, "PLMEntity", ElementType.BUSINESSOBJECT));
		assertArrayEquals(new String[] { "Cycle Ext" }, ENONavUtils.getDerivatives(ctx, "XCADExtension", ElementType.INTERFACE));

		UObjectWithSelect bike = UObjectWithSelect.newInstance(ctx, "P1");
		assertTrue(ENONavUtils.isKindOf(bike, ctx, "PLMEntity"));
		assertFalse(ENONavUtils.isKindOf(bike, ctx, "Document"));
		// The kind test follows the parents of the wrapped item's type, for the relationship R1
		// just as for the object P1.
		assertTrue(ENONavUtils.isKindOf(UObjectWithSelect.newInstance(ctx, "R1"), ctx, "PLMInstance"));

		// PLMEntity is an ancestor of Cycle Part as well, yet only VPMReference, the nearer one,
		// is returned.
		assertEquals(List.of("VPMReference"),
				ENONavUtils.getTypeInList(ctx, "Cycle Part", List.of("PLMEntity", "VPMReference"), ElementType.BUSINESSOBJECT));
		// Each name maps to its nearest listed ancestor: Cycle Part to PLMCoreReference rather
		// than PLMEntity. Document is a kind of neither and is left out.
		assertEquals(Map.of("Cycle Part", "PLMCoreReference", "3DShape", "PLMEntity"), ENONavUtils.getDerivedInList(ctx,
				List.of("Cycle Part", "3DShape", "Document"), List.of("PLMCoreReference", "PLMEntity"), ElementType.BUSINESSOBJECT));
		// The keys of every list holding an ancestor of Cycle Part are returned; docs holds none.
		assertEquals(Set.of("refs", "entities"), ENONavUtils.isTypeInLists(ctx, "Cycle Part",
				Map.of("refs", List.of("VPMReference"), "entities", List.of("PLMEntity"), "docs", List.of("Document")), false,
				ElementType.BUSINESSOBJECT));
	}

	@Test
	void chainsLongerThanOneQueryAndUnknownNames() {
		StringBuilder data = new StringBuilder("{\"interfaces\":[{\"name\":\"Nav0\"}");
		// Nav0 is the root and each NavI derives from Nav(I-1), so Nav12 has twelve ancestors.
		for (int i = 1; i <= 12; i++) {
			data.append(",{\"name\":\"Nav" + i + "\",\"derived\":\"Nav" + (i - 1) + "\"}");
		}
		Store.load(data + "]}");
		Context ctx = new Context("alice", "");
		assertEquals(List.of("Nav12", "Nav11", "Nav10", "Nav9", "Nav8", "Nav7", "Nav6", "Nav5", "Nav4", "Nav3", "Nav2", "Nav1", "Nav0"),
				ENONavUtils.getAllParents(ctx, "Nav12", ElementType.INTERFACE, false));
		// There is one nearest match per name (Nav9 for Nav11, Nav1 for Nav3), listed in the order
		// of the candidates, not of the names.
		assertEquals(List.of("Nav1", "Nav9"),
				ENONavUtils.getTypeInList(ctx, List.of("Nav11", "Nav3"), List.of("Nav1", "Nav0", "Nav9"), ElementType.INTERFACE));
		assertEquals(List.of("NavX"), ENONavUtils.getAllParents(ctx, "NavX", ElementType.INTERFACE, false));
		// An unknown object is not a kind of Nav0, and the test expects no exception.
		assertFalse(ENONavUtils.isKindOf(UObjectWithSelect.newInstance(ctx, "nothing", "rel"), ctx, "Nav0"));
	}
}
