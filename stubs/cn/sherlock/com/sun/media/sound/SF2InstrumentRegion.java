// Stand-in for the soundbank library's SF2 preset zone: the instrument it plays.
package cn.sherlock.com.sun.media.sound;

public class SF2InstrumentRegion {
	private final SF2Layer instrument;

	SF2InstrumentRegion(SF2Layer instrument) {
		this.instrument = instrument;
	}

	public SF2Layer getLayer() {
		return instrument;
	}
}
