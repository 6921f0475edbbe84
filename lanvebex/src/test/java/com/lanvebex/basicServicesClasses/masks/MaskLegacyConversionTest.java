/*
 * Converts legacy security mask files, one line per record with "|"-separated fields, into one DS
 * MaskPage per type, compared as JSON written in DSCompilation state. Types loaded into Store
 * bound what is converted. Each requested type is appended to the caller's handled list, and types
 * missing from the file are filled from their own DS mask file. generateDSMasks is run with a
 * file, with a null location and with an empty location.
 */
package com.lanvebex.basicServicesClasses.masks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.masks.MaskJsonConverter.CompileState;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import matrix.db.Context;
import matrix.db.Store;

/** A legacy "|"-separated mask file to DS mask pages per type (MaskUtils.convertLegacyMaskToPage, generateDSMasks). */
class MaskLegacyConversionTest {

	/**
	 * Traced against the expected pages: "E" opens an entity and "m" an element. "ma" lists an
	 * attribute with an optional status. "a" gives an attribute's details, and each "v" adds an
	 * authorized value. For Title, the "*" is not part of the name. The entity line for Skipped
	 * carries an extra "|Y" field.
	 */
	static final String LEGACY = "E|Tool\nm|Write\nma|Title*,RW\nma|Size|N\na|Size|Y|Y|M\nv|S\nv|M\n"
			+ "E|Spanner\nm|Write\nma|Jaw\na|Jaw|N\nv|10\nE|Skipped|Y\nm|Write\nma|Lost\n";

	static JsonObject json(String s) {
		return Json.createReader(new StringReader(s.replace('\'', '"'))).readObject();
	}

	static JsonObject content(MaskPage page) {
		// All assertions compare pages in DSCompilation form.
		return MaskJsonConverter.getMaskElements(page.getMaskContent(), CompileState.DSCompilation).build();
	}

	@Test
	void legacyFileBecomesOnePagePerType(@TempDir Path dir) throws Exception {
		// Skipped is not among the loaded types; Gear is loaded but absent from the legacy text.
		Store.load("{\"serverVersion\":\"R5\",\"types\":[{\"name\":\"Tool\"},{\"name\":\"Spanner\"},{\"name\":\"Gear\"}]}");
		Context ctx = new Context("alice", "");
		// The file lives in a JUnit temporary directory, so each run starts from an empty folder.
		Path file = Files.write(dir.resolve("DEFAULT.SecurityMask"), LEGACY.getBytes(StandardCharsets.UTF_8));
		List<String> handled = new ArrayList<>();
		Map<String, MaskPage> pages = MaskUtils.convertLegacyMaskToPage(ctx, file.toString(),
				Arrays.asList("Tool", "Spanner", "Skipped", "Gear"), ElementType.BUSINESSOBJECT, handled);

		// All four requested types are recorded, in request order, including Skipped, which gets
		// no page.
		assertEquals(Arrays.asList("Tool", "Spanner", "Skipped", "Gear"), handled);
		// Worked trace for Tool: "Title*,RW" gives Title with RW. "Size|N" gives Size with RO.
		// "Size|Y|Y|M" gives mandatory, authorized_required and default M. "v|S" and "v|M" give
		// the authorized values S and M.
		assertEquals(json("{'Write':{'attributes':[{'name':'Title','status':'RW'},{'name':'Size','status':'RO'}]},"
				+ "'details':{'attributes':{'Size':{'mandatory':true,'authorized_required':true,'defaultValue':'M','authorizedValues':['S','M']}}}}"),
				content(pages.get("Tool")));
		// For Spanner, "Jaw|N" in the "a" line adds no mandatory flag; only the authorized value
		// "10" from the "v" line appears.
		assertEquals(json("{'Write':{'attributes':[{'name':'Jaw'}]},'details':{'attributes':{'Jaw':{'authorizedValues':['10']}}}}"),
				content(pages.get("Spanner")));
		assertFalse(pages.containsKey("Skipped"));
		// a type the file lacks gets its page from its own DS mask file
		assertEquals("Teeth", content(pages.get("Gear")).getJsonObject("Write").getJsonArray("attributes").getJsonObject(1).getString("name"));
		assertEquals(ElementType.BUSINESSOBJECT, pages.get("Tool").getElementType());
		// an entity without details keeps the details of the type's own DS mask file
		Path gear = Files.write(dir.resolve("gear.SecurityMask"), "E|Gear\nm|Write\nma|Module\n".getBytes(StandardCharsets.UTF_8));
		// This file gives Gear a Write element but no "a" or "v" lines.
		JsonObject gearPage = content(MaskUtils.convertLegacyMaskToPage(ctx, gear.toString(), Arrays.asList("Gear"), ElementType.BUSINESSOBJECT, new ArrayList<>()).get("Gear"));
		assertEquals(json("{'Teeth':{'mandatory':true}}"), gearPage.getJsonObject("details").getJsonObject("attributes"));
	}

	@Test
	void generateDsMasksFiltersTheLegacyFileOrBuildsFromEmptyEntities(@TempDir Path dir) throws Exception {
		Store.load("{\"serverVersion\":\"R5\",\"types\":[{\"name\":\"PLMEntity\"},{\"name\":\"Tool\"},{\"name\":\"Gear\"}]}");
		Context ctx = new Context("alice", "");
		Path file = Files.write(dir.resolve("legacy.SecurityMask"), LEGACY.getBytes(StandardCharsets.UTF_8));
		List<String> handled = new ArrayList<>();
		// With a legacy file, only the requested type comes back, even though the file holds
		// Spanner too; the element type may be null here.
		assertEquals(Arrays.asList("Tool"), new ArrayList<>(MaskUtils.generateDSMasks(ctx, file.toString(), Arrays.asList("Tool"), null, handled).keySet()));
		assertEquals(Arrays.asList("Tool"), handled);

		// The handled list from the first call, already holding Tool, is passed again. Tool then
		// gets no page, while Gear is built with Title first.
		Map<String, MaskPage> pages = MaskUtils.generateDSMasks(ctx, null, Arrays.asList("Gear", "Tool"), ElementType.BUSINESSOBJECT, handled);
		assertEquals("Title", content(pages.get("Gear")).getJsonObject("Write").getJsonArray("attributes").getJsonObject(0).getString("name"));
		assertNull(pages.get("Tool"));
	}

	@Test
	void generateDsMasksWithAnEmptyLocationReadsTheDefaultLegacyFile() throws Exception {
		// The sample data file is read by a path relative to the working directory, so the test
		// only passes when run from the module folder.
		Store.load(new String(Files.readAllBytes(Paths.get("../stubs/sample-data.json")), StandardCharsets.UTF_8));
		Context ctx = new Context("alice", "");
		List<String> handled = new ArrayList<>();
		Map<String, MaskPage> pages = MaskUtils.generateDSMasks(ctx, "", Arrays.asList("VPMReference", "Document", "Issue"),
				ElementType.BUSINESSOBJECT, handled);
		// the default legacy file of the platform holds each of these types
		assertEquals(List.of("VPMReference", "Document", "Issue"), handled);
		// V_usage ends up read-only, mandatory, required to be authorized, with default 3DPart and
		// two authorized values.
		assertEquals(json("{'Write':{'attributes':[{'name':'PLMEntity.V_Name'},{'name':'PLMEntity.V_usage','status':'RO'}]},"
				+ "'details':{'attributes':{'PLMEntity.V_usage':{'mandatory':true,'authorized_required':true,'defaultValue':'3DPart',"
				+ "'authorizedValues':['3DPart','Other']}}}}"), content(pages.get("VPMReference")));
		assertEquals("Title", content(pages.get("Document")).getJsonObject("Write").getJsonArray("attributes").getJsonObject(0).getString("name"));
		assertEquals("Title", content(pages.get("Issue")).getJsonObject("Write").getJsonArray("attributes").getJsonObject(0).getString("name"));
	}
}
