// Stand-in for the soundbank library's SF2 preset: its name and its zones (each naming an instrument).
package cn.sherlock.com.sun.media.sound;

import java.util.ArrayList;
import java.util.List;

public class SF2Instrument extends jp.kshoji.javax.sound.midi.Instrument {
	private final String name;
	final List<SF2InstrumentRegion> zones = new ArrayList<SF2InstrumentRegion>();

	SF2Instrument(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The preset's zones (a global zone, which names no instrument, is left out). */
	public List<SF2InstrumentRegion> getRegions() {
		return zones;
	}
}
