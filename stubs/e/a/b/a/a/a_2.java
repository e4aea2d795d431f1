// Stand-in for the soundbank library's instrument base: a named instrument (the SF2 preset
// b.a.a.a.a.a.k extends it).
package e.a.b.a.a;

public abstract class a_2 {
	/** The instrument's name. */
	public abstract String a();
}
