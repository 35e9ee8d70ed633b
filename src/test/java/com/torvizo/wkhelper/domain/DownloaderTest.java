package com.torvizo.wkhelper.domain;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> paths = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private String md5;
    /** md5 of "library" */
    private String libraryMd5;

    @Before
    public void setUp() throws Exception {
        libraryMd5 = FileUtils.md5Hex(new ByteArrayInputStream("library".getBytes(StandardCharsets.UTF_8)));
        MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                if (path.equals("/box/downsource?name=serverlibrary")) {
                    return new MockResponse().setBody("{\"data\":{\"url\":\"http://dl.example/lib.jar\",\"md5\":\"" + md5 + "\"}}");
                }
                if (path.equals("/lib.jar")) {
                    return new MockResponse().setBody("library");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** Starts a download and sets the listener afterwards, as the callers do. */
    private void download(String name, File target) throws Exception {
        Downloader downloader = new Downloader(RuntimeEnvironment.getApplication());
        downloader.download(name, target);
        downloader.listener = new Downloader.Listener() {
            @Override
            public void onSuccess(File file) {
                results.add("success " + read(file));
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }

            @Override
            public void onFileExists(File file) {
                results.add("exists " + read(file));
            }
        };
        TestServer.await(() -> !results.isEmpty());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** The server names the file's URL; the file is fetched into the target. */
    @Test
    public void downloadsTheNamedFile() throws Exception {
        md5 = libraryMd5;
        download("serverlibrary", new File(folder.getRoot(), "serverlibrary.jar"));

        assertEquals("[success library]", results.toString());
        assertEquals("[/box/downsource?name=serverlibrary, /lib.jar]", paths.toString());
    }

    /** A target with the server's md5 is kept; one with another md5 is fetched again. */
    @Test
    public void md5DecidesWhetherToFetch() throws Exception {
        File target = folder.newFile("serverlibrary.jar");
        Files.write(target.toPath(), "library".getBytes(StandardCharsets.UTF_8));
        md5 = libraryMd5.toUpperCase();
        download("serverlibrary", target);
        assertEquals("[exists library]", results.toString());
        assertEquals(1, paths.size());

        results.clear();
        md5 = "00000000000000000000000000000000";
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        download("serverlibrary", target);
        assertEquals("[success library]", results.toString());
    }

    /** A name the server does not know ends in onFailure. */
    @Test
    public void unknownNameFails() throws Exception {
        download("nothing", new File(folder.getRoot(), "x.zip"));

        assertEquals("[failure]", results.toString());
    }
}
