package com.lanvebex.basicServicesClasses.masks;

/**
 * The mask of one type read from a legacy file: its elements by name, null until one is added.
 */
public class MaskEntity extends MaskContent {

	private final String name;

	public MaskEntity(String name) {
		// Starts with no element map.
		super(null);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addMaskElement(MaskElement maskElement) {
		// The element is keyed by its own name.
		addMaskElement(maskElement.getName(), maskElement);
	}
}
