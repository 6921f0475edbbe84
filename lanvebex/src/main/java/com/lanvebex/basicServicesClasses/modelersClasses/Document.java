/*
 * Derives an image subtype for a document object from the file names of its active version. The
 * result is the lower-cased extension of a single file, "nodocument" when there are no files, or
 * "multidocument" when there are several. The same one-entry list serves as both the required
 * attributes and the required select.
 */
package com.lanvebex.basicServicesClasses.modelersClasses;

import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.matrixone.apps.common.CommonDocument;

import java.util.Arrays;
import java.util.List;

public class Document implements ImageModelerItf {

	private final List<String> attributes = 
			Arrays.asList(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
		
	@Override
	public List<String> getRequiredAttributes() {
		return attributes;
	}

	@Override
	public List<String> getRequiredSelect() {
		return getRequiredAttributes();
	}

	@Override
	public String getSubType(ObjectWrapperAbstract owa) {
		// Kept only when the file-name list is null or empty; any non-empty list replaces it.
		String type = "nodocument";
		List<String> filenames = owa.getAttribute(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
		if (null != filenames && filenames.size() > 0) {
			// Reset so that a single file with no usable extension yields null rather than
			// "nodocument".
			type = null;
			if (filenames.size() == 1) {
				String filename = filenames.get(0);
				if (null != filename) {
					int index = filename.lastIndexOf('.');
					// Needs a dot that is not the last character: "Part.CATPart" gives "catpart",
					// while "README" or "name." leave null.
					if (index != -1 && index < filename.length() - 1) {
						type = filename.substring(index + 1).toLowerCase();
					}
				}
			} else {
				type = "multidocument";
			}
		}
		return type;
	}

}
