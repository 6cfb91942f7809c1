package libraryversion;

import java.util.Iterator;
import java.util.Set;

import libraryversion.d_2;
import libraryversion.f_2;
import libraryversion.i_2;
import z2.c_2;
import z2.r_2;

/**
 * Describes the library versions it was built with, followed by the versions
 * found in the registry, as one space-separated string of name/version pairs.
 */
public class LibraryVersionComponent implements i_2 {

	private final String versionDescription;
	private final d_2 versionRegistry;

	LibraryVersionComponent(Set<f_2> versions, d_2 versionRegistry) {
		// Built-in versions are joined once here. The registry is read again on every call to a().
		this.versionDescription = joinVersions(versions);
		this.versionRegistry = versionRegistry;
	}

	public static c_2<i_2> component() {
		return c_2.c(i_2.class)
				.b(r_2.l(f_2.class))
				.e(container ->
						new LibraryVersionComponent(
								container.c(f_2.class), d_2.a()))
				.c();
	}

	private static String joinVersions(Set<f_2> versions) {
		StringBuilder builder = new StringBuilder();
		Iterator<f_2> iterator = versions.iterator();
		while (iterator.hasNext()) {
			f_2 info = iterator.next();
			// Pairs {a,1} and {b,2} give "a/1 b/2". Order follows set iteration, and an empty set
			// gives "".
			builder.append(info.b()).append('/').append(info.c());
			if (iterator.hasNext()) builder.append(' ');
		}

		return builder.toString();
	}

	@Override
	public String a() {
		// The space separator is added only when the registry is non-empty.
		return versionRegistry.b().isEmpty()
				? versionDescription
				: versionDescription + " " + joinVersions(versionRegistry.b());
	}
}
