package com.lanvebex.basicServicesClasses;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;
import matrix.db.Store;

/** Loads the test data of the basic services into the stand-in and opens alice's session. */
final class BasicServicesData {

	static Context load() throws IOException {
		// The whole resource is read as UTF-8. A missing resource leaves in null, and readAllBytes
		// then throws NullPointerException.
		try (InputStream in = BasicServicesData.class.getResourceAsStream("/basic-services-data.json")) {
			Store.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Each call reloads the store and returns a new context for the same user and role.
		return new Context("alice", "ctx::VPLMCreator.Acme.Bikes");
	}
}
