package shared.mapplets;

/** A user mapplet of the shared package, for SystemMappletManagerTest. */
public class Twice {
	public static String twice_Param1 = "value";

	public static Double twice(Double a) {
		return a * 2;
	}
}
