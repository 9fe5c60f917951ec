/*
 * Robolectric tests that drive the app through MainActivity's "APPJS" JavaScript bridge and check
 * pages, results, dialogs, toasts, files and device shadows. A local HTTP server answers each
 * request from the served map, so a test can change a reply by serving a new body for the same
 * path. Every test starts from an empty activity stack. Background work is awaited by polling
 * while the main looper is drained.
 */
package com.xs.we;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.xs.we.version.CommonUtil;
import com.xs.we.version.VersionActivity;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Must equal R.string.server_path, because expected page URLs are built from it.
	 */
	private static final String SERVER = "http://127.0.0.1:8080/";
	/**
	 * Read by the server's handler thread on every request; replacing an entry changes later
	 * replies without restarting the server.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	private HttpServer server;

	@Before
	public void clearPages() {
		// Pages left open by an earlier test would stay in the singleton stack and change
		// isInIndex and the back behaviour.
		MyActivityManager.getInstance().finishAllActivity(false);
	}

	@After
	public void stopServer() {
		// Stops with no delay so the port is free for the next test.
		if (server != null) server.stop(0);
	}

	private void serve(String path, byte[] body) throws Exception {
		served.put(path, body);
		// Only the first call creates and starts the server; later calls only add or replace
		// bodies.
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", exchange -> {
			byte[] data = served.get(exchange.getRequestURI().getPath());
			// Unknown paths get a 404; a length of -1 means the reply has no body.
			exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
			exchange.close();
		});
		server.start();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 100 times, 50 ms apart (about 5 seconds); idling the main looper runs the
		// work that background threads post with runOnUiThread.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never became true within the polling window.
		assertTrue(done.call());
	}

	private static MainActivity page(String htmlPath) {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.HTML_PATH, htmlPath));
	}

	private static MainActivity start(Intent intent) {
		// setup() runs create, start, resume and makes the page visible, so the page load done in
		// onCreate has already happened on return.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView webView(Activity page) {
		return page.findViewById(R.id.webView);
	}

	private static String lastUrl(Activity page) {
		return shadowOf(webView(page)).getLastLoadedUrl();
	}

	/**
	 * Finds the bridge method by name only and invokes the first match, so overloads are not told
	 * apart.
	 */
	private static Object call(Activity page, String name, Object... args) throws Exception {
		Object bridge = shadowOf(webView(page)).getJavascriptInterface("APPJS");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static String dialogTitle() {
		// Only the latest dialog is read; earlier ones are ignored.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherOpensIndexPageWithBridgeThenItsOfflineCopy() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher is resolved from the manifest, so the test covers whichever activity
		// actually starts the app.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.xs.we");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity index = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(SERVER + "index.html", lastUrl(index));
		assertTrue(webView(index).getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(webView(index)).getJavascriptInterface("APPJS"));

		File offline = new File(app.getFilesDir(), "offline/index.html");
		offline.getParentFile().mkdirs();
		Files.write(offline.toPath(), "<p>offline</p>".getBytes());
		// Once files/offline/index.html exists, a page opened with a null path loads its file URI
		// instead of the server URL.
		assertEquals(Uri.fromFile(offline).toString(), lastUrl(page(null)));
		// An absolute URL is returned unchanged.
		assertEquals("file:///sdcard/a.html", CommonUtil.getFullHref(app, "file:///sdcard/a.html"));
	}

	@Test
	public void offlineZipIsUnpackedAndKeptWhenServerIsGone() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("pages/a.html"));
			out.write("<p>a</p>".getBytes());
		}
		serve("/offline.zip", zip.toByteArray());
		// Opening a page starts the archive download; 8 is the byte length of "<p>a</p>".
		File file = new File(page(null).getFilesDir(), "offline/pages/a.html");
		waitFor(() -> file.length() == 8);
		// With the server gone the next download fails, and the unpacked file must survive it.
		server.stop(0);
		server = null;
		page(null);
		// Fixed wait for the failing background download to finish before the file is checked.
		Thread.sleep(500);
		assertEquals("<p>a</p>", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void redirectToAndOpenPageWhoseGoBackCallsTheOpener() throws Exception {
		MainActivity index = page(null);
		call(index, "redirectTo", SERVER + "b.html");
		// redirectTo starts the new page as a plain activity, with no result expected.
		assertEquals(SERVER + "b.html", lastUrl(start(shadowOf(index).getNextStartedActivity())));

		call(index, "openPage", SERVER + "c.html");
		IntentForResult open = shadowOf(index).getNextStartedActivityForResult();
		MainActivity child = start(open.intent);
		// goBack sets the child's result and finishes it; handing that result to the opener makes
		// it call openPageCallback with the JSON as a quoted JavaScript string.
		call(child, "goBack", "{\"ok\":1}");
		assertTrue(child.isFinishing());
		shadowOf(index).receiveResult(open.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertEquals("javascript:openPageCallback(\"{\\\"ok\\\":1}\")", lastUrl(index));
	}

	@Test
	public void backAsksOnIndexClosesOtherPagesOrAsksTheirMessage() throws Exception {
		MainActivity index = page(null);
		// On the index page, back asks whether to exit instead of finishing.
		index.onBackPressed();
		assertEquals("确认退出吗？", dialogTitle());
		assertFalse(index.isFinishing());

		MainActivity page = page(SERVER + "b.html");
		page.onBackPressed();
		assertTrue(page.isFinishing());

		MainActivity form = page(SERVER + "form.html");
		// Confirmation on with an empty message; goBack is then called off the main thread, as
		// calls from page JavaScript are, and the dialog appears once the looper idles, titled
		// with the default question.
		call(form, "isNeedConfirmForBack", true, "");
		Executors.newSingleThreadExecutor().submit(() -> call(form, "goBack", "{}")).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("确认退出吗？", dialogTitle());
		// A non-empty message replaces the default title, and the page finishes only after the
		// positive button is pressed.
		call(form, "isNeedConfirmForBack", true, "放弃编辑吗？");
		form.onBackPressed();
		assertEquals("放弃编辑吗？", dialogTitle());
		assertFalse(form.isFinishing());
		confirm();
		assertTrue(form.isFinishing());
	}

	@Test
	public void checkVersionSaysLatestOrOpensVersionPageThatOffersApkSaysLatestOrFails() throws Exception {
		MainActivity index = page(null);
		// appVersion reports the package's version name; checkVersion compares against it and
		// opens VersionActivity only when the two differ.
		assertEquals("1.0", call(index, "appVersion"));
		call(index, "checkVersion", "1.0");
		assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(index).getNextStartedActivity());
		call(index, "checkVersion", "0.9");
		Intent check = shadowOf(index).getNextStartedActivity();
		assertEquals(VersionActivity.class.getName(), check.getComponent().getClassName());

		// The version page fetches this body from its onCreate, so it must be served before the
		// page is built.
		serve("/version.json", "{\"version\":\"2.0\",\"url\":\"http://127.0.0.1:8080/we.apk\"}".getBytes());
		VersionActivity page = Robolectric.buildActivity(VersionActivity.class, check).setup().get();
		assertEquals("1.0", ((TextView) page.findViewById(R.id.about_version_code)).getText().toString());
		// The dialog appears only after the background fetch posts its result to the main thread.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(page.getString(R.string.check_version_tips), dialogTitle());
		confirm();
		Intent download = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8080/we.apk", download.getDataString());

		// The same version from the server yields the "latest" toast instead of a dialog.
		serve("/version.json", "{\"version\":\"1.0\",\"url\":\"\"}".getBytes());
		Robolectric.buildActivity(VersionActivity.class, check).setup();
		waitFor(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		server.stop(0);
		server = null;
		// With the server stopped, the fetch fails, and the page shows the failure toast and stays
		// open.
		VersionActivity failed = Robolectric.buildActivity(VersionActivity.class, check).setup().get();
		waitFor(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(failed.isFinishing());
	}

	@Test
	public void sessionTimeoutClosesAllPagesAndOpensIndex() throws Exception {
		MainActivity index = page(null);
		MainActivity page = page(SERVER + "b.html");
		// sessionTimeout finishes every open page and starts a new index page.
		call(page, "sessionTimeout");
		assertTrue(index.isFinishing() && page.isFinishing());
		MainActivity fresh = start(shadowOf(page).getNextStartedActivity());
		assertEquals(SERVER + "index.html", lastUrl(fresh));
		// The new index page is the only one left in the stack.
		assertTrue(MyActivityManager.getInstance().isInIndex());
	}

	@Test
	public void getWifiListTurnsWifiOnAndListsNetworks() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off so the test can check that getWifiList switches it on.
		wifi.setWifiEnabled(false);
		// Results keep their order in the JSON array; home sets only BSSID, and shop sets only
		// SSID and level.
		ScanResult home = new ScanResult(), shop = new ScanResult();
		home.BSSID = "00:11:22:33:44:55";
		shop.SSID = "shop";
		shop.level = -70;
		shadowOf(wifi).setScanResults(Arrays.asList(home, shop));
		JSONArray list = new JSONArray((String) call(page(null), "getWifiList"));
		assertTrue(wifi.isWifiEnabled());
		assertEquals(2, list.length());
		assertEquals("00:11:22:33:44:55", list.getJSONObject(0).getString("bssid"));
		assertEquals(-70, list.getJSONObject(1).getInt("level"));
		assertEquals("shop", list.getJSONObject(1).getString("ssid"));
	}

	@Test
	public void clearWebviewCacheEmptiesTheCacheDirs() throws Exception {
		MainActivity page = page(null);
		// One directory for each place DataCleanManager empties; a nested file in each exercises
		// the recursive delete.
		File[] dirs = { page.getCacheDir(), page.getExternalCacheDir(), new File(page.getFilesDir(), "webcache") };
		for (File dir : dirs) {
			new File(dir, "sub").mkdirs();
			new File(dir, "sub/x.db").createNewFile();
		}
		call(page, "clearWebviewCache");
		// The directories themselves remain, but each is empty.
		for (File dir : dirs) assertEquals(0, dir.list().length);
	}

	@Test
	public void startVibrateUsesPatternOrTheDefault() throws Exception {
		MainActivity page = page(null);
		ShadowVibrator vibrator = shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE));
		// The pattern accepts both ASCII and full-width commas, with spaces around the numbers; a
		// repeat of -1 means the pattern plays once.
		call(page, "startVibrate", "100, 200，400", "-1");
		assertArrayEquals(new long[] { 100, 200, 400 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
		call(page, "startVibrate", "", "");
		// Empty arguments fall back to six steps of 1000 ms.
		assertArrayEquals(new long[] { 1000, 1000, 1000, 1000, 1000, 1000 }, vibrator.getPattern());
	}

	@Test
	public void fileInputGetsThePickedUriOrNull() throws Exception {
		MainActivity page = page(null);
		Uri[][] received = new Uri[1][];
		ValueCallback<Uri[]> callback = value -> received[0] = value;
		WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
		// Returns true, and the chooser it starts wraps a GET_CONTENT gallery intent plus further
		// initial intents.
		assertTrue(chrome.onShowFileChooser(webView(page), callback, null));
		IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertNotNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
		Uri picked = Uri.parse("content://media/external/images/1");
		shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, received[0]);

		chrome.onShowFileChooser(webView(page), callback, null);
		// A cancelled pick delivers null to the page.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(received[0]);
		chrome.onShowFileChooser(webView(page), callback, null);
		// RESULT_OK with no data falls back to the page's imageUri field.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertArrayEquals(new Uri[] { ReflectionHelpers.getField(page, "imageUri") }, received[0]);
	}

	@Test
	public void scannerKeepsScanningUntilQrCodeAndReturnsItsText() throws Exception {
		MainActivity page = page(null);
		// startScanDim opens the scanner activity for a result.
		call(page, "startScanDim");
		IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
		ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup();
		MipcaActivityCapture capture = controller.get();
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so surfaceCreated is called by hand, which opens
		// the camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		ShadowCamera shadowCamera = shadowOf(camera);
		Camera.Size size = camera.getParameters().getPreviewSize();

		// Frame size is width*height luminance bytes plus half as many chroma bytes; all-255
		// luminance is a blank white frame with no code in it.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		shadowCamera.invokePreviewCallback(frame.clone());
		// Nothing decoded, so the scanner keeps running instead of finishing.
		assertFalse(capture.isFinishing());

		// A QR code is encoded at the full preview size, and its set modules are darkened in the
		// luminance plane only, at index y*width+x.
		BitMatrix code = new QRCodeWriter().encode("WE-20261218", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				if (code.get(x, y)) frame[y * size.width + x] = 0;
		shadowCamera.invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		// Pausing must release the camera.
		controller.pause();
		assertTrue(shadowCamera.isReleased());
		shadowOf(page).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The scanned text reaches the page through startScanDimCallback.
		assertEquals("javascript:startScanDimCallback(\"WE-20261218\")", lastUrl(page));
	}
}
