package com.lanvebex.basicServicesClasses.masks;

import jakarta.json.JsonObject;

/**
 * A mask to compile: its content, the origins it comes from and its type.
 */
public class MaskCompilerObject {

	private final JsonObject content;
	private final String origins;
	private final String type;

	/**
	 * The given references are kept as they are, and the fields can't be reassigned.
	 */
	public MaskCompilerObject(JsonObject content, String origins, String type) {
		this.content = content;
		this.origins = origins;
		this.type = type;
	}

	public JsonObject getContent() {
		return content;
	}

	public String getOrigins() {
		return origins;
	}

	public String getType() {
		return type;
	}
}
