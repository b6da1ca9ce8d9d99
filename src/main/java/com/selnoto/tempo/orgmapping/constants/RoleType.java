/*
 * Defines two role kinds, internal (code 0) and external (code 1), each with a display label.
 */
package com.selnoto.tempo.orgmapping.constants;

public enum RoleType {

	INTERNAL(0, "Internal"), EXTERNAL(1, "External");

	private int code;
	private String type;

	private RoleType(int c, String roleType) {
		code = c;
		type = roleType;
	}

	public int getRoleCode() {
		return code;
	}
	
	public String getRoleType() {
		return type;
	}
}
