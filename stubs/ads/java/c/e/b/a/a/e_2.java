// Stand-in for the ads SDK's ad request and its builder (the ad service is not rebuilt).
package c.e.b.a.a;

public class e_2 {
	public final a_2 builder;

	public e_2(a_2 builder) {
		this.builder = builder;
	}

	public static class a_2 {
	}
}
