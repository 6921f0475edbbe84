/*
 * Checks that listing a folder separates its sub-folders from its documents, using an in-memory
 * store loaded from a compact object-and-connection text, and that folder types are recognised
 * from a type name. The "All" mode also follows sub-folder links, while a null mode returns only
 * the vaulted documents.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

/** Folder test and listing of a folder's sub-folders and documents. */
class FolderServicesTest {

	/**
	 * Collects the "name" value of each row, in row order, so a listing compares as a plain list.
	 */
	static List<Object> names(MapList l) {
		return l.stream().map(m -> m.get("name")).collect(Collectors.toList());
	}

	@Test
	void listContentSplitsFoldersAndContent() throws Exception {
		// F1 holds d1 and d2 through vaulted links, f2 through a sub-folder link and d3 through a
		// reference link; d3 never shows up in either mode, so that link kind is not listed.
		Store.load("{objects:[{id:W,type:Workspace,name:w},{id:F1,type:'Workspace Vault',name:f1},{id:F2,type:'Workspace Vault',name:f2},"
				+ "{id:D1,type:Document,name:d1},{id:D2,type:Document,name:d2},{id:D3,type:Document,name:d3}],connections:["
				+ "{type:'Data Vaults',from:W,to:F1},{type:'Vaulted Objects',from:F1,to:D1},{type:'Vaulted Objects',from:F1,to:D2},"
				+ "{type:'Sub Vaults',from:F1,to:F2},{type:'Reference Document',from:F1,to:D3}]}");
		Context ctx = new Context("u", "r");
		StringList selects = new StringList(List.of("type", "name"));
		Map<String, MapList> all = FolderServices.ListContent(ctx, "F1", "All", selects);
		assertEquals(List.of("f2"), names(all.get("folders")));
		assertEquals(List.of("d1", "d2"), names(all.get("content")));
		// With a null mode f2 is no longer returned while the documents stay the same, so only
		// "All" adds sub-folders.
		Map<String, MapList> vaulted = FolderServices.ListContent(ctx, "F1", null, selects);
		assertEquals(List.of(), names(vaulted.get("folders")));
		assertEquals(List.of("d1", "d2"), names(vaulted.get("content")));
		// an unknown folder lists nothing
		assertEquals(0, FolderServices.ListContent(ctx, "NOPE", "All", selects).get("content").size());
		assertTrue(FolderServices.isFolder("Workspace Vault") && FolderServices.isFolder("workspace"));
		assertFalse(FolderServices.isFolder("Document"));
	}
}
