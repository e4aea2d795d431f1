// Stand-in for the soundbank library's SF2 instrument zone: its generators and its sample.
package cn.sherlock.com.sun.media.sound;

import java.util.Map;

public class SF2LayerRegion {
	private final Map<Integer, Short> generators;
	private final SF2Sample sample;

	SF2LayerRegion(Map<Integer, Short> generators, SF2Sample sample) {
		this.generators = generators;
		this.sample = sample;
	}

	/** Generator amounts by SF2 generator number (46 keynum, 58 overridingRootKey, ...). */
	public Map<Integer, Short> getGenerators() {
		return generators;
	}

	public SF2Sample getSample() {
		return sample;
	}
}
