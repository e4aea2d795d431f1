// Stand-in for the support library's (appcompat) text view: a plain android.widget.TextView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.TextView;

public class r extends TextView {
	public r(Context context) {
		super(context);
	}
}
