// Stand-in for the soundbank library's SF2 instrument: its zones (each naming a sample).
package cn.sherlock.com.sun.media.sound;

import java.util.ArrayList;
import java.util.List;

public class SF2Layer {
	final List<SF2LayerRegion> zones = new ArrayList<SF2LayerRegion>();

	/** The instrument's zones; a global zone's generators are merged into each of them. */
	public List<SF2LayerRegion> getRegions() {
		return zones;
	}
}
