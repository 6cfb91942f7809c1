package libraryversion;

public final class NdkVersionProvider {

	/** Returns the version string, or null when its class is not available. */
	public static String getKotlinVersion() {
		// The error is thrown when the class holding CURRENT is absent at runtime.
		try {
			return kotlin.KotlinVersion.CURRENT.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}
}
