package me.mga.parquimetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.AppServer;

/**
 * Points the app's RestClient at the replacement server on 127.0.0.1 (started once), or at a
 * closed port, and waits for the app's background work to reach the main thread.
 */
public final class TestBackend {

	private static HttpServer server;

	/** Starts the server if needed and points the app at it; answers its base URL. */
	public static synchronized String up() throws Exception {
		if (server == null) {
			server = AppServer.start(0);
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("parquimetro.server", url);
		return url;
	}

	/** Points the app at a port where nothing listens. */
	public static void down() throws Exception {
		HttpServer closed = AppServer.start(0);
		closed.stop(0);
		System.setProperty("parquimetro.server", "http://127.0.0.1:" + closed.getAddress().getPort());
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the latest alert dialog shows the given title. */
	public static void waitForAlert(int title) throws InterruptedException {
		final String text = RuntimeEnvironment.getApplication().getString(title);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getTitle()));
		});
	}

	private TestBackend() {
	}
}
