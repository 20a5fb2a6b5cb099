// Stand-in for the Adad ad service's client (an ad service is not rebuilt here): it only keeps
// whether ads are switched off.
package ir.adad;

public class Adad {

	private static boolean disabled = false;

	public static void setDisabled(boolean disabled) {
		Adad.disabled = disabled;
	}

	public static boolean isDisabled() {
		return disabled;
	}
}
