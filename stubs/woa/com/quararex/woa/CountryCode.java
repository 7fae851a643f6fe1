/* Stand-in for the unavailable sign-in SDK's country code entry: a dialling code and its name. */
package com.quararex.woa;

public class CountryCode {
	private final String code;
	private final String name;

	CountryCode(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
