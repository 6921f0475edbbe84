/*
 * Checks the round trip between mask JSON and the MaskContent model, and the merge rules
 * MaskUtils.concatMask applies when an add-in mask is laid over a target. Each case writes JSON
 * with single quotes, builds models through MaskJsonConverter, merges in place and writes the
 * target back as JSON. The CompileState given to the writer decides which keys survive; the state
 * given in MaskConcatOptions decides how elements and details merge. Page-level merges also record
 * the origin of the merged element and keep the page name on copies.
 */
package com.lanvebex.basicServicesClasses.masks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.masks.MaskJsonConverter.CompileState;
import com.lanvebex.basicServicesClasses.masks.MaskPagesImpl.MaskCategory;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/** The mask JSON model (MaskJsonConverter) and its merge rules (MaskUtils.concatMask). */
class MaskJsonConverterTest {

	static JsonObject json(String s) {
		// Single quotes become double quotes so JSON can be written inline; an apostrophe inside a
		// value would be changed too.
		return Json.createReader(new StringReader(s.replace('\'', '"'))).readObject();
	}

	/**
	 * Shared target: a Write element with attributes A, B, C, plus details making A mandatory with
	 * default "x".
	 */
	static final String TARGET = "{'Write':{'attributes':[{'name':'A'},{'name':'B'},{'name':'C'}]},"
			+ "'details':{'attributes':{'A':{'mandatory':true,'defaultValue':'x'}}}}";

	/**
	 * A fresh target is parsed on each call because concatMask changes it in place. The result is
	 * always written in CONCATENATION state, whatever state was used for merging.
	 */
	static JsonObject concat(String addin, CompileState state) {
		MaskContent target = MaskJsonConverter.getMaskElements(json(TARGET));
		MaskConcatOptions options = new MaskConcatOptions();
		options.setCompileState(state);
		MaskUtils.concatMask(target, MaskJsonConverter.getMaskElements(json(addin)), null, options);
		return MaskJsonConverter.getMaskElements(target, CompileState.CONCATENATION).build();
	}

	@Test
	void maskJsonToModelAndBack() {
		JsonObject in = json("{'options':{'mergeOption':'merge'},'Write':{'attributes':[{'name':'A','status':'RO','position':2},"
				+ "{'name':'B','after':'A','remove':true}],'options':{'mergeOption':'replace'}},"
				+ "'details':{'attributes':{'A':{'mandatory':true,'authorizedValues':['x','y'],'defaultValue':'x'}}},'note':'skipped'}");
		MaskContent model = MaskJsonConverter.getMaskElements(in);
		assertEquals("A", ((MaskDetails) model.getMaskElements().get("details")).getAttributes().get("A").getName());
		// A status of "RO" is read as the READ_ONLY permission.
		assertEquals(MaskAttribute.Permission.READ_ONLY, ((MaskElement) model.getMaskElements().get("Write")).getAttributes().get(0).getPermission());

		JsonObject back = MaskJsonConverter.getMaskElements(model, CompileState.CONCATENATION).build();
		// CONCATENATION writes back everything it read, including options, position, after and
		// remove; only the unknown top-level key "note" is dropped.
		assertEquals(json(in.toString().replace(",\"note\":\"skipped\"", "")), back);
		// LastCompilation keeps only name and status, leaves out the removed B and drops every
		// options entry and position.
		assertEquals(json("{'Write':{'attributes':[{'name':'A','status':'RO'}]},"
				+ "'details':{'attributes':{'A':{'mandatory':true,'authorizedValues':['x','y'],'defaultValue':'x'}}}}"),
				MaskJsonConverter.getMaskElements(model, CompileState.LastCompilation).build());
		// options without a merge option are read and written back empty
		JsonObject noMerge = json("{'options':{},'Write':{'attributes':[],'options':{}}}");
		// Empty options objects survive the round trip rather than vanishing.
		assertEquals(noMerge, MaskJsonConverter.getMaskElements(MaskJsonConverter.getMaskElements(noMerge), CompileState.CONCATENATION).build());
	}

	@Test
	void mergeRules() {
		// without a merge option the add-in element replaces the target's
		assertEquals(json("{'Write':{'attributes':[{'name':'Z'}]},'details':{'attributes':{'A':{'mandatory':true,'defaultValue':'x'}}}}"),
				concat("{'Write':{'attributes':[{'name':'Z'}]}}", CompileState.CONCATENATION));
		// with it, attributes are merged: removed, placed after another, changed in place, or put at a position
		JsonObject merged = concat("{'Write':{'attributes':[{'name':'E','after':'A'},{'name':'B','remove':true},{'name':'C','status':'RO'}],"
				+ "'options':{'mergeOption':'merge'}}}", CompileState.CONCATENATION);
		// Worked trace: from A,B,C, E is put after A, B is removed, and C gets RO in place, giving
		// A,E,C. The element keeps its merge option.
		assertEquals(json("{'attributes':[{'name':'A'},{'name':'E','after':'A'},{'name':'C','status':'RO'}],'options':{'mergeOption':'merge'}}"),
				merged.getJsonObject("Write"));
		// Here the merge option sits at the top level and still merges Write: Z with position 0
		// goes before A,B,C.
		assertEquals(json("{'attributes':[{'name':'Z','position':0},{'name':'A'},{'name':'B'},{'name':'C'}]}"),
				concat("{'options':{'mergeOption':'merge'},'Write':{'attributes':[{'name':'Z','position':0}]}}", CompileState.CONCATENATION)
						.getJsonObject("Write"));
		// in DS compilation elements are replaced but details are merged, the add-in winning
		assertEquals(json("{'Write':{'attributes':[{'name':'Z'}]},'details':{'attributes':{'A':{'mandatory':true,'defaultValue':'y'},"
				+ "'Q':{'mandatory':true}}}}"), concat("{'Write':{'attributes':[{'name':'Z'}]},"
				+ "'details':{'attributes':{'A':{'defaultValue':'y'},'Q':{'mandatory':true}}}}", CompileState.DSCompilation));
		// A remove flag in the add-in's details drops A, leaving an empty attribute map.
		assertEquals(json("{'attributes':{}}"), concat("{'details':{'attributes':{'A':{'remove':true}}}}", CompileState.DSCompilation)
				.getJsonObject("details"));

		MaskPage page = new MaskPage(MaskCategory.CUSTO, ElementType.BUSINESSOBJECT, "Gear", null, json(TARGET));
		MaskPage addin = new MaskPage(MaskCategory.DS, ElementType.BUSINESSOBJECT, "Bolt", null, json("{'Write':{'attributes':[]}}"));
		// Merging one named element between pages records the origin as "MASK_DS_BUS_Bolt(Write)",
		// that is category, element type, type and element.
		MaskUtils.concatMask(page, addin, "Write", new MaskConcatOptions());
		assertTrue(page.getOrigins().contains("MASK_DS_BUS_Bolt(Write)"));
		// With no merge option, the add-in's empty Write replaced A,B,C.
		assertTrue(((MaskElement) page.getMaskContent().getMaskElements().get("Write")).getAttributes().isEmpty());
		// a copy keeps the element type, so it has the same page name
		assertEquals("MASK_CUSTO_BUS_Gear", new MaskPage(page).getPageName());

		// details without attributes take their snapshot and merge like any other
		MaskDetails details = new MaskDetails();
		// The snapshot is taken on details that have no attributes yet; the merges that follow
		// must not fail on that.
		details.saveInitialsValues();
		details.concatMaskDetail(MaskUtils.getMaskDetails(MaskJsonConverter.getMaskElements(json("{'details':{'options':{'mergeOption':'merge'}}}"))));
		// The first merge brings only an options entry and the second adds A from TARGET, so A is
		// the only key.
		details.concatMaskDetail(MaskUtils.getMaskDetails(MaskJsonConverter.getMaskElements(json(TARGET))));
		assertEquals(Set.of("A"), details.getAttributes().keySet());
	}
}
