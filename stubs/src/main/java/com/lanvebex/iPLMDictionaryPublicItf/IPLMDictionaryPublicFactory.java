// Stand-in for the platform's type dictionary factory: a dictionary that answers from the Store's types,
// relationships and interfaces; an element is OOTB when its package has custom = FALSE.
package com.lanvebex.iPLMDictionaryPublicItf;

import org.json.JSONObject;

import matrix.db.Context;
import matrix.db.Store;

public class IPLMDictionaryPublicFactory {

	public IPLMDictionaryPublicItf getDictionary() {
		return new IPLMDictionaryPublicItf() {
			@Override
			public IPLMDictionaryPublicClassItf getClass(Context context, String name) {
				return find("type", name);
			}

			@Override
			public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) {
				return find("interface", name);
			}

			@Override
			public IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name) {
				return find("rel", name);
			}
		};
	}

	private static Element find(String kind, String name) {
		JSONObject e = Store.get().admin(kind, name);
		return e == null ? null : new Element(e);
	}

	private static final class Element
			implements IPLMDictionaryPublicClassItf, IPLMDictionaryPublicInterfaceItf, IPLMDictionaryPublicRelationClassItf {
		private final JSONObject element;

		Element(JSONObject element) {
			this.element = element;
		}

		@Override
		public boolean isOOTB(Context context) {
			JSONObject pkg = Store.get().admin("package", element.optString("package", null));
			return pkg != null && "FALSE".equals(pkg.optString("custom"));
		}
	}
}
