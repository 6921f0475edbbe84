/*
 * Checks how settings and mask pages pass between shipped files and the pages of the store. A
 * setting is read from its file and stored as a page with content and folder, replaced from a
 * SettingsPage, reloaded with the file as base and the page's keys on top, and removed. Folders
 * that are not page folders are read but never written. Mask pages per type are written from their
 * file with revision and a replaced-by-OOTB flag, without forbidden sections. On a release
 * upgrade, a mask flagged as replaced is backed up under a _backup name and replaced, while a mask
 * flagged FALSE keeps its content. The last test covers which keys a mask content may hold.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.beans.SettingsPage;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonParsingException;
import matrix.db.Context;
import matrix.db.Store;

/** Settings and mask pages per type, through ENOSettingsManager, ENOResourcesServices and ENOMaskUtils. */
class ENOSettingsManagerTest {

	/**
	 * Gear sits in the non-custom Core package and Spur Gear, derived from it, in the custom Cust
	 * package; the %s slot takes page entries and stays empty here.
	 */
	static final String DATA = "{'serverVersion':'R5','symbolicNames':{'person_UserAgent':'User Agent'},"
			+ "'packages':[{'name':'Core','custom':'FALSE'},{'name':'Cust','custom':'TRUE'}],"
			+ "'types':[{'name':'Gear','package':'Core'},{'name':'Spur Gear','derived':'Gear','package':'Cust'}],"
			+ "'persons':[{'name':'alice'},{'name':'User Agent'}],'pages':[%s]}";

	Context ctx;

	@BeforeEach
	void load() {
		Store.load(String.format(DATA, "").replace('\'', '"'));
		// Every test starts from the same data and from alice's VPLMCreator context.
		ctx = new Context("alice", "ctx::VPLMCreator.Acme.Common");
	}

	static JsonObject json(String s) {
		// Single quotes are turned into double quotes so the literals here compare equal to what
		// the services return.
		return Json.createReader(new StringReader(s.replace('\'', '"'))).readObject();
	}

	static JsonObject page(String name) {
		// Gives null for an absent page; otherwise the parsed page, whose own content key holds
		// the settings next to folder, revision and version.
		org.json.JSONObject p = Store.get().admin("page", name);
		return p == null ? null : json(p.getString("content"));
	}

	static void putPage(String name, String content) {
		Store.get().admins("page").put(name, new org.json.JSONObject().put("name", name).put("content", content.replace('\'', '"')));
	}

	@Test
	void settingsAreReadFromFileWrittenBackUpdatedMergedAndRemoved() {
		// The first read takes the file's content and also stores it as a page in the settings
		// folder.
		JsonObject file = ENOSettingsManager.getSettings(ctx, "settings", "enoMaskOptions");
		assertEquals("true", file.getString("maskOptions.activeNextGenMask"));
		assertEquals(file, page("enoMaskOptions").getJsonObject("content"));
		assertEquals("settings", page("enoMaskOptions").getString("folder"));
		assertEquals("false", ENOResourcesServices.getAttributeOptions(ctx, "activeTraces"));
		assertFalse(ENOResourcesServices.activeTraces(ctx));
		// Reading an attribute option also stores the enoAttributesOptions page.
		assertTrue(page("enoAttributesOptions").getJsonObject("content").getBoolean("attributeOptions.useIconModeler"));

		SettingsPage update = new SettingsPage("enoMaskOptions", json("{'maskOptions.alwaysCompile':'true','extra':'x'}"));
		update.setFolder("settings");
		// The update stores the given content as it is, so a key unknown to the file, such as
		// extra, is kept.
		ENOSettingsManager.updateSettings(ctx, update);
		assertEquals(update.getContent(), page("enoMaskOptions").getJsonObject("content"));

		// reload: the file is the base and what the page holds stays on top
		assertNull(ENOSettingsManager.updateSettings(ctx, "enoMaskOptions"));
		// The null above means no error message. The page keeps its own keys and gets back
		// activeNextGenMask from the file.
		JsonObject merged = page("enoMaskOptions").getJsonObject("content");
		assertEquals("true", merged.getString("maskOptions.activeNextGenMask"));
		assertEquals("true", merged.getString("maskOptions.alwaysCompile"));
		assertEquals("x", merged.getString("extra"));

		// After removal the user is unchanged and the next read comes from the file again, whose
		// alwaysCompile is false.
		ENOSettingsManager.removeSettings(ctx, "enoMaskOptions");
		assertNull(page("enoMaskOptions"));
		assertEquals("alice", ctx.getUser());
		assertEquals("false", ENOSettingsManager.getSettings(ctx, "settings", "enoMaskOptions").getString("maskOptions.alwaysCompile"));
		assertTrue(new SettingsPage("enoMaskOptions", true).isPage());
	}

	@Test
	void outdatedPagesMergeOverTheFileAndUnknownOrUnauthorizedSettingsAreNotStored() {
		// This stored page lacks most file keys: its alwaysCompile stays true, ActiveInheritance
		// is filled from the file, and the merged result is written back.
		putPage("enoMaskOptions", "{'maskOptions.alwaysCompile':'true'}");
		JsonObject s = ENOSettingsManager.getSettings(ctx, "settings", "enoMaskOptions");
		assertEquals("true", s.getString("maskOptions.alwaysCompile"));
		assertEquals("true", s.getString("maskOptions.ActiveInheritance"));
		assertEquals(s, page("enoMaskOptions").getJsonObject("content"));

		// An unknown setting reads as null, and its update returns a message instead of throwing.
		assertNull(ENOSettingsManager.getSettings(ctx, "settings", "noSuchSetting"));
		assertEquals("The settings page is unknown or has no folder.", ENOSettingsManager.updateSettings(ctx, "noSuchSetting"));
		// a folder that is not one of the page folders is read from the file and never written
		assertEquals("1", ENOSettingsManager.getSettings(ctx, "masks", "Default").getString("revision"));
		assertNull(page("Default"));
	}

	@Test
	void maskPagesPerTypeComeFromTheirFileWithoutForbiddenSections() {
		assertTrue(ENOMaskUtils.getMaskPageObject(ctx, ElementType.BUSINESSOBJECT, "Gear").containsKey("Write"));
		// Reading Gear's mask writes bus_Gear in masks/bus with the file's revision 2 and the flag
		// TRUE, and leaves out the Foo section.
		JsonObject stored = page("bus_Gear");
		assertEquals("masks/bus", stored.getString("folder"));
		assertEquals("2", stored.getString("revision"));
		assertEquals("TRUE", stored.getString("page_replaced_by_ootb"));
		assertFalse(stored.getJsonObject("content").containsKey("Foo"));
		// A second read returns exactly the stored content.
		assertEquals(stored.getJsonObject("content"), ENOMaskUtils.getMaskPageObject(ctx, ElementType.BUSINESSOBJECT, "Gear"));

		// Interface masks are stored under the itf_ prefix.
		assertEquals("Module", ENOMaskUtils.getMaskPageObject(ctx, ElementType.INTERFACE, "GearExt").getJsonObject("Write")
				.getJsonArray("attributes").getJsonObject(0).getString("name"));
		assertTrue(page("itf_GearExt") != null);
		// A type with no mask file gives null and stores no page.
		assertNull(ENOMaskUtils.getMaskPageObject(ctx, ElementType.BUSINESSOBJECT, "NoSuchType"));
		assertNull(page("bus_NoSuchType"));

		// a stored page that can't be read back fails its rewrite, in the user's context
		putPage("itf_GearExt", "{'content':");
		// The parse error is not caught and reaches the caller as JsonParsingException.
		assertThrows(JsonParsingException.class, () -> ENOMaskUtils.getMaskPageObject(ctx, ElementType.INTERFACE, "GearExt"));
		assertEquals("alice", ctx.getUser());
	}

	@Test
	void releaseUpgradeReplacesOotbMasksWithBackupAndKeepsCustomOnes() {
		// Builds a page from an older version at revision 1; the %s slot sets
		// page_replaced_by_ootb.
		String old = "{'content':{'Write':{'attributes':[{'name':'Old'}]}},'folder':'masks/bus','version':'old-release','revision':'1','page_replaced_by_ootb':'%s'}";
		putPage("bus_Gear", String.format(old, "TRUE"));
		putPage("bus_Spur Gear", String.format(old, "FALSE"));

		JsonObject gear = ENOMaskUtils.getMaskPageObject(ctx, ElementType.BUSINESSOBJECT, "Gear");
		// Gear, flagged TRUE, is replaced by its file: Teeth is the second attribute, the revision
		// is 2 and Foo is gone, while the old content is kept in bus_Gear_backup.
		assertEquals("Teeth", gear.getJsonObject("Write").getJsonArray("attributes").getJsonObject(1).getString("name"));
		assertFalse(page("bus_Gear").getJsonObject("content").containsKey("Foo"));
		assertEquals("2", page("bus_Gear").getString("revision"));
		assertEquals("Old", page("bus_Gear_backup").getJsonObject("content").getJsonObject("Write").getJsonArray("attributes")
				.getJsonObject(0).getString("name"));
		// The backup is found only as a page named after the mask plus _backup in the masks/bus
		// folder.
		assertTrue(ENOSettingsManager.isMaskBackedup(ctx, "masks", "bus", "Gear"));
		assertEquals("TRUE", ENOSettingsManager.isMaskOOTBReplacedDuringReleaseUpgrade(ctx, "masks", "bus", "Gear"));

		// a customized mask of a custom type is kept, only its version is refreshed
		JsonObject spur = ENOMaskUtils.getMaskPageObject(ctx, ElementType.BUSINESSOBJECT, "Spur Gear");
		assertEquals("Old", spur.getJsonObject("Write").getJsonArray("attributes").getJsonObject(0).getString("name"));
		// The version written for Gear is stamped on Spur Gear too.
		assertEquals(page("bus_Gear").getString("version"), page("bus_Spur Gear").getString("version"));
		assertFalse(ENOSettingsManager.isMaskBackedup(ctx, "masks", "bus", "Spur Gear"));
		// No backup is made for it, so its flag reads FALSE.
		assertEquals("FALSE", ENOSettingsManager.isMaskOOTBReplacedDuringReleaseUpgrade(ctx, "masks", "bus", "Spur Gear"));

		// a backup page that belongs to another folder is not this mask's backup
		putPage("bus_Gear_backup", page("bus_Gear_backup").toString().replace("masks/bus", "masks/itf"));
		assertEquals("FALSE", ENOSettingsManager.isMaskOOTBReplacedDuringReleaseUpgrade(ctx, "masks", "bus", "Gear"));

		// Removing the backup page returns true, and the mask then counts as not backed up.
		assertTrue(ENOSettingsManager.removeMaskPageObject(ctx, "bus_Gear_backup"));
		assertFalse(ENOSettingsManager.isMaskBackedup(ctx, "masks", "bus", "Gear"));

		// a page stored without the replaced-by-OOTB flag is backed up and updated as well
		putPage("bus_Gear", old.replace(",'page_replaced_by_ootb':'%s'", ""));
		// The details section shows that the shipped content replaced the old one.
		assertTrue(ENOMaskUtils.getMaskPageObject(ctx, ElementType.BUSINESSOBJECT, "Gear").containsKey("details"));
		assertTrue(ENOSettingsManager.isMaskBackedup(ctx, "masks", "bus", "Gear"));
		// The context is still alice's after these writes.
		assertEquals("alice", ctx.getUser());

		// without inheritance, a mask that has no shipped file is kept as it is stored
		putPage("enoMaskOptions", "{'maskOptions.ActiveInheritance':'false'}");
		putPage("bus_Spur Gear", String.format(old, "TRUE"));
		spur = ENOMaskUtils.getMaskPageObject(new Context("alice", "ctx::VPLMCreator.Acme.Common"), ElementType.BUSINESSOBJECT, "Spur Gear");
		// Although this page is flagged TRUE, its stored content is returned in a new alice
		// context.
		assertEquals("Old", spur.getJsonObject("Write").getJsonArray("attributes").getJsonObject(0).getString("name"));
	}

	@Test
	void maskContentValidationRules() {
		JsonObject roleMask = json("{'Write':{},'VPLMCreator.Write':{},'revision':{}}");
		// The internal key revision makes a content invalid.
		assertFalse(ENOSettingsManager.isValidMaskContent(ctx, roleMask));
		assertTrue(ENOSettingsManager.isValidRoleBasedMaskContent(ctx, json("{'Write':{},'VPLMCreator.Write':{}}")));
		// A role-based key puts a role before an action, as in VPLMCreator.Write; Foo is rejected.
		assertFalse(ENOSettingsManager.isValidRoleBasedMaskContent(ctx, json("{'Write':{},'Foo':{}}")));
		assertTrue(ENOSettingsManager.isInternalKeyPresentInMaskContent(ctx, roleMask));
		// Removing internal keys drops revision, keeps the role section, and returns a builder.
		assertEquals(json("{'Write':{},'VPLMCreator.Write':{}}"), ENOSettingsManager.removeInternalKeyFromMaskContent(ctx, roleMask).build());
		// Sanitizing for bus_X drops both the internal key and the role section, so only Write is
		// left.
		assertEquals(json("{'Write':{}}"), ENOSettingsManager.sanitizeMaskContent(ctx, "bus_X", roleMask));
		// an action alias is a string and is copied as it is
		JsonObject alias = json("{'Write':'Create','Create':{},'revision':'1'}");
		assertEquals(json("{'Write':'Create','Create':{}}"), ENOSettingsManager.sanitizeMaskContent(ctx, "bus_X", alias));
		// revision is removed here as well, even though its value is a string.
		assertEquals(json("{'Write':'Create','Create':{}}"), ENOSettingsManager.removeInternalKeyFromMaskContent(ctx, alias).build());
	}
}
