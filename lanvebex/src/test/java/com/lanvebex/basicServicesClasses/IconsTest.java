/*
 * Checks icon lookup for business objects. Each id is wrapped with its type and passed with a size
 * and the modelers to consult; the result maps each id to an Icon holding small and/or large paths
 * and the full type. A modeler can refine a type into a sub-type from attributes or files, and
 * when no icon exists the lookup tries the type, then its parent type, then a default. A second
 * test covers the single-type property lookup, which puts a URL prefix before the path. The store
 * and context are loaded once for all tests.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.ENOResourcesServices.IconSizeBase;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.beans.IconOptions;
import com.lanvebex.basicServicesClasses.beans.ObjectWrapperList;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import matrix.db.Context;
import matrix.db.Store;

/** Icons per object from the shipped x3DSpaceResources bundle, with sub-type, parent and default fallbacks. */
class IconsTest {

	/**
	 * Path prefixes that the expected icon paths start with, one per size.
	 */
	static final String SMALL = "/snresources/images/icons/small/", LARGE = "/snresources/images/icons/large/";
	static Context ctx;

	@BeforeAll
	static void load() {
		// 'Ico Folder' derives from 'Workspace Vault' to reach the parent fallback, 'Ico Thing'
		// has no icon of its own, and 'Ico Blank' is reachable through a symbolic name; the
		// objects carry the attributes and files the modelers read.
		Store.load("{types:[{name:VPMReference},{name:Document},{name:'Workspace Vault'},{name:'Ico Folder',derived:'Workspace Vault'},"
				+ "{name:'Ico Thing'},{name:'Ico Blank'}],objects:["
				+ "{id:P1,type:VPMReference,attributes:{'PLMEntity.V_usage':'3DPart'}},"
				+ "{id:P2,type:VPMReference,attributes:{'PLMEntity.V_usage':'Other','XCADEmbeddedCmp.V_IsEmbeddedComponent':'TRUE'}},"
				+ "{id:P3,type:VPMReference},{id:D1,type:Document,files:['a.PDF']},{id:D2,type:Document,files:['a.doc','b.doc']},"
				+ "{id:D3,type:Document},{id:F1,type:'Ico Folder'},{id:T1,type:'Ico Thing'}],persons:[{name:'User Agent'}],"
				+ "symbolicNames:{person_UserAgent:'User Agent',type_IcoBlank:'Ico Blank'}}");
		ctx = new Context("u", "r");
	}

	/**
	 * Takes ids and types as alternating pairs, e.g. "P1", "VPMReference"; an odd count fails on
	 * the missing type.
	 */
	static Map<String, Icon> icons(IconSizeBase size, String... idsAndTypes) {
		Map<String, ObjectWrapperAbstract> wrappers = new HashMap<>();
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			wrappers.put(idsAndTypes[i], new ObjectWrapperList(idsAndTypes[i + 1], Map.of()));
		}
		IconOptions opts = new IconOptions();
		// Sets the VPMReference and Document modelers as mandatory.
		opts.setMandatoryModelers(List.of("VPMReference", "Document"));
		return ENOResourcesServices.getIcons(ctx, wrappers, ElementType.BUSINESSOBJECT, size, opts);
	}

	@Test
	void getIconsGivesEachObjectTheIconOfItsModelerSubType() {
		// With a null size both the small and the large paths are filled, as P1 shows.
		Map<String, Icon> icons = icons(null, "P1", "VPMReference", "P2", "VPMReference", "P3", "VPMReference", "D2", "Document",
				"D3", "Document");
		assertEquals(SMALL + "I_3DPart.png", icons.get("P1").getSmall());
		assertEquals(LARGE + "I_3DPart.png", icons.get("P1").getLarge());
		// P2's usage "Other" gives way to its embedded-component flag.
		assertEquals(SMALL + "I_EmbeddedComponent.png", icons.get("P2").getSmall());
		// D2 with two files gets the multi-document icon, D3 with no file gets the empty one.
		assertEquals(SMALL + "I_Document_Multi.png", icons.get("D2").getSmall());
		assertEquals(SMALL + "I_Document_Empty.png", icons.get("D3").getSmall());
		// P3 lacks both attributes the modeler reads: no sub-type, the type's icon
		assertEquals("VPMReference", icons.get("P3").getFullType());
		assertEquals(SMALL + "I_VPMReference.png", icons.get("P3").getSmall());
	}

	@Test
	void iconFallsBackFromSubTypeToTypeToParentToDefault() {
		Map<String, Icon> icons = icons(IconSizeBase.LARGE, "D1", "Document", "F1", "Ico Folder", "T1", "Ico Thing");
		// D1's "a.PDF" file gives the sub-type "Document[pdf]" with the extension lower-cased;
		// that sub-type has no icon, so the plain Document icon is used.
		assertEquals("Document[pdf]", icons.get("D1").getFullType());
		assertEquals(LARGE + "I_Document.png", icons.get("D1").getLarge());
		// F1's own type has no icon, so its parent's vault icon is used; T1 has neither and gets
		// the default.
		assertEquals(LARGE + "I_WorkspaceVault.png", icons.get("F1").getLarge());
		assertEquals(LARGE + "I_DefaultType.png", icons.get("T1").getLarge());
		assertNull(icons.get("T1").getSmall()); // only the size asked for
		// small: the platform's default type icon is no icon, the bundle's default is used
		assertEquals(SMALL + "I_DefaultType.png", icons(IconSizeBase.SMALL, "T1", "Ico Thing").get("T1").getSmall());
		// an empty type icon property (emxSystem_en of the tests) is no icon either
		assertEquals(SMALL + "I_DefaultType.png", icons(IconSizeBase.SMALL, "B1", "Ico Blank").get("B1").getSmall());
		// ".png" is added to a value without extension, whatever dots the prefix holds
		Icon icon = new Icon("Ico Thing");
		icon.setSmall("/icons/a");
		assertEquals("https://h.example.com/icons/a.png", icon.getSmallUrl("https://h.example.com"));
	}

	@Test
	void getTypeIconPropertyWithParentAndDefaultFallbacks() {
		String url = "https://h";
		// The result is the prefix followed by the icon path, as one string.
		assertEquals(url + LARGE + "I_VPMReference.png", ENOResourcesServices.getTypeIconProperty(ctx, "VPMReference", IconSizeBase.LARGE, url, ElementType.BUSINESSOBJECT));
		assertEquals(url + SMALL + "I_WorkspaceVault.png", ENOResourcesServices.getTypeIconProperty(ctx, "Ico Folder", IconSizeBase.SMALL, url, ElementType.BUSINESSOBJECT));
		assertEquals(url + LARGE + "I_DefaultType.png", ENOResourcesServices.getTypeIconProperty(ctx, "Ico Thing", IconSizeBase.LARGE, url, ElementType.BUSINESSOBJECT));
		// small icons fall back on the platform's type icon (emxSystem) under the common images
		assertEquals(url + "/common/images/iconSmallDefault.gif", ENOResourcesServices.getTypeIconProperty(ctx, "Ico Thing", IconSizeBase.SMALL, url, ElementType.BUSINESSOBJECT));
		// With no size the result is an empty string, not null.
		assertEquals("", ENOResourcesServices.getTypeIconProperty(ctx, "Ico Thing", null, url, ElementType.BUSINESSOBJECT));
		// a relative prefix is added once to the parent's icon
		assertEquals("/space" + SMALL + "I_WorkspaceVault.png", ENOResourcesServices.getTypeIconProperty(ctx, "Ico Folder", IconSizeBase.SMALL, "/space", ElementType.BUSINESSOBJECT));
	}
}
