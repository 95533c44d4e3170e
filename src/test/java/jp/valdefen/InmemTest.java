/*
 * Tests for the two inmem caches that the WebViewClient consults in shouldInterceptRequest. Image
 * URLs on the CDN host that carry imv are served from the storage cache: a miss returns null and
 * starts a download, and the downloaded file serves the next request. URLs that carry bundle are
 * served from files that InmemBundleDLService unpacks from a zip or fetches one by one, each
 * checked against a list of SHA-1 checksums. TestServer answers the CDN paths, serveBundle builds
 * the list and the zip, and runStartedBundleService runs the service the app asked for, because
 * Robolectric does not run started services on its own. Each test then checks cache files,
 * recorded checksums or bridge results.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.valdefen.libs.inmem.InmemBundleController;
import jp.valdefen.libs.inmem.InmemBundleDLService;
import jp.valdefen.libs.inmem.InmemCacheDLController;
import jp.valdefen.libs.inmem.InmemCacheStorageController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InmemTest extends AppTestBase {

    /**
     * Requests to this host are intercepted; the same paths on any other host are left to the
     * network.
     */
    private static final String CDN = "http://cdn.gs.example:" + TestServer.PORT;
    private static final String A_PNG = CDN + "/img/a.png?imv=3";
    /**
     * A short body that is compared byte for byte with what the caches serve.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Drains the stream fully and then closes it, so cached files are not left open between
     * requests.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    private static String sha1(byte[] data) throws Exception {
        // BigInteger(1, ...) reads the digest as a positive number, and %040x pads it back to 40
        // hex digits; without the padding, a digest that starts with a zero byte would lose its
        // leading zeros.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }

    /**
     * Calls the WebViewClient directly; a null answer means the WebView would load the URL from
     * the network itself.
     */
    private WebResourceResponse request(String url) {
        return client().shouldInterceptRequest(webView(), url);
    }

    /** a miss in the storage cache serves nothing and starts the download; waits until its callback has run */
    private void missAndWaitForDownload(String url) {
        assertNull(request(url));
        // The download flag for the URL is set while its download runs; polling until the flag
        // clears lets the next request see the stored file.
        waitFor(() -> !InmemCacheDLController.isSetDownloadFlag(url));
    }

    @Test
    public void storageCacheMissDownloadsForTheNextRequest() throws Exception {
        TestServer.route("/img/a.png", 200, PNG);
        launchAndWaitForPage();
        missAndWaitForDownload(A_PNG);
        // The stored name joins the file name, a dash and the imv value before the extension:
        // a.png?imv=3 becomes a-3.png.
        assertTrue(new File(InmemCacheStorageController.getCacheDirectory(activity), "a-3.png").exists());
        WebResourceResponse cached = request(A_PNG);
        assertEquals("image/png", cached.getMimeType());
        assertTrue(Arrays.equals(PNG, read(cached.getData())));

        // the system clears the app's cache: the same version is fetched again and kept
        new File(InmemCacheStorageController.getCacheDirectory(activity), "a-3.png").delete();
        // The deleted file makes this a miss again, and the download writes the file back.
        missAndWaitForDownload(A_PNG);
        assertTrue(Arrays.equals(PNG, read(request(A_PNG).getData())));
    }

    @Test
    public void newestCopyFoundAtStartIsTheOneANewVersionReplaces() throws Exception {
        File dir = InmemCacheStorageController.getCacheDirectory(app());
        // Two older versions, 2 and 5, lie in the cache before launch.
        Files.write(new File(dir, "a-2.png").toPath(), PNG);
        Files.write(new File(dir, "a-5.png").toPath(), PNG);
        TestServer.route("/img/a.png", 200, PNG);
        launchAndWaitForPage();
        missAndWaitForDownload(CDN + "/img/a.png?imv=6");
        // After version 6 is downloaded, only a-6.png is left and neither earlier copy remains.
        assertEquals(Arrays.asList("a-6.png"), Arrays.asList(dir.list()));
    }

    @Test
    public void negativeVersionIsServedFromThePrivateCopyOfAssets() throws Exception {
        launchAndWaitForPage();
        // A negative imv is not downloaded; the answer is the copy of the asset inmem/logo-1.png,
        // compared byte for byte below.
        WebResourceResponse logo = request(CDN + "/img/logo-1.png?imv=-1");
        assertEquals("image/png", logo.getMimeType());
        assertTrue(Arrays.equals(read(activity.getAssets().open("inmem/logo-1.png")), read(logo.getData())));
    }

    @Test
    public void otherHostsAndPlainRequestsPassToTheNetwork() throws Exception {
        launchAndWaitForPage();
        // Each of these is passed on: a host other than the CDN, a URL without imv, and a bundle
        // that was never downloaded.
        assertNull(request("http://evil.example/img/a.png?imv=3"));
        assertNull(request(CDN + "/img/a.png"));
        assertNull(request(CDN + "/img/a.png?bundle=none"));
        // Gives any download that had been started time to reach the server before the request log
        // is checked.
        Thread.sleep(200);
        assertTrue(TestServer.requests.stream().noneMatch(r -> r.contains("/img/")));
    }

    /** serves a bundle (checksum list and zip) and returns the list's URL with its SHA-1 key */
    private String serveBundle(String css, byte[] png, String servedCss) throws Exception {
        // The list maps each file name to the SHA-1 of the content it expects; servedCss may
        // differ from css, so the file on the server can be made not to match its entry.
        String list = new JSONObject().put("style.css", sha1(css.getBytes(StandardCharsets.UTF_8))).put("b.png", sha1(png)).toString();
        Map<String, byte[]> served = new LinkedHashMap<>();
        served.put("style.css", servedCss.getBytes(StandardCharsets.UTF_8));
        served.put("b.png", png);
        return serveBundle(list, served);
    }

    /** serves the checksum list and the files (in the zip and one by one); returns the list's URL with its SHA-1 key */
    private String serveBundle(String list, Map<String, byte[]> served) throws Exception {
        TestServer.route("/bundle/default.txt", 200, list);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> file : served.entrySet()) {
                // Entries sit under the bundle name as a folder, default/..., and each file is
                // also routed at /bundle/default/<name> for single-file fetches.
                out.putNextEntry(new ZipEntry("default/" + file.getKey()));
                out.write(file.getValue());
                TestServer.route("/bundle/default/" + file.getKey(), 200, file.getValue());
            }
        }
        TestServer.route("/bundle/default.zip", 200, zip.toByteArray());
        // The key is the SHA-1 of the list text exactly as served, so any change to the list
        // changes the key.
        return CDN + "/bundle/default.txt?key=" + sha1(list.getBytes(StandardCharsets.UTF_8));
    }

    /** the host runs the bundle service for the intent the app started, until the service has done its work */
    private void runStartedBundleService() {
        // Runs pending main-thread work so that the app's startService call is recorded before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(InmemBundleDLService.class.getName(), started.getComponent().getClassName());
        // Builds the service with the started intent and calls onStartCommand with flags 0 and
        // start id 1; the service stops itself once its work is done, and that ends the wait.
        InmemBundleDLService service = Robolectric.buildService(InmemBundleDLService.class, started).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private File bundleFile(String name) {
        // Bundle files live in a folder named after the bundle inside the bundle cache directory,
        // for example <cache>/default/b.png.
        return new File(new File(InmemBundleController.getCacheDirectory(activity), "default"), name);
    }

    @Test
    public void bundleDownloadServesItsFilesAndFetchesOnlyChangesLater() throws Exception {
        String url = serveBundle("body{color:red}", PNG, "body{color:red}");
        launchAndWaitForPage();
        call(bridge(), "downloadBundleResource", url);
        runStartedBundleService();
        // The recorded checksum of b.png marks the bundle as in place before any request is made.
        waitFor(() -> InmemBundleDLService.getCurrentFileChecksum(app(), "default", "b.png") != null);

        // A CDN URL with ?bundle=default and the file name is answered from that bundle's
        // style.css as text/css.
        WebResourceResponse css = request(CDN + "/res/style.css?bundle=default");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{color:red}", new String(read(css.getData()), StandardCharsets.UTF_8));
        Object bridge = bridge();
        assertEquals("body{color:red}", call(bridge, "loadCssFromDlResource", "default", "style"));
        assertEquals("body{color:red}", call(bridge, "loadCssFromAsset", "style"));
        JSONObject list = new JSONObject((String) call(bridge, "getDlResourceList"));
        // The checksum kept for the bundle is the key from the URL, that is, everything after
        // "key=", which is the list's SHA-1.
        assertEquals(url.substring(url.indexOf("key=") + 4), list.getJSONObject("checksum").getString("default"));
        assertTrue(list.getJSONObject("bundle").has("default"));

        // Clears the log so that the checks below see only the update's requests.
        TestServer.requests.clear();
        // The new list differs only in the SHA-1 of style.css; b.png is unchanged.
        url = serveBundle("body{color:blue}", PNG, "body{color:blue}");
        call(bridge, "downloadBundleResource", url);
        runStartedBundleService();
        waitFor(() -> "body{color:blue}".equals(call(bridge(), "loadCssFromDlResource", "default", "style")));
        // Only the changed file is fetched on its own; neither b.png nor the zip is requested
        // again.
        assertTrue(TestServer.requests.toString(), TestServer.requests.stream().anyMatch(r -> r.startsWith("GET /bundle/default/style.css")));
        assertTrue(TestServer.requests.stream().noneMatch(r -> r.contains("b.png") || r.contains(".zip")));
    }

    @Test
    public void longListWithJapaneseNamesAndLaterNewFoldersIsTakenWhole() throws Exception {
        Map<String, byte[]> served = new LinkedHashMap<>();
        served.put("画像.png", PNG);
        // laid out over more than 1 KiB, the list's first Japanese character spans bytes 1023 to 1025
        String list = "{" + " ".repeat(1021) + new JSONObject().put("画像.png", sha1(PNG)).toString().substring(1);
        // The padding is whitespace after the opening brace, so the list is still one valid JSON
        // object with a single entry, and its key is the SHA-1 of the padded text.
        String url = serveBundle(list, served);
        launchAndWaitForPage();
        call(bridge(), "downloadBundleResource", url);
        runStartedBundleService();
        // The Japanese file name is recorded with the SHA-1 of its content.
        assertEquals(sha1(PNG), InmemBundleDLService.getCurrentFileChecksum(app(), "default", "画像.png"));

        byte[] icon = {1, 2, 3};
        served.put("icons/new.png", icon);
        // The second list adds icons/new.png in a folder that did not exist before; the served map
        // now holds both files, so the zip and the single-file routes both include it.
        url = serveBundle(new JSONObject().put("画像.png", sha1(PNG)).put("icons/new.png", sha1(icon)).toString(), served);
        call(bridge(), "downloadBundleResource", url);
        runStartedBundleService();
        assertEquals(sha1(icon), InmemBundleDLService.getCurrentFileChecksum(app(), "default", "icons/new.png"));
        assertTrue(bundleFile("icons/new.png").exists());
    }

    @Test
    public void fileWhoseSha1DoesNotMatchIsDropped() throws Exception {
        // The list carries the SHA-1 of "body{color:red}", but the server sends "tampered" for
        // style.css, while b.png matches its entry.
        String url = serveBundle("body{color:red}", PNG, "tampered");
        launchAndWaitForPage();
        call(bridge(), "downloadBundleResource", url);
        runStartedBundleService();
        // b.png being recorded shows that the download ran, so the missing style.css is not just
        // unfinished work.
        waitFor(() -> InmemBundleDLService.getCurrentFileChecksum(app(), "default", "b.png") != null);
        assertFalse(bundleFile("style.css").exists());
        assertNull(InmemBundleDLService.getCurrentFileChecksum(app(), "default", "style.css"));
    }

    @Test
    public void deletingBundlesRemovesFilesAndChecksums() throws Exception {
        String url = serveBundle("body{}", PNG, "body{}");
        launchAndWaitForPage();
        call(bridge(), "downloadBundleResource", url);
        runStartedBundleService();
        waitFor(() -> bundleFile("b.png").exists() && InmemBundleDLService.getCurrentFileChecksum(app(), "default", "b.png") != null);
        // Deletion also goes through the bundle service, so the service has to be run just as for
        // a download.
        call(bridge(), "deleteBundleResources", "default");
        runStartedBundleService();
        waitFor(() -> !bundleFile("b.png").exists());
        waitFor(() -> InmemBundleDLService.getCurrentChecksum(app(), "default") == null);

        call(bridge(), "downloadBundleResource", url);
        runStartedBundleService();
        waitFor(() -> bundleFile("b.png").exists() && InmemBundleDLService.getCurrentFileChecksum(app(), "default", "b.png") != null);
        call(bridge(), "deleteAllBundleResources");
        runStartedBundleService();
        // After deleteAllBundleResources, no bundle has a checksum left.
        waitFor(() -> !bundleFile("b.png").exists() && InmemBundleDLService.getAllCurrentChecksum(app()).isEmpty());

        // the system clears the app's cache, folder and all
        assertTrue(InmemBundleController.getCacheDirectory(activity).delete());
        // With the folder gone, the resource list still answers, with an empty bundle object.
        assertEquals(0, new JSONObject((String) call(bridge(), "getDlResourceList")).getJSONObject("bundle").length());
    }

    @Test
    public void splashEndDownloadsTheConfiguredBundle() throws Exception {
        String url = serveBundle("body{}", PNG, "body{}");
        // settings.json names the bundle to download, and the start of the bundle service must
        // carry that URL in the intent's "bundle" extras.
        TestServer.route("/calamity2/settings.json", 200, new JSONObject().put("resourceBundleUrl", url).toString());
        launchAndWaitForPage();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(url, started.getBundleExtra("bundle").getString("url"));
    }

    @Test
    public void deleteAllInmem2EmptiesTheCachesAndTellsThePage() throws Exception {
        TestServer.route("/img/a.png", 200, PNG);
        launchAndWaitForPage();
        missAndWaitForDownload(A_PNG);
        assertNotNull(request(A_PNG));
        // deleteAllInmem2 returns true at once; the page is told later through a loaded
        // Calamity2.onDeleteAllInmem2 call, which the wait polls for.
        assertEquals(true, call(bridge(), "deleteAllInmem2"));
        waitFor(() -> lastUrl().contains("onDeleteAllInmem2("));
        assertTrue(lastUrl().contains("Calamity2.onDeleteAllInmem2(true);"));
        // The stored image is gone, and the negative-version logo is no longer served from the
        // private asset copy.
        assertFalse(new File(InmemCacheStorageController.getCacheDirectory(activity), "a-3.png").exists());
        assertNull(request(CDN + "/img/logo-1.png?imv=-1"));
    }
}
