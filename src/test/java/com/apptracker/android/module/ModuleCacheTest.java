/*
 * Robolectric tests of the module cache and of the loaders that feed it. Before each test
 * AppModuleCache.init runs on the test application. Each test then drives one path: loading a
 * placement, downloading a video through a LocalServer, parsing ad JSON, reading a cut-off ad
 * file, unzipping resources, comparing resource URL hashes, saving an encrypted ad, or trimming
 * cached videos. It checks the files left on disk or the callbacks that ModuleCalls records.
 * Callbacks are compared as the list's toString, so both their order and their exact wording are
 * part of each assertion.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.apptracker.android.Await;
import com.apptracker.android.LocalServer;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleCacheTest {

    /**
     * The Robolectric application gives the cache real cache and preference directories for the
     * duration of the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One object serves two roles: the code under test gets it as listener, and the assertions
     * read the same instance as calls.
     */
    private final ModuleCalls calls = new ModuleCalls();
    private final AppModuleListener listener = calls;

    /**
     * JUnit runs this before every test, so getFileName, getCacheRoot and getResourceFolder
     * resolve under this application's directories in every test below.
     */
    @Before
    public void initCache() {
        AppModuleCache.init(app);
    }

    /**
     * Each call builds a new object, so a test can remove or add keys without affecting another
     * test. adJsonNeedsItsRequiredKeys shows that five of these keys are required.
     */
    static JSONObject adJson() throws Exception {
        return new JSONObject().put("html", "<p>ad</p>").put("positionX", 0).put("positionY", 0)
                .put("closeTrackingUrls", new JSONArray()).put("clickTrackingUrls", new JSONArray())
                .put("fullScreen", 1).put("closeDelay", 3).put("marketplaceAppId", "com.example.game");
    }

    @Test
    public void loadModuleToCacheEndsInFailureWhileTheServerIsHidden() throws Exception {
        // The listener is registered globally on AppTracker before the load starts, so the failure
        // callback is recorded in calls.
        AppTracker.setModuleListener(listener);
        AppTracker.loadModuleToCache(app, "inapp", null, false);

        // the request goes to the hidden domains: no answer, so the loader's failure with its (hidden) message
        Await.until(() -> !calls.isEmpty());
        // The string follows ModuleCalls.onModuleFailed: the placement, the error in brackets,
        // then the cached flag.
        assertEquals("[failed inapp [] true]", calls.toString());
    }

    @Test
    public void videoIsDownloadedIntoTheCacheThenSavingTheAdFails() throws Exception {
        // Try-with-resources closes the server even when an assertion fails. The test expects the
        // saved file to hold exactly these bytes.
        try (LocalServer server = new LocalServer("video-bytes".getBytes(StandardCharsets.UTF_8))) {
            // mediaUrl points the download at the local server, and mediaId is present as well, so
            // the parsed ad carries video.
            AppAd ad = AppAd.createWithJsonData(adJson().put("video", new JSONObject()
                    .put("mediaUrl", server.url("/clip.mp4")).put("mediaId", "clip")));
            ad.setTimeStamp(System.currentTimeMillis());
            AppModuleLoader loader = new AppModuleLoader();
            loader.setListener(listener);

            // The download runs off this thread. server.next() returns the first request path,
            // which must be /clip.mp4, and the wait below blocks until the loader reports its
            // result.
            AppVideoModuleController.loadVideoFile(ad, "inapp", loader, true, false);

            assertEquals("/clip.mp4", server.next());
            Await.until(() -> !calls.isEmpty());
            // getFileName is called with the same placement and the same ad object, so it names
            // the file the download wrote. The ad also records that path as its mediaLocalPath.
            File video = AppModuleCache.getFileName("inapp", ad, "");
            assertEquals("video-bytes", new String(Files.readAllBytes(video.toPath()), StandardCharsets.UTF_8));
            assertEquals(video.getAbsolutePath(), ad.getMediaLocalPath());
            // the controller's tag, which the loader reads as its result, is hidden: the loader ends in its failure
            assertEquals("[failed null [] true]", calls.toString());
        }
    }

    @Test
    public void adJsonNeedsItsRequiredKeys() throws Exception {
        AppAd ad = AppAd.createWithJsonData(adJson());
        assertNotNull(ad);
        assertEquals("com.example.game", ad.getMarketplaceAppId());
        // Each pass removes one key from a fresh copy. Passing the key as the assertion message
        // names the key whose absence was not rejected.
        for (String key : new String[]{"positionX", "positionY", "closeTrackingUrls", "clickTrackingUrls", "fullScreen"}) {
            JSONObject json = adJson();
            json.remove(key);
            assertNull(key, AppAd.createWithJsonData(json));
        }
        assertNull(AppAd.createWithJsonData(null));
        // a video object without its media makes an ad without video
        assertFalse(AppAd.createWithJsonData(adJson().put("video", new JSONObject())).isVideo());
    }

    @Test
    public void readingATruncatedAdFileLetsGoOfTheFile() throws Exception {
        // The file holds only the two bytes that open a Java serialization stream, so reading
        // stops before any object is read.
        File file = new File(app.getCacheDir(), "truncated-ad");
        Files.write(file.toPath(), new byte[]{(byte) 0xAC, (byte) 0xED});

        // readAd returns null for the truncated file, and the file must then be missing from the
        // process's open descriptors, so the read path closes its stream on failure.
        assertNull(new AppModuleCache().readAd(file));
        // toRealPath resolves links in the cache path, so it matches the targets that
        // readSymbolicLink reports.
        assertFalse(openFiles().contains(file.toPath().toRealPath()));
    }

    // the files this process holds open
    private static List<Path> openFiles() throws IOException {
        List<Path> open = new ArrayList<>();
        // On Linux, /proc/self/fd holds one symbolic link per open descriptor, each pointing at
        // the opened file.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor closed between listing and reading throws; it is skipped
                    // because it is no longer open.
                    open.add(Files.readSymbolicLink(descriptor));
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return open;
    }

    @Test
    public void unzipsResourcesAndKeepsEntriesInsideTheFolder() throws Exception {
        File zip = new File(app.getCacheDir(), "res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("img/close.png"));
            out.write("png".getBytes(StandardCharsets.UTF_8));
            // This entry climbs out of the target folder with "..", so it would land beside
            // "unzipped" if it were extracted as named.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("no".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(AppModuleCache.getResourceFolder(), "unzipped");

        // The call still succeeds with the escaping entry in the archive. The normal entry is
        // extracted with its content, and nothing is written to the target's parent. A zip that
        // does not exist gives false.
        assertTrue(AppModuleCache.unzipToPath(zip.getAbsolutePath(), target.getAbsolutePath()));
        assertEquals("png", new String(Files.readAllBytes(new File(target, "img/close.png").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(target.getParentFile(), "outside.txt").exists());
        assertFalse(AppModuleCache.unzipToPath(new File(app.getCacheDir(), "missing.zip").getPath(), target.getPath()));
    }

    @Test
    public void resourceUrlHashTellsANewUrl() {
        // A null URL is never reported as new. An unseen URL is. After updateResourceHash records
        // a URL, that same URL is not new, but a different one is.
        assertFalse(AppModuleCache.isResourceUrlUpdated(app, null));
        assertTrue(AppModuleCache.isResourceUrlUpdated(app, "http://127.0.0.1/res-1.zip"));
        AppModuleCache.updateResourceHash(app, "http://127.0.0.1/res-1.zip");
        assertFalse(AppModuleCache.isResourceUrlUpdated(app, "http://127.0.0.1/res-1.zip"));
        assertTrue(AppModuleCache.isResourceUrlUpdated(app, "http://127.0.0.1/res-2.zip"));
    }

    @Test
    public void savingAnAdFailsWhileTheCipherIsHidden() throws Exception {
        AppAd ad = AppAd.createWithJsonData(adJson());
        File file = AppModuleCache.getFileName("inapp", ad, "");

        // A failed save returns false, leaves no file behind, and gives the cache no ad for the
        // placement.
        assertFalse(AppModuleCache.saveEncryptedAd(file, ad));
        assertFalse(file.exists());
        assertNull(AppModuleCache.getAvailableAdFromCache("inapp"));
    }

    @Test
    public void videoLimitFindsNoVideoWhileTheNameSeparatorsAreHidden() throws Exception {
        // twelve cached files named as the cache names them; the limit keeps ten videos
        AppAd ad = AppAd.createWithJsonData(adJson());
        for (int i = 0; i < 12; i++) {
            // Timestamps one millisecond apart start a minute ahead, and placements run from
            // video0 to video11, so all twelve names differ.
            ad.setTimeStamp(System.currentTimeMillis() + 60000 + i);
            assertTrue(AppModuleCache.getFileName("video" + i, ad, "").createNewFile());
        }
        // The file count below stays at twelve, so this pass deletes none of the files.
        AppModuleCache.deleteInvalidVideos();

        // the names split on "" into single characters, so no file is taken for a video and all stay
        assertEquals(12, new File(AppModuleCache.getCacheRoot()).list((dir, name) -> name.startsWith("video")).length);
    }
}
