package libraryversion;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

/**
 * Describes the library versions it was built with, followed by the versions
 * found in the registry, as one space-separated string of name/version pairs.
 */
public class LibraryVersionComponent implements UserAgentPublisher {

	private final String versionDescription;
	private final GlobalLibraryVersionRegistrar versionRegistry;

	LibraryVersionComponent(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar versionRegistry) {
		// Built-in versions are joined once here. The registry is read again on every call to
		// getUserAgent().
		this.versionDescription = joinVersions(versions);
		this.versionRegistry = versionRegistry;
	}

	public static Component<UserAgentPublisher> component() {
		return Component.builder(UserAgentPublisher.class)
				.add(Dependency.setOf(LibraryVersion.class))
				.factory(container ->
						new LibraryVersionComponent(
								container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
				.build();
	}

	private static String joinVersions(Set<LibraryVersion> versions) {
		StringBuilder builder = new StringBuilder();
		Iterator<LibraryVersion> iterator = versions.iterator();
		while (iterator.hasNext()) {
			LibraryVersion info = iterator.next();
			// Pairs {a,1} and {b,2} give "a/1 b/2". Order follows set iteration, and an empty set
			// gives "".
			builder.append(info.getLibraryName()).append('/').append(info.getVersion());
			if (iterator.hasNext()) builder.append(' ');
		}

		return builder.toString();
	}

	@Override
	public String getUserAgent() {
		// The space separator is added only when the registry is non-empty.
		return versionRegistry.getRegisteredVersions().isEmpty()
				? versionDescription
				: versionDescription + " " + joinVersions(versionRegistry.getRegisteredVersions());
	}
}
