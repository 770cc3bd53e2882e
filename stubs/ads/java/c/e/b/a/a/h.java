// Stand-in for the ads SDK's banner view (the ad service is not rebuilt): under the names the app
// calls, a plain banner that shows it is an ad.
package c.e.b.a.a;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import c.e.b.a.e.a.k1;

public class h extends TextView {
	public k1 j_2 = new k1();
	public f_2 size;
	public String unitId;

	public h(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 214, 0));
		setTextColor(Color.BLACK);
	}

	public void setAdSize(f_2 size) {
		this.size = size;
		setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String unitId) {
		this.unitId = unitId;
	}

	/**
	 * Loads the request: the banner shows that it is an ad.
	 */
	public void a(e_2 request) {
		setText("Ad (stand-in banner) " + unitId);
	}
}
