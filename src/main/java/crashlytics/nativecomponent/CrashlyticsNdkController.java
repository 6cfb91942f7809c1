/*
 * Wraps a native crash component that is delivered later through Deferred. The wrapper stores the
 * component in an AtomicReference once the availability callback runs. Until then, the queries
 * read that reference and fall back to false or to a provider whose getters return null. Session
 * preparation is not dropped during the wait: it is registered as its own availability callback
 * and runs once the component exists.
 */
package crashlytics.nativecomponent;

import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.NativeSessionFileProvider;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards calls to a native crash component that becomes available later. Until it
 * arrives, no component is reported and all session files are null.
 */
public final class CrashlyticsNdkController implements CrashlyticsNativeComponent {
	/**
	 * A single shared fallback is used because it holds no state.
	 */
	private static final NativeSessionFileProvider noOpNativeFiles = new NoOpNativeFiles();
	/**
	 * Starts as null and is set once, from the availability callback. An atomic reference lets the
	 * queries read it from any thread without locking.
	 */
	private final AtomicReference<CrashlyticsNativeComponent> nativeComponent =
			new AtomicReference<>(null);
	private final Deferred<CrashlyticsNativeComponent> deferredComponent;

	public CrashlyticsNdkController(Deferred<CrashlyticsNativeComponent> deferredComponent) {
		this.deferredComponent = deferredComponent;
		// The callback is registered inside the constructor, so the reference can only be filled
		// after construction starts.
		deferredComponent.whenAvailable(this::onDeferredComponentAvailable);
	}

	private void onDeferredComponentAvailable(Provider<CrashlyticsNativeComponent> handler) {
		Logger.getLogger().d("Crashlytics native component now available.");
		// From here on, the queries below forward to the stored component instead of the fallbacks.
		nativeComponent.set(handler.get());
	}

	@Override
	public NativeSessionFileProvider getSessionFileProvider(String sessionId) {
		final CrashlyticsNativeComponent component = nativeComponent.get();
		// Each query reads the reference once into a local. The null check and the forwarded call
		// therefore see the same component.
		return component == null ? noOpNativeFiles : component.getSessionFileProvider(sessionId);
	}

	@Override
	public boolean hasCrashDataForCurrentSession() {
		final CrashlyticsNativeComponent component = nativeComponent.get();
		// Reports false while no component is stored, and only asks the component once one exists.
		return component != null && component.hasCrashDataForCurrentSession();
	}

	@Override
	public boolean hasCrashDataForSession(String sessionId) {
		final CrashlyticsNativeComponent component = nativeComponent.get();
		return component != null && component.hasCrashDataForSession(sessionId);
	}

	@Override
	public void prepareNativeSession(
			String sessionId,
			String generator,
			long startedAtSeconds,
			StaticSessionData appData) {
		// The log message says "Deferring" even if the component is already available. The handler
		// then calls forwardOpenSession.
		Logger.getLogger().i("Deferring native open session: " + sessionId);

		// Unlike the hasCrashData queries, this call is not skipped when no component is stored. It is
		// passed to the same registration used in the constructor.
		deferredComponent.whenAvailable(
				handler ->
						forwardOpenSession(
								sessionId, generator, startedAtSeconds, appData, handler));
	}

	/**
	 * Static, so it uses only the handler it is given and not the stored reference.
	 */
	private static void forwardOpenSession(
			String sessionId,
			String generator,
			long startedAtSeconds,
			StaticSessionData appData,
			Provider<CrashlyticsNativeComponent> handler) {
		handler.get()
				.prepareNativeSession(
						sessionId,
						generator,
						startedAtSeconds,
						appData);
	}

	/**
	 * Every getter returns null, so callers must handle null files before the native component
	 * arrives.
	 */
	private static final class NoOpNativeFiles implements NativeSessionFileProvider {
		@Override
		public File getMinidumpFile() {
			return null;
		}

		@Override
		public File getMetadataFile() {
			return null;
		}

		@Override
		public File getSessionFile() {

			return null;
		}

		@Override
		public CrashlyticsReport.ApplicationExitInfo getApplicationExitInto() {
			return null;
		}

		@Override
		public File getAppFile() {
			return null;
		}

		@Override
		public File getDeviceFile() {
			return null;
		}

		@Override
		public File getOsFile() {
			return null;
		}
	}
}
