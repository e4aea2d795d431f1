// Stand-in for the soundbank library's SF2 instrument: its zones (each naming a sample).
package b.a.a.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class m {
	final List<n> zones = new ArrayList<n>();

	/** The instrument's zones; a global zone's generators are merged into each of them. */
	public List<n> b() {
		return zones;
	}
}
