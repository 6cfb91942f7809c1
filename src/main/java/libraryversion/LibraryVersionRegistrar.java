package libraryversion;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionRegistrar {

	/** A provider of versions based on a given object. */
	public interface VersionSupplier<T> {
		/** Gets the version for the given object. */
		String getVersion(T t);
	}

	/** Returns a component for a library with a fixed version. */
	public static Component<?> libraryComponent(String libraryName, String libraryVersion) {
		// The version is fixed when the component is built.
		return Component.intoSet(new LibraryVersion(libraryName, libraryVersion),
				LibraryVersion.class
		);
	}

	/** Returns a component whose version is read from the application context. */
	public static Component<?> contextComponent(
			String libraryName,
			VersionSupplier<Context> versionSupplier) {
		// VersionSupplier runs inside the factory, when the container invokes it with its Context,
		// not when this method is called.
		return Component.intoSetBuilder(LibraryVersion.class)
				.add(Dependency.required(Context.class))
				.factory(container -> {
					Context context = container.get(Context.class);
					String version = versionSupplier.getVersion(context);
					return new LibraryVersion(libraryName, version);
				}).build();
	}

}
