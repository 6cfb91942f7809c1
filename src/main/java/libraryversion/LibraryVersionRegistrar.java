package libraryversion;

import android.content.Context;

import libraryversion.f_2;
import z2.c_2;
import z2.r_2;

public class LibraryVersionRegistrar {

	/** A provider of versions based on a given object. */
	public interface VersionSupplier<T> {
		/** Gets the version for the given object. */
		String getVersion(T t);
	}

	/** Returns a component for a library with a fixed version. */
	public static c_2<?> libraryComponent(String libraryName, String libraryVersion) {
		// The version is fixed when the component is built.
		return c_2.l(f_2.a(libraryName, libraryVersion),
				f_2.class
		);
	}

	/** Returns a component whose version is read from the application context. */
	public static c_2<?> contextComponent(
			String libraryName,
			VersionSupplier<Context> versionSupplier) {
		// VersionSupplier runs inside the factory, when the container invokes it with its Context,
		// not when this method is called.
		return c_2.m(f_2.class)
				.b(r_2.i(Context.class))
				.e(container -> {
					Context context = (Context) container.a(Context.class);
					String version = versionSupplier.getVersion(context);
					return f_2.a(libraryName, version);
				}).c();
	}

}
