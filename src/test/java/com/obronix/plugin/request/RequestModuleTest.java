/*
 * Tests RequestModule's downloads against a local HttpServer on a free port, with files written to
 * a temporary folder. Each test starts downloads through start, which returns the progress and
 * result Recorders. await and idleUntil then pump the Robolectric main looper until a callback is
 * recorded, because the download library posts its listener calls there. Checks cover status, msg
 * and data fields, the module's list of running tags, and whether the file or its ".temp"
 * companion exists. tearDown cancels every download before stopping the server, so no download
 * outlives its test.
 */
package com.obronix.plugin.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Activity activity;
    private RequestModule module;

    // Serves /missing as 404, /slow as 2 MB at 200 kB/s, anything else as 50 kB at once.
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and args reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a sleeping /slow handler run beside other requests, as in the
        // tests that mix /slow and /file.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Closing the body ends the exchange on every path, the 404 included.
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing")) {
                    // A length of -1 means the 404 has no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // /slow is 200 chunks of 10000 bytes, which is 2,000,000 bytes with a 50 ms pause
                // each, so at least 10 s. Other paths send 5 chunks, which is the 50000 bytes
                // checked below.
                int chunks = path.equals("/slow") ? 200 : 5;
                // The length is declared up front, so the client gets a content length to measure
                // progress against.
                exchange.sendResponseHeaders(200, chunks * 10000L);
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[10000]);
                    out.flush();
                    if (chunks == 200) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new RequestModule();
        // The Activity behind the instance is also where the permission test reads the requests
        // that were made.
        module.setUniSDKInstance(new UniSDKInstance(activity));
    }

    @After
    public void tearDown() {
        // Without this, a /slow download left running would keep the handler writing for about 10
        // s after the test.
        module.cancelDownloadAll();
        server.stop(0);
    }

    @Test
    public void downloadSavesTheFileWithProgressAndResult() {
        Recorder[] download = start(args("/file", "f.bin", "t"));
        JSONObject result = await(download);
        File file = new File(folder.getRoot(), "f.bin");
        assertEquals(200, result.getIntValue("status"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(50000, file.length());
        assertEquals(50000, data.getLongValue("size"));
        assertEquals(file.getPath(), data.getString("filePath"));
        assertEquals("f.bin", data.getString("fileName"));
        assertEquals("t", data.getString("tag"));
        // A finished download must leave no fileName.temp beside the file.
        assertFalse(new File(folder.getRoot(), "f.bin.temp").exists());
        List<JSONObject> progress = download[0].calls;
        // The last progress call must report 100.
        assertEquals(100, progress.get(progress.size() - 1).getIntValue("progress"));
    }

    @Test
    public void missingOrBlankParameterIsRefused() {
        // Each of the three keys is tried both removed and as one space, which makes six refusals.
        for (String key : new String[]{"url", "fileName", "filePath"}) {
            JSONObject missing = args("/file", "f.bin", "t");
            missing.remove(key);
            JSONObject blank = args("/file", "f.bin", "t");
            blank.put(key, " ");
            for (JSONObject args : new JSONObject[]{missing, blank}) {
                // The refusal is read without idling, so it must be delivered before startDownload
                // returns.
                JSONObject result = start(args)[1].calls.get(0);
                assertEquals(400, result.getIntValue("status"));
                assertEquals("The required parameter cannot be empty", result.getString("msg"));
            }
        }
    }

    @Test
    public void serverErrorIsReportedUnderTheTag() {
        JSONObject result = await(start(args("/missing", "m.bin", "t")));
        assertEquals(400, result.getIntValue("status"));
        String msg = result.getString("msg");
        // The 404 reaches msg behind the tag and a colon.
        assertTrue(msg, msg.startsWith("t:") && msg.contains("404"));
        assertFalse(new File(folder.getRoot(), "m.bin.temp").exists());
    }

    @Test
    public void defaultLimitRefusesASecondDownload() {
        Recorder[] first = start(args("/file", "a.bin", "a"));
        // With no init only one download may run at a time. The first has not ended, since its
        // result needs the looper, so the second is refused at once.
        JSONObject second = start(args("/file", "b.bin", "b"))[1].calls.get(0);
        assertEquals("b:Download task has reached the maximum limit", second.getString("msg"));
        assertEquals(200, await(first).getIntValue("status"));
    }

    @Test
    public void downloadsAtOnceEachReportTheirOwnTag() {
        // maxTasker 2 lets both downloads run together.
        module.init(JSONObject.parseObject("{\"maxTasker\":2}"));
        Recorder[] one = start(args("/file", "1.bin", "one"));
        Recorder[] two = start(args("/file", "2.bin", "two"));
        // The test relies on both tags still being listed here, before any idling, in the order
        // they were started.
        assertEquals("[{\"tag\":\"one\"},{\"tag\":\"two\"}]", module.getDownloadTasker().toJSONString());
        assertEquals("one", await(one).getJSONObject("data").getString("tag"));
        assertEquals("two", await(two).getJSONObject("data").getString("tag"));
        // A null tag is reported as "default". This third download starts after the first two
        // ended, so the limit of 2 is not passed.
        assertEquals("default", await(start(args("/file", "3.bin", null))).getJSONObject("data").getString("tag"));
        assertEquals("[]", module.getDownloadTasker().toJSONString());
    }

    @Test
    public void obstructRefusesATagStillDownloading() {
        // With obstruct, a second start under a running tag is refused instead of replacing the
        // first.
        module.init(JSONObject.parseObject("{\"maxTasker\":2,\"obstruct\":true}"));
        // Waiting for the first progress call makes sure the slow download is under way before the
        // second start.
        idleUntil(start(args("/slow", "a.bin", "s"))[0].calls);
        JSONObject again = start(args("/file", "a.bin", "s"))[1].calls.get(0);
        assertEquals("s:The current tag is currently being downloaded", again.getString("msg"));
        assertEquals("[{\"tag\":\"s\"}]", module.getDownloadTasker().toJSONString());
        assertTrue(new File(folder.getRoot(), "a.bin.temp").exists());
    }

    @Test
    public void restartingARunningTagKeepsTheNewDownload() {
        Recorder[] first = start(args("/slow", "r.bin", "r"));
        idleUntil(first[0].calls);
        Recorder[] second = start(args("/slow", "r.bin", "r"));
        assertEquals("r:cancelled", await(first).getString("msg"));
        idleUntil(second[0].calls);
        assertTrue(new File(folder.getRoot(), "r.bin.temp").exists());
        assertEquals("[{\"tag\":\"r\"}]", module.getDownloadTasker().toJSONString());
    }

    @Test
    public void cancellingByTagDefaultOrAllEndsOnlyThoseDownloads() {
        module.init(JSONObject.parseObject("{\"maxTasker\":3}"));
        Recorder[] tagged = start(args("/slow", "a.bin", "a"));
        Recorder[] other = start(args("/file", "b.bin", "b"));
        // A null tag runs as "default", which cancelDownload targets below.
        Recorder[] untagged = start(args("/slow", "d.bin", null));
        idleUntil(tagged[0].calls);
        module.cancelDownloadTag("a");
        JSONObject result = await(tagged);
        assertEquals(400, result.getIntValue("status"));
        assertEquals("a:cancelled", result.getString("msg"));
        // A cancelled download removes its temp file.
        assertFalse(new File(folder.getRoot(), "a.bin.temp").exists());
        assertEquals(200, await(other).getIntValue("status"));
        // By now a has been cancelled and b has finished, so only the untagged download is listed.
        assertEquals("[{\"tag\":\"default\"}]", module.getDownloadTasker().toJSONString());
        module.cancelDownload();
        assertEquals("default:cancelled", await(untagged).getString("msg"));
        Recorder[] last = start(args("/slow", "c.bin", "c"));
        // c is cancelled before any progress was awaited.
        module.cancelDownloadAll();
        assertEquals("c:cancelled", await(last).getString("msg"));
        assertEquals("[]", module.getDownloadTasker().toJSONString());
    }

    @Test
    public void startAsksForInternetOnlyWhereNotGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        await(start(args("/file", "a.bin", null)));
        // No request was made while the permission was granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        await(start(args("/file", "a.bin", null)));
        // Once the permission is denied, the start requests exactly INTERNET and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.INTERNET},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Records every call in order, whether one-shot or keep-alive, casting each to JSONObject.
     */
    static class Recorder implements UniJSCallback {
        final List<JSONObject> calls = new ArrayList<>();

        public void invoke(Object data) {
            calls.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    private JSONObject args(String path, String fileName, String tag) {
        JSONObject args = new JSONObject();
        args.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        args.put("fileName", fileName);
        // filePath is the temporary folder root, so files land where the tests look for them.
        args.put("filePath", folder.getRoot().getPath());
        // A null tag is kept as a null value, which the module reports as "default".
        args.put("tag", tag);
        return args;
    }

    // Returns the progress and the result callback that the download was started with.
    private Recorder[] start(JSONObject args) {
        Recorder[] callbacks = {new Recorder(), new Recorder()};
        // Any refusal is already recorded when startDownload returns.
        module.startDownload(args, callbacks[0], callbacks[1]);
        return callbacks;
    }

    private JSONObject await(Recorder[] download) {
        idleUntil(download[1].calls);
        // Only the first result counts; later ones are ignored.
        return download[1].calls.get(0);
    }

    private void idleUntil(List<JSONObject> calls) {
        // 20 s per wait, longer than the roughly 10 s of a full /slow download.
        long deadline = System.currentTimeMillis() + 20_000;
        while (calls.isEmpty()) {
            assertTrue("no callback in time", System.currentTimeMillis() < deadline);
            // Queued main-looper tasks run here; the 10 ms park gives download threads time to
            // progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000L);
        }
    }
}
