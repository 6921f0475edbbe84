/*
 * Loads a Bicycle type derived from PLMEntity, one person and one object into Store, then opens
 * the object by its physical id as alice. It reads the object's label, the type's list of parents
 * and its type modeler, prints them and asserts the joined line.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.Store;

/** The example of the README: data loaded into the stand-in, then three library jobs. */
class ReadmeExampleTest {

	@Test
	void example() throws Exception {
		Store.load("""
				{"types": [{"name": "PLMEntity"}, {"name": "Bicycle", "derived": "PLMEntity"}],
				 "persons": [{"name": "alice"}],
				 "objects": [{"id": "1", "physicalid": "B1", "type": "Bicycle", "name": "bike-1", "revision": "A",
				              "attributes": {"Title": "My bike"}}]}""");
		Context context = new Context("alice", "");

		// B1 is the physicalid, not the id "1"; newInstance finds the object by it.
		UObjectWithSelect bike = UObjectWithSelect.newInstance(context, "B1");
		// The list starts with the type itself, then its ancestor: [Bicycle, PLMEntity].
		List<String> parents = ENONavUtils.getAllParents(context, "Bicycle", ENONavUtils.ElementType.BUSINESSOBJECT, false);
		String modeler = MQLServices.getDetailsFromType(context, "Bicycle", null).getTypeModeler().toString();
		// The label is the Title attribute "My bike", not the name bike-1.
		System.out.println(bike.getLabel(context) + " | " + parents + " | " + modeler); // My bike | [Bicycle, PLMEntity] | DefaultIRPC

		assertEquals("My bike | [Bicycle, PLMEntity] | DefaultIRPC", bike.getLabel(context) + " | " + parents + " | " + modeler);
	}
}
