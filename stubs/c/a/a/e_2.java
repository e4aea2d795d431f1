// Stand-in for the Gson facade the app calls by its short names: hands on to com.google.gson.Gson.
package c.a.a;

import com.google.gson.Gson;

public class e_2 {
	private final Gson gson = new Gson();

	/** Reads json as a c; a null or blank string reads as null. */
	public <T> T i(String json, Class<T> c) {
		if (json == null || json.trim().isEmpty()) return null;
		return gson.fromJson(json, c);
	}

	/** Writes o as json. */
	public String r(Object o) {
		return gson.toJson(o);
	}
}
