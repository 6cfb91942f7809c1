package libraryversion;

public final class NdkVersionProvider {

	/** Returns the version string, or null when its class is not available. */
	public static String getNdkVersion() {
		// The error is thrown when the class holding q is absent at runtime.
		try {
			return g4.d_2.q.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}
}
