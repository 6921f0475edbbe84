/*
 * Pairs a mask name fixed at construction with a weight that starts at 0 and changes only through
 * setWeight.
 */
package com.lanvebex.basicServicesClasses.beans;

public class MaskedType {
	
	int weight = 0;
	String maskname = null;
	
	public MaskedType(String name) {
		this.maskname = name;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public String getMaskname() {
		return maskname;
	}
	
	
	
}
