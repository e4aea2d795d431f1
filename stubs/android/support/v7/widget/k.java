// Stand-in for the support library's (appcompat) image view: a plain android.widget.ImageView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

public class k extends ImageView {
	public k(Context context) {
		super(context);
	}
}
