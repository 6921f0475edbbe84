/*
 * Checks, on the basic-services test data in alice's session, that object wrappers answer kind
 * tests and expand related objects by relationship, type, direction, level and where clauses. It
 * also checks that a relationship wrapped in UObjectWithSelect reports its type, label, selects
 * and access. Each expansion is compared as the list of one selected value per object, so the
 * order in which objects come back is checked as well.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/** The object wrapper (kind test, children) and the relationship wrapper. */
class BusinessObjectWrapperTest {

	static List<String> names(List<BusinessObjectWithSelect> objects, String select) {
		// Keeps the expansion's order, so the equality checks below also check the order of the
		// objects.
		return objects.stream().map(o -> o.getSelectData(select)).toList();
	}

	@Test
	void eachWrapperTestsItsOwnKindAndExpandsItsChildren() throws Exception {
		Context ctx = BasicServicesData.load();
		// Three construction paths are covered: an id string, newInstance, and an existing
		// BusinessObject.
		BusinessObjectWrapper bike = new BusinessObjectWrapper(ctx, "1.1");
		BusinessObjectWrapper spec = BusinessObjectWrapper.newInstance(ctx, "1.5");
		BusinessObjectWrapper wheel = new BusinessObjectWrapper(ctx, new BusinessObject("1.2"));
		assertTrue(bike.isKindOf(ctx, "PLMEntity"));
		assertFalse(spec.isKindOf(ctx, "PLMEntity"));
		assertTrue(wheel.isKindOf(ctx, "VPMReference"));
		// A null kind name gives false instead of throwing.
		assertFalse(bike.isKindOf(ctx, null));

		assertEquals(List.of("P3"), names(bike.getFirstLevel3DShapeChildList(ctx), "physicalid"));
		// With only PLMInstance followed, one level from the bike reaches wheel and shape but not
		// spec; the next call goes the other way from the wheel and keeps the bike only through
		// both where clauses.
		assertEquals(List.of("wheel", "shape"), names(bike.getRelatedObjects(ctx, "PLMInstance", "*", StringList.create("name"),
				StringList.create("type"), false, true, (short) 1, "", "", 0), "name"));
		assertEquals(List.of("bike"), names(wheel.getRelatedObjects(ctx, "*", "*", StringList.create("name"), StringList.create(),
				true, false, (short) 1, "owner==alice", "type==VPMInstance", 0), "name"));

		assertEquals(List.of("wheel", "spec", "shape"), names(bike.getRelatedObjects(ctx, "*", "*", StringList.create("name"),
				StringList.create(), false, true, (short) 2, "", "", 0), "name"));
		// On this data a level of 0 gives the same three names as level 2.
		assertEquals(List.of("wheel", "spec", "shape"), names(bike.getRelatedObjects(ctx, "*", "*", StringList.create("name"),
				StringList.create(), false, true, (short) 0, "", "", 0), "name"));

		UObjectWithSelect rel = new UObjectWithSelect(new RelationshipWrapper("R1"));
		assertTrue(rel.isRelationship());
		// The label wheel.1 differs from the name wheel of the object on the to side.
		assertEquals(List.of("VPMInstance", "wheel.1", "wheel"), List.of(rel.getType(ctx), rel.getLabel(ctx), rel.getSelectData(ctx, "to.name")));
		assertTrue(rel.checkAccess(ctx, 1));
	}
}
