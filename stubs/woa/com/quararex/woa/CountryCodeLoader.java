/* Stand-in for the unavailable sign-in SDK's country code list: no data file comes with it, so it
 * lists the one region whose SIM cards the SDK accepts. */
package com.quararex.woa;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class CountryCodeLoader {

	public static List<CountryCode> load(Context context) {
		return Collections.singletonList(new CountryCode("86", "中国"));
	}
}
