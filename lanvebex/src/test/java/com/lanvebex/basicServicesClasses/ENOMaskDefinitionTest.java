/*
 * Checks that ENOMaskDefinition builds the attribute list of a type for an action, choosing the
 * section for the user's role first, then the plain action section, then the default mask of the
 * modeler. It also checks that an interface mask appends its attributes under their full names.
 * Before each test the schema is loaded from DATA and a bus_Bolt mask page is stored. The second
 * test turns on compiled page masks and expects a compiled page to be written for the type.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.masks.MaskAttribute.Permission;
import com.lanvebex.basicServicesClasses.masks.MaskConstant.ObjectTypeModeler;

import matrix.db.Context;
import matrix.db.Store;

/** ENOMaskDefinition: the attribute mask of types for an action and the user's role. */
class ENOMaskDefinitionTest {

	/**
	 * Single quotes keep the JSON readable here; load and putPage turn them into double quotes
	 * before parsing. The data declares the types, the interface and the relationship that the
	 * masks refer to, and the User Agent person.
	 */
	static final String DATA = "{'serverVersion':'R5','symbolicNames':{'person_UserAgent':'User Agent'},"
			+ "'types':[{'name':'PLMEntity'},{'name':'Gear'},{'name':'Bolt'},{'name':'Nut'}],'interfaces':[{'name':'GearExt'}],"
			+ "'relationships':[{'name':'PLMInstance'}],'persons':[{'name':'alice'},{'name':'User Agent'}]}";

	@BeforeEach
	void load() {
		Store.load(DATA.replace('\'', '"'));
		// The Bolt page holds a VPLMCreator.Write role section, a plain Write section, and details
		// that make Grade mandatory.
		putPage("bus_Bolt", "{'content':{'VPLMCreator.Write':{'attributes':[{'name':'Length','status':'RO'}]},"
				+ "'Write':{'attributes':[{'name':'Length'},{'name':'Thread'}]},'details':{'attributes':{'Grade':{'mandatory':true}}}},"
				+ "'folder':'masks/bus'}");
	}

	static void putPage(String name, String content) {
		// The page is written straight into the store's page admins, keyed by its name, with its
		// content kept as a JSON string.
		Store.get().admins("page").put(name, new org.json.JSONObject().put("name", name).put("content", content.replace('\'', '"')));
	}

	/**
	 * Builds a definition for one type and action in alice's context under the given role; the
	 * last argument is false here and is true only for the interface added below.
	 */
	static ENOMaskDefinition describe(String role, String type, String action) {
		Context ctx = new Context("alice", role);
		ENOMaskDefinition def = new ENOMaskDefinition(ctx);
		def.addDescription(ctx, type, action, false);
		return def;
	}

	@Test
	void maskOfTheUsersRoleThenOfTheActionThenTheDefault() {
		ENOMaskDefinition creator = describe("ctx::VPLMCreator.Acme.Common", "Bolt", "Write");
		// Under VPLMCreator the role section wins, so only its Length is listed, read-only; Grade
		// comes from details, mandatory but not displayed.
		assertEquals(Arrays.asList("Length", "Grade"), creator.getListOfAttribute());
		assertEquals(Permission.READ_ONLY, creator.getAttribute("Length").getPermission());
		assertFalse(creator.getAttribute("Grade").isDisplay());
		assertTrue(creator.getAttribute("Grade").isMandatory());
		assertTrue(creator.isMaskUsed("Bolt"));

		Context ctx = new Context("alice", "ctx::Reader.Acme.Common");
		ENOMaskDefinition reader = new ENOMaskDefinition(ctx);
		reader.addDescription(ctx, "Bolt", "Write", false);
		reader.addDescription(ctx, "GearExt", "Write", true);
		// Reader has no role section, so the plain Write section gives Length and Thread with no
		// permission set; adding GearExt with true appends Module as GearExt.Module.
		assertEquals(Arrays.asList("Length", "Thread", "Grade", "Module"), reader.getListOfAttribute());
		assertEquals(Permission.NOT_DEFINED, reader.getAttribute("Length").getPermission());
		assertEquals("GearExt.Module", reader.getAttribute("Module").getFullName());

		// a type without a mask (or not known at all) gets the default mask of its modeler
		ENOMaskDefinition def = describe("ctx::VPLMCreator.Acme.Common", "NoSuchType", "Write");
		// The default mask gives Title and Description and marks the definition as default, and
		// NoSuchType does not count as using a mask.
		assertEquals(Arrays.asList("Title", "Description"), def.getListOfAttribute());
		assertTrue(def.isDefault());
		assertFalse(def.isMaskUsed("NoSuchType"));
		ENOMaskOptions irpc = new ENOMaskOptions(false);
		irpc.setModeler(ObjectTypeModeler.IRPC);
		def = new ENOMaskDefinition(ctx);
		def.addDescription(ctx, "Nut", "Write", null, irpc);
		// With the IRPC modeler the default attributes come under their PLMEntity full names
		// instead.
		assertEquals(Arrays.asList("PLMEntity.V_Name", "PLMEntity.V_description"), def.getListOfAttribute());
	}

	@Test
	void compiledMaskPagesAreUsedWhenPageMasksAreActive() {
		// Once activeNextGenMask is page, Gear, which has no stored page, still gets Title and a
		// mandatory Teeth, and a MASK_COMPILED_BUS_Gear page is stored.
		putPage("enoMaskOptions", "{'maskOptions.activeNextGenMask':'page'}");
		ENOMaskDefinition def = describe("ctx::VPLMCreator.Acme.Common", "Gear", "Write");
		assertEquals(Arrays.asList("Title", "Teeth"), def.getListOfAttribute());
		assertTrue(def.getAttribute("Teeth").isMandatory());
		assertTrue(Store.get().admin("page", "MASK_COMPILED_BUS_Gear") != null);
	}
}
