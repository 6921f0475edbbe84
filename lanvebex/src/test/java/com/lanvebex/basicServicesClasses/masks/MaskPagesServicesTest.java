/*
 * Tests MaskPagesServices and MaskAdministrationServices over pages kept as admin objects in
 * Store: DS pages per type, customization pages, and compiled pages built by merging those down
 * the type hierarchy. Each test reloads the data and a context for alice. The assertions check
 * both the returned JSON and the pages written to Store, including when a compiled page is
 * dropped, rebuilt or recompiled on a flag. The managed-types registry is stored as a settings
 * page. A failing commit leaves no open transaction and the same user.
 */
package com.lanvebex.basicServicesClasses.masks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.ENOSettingsManager;
import com.lanvebex.basicServicesClasses.beans.SettingsPage;
import com.lanvebex.basicServicesClasses.masks.MaskConstant.ObjectTypeModeler;
import com.lanvebex.basicServicesClasses.masks.MaskPagesImpl.MaskCategory;
import com.lanvebex.properties.models.ExceptionBase;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

/** MaskPagesServices (compiled, customization and DS pages) and MaskAdministrationServices. */
class MaskPagesServicesTest {

	static final ElementType BUS = ElementType.BUSINESSOBJECT;
	/**
	 * Spur Gear derives from Gear, so it compiles on top of Gear's pages. RecompileMaskPages
	 * starts FALSE, so stored compiled pages are reused until the recompile test switches it. The
	 * User Agent person is loaded together with its symbolic name.
	 */
	static final String DATA = "{'serverVersion':'R5','symbolicNames':{'person_UserAgent':'User Agent'},"
			+ "'types':[{'name':'PLMEntity'},{'name':'Gear'},{'name':'Spur Gear','derived':'Gear'},{'name':'Bolt'}],"
			+ "'relationships':[{'name':'PLMInstance'}],'expressions':[{'name':'RecompileMaskPages','value':'FALSE'}],"
			+ "'persons':[{'name':'alice'},{'name':'User Agent'}]}";

	Context ctx;

	@BeforeEach
	void load() {
		// Reloaded before each test so pages created by one test do not affect another.
		Store.load(DATA.replace('\'', '"'));
		ctx = new Context("alice", "ctx::VPLMCreator.Acme.Common");
	}

	static JsonObject json(String s) {
		return Json.createReader(new StringReader(s.replace('\'', '"'))).readObject();
	}

	/**
	 * Attribute names of one element in order; it throws if the element or its attributes array is
	 * missing.
	 */
	static List<String> names(JsonObject mask, String element) {
		return mask.getJsonObject(element).getJsonArray("attributes").stream()
				.map(v -> v.asJsonObject().getString("name")).collect(Collectors.toList());
	}

	@Test
	void compiledMasksMergeDsAndCustomizationPagesAlongTheHierarchy() throws ExceptionBase {
		// Reading Spur Gear compiles from Gear's DS page, which gives Title and Teeth. It stores a
		// DS page for Gear and a compiled page for Spur Gear.
		JsonObject spur = MaskPagesServices.getResourceFromType(ctx, "Spur Gear", ObjectTypeModeler.ER, BUS);
		assertEquals(Arrays.asList("Title", "Teeth"), names(spur, "Write"));
		assertTrue(spur.getJsonObject("details").getJsonObject("attributes").getJsonObject("Teeth").getBoolean("mandatory"));
		// A DS page records in its properties the type it belongs to.
		assertEquals("Gear", Store.get().admin("page", "MASK_DS_BUS_Gear").getJSONObject("properties").getString("type"));
		assertTrue(Store.get().admin("page", "MASK_COMPILED_BUS_Spur Gear") != null);

		// The result holds both the new compiled mask and the customization alone. Cost after
		// Title gives Title, Cost, Teeth, while the customized part holds only Cost.
		JsonObject out = MaskPagesServices.createOrReplaceCustoPage(ctx, "Gear",
				json("{'Write':{'attributes':[{'name':'Cost','after':'Title'}],'options':{'mergeOption':'merge'}}}"), true, BUS);
		assertEquals(Arrays.asList("Title", "Cost", "Teeth"), names(out.getJsonObject("compiled"), "Write"));
		assertEquals(Arrays.asList("Cost"), names(out.getJsonObject("customized"), "Write"));
		// the child's compiled page was dropped, so it is compiled again on top of the parent's customization
		assertEquals(Arrays.asList("Title", "Cost", "Teeth"), names(MaskPagesServices.getResourceFromType(ctx, "Spur Gear", ObjectTypeModeler.ER, BUS), "Write"));

		// Spur Gear's own customization removes Teeth on top of what it inherits from Gear, giving
		// Title, Cost.
		out = MaskPagesServices.modifyCustoPage(ctx, "Spur Gear",
				json("{'Write':{'attributes':[{'name':'Teeth','remove':true}],'options':{'mergeOption':'merge'}}}"), true, BUS);
		assertEquals(Arrays.asList("Title", "Cost"), names(out.getJsonObject("compiled"), "Write"));
		Set<String> custo = MaskPagesServices.getAllCustoPages(ctx).stream().map(MaskPage::getType).collect(Collectors.toSet());
		assertEquals(Set.of("Gear", "Spur Gear"), custo);
		// Each listed entry carries its mask as a string under "content".
		JsonValue listed = MaskUtils.getListOfPagesFromTypes(ctx, MaskCategory.CUSTO, Arrays.asList("Gear", "Spur Gear"), BUS, true).get(0);
		assertTrue(listed.asJsonObject().getString("content").contains("Cost"));

		// Removing Spur Gear's customization returns the mask compiled without it, Title, Cost,
		// Teeth, and deletes its page from Store.
		assertEquals(Arrays.asList("Title", "Cost", "Teeth"), names(MaskPagesServices.removeCustoPage(ctx, "Spur Gear", BUS), "Write"));
		assertNull(Store.get().admin("page", "MASK_CUSTO_BUS_Spur Gear"));
		// Gear's customization already exists, so it is returned and its compiled form still
		// includes Cost.
		assertEquals(Arrays.asList("Title", "Cost", "Teeth"), names(MaskPagesServices.getOrCreateCustoPage(ctx, "Gear", true, BUS).getJsonObject("compiled"), "Write"));
	}

	@Test
	void dsPagesAreGeneratedStoredAndReadBack() throws ExceptionBase {
		// Only Gear gets a DS page; afterwards Bolt counts as managed even though it got none.
		assertEquals(Set.of("Gear"), MaskPagesServices.generateDSMasks(ctx, Arrays.asList("Gear", "Bolt"), BUS).keySet());
		assertTrue(MaskPagesServices.getDSPage(ctx, "Gear", BUS).containsKey("Foo"));
		assertTrue(MaskAdministrationServices.isTypeManaged(ctx, "Bolt"));
		// A stored DS page replaces whatever Bolt had, and with no merge option it is used as is,
		// both read back and compiled.
		MaskPagesServices.createOrReplaceDSPage(ctx, "Bolt", json("{'Write':{'attributes':[{'name':'Thread'}]}}"), BUS);
		assertEquals(Arrays.asList("Thread"), names(MaskPagesServices.getDSPage(ctx, "Bolt", BUS), "Write"));
		assertEquals(Arrays.asList("Thread"), names(MaskPagesServices.getResourceFromType(ctx, "Bolt", ObjectTypeModeler.ER, BUS), "Write"));
		// a DS mask that merges is merged over the Default DS mask at the root of the hierarchy
		MaskPagesServices.createOrReplaceDSPage(ctx, "Bolt", json("{'Write':{'attributes':[{'name':'Lid'}],'options':{'mergeOption':'merge'}}}"), BUS);
		// The Default DS mask gives Title and Description, and Lid is appended after them.
		assertEquals(Arrays.asList("Title", "Description", "Lid"), names(MaskPagesServices.getResourceFromType(ctx, "Bolt", ObjectTypeModeler.ER, BUS), "Write"));
		// without customization, also once the type's own compiled page is current
		MaskPagesServices.createOrReplaceCustoPage(ctx, "Bolt", json("{'Write':{'attributes':[{'name':'Cost'}],'options':{'mergeOption':'merge'}}}"), true, BUS);
		// Cost from the customization just saved is absent from this result.
		assertEquals(Arrays.asList("Title", "Description", "Lid"), names(MaskPagesServices.getResourceFromTypeWithoutCusto(ctx, "Bolt", ObjectTypeModeler.ER, BUS), "Write"));

		// a type without a data-standard page has none to give
		assertNull(MaskPagesServices.getDSPage(ctx, "Spur Gear", BUS));
		ExceptionBase e = assertThrows(ExceptionBase.class, () -> MaskPagesServices.getDSPage(ctx, "NoSuchType", BUS));
		assertEquals("The type does not exist.", e.getMessage());
		assertThrows(ExceptionBase.class, () -> MaskPagesServices.createOrReplaceCustoPage(ctx, "NoSuchType", json("{}"), false, BUS));
	}

	@Test
	void recompileFlagDropsStaleCompiledPagesOnce() throws ExceptionBase {
		// This first read creates and stores the compiled page for Gear.
		MaskPagesServices.getResourceFromType(ctx, "Gear", ObjectTypeModeler.ER, BUS);
		// The stored compiled content is overwritten to show that, while the flag is FALSE, it is
		// served as is.
		Store.get().admin("page", "MASK_COMPILED_BUS_Gear").put("content", "{\"Write\":{\"attributes\":[{\"name\":\"Stale\"}]}}");
		assertEquals(Arrays.asList("Stale"), names(MaskPagesServices.getResourceFromType(ctx, "Gear", ObjectTypeModeler.ER, BUS), "Write"));
		// With the flag TRUE, the next read rebuilds from the sources and sets the flag back to
		// FALSE, so the rebuild happens once.
		Store.get().admin("expr", "RecompileMaskPages").put("value", "TRUE");
		assertEquals(Arrays.asList("Title", "Teeth"), names(MaskPagesServices.getResourceFromType(ctx, "Gear", ObjectTypeModeler.ER, BUS), "Write"));
		assertEquals("FALSE", Store.get().admin("expr", "RecompileMaskPages").getString("value"));
		// recompileMask rebuilds on demand, whatever the flag.
		assertEquals(Arrays.asList("Title", "Teeth"), names(MaskPagesServices.recompileMask(ctx, "Gear", BUS), "Write"));
	}

	@Test
	void managedTypesRegistry() {
		assertFalse(MaskAdministrationServices.isTypeManaged(ctx, "Gear"));
		// The second call adds to the set rather than replacing it.
		MaskAdministrationServices.addManagedTypes(ctx, Arrays.asList("Gear", "Bolt"));
		MaskAdministrationServices.addManagedTypes(ctx, Arrays.asList("Spur Gear"));
		// A new context with the same user and role sees all three types, so the set is read back
		// from the stored settings page.
		Context other = new Context("alice", "ctx::VPLMCreator.Acme.Common");
		assertEquals(Set.of("Gear", "Bolt", "Spur Gear"), MaskAdministrationServices.getTypesManaged(other));
		assertTrue(MaskAdministrationServices.isTypeManaged(other, "Bolt"));
		assertFalse(MaskAdministrationServices.isTypeManaged(other, "Nut"));
		// The registry is saved as the ENOMaskAdministration page in the pageTemplates folder.
		assertTrue(Store.get().admin("page", "ENOMaskAdministration").getString("content").contains("\"folder\":\"pageTemplates\""));
		// settings without a managedTypes entry report no managed types
		SettingsPage noTypes = new SettingsPage("ENOMaskAdministration", json("{}"));
		noTypes.setFolder("pageTemplates");
		ENOSettingsManager.updateSettings(other, noTypes);
		assertEquals(Set.of(), MaskAdministrationServices.getTypesManaged(other));
	}

	@Test
	void aFailedCommitIsAbortedAndTheUserContextRestored() {
		// A context whose commit always throws.
		Context failing = new Context("alice", "ctx::VPLMCreator.Acme.Common") {
			@Override
			public void commit() throws MatrixException {
				throw new MatrixException("commit failed");
			}
		};
		// saveDSPage does not pass the commit failure on to the caller.
		new MaskPagesImpl(failing, "Bolt", null, BUS).saveDSPage(new MaskCompilerObject(json("{'Write':{'attributes':[]}}"), "DS_compiled", "Bolt"));
		// No transaction is left open and the user is alice again, as it was before the call.
		assertFalse(failing.isTransactionActive());
		assertEquals("alice", failing.getUser());
	}
}
