package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.Store;

/** The indexed attributes of an object are not served: null, as written. */
class ENOAttributesMapServicesTest {

	@Test
	void getIndexedAttributesReturnsNull() {
		Store.load("{objects:[{id:A1,type:Part,attributes:{Title:t,Weight:'2'}}]}");
		// The object and both attributes exist in the store, yet the result is still null.
		assertNull(new ENOAttributesMapServices().getIndexedAttributes(new Context("u", "r"), "A1", List.of("Title", "Weight")));
	}
}
