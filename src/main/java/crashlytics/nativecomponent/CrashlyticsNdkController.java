package crashlytics.nativecomponent;

import crashlytics.nativecomponent.a_2;
import crashlytics.nativecomponent.f_2;
import crashlytics.nativecomponent.g_2;
import h3.b0_2;
import h3.d0_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards calls to a native crash component that becomes available later. Until it
 * arrives, no component is reported and all session files are null.
 */
public final class CrashlyticsNdkController implements a_2 {
	private static final g_2 noOpNativeFiles = new NoOpNativeFiles();
	private final AtomicReference<a_2> nativeComponent =
			new AtomicReference<>(null);
	/**
	 * Registered once in the constructor to capture the component, and again for each session
	 * open.
	 */
	private final v3.a_2<a_2> deferredComponent;

	public CrashlyticsNdkController(v3.a_2<a_2> deferredComponent) {
		this.deferredComponent = deferredComponent;
		deferredComponent.a(CrashlyticsNdkController.this::onDeferredComponentAvailable);
	}

	private void onDeferredComponentAvailable(v3.b_2 handler) {
		f_2.f().b("Crashlytics native component now available.");
		// From here on, a, b and c forward to the stored component instead of using the fallbacks.
		nativeComponent.set((a_2) handler.get());
	}

	@Override
	public g_2 a(String sessionId) {
		final a_2 component = nativeComponent.get();
		// Until the component is stored, callers get the shared no-op files, whose getters all
		// return null.
		return component == null ? noOpNativeFiles : component.a(sessionId);
	}

	@Override
	public boolean b() {
		final a_2 component = nativeComponent.get();
		// Reports false until the component is stored.
		return component != null && component.b();
	}

	@Override
	public boolean c(String sessionId) {
		final a_2 component = nativeComponent.get();
		return component != null && component.c(sessionId);
	}

	@Override
	public void d(
			String sessionId,
			String generator,
			long startedAtSeconds,
			d0_2 appData) {
		f_2.f().i("Deferring native open session: " + sessionId);

		// Unlike b and c, this call is not skipped when no component is stored. It is passed to
		// the same registration used in the constructor.
		deferredComponent.a(
				handler ->
						forwardOpenSession(
								sessionId, generator, startedAtSeconds, appData, handler));
	}

	private static void forwardOpenSession(
			String sessionId,
			String generator,
			long startedAtSeconds,
			d0_2 appData,
			v3.b_2 handler) {
		((a_2) handler.get())
				.d(
						sessionId,
						generator,
						startedAtSeconds,
						appData);
	}

	/**
	 * Every getter returns null, so callers must null-check each file.
	 */
	private static final class NoOpNativeFiles implements g_2 {
		@Override
		public File a() {
			return null;
		}

		@Override
		public File b() {
			return null;
		}

		@Override
		public File c() {

			return null;
		}

		@Override
		public b0_2.a_2 d() {
			return null;
		}

		@Override
		public File e() {
			return null;
		}

		@Override
		public File f() {
			return null;
		}

		@Override
		public File g() {
			return null;
		}
	}
}
