// Stand-in for the ads SDK's banner size (the ad service is not rebuilt).
package c.e.b.a.a;

public class f_2 {
	public static final f_2 a = new f_2(320, 50);

	public final int width;
	public final int height;

	public f_2(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
