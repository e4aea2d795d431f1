// Stand-in for the soundbank library's SF2 preset: its name and its zones (each naming an instrument).
package b.a.a.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class k extends e.a.b.a.a.a_2 {
	private final String name;
	final List<l> zones = new ArrayList<l>();

	k(String name) {
		this.name = name;
	}

	@Override
	public String a() {
		return name;
	}

	/** The preset's zones (a global zone, which names no instrument, is left out). */
	public List<l> c() {
		return zones;
	}
}
