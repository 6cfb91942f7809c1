/*
 * Holds one shared set of name and version pairs. Registrations and snapshot reads lock the same
 * set, so they may come from any thread.
 */
package libraryversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Process-wide set of library versions registered at run time. */
public class GlobalLibraryVersionRegistrar {

	private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

	/**
	 * Serves as its own lock in both methods.
	 */
	private final Set<LibraryVersion> versions = new HashSet<>();

	public static GlobalLibraryVersionRegistrar getInstance() {
		return INSTANCE;
	}

	public void registerVersion(String name, String version) {
		synchronized (versions) {
			versions.add(new LibraryVersion(name, version));
		}
	}

	/** Returns a snapshot, so callers may iterate it while others register. */
	public Set<LibraryVersion> getRegisteredVersions() {
		synchronized (versions) {
			// The copy is made while the lock is held.
			return Collections.unmodifiableSet(new HashSet<>(versions));
		}
	}
}
