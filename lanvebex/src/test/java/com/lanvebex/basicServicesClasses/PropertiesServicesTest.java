/*
 * Tests PropertiesServices. Labels are read through the context's locale, through a locale given
 * explicitly, and from the .properties file when there is no context or debug mode is on. JSON
 * resource files are read by path, with null for a missing file. The site-ownership check reads an
 * attribute of objects first loaded into Store and opened by id.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.Store;

/** Labels from string bundles and resource files, JSON resource files, site ownership. */
class PropertiesServicesTest {

	@Test
	void labelsAndResourceFiles() throws Exception {
		Context ctx = new Context("u", "r");
		ctx.setLocale(Locale.FRENCH);
		assertEquals("Bonjour", PropertiesServices.getSettingProperty(ctx, "d2.Labels", "label.hello"));
		// Even with a French context, a key can return English text, as label.bye does.
		assertEquals("Bye", PropertiesServices.getSettingProperty(ctx, "d2.Labels", "label.bye"));
		// Passing Locale.US overrides the context's French locale for this one lookup.
		assertEquals("Hello", PropertiesServices.getSettingProperty(ctx, "d2.Labels", Locale.US, "label.hello"));
		// With a context, an unknown key comes back as the key itself; from the file without a
		// context it comes back null.
		assertEquals("label.none", PropertiesServices.getSettingProperty(ctx, "d2.Labels", "label.none"));
		// without a context (or in properties debug mode) the label comes from the .properties file
		assertEquals("from file é", PropertiesServices.getSettingProperty(null, "d2/File", "file.key"));
		// Setting this custom data on the context sends the lookup to the file, like having no
		// context.
		ctx.setCustomData("isDebug_properties", "true");
		assertEquals("from file é", PropertiesServices.getSettingProperty(ctx, "d2/File", "file.key"));
		assertNull(PropertiesServices.getSettingProperty(null, "d2/File", "file.none"));

		// getJsonFile parses the resource at the given path into a JsonObject, where a.b is the
		// array [1,2]; a missing resource gives null instead of throwing.
		assertEquals("[1,2]", PropertiesServices.getJsonFile("d2/settings.json").getJsonObject("a").get("b").toString());
		assertNull(PropertiesServices.getJsonFile("d2/none.json"));
	}

	@Test
	void checkSiteOwnershipReadsTheRepoPrivilege() throws Exception {
		Store.load("{objects:[{id:S0,type:Part,attributes:{RepoPrivilege:'0'}},{id:S1,type:Part,attributes:{RepoPrivilege:'1'}},"
				+ "{id:S2,type:Part,attributes:{RepoPrivilege:'2'}},{id:S3,type:Part}]}");
		Context ctx = new Context("u", "r");
		// Under the default arguments, RepoPrivilege "0" and a missing attribute count as owned,
		// and "1" and "2" do not.
		assertTrue(PropertiesServices.checkSiteOwnership(ctx, UObjectWithSelect.newInstance(ctx, "S0")));
		assertFalse(PropertiesServices.checkSiteOwnership(ctx, UObjectWithSelect.newInstance(ctx, "S1")));
		assertFalse(PropertiesServices.checkSiteOwnership(ctx, UObjectWithSelect.newInstance(ctx, "S2")));
		// The longer form names the attribute to read and adds a flag; with false, S2 with "2"
		// passes.
		assertTrue(PropertiesServices.checkSiteOwnership(ctx, UObjectWithSelect.newInstance(ctx, "S2"), "RepoPrivilege", false));
		assertTrue(PropertiesServices.checkSiteOwnership(ctx, UObjectWithSelect.newInstance(ctx, "S3"))); // no attribute
	}
}
