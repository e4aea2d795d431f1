// Stand-in for the soundbank library's SF2 instrument zone: its generators and its sample.
package b.a.a.a.a.a;

import java.util.Map;

public class n {
	private final Map<Integer, Short> generators;
	private final q sample;

	n(Map<Integer, Short> generators, q sample) {
		this.generators = generators;
		this.sample = sample;
	}

	/** Generator amounts by SF2 generator number (46 keynum, 58 overridingRootKey, ...). */
	public Map<Integer, Short> a() {
		return generators;
	}

	public q b() {
		return sample;
	}
}
