/*
 * Exercises the MQL helpers against shared test data that is reloaded before each test. The
 * helpers list admin names by pattern and read admin properties. They select values for many
 * objects or connections, with optional type and where filters. They also describe a type's
 * element type and modeler, run print and modify commands, read and change expressions, and parse
 * MQL dates. Failing input gives an exception, a null or an empty list depending on the helper,
 * and the update commands are checked for how they leave the caller's transaction.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.GenericServiceConstants.MetaType;
import com.lanvebex.basicServicesClasses.MQLServices.MQLAdminTypes;
import com.lanvebex.basicServicesClasses.beans.TypeDetails;
import com.lanvebex.basicServicesClasses.masks.MaskConstant.ObjectTypeModeler;
import com.lanvebex.properties.models.ExceptionBase;

import jakarta.json.JsonObject;
import matrix.db.Context;
import matrix.util.StringList;

/** Admin lists, selects of many objects, type details, commands, expressions, dates. */
class MQLServicesTest {

	Context ctx;

	@BeforeEach
	void load() throws Exception {
		ctx = BasicServicesData.load();
	}

	/**
	 * Joins element type and modeler with a space, e.g. "BUS DefaultIRPC".
	 */
	static String details(TypeDetails d) {
		return d.getElementType() + " " + d.getTypeModeler();
	}

	@Test
	void listsSelectsTypeDetailsCommandsAndExpressions() throws Exception {
		// Patterns are expanded, "VPM*" matching only VPMReference among the loaded types, and the
		// names come back as a JSON array.
		assertEquals("[\"VPMReference\",\"Document\"]",
				MQLServices.getSimpleListOfObject(ctx, MQLAdminTypes.TYPE_TYPE, List.of("VPM*", "Document")).toString());
		// Properties come back keyed by admin name, each as a JSON object of the requested
		// selects.
		JsonObject part = MQLServices.getPropertiesOfAdminType(ctx, MQLAdminTypes.TYPE_TYPE, List.of("Cycle Part", "Document"),
				List.of("derived", "package")).get("Cycle Part");
		assertEquals(List.of("VPMReference", "Acme"), List.of(part.getString("derived"), part.getString("package")));

		// Three ids give two rows: R1 is a connection id, so it yields no business-object row.
		assertEquals("[{\"selectdata\":{\"name\":\"bike\",\"type\":\"Cycle Part\"}},{\"selectdata\":{\"name\":\"shape\",\"type\":\"3DShape\"}}]",
				MQLServices.getMultipleObjectSelect(ctx, List.of("P1", "P3", "R1"), List.of("name", "type"), MetaType.bus).toString());
		// With the VPMReference type filter P3, a 3DShape, is dropped, and the dotted id resolves
		// to wheel.
		assertEquals("[{\"selectdata\":{\"name\":\"bike\"}},{\"selectdata\":{\"name\":\"wheel\"}}]",
				MQLServices.getMultipleObjectSelect(ctx, List.of("P1", "1.2", "P3"), List.of("name"), MetaType.bus, "VPMReference", true).toString());
		// The where clause lets only one of the two connections through, and its to-side is named
		// shape.
		assertEquals("[{\"selectdata\":{\"to.name\":\"shape\"}}]", MQLServices.getMultipleObjectSelect(ctx, List.of("R1", "R2"),
				List.of("to.name"), MetaType.rel, null, "type==VPMRepInstance", null, false).toString());
		assertEquals("[{\"selectdata\":{\"name\":\"wheel\"}}]", MQLServices.getMultipleObjectSelect(ctx, List.of("P1", "1.2"),
				List.of("name"), MetaType.bus, null, "name==wheel", null, true).toString());
		// Results are keyed by object: the dotted id "1.1" is reported under P1, and the cid id
		// comes back under "cid:77/spec".
		Map<String, Map<String, StringList>> byKey = MQLServices.getMultipleObjectSelect2(ctx, List.of("1.1", "cid:77"),
				List.of("name", "contenturl", "branch.name"), MetaType.bus);
		assertEquals(List.of("bike"), byKey.get("P1").get("name"));
		assertEquals(List.of("spec-cid"), byKey.get("cid:77/spec").get("name"));

		// Types derived through VPMReference report the DefaultIRPC modeler and Document the plain
		// Default one; connection types report REL and "Cycle Ext" reports ITF.
		assertEquals("BUS DefaultIRPC", details(MQLServices.getDetailsFromType(ctx, "Cycle Part", null)));
		assertEquals("BUS Default", details(MQLServices.getDetailsFromType(ctx, "Document", null)));
		assertEquals("REL DefaultIRPC", details(MQLServices.getDetailsFromType(ctx, "VPMInstance", null)));
		// Passing RELATIONSHIP looks up "Reference Document" as a connection type.
		assertEquals("REL Default", details(MQLServices.getDetailsFromType(ctx, "Reference Document", ElementType.RELATIONSHIP)));
		assertEquals("ITF Default", details(MQLServices.getDetailsFromType(ctx, "Cycle Ext", null)));

		// The command's dump text is returned, here the type two levels up.
		assertEquals("PLMCoreReference", MQLServices.execCreateCommand(ctx, "print type $1 select $2 dump", List.of("Cycle Part", "derived.derived")));
		assertEquals("{\"derived\":\"VPMReference\"}",
				MQLServices.getFirstResultFromCmd(ctx, "print type $1 select $2", List.of("Cycle Part", "derived")).toString());
		assertEquals("on", MQLServices.getExpressionValue(ctx, "AcmeSetting"));
		// Modify and update commands return an empty string on success, and the last value set is
		// what getExpressionValue reads.
		assertEquals("", MQLServices.modifyExpressionValue(ctx, "AcmeSetting", "off"));
		assertEquals("", MQLServices.executeUpdateCommand(ctx, "mod expr $1 value $2", List.of("AcmeSetting", "auto")));
		assertEquals("auto", MQLServices.getExpressionValue(ctx, "AcmeSetting"));
		// The slash, "@" and colon layout with a GMT suffix parses to epoch milliseconds; another
		// layout gives null.
		assertEquals(1714558830000L, MQLServices.parseDate("2024/05/01@10:20:30:GMT").getTime());
	}

	@Test
	void unknownNamesAndFailingCommands() {
		// An unknown type raises ExceptionBase with a fixed message, and so does a known type
		// requested as a relationship.
		assertEquals("The type does not exist.",
				assertThrows(ExceptionBase.class, () -> MQLServices.getDetailsFromType(ctx, "Nope", null)).getMessage());
		assertThrows(ExceptionBase.class, () -> MQLServices.getDetailsFromType(ctx, "Cycle Part", ElementType.RELATIONSHIP));
		// execCreateCommand throws with the raw MQL error line, while the soft variant returns
		// null instead.
		assertEquals("Error: #1900068: type 'Nope' does not exist",
				assertThrows(Exception.class, () -> MQLServices.execCreateCommand(ctx, "print type $1", List.of("Nope"))).getMessage());
		assertNull(MQLServices.execCreateCommandSoft(ctx, "print type $1", List.of("Nope")));
		// A where clause that cannot be parsed gives null, not an exception.
		assertNull(MQLServices.getMultipleObjectSelect(ctx, List.of("P1"), List.of("name"), MetaType.bus, null, "name ?? x", null, false));
		assertTrue(MQLServices.getSimpleListOfObject(ctx, MQLAdminTypes.TYPE_TYPE, List.of("Nope*")).isEmpty());
		assertNull(MQLServices.parseDate("2024-05-01"));
	}

	@Test
	void updateCommandsRunInTheirOwnUpdateTransaction() throws Exception {
		// A read transaction is open here, so the checks below show whether the update changes the
		// caller's transaction kind.
		ctx.start(false);
		assertEquals("", MQLServices.executeUpdateCommand(ctx, "mod expr $1 value $2", Arrays.asList("AcmeSetting", "x")));
		assertEquals(Context.TransactionType.TRANSACTION_TYPE_READ, ctx.getTransactionInfo());
		// With the last flag true a failing update returns null instead of throwing, and the read
		// transaction stays open.
		assertNull(MQLServices.executeUpdateCommand(ctx, "mod expr $1 value $2", Arrays.asList("Nope", "x"), true));
		assertEquals(Context.TransactionType.TRANSACTION_TYPE_READ, ctx.getTransactionInfo());
		ctx.abort();
		// After the abort no transaction is active, and a failing update leaves none behind.
		assertNull(MQLServices.executeUpdateCommand(ctx, "mod expr $1 value $2", Arrays.asList("Nope", "x"), true));
		assertTrue(!ctx.isTransactionActive());
	}
}
