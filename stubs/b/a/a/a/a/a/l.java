// Stand-in for the soundbank library's SF2 preset zone: the instrument it plays.
package b.a.a.a.a.a;

public class l {
	private final m instrument;

	l(m instrument) {
		this.instrument = instrument;
	}

	public m b() {
		return instrument;
	}
}
