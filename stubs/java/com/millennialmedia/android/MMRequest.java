package com.millennialmedia.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Millennial Media's ad request (com.millennialmedia.android.MMRequest): it only
 * keeps the targeting values it is given.
 */
public class MMRequest {
	final Map<String, String> values = new HashMap<String, String>();

	public void setAge(String age) {
		values.put("age", age);
	}

	public void setGender(String gender) {
		values.put("gender", gender);
	}

	public void setIncome(String income) {
		values.put("income", income);
	}

	public void setZip(String zip) {
		values.put("zip", zip);
	}
}
