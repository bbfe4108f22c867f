package com.veldetix.sdk.etc;

/**
 * The kind of the signed user; its number is what preferences keep, and 0, a missing value, is NONE.
 */
public enum AFUserType {
	NONE(0),
	USER(1),
	GUEST(2);

	private final int type;

	AFUserType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public static AFUserType getAFUserType(int type) {
		for (AFUserType userType : values()) {
			if (userType.type == type) {
				return userType;
			}
		}
		return NONE;
	}
}
