/*
 * Holds three values, each stored as a two-piece array. getFirst, getSecond and getThird pass
 * their matching array to Utils.combine and return the result, so each array's pieces must stay
 * together and in order.
 */
package com.core.adnsdk;

/**
 * Encoded values, each combined from its parts.
 */
class StringTable {
	private static final String[] firstParts = new String[] {
			"TsNE2boMU+MSvMZqjsBN",
			"Lawp98xhZs1z0qIY4akp"
	};
	
	private static final String[] secondParts = new String[] {
			"qIaXDpadUUVTCj4ko6wHAANIUARkDlMt",
			"nbGua/WsaXJmPAhCm80/Zjd/MjxdO2FJ"
	};
	
	private static final String[] thirdParts = new String[] {
			"hF4m2CT7iCMf5wwOj7mKoYygd21FCMVFTcM7d+BzQLv1SSCmnWWUxgQ=",
			"sWkfvUfKsBQq0Tpot9iyx7iXFVV8PfchDaBUGs4FLY7bKE7C7wr9ois="
	};
	
	static String getFirst() {
		return Utils.combine(firstParts);
	}
	
	static String getSecond() {
		return Utils.combine(secondParts);
	}
	
	static String getThird() {
		return Utils.combine(thirdParts);
	}
}
