// Stand-in for the ads SDK's ad manager (the ad service is not rebuilt): it holds no remote ad.
package c.e.b.a.e.a;

public class k1 {
	public u i;
}
