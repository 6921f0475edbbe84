/*
 * Checks how ContextHelper switches a context to the admin user named by the person_UserAgent
 * symbolic name and back, and how it starts, aborts and shuts down transactions. The switches act
 * as a push and pop pair that does nothing when the context is already in the wanted state, so two
 * calls in a row still return true. Another test reads getODTInfraUUID twice on a fresh thread and
 * expects the same value both times. The last test shows that the switch fails when the admin user
 * is not a person.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.Store;

/** Switching to the admin user and back; starting, aborting and shutting down a context. */
class ContextHelperTest {

	@Test
	void switchesToTheAdminUserAndBackAndHandlesTransactions() throws Exception {
		Context ctx = BasicServicesData.load();
		assertTrue(ContextHelper.setAdminContext(ctx));
		assertEquals("User Agent", ctx.getUser());
		assertTrue(ContextHelper.isAdminContext(ctx));
		assertTrue(ContextHelper.setAdminContext(ctx)); // already admin: nothing pushed
		assertTrue(ContextHelper.setUserContext(ctx)); // so nothing popped
		assertEquals("User Agent", ctx.getUser());
		// Only this second call goes back to alice, which shows that the earlier call that did
		// nothing left the admin switch in place.
		assertTrue(ContextHelper.setUserContext(ctx));
		assertEquals("alice", ctx.getUser());
		assertTrue(ContextHelper.setUserContext(ctx)); // already the user: nothing popped
		assertEquals("alice", ctx.getUser());

		// With true, the transaction that is started is an update transaction.
		ContextHelper.startContext(ctx, true);
		assertEquals(Context.TransactionType.TRANSACTION_TYPE_UPDATE, ctx.getTransactionInfo());
		ContextHelper.abortContext(ctx);
		assertFalse(ctx.isTransactionActive());
		// A second abort with no active transaction, and an abort of null, both return without
		// throwing.
		ContextHelper.abortContext(ctx);
		ContextHelper.abortContext(null);
		ContextHelper.startContext(ctx, false);
		// Shutting down also ends the transaction started without update.
		ContextHelper.shutdownContext(ctx);
		assertFalse(ctx.isTransactionActive());
	}

	@Test
	void theFirstOdtInfraUuidOfAThreadIsTheOneKept() throws Exception {
		String[] uuids = new String[2];
		// A new thread is used, so the first value cannot come from an earlier call on the test
		// thread.
		Thread thread = new Thread(() -> {
			uuids[0] = ContextHelper.getODTInfraUUID();
			uuids[1] = ContextHelper.getODTInfraUUID();
		});
		thread.start();
		thread.join();
		assertNotNull(uuids[0]);
		assertEquals(uuids[0], uuids[1]);
	}

	@Test
	void onTheSampleDataSwitchesToItsAdminUserAndBack() throws Exception {
		// The shared sample data is read by a path relative to the module directory, and it also
		// names User Agent as the admin user.
		Store.load(new String(Files.readAllBytes(Paths.get("../stubs/sample-data.json")), StandardCharsets.UTF_8));
		Context ctx = new Context("alice", "ctx::VPLMCreator.Company Name.Common Space");
		assertTrue(ContextHelper.setAdminContext(ctx));
		assertEquals("User Agent", ctx.getUser());
		assertTrue(ContextHelper.setUserContext(ctx));
		assertEquals("alice", ctx.getUser());
	}

	@Test
	void refusesToSwitchToAnAdminUserThatIsNoPerson() throws Exception {
		// The symbolic name gives User Agent, but no such person exists, so the switch fails and
		// the context stays alice's.
		Store.load("{persons:[{name:alice}],symbolicNames:{person_UserAgent:'User Agent'}}");
		Context ctx = new Context("alice", "");
		assertFalse(ContextHelper.setAdminContext(ctx));
		assertEquals("alice", ctx.getUser());
	}
}
