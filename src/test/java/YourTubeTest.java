/*
 * Drives the YourTube MIDlet inside MicroEmulator's Headless host with JUnit, routing the JVM's
 * HTTP traffic through a local YouTubeServer proxy. startHost starts that server and the host,
 * lets startApp fail, then performs the startup steps by hand. The jobs share the static app;
 * before each one the downloader is set up again and the search screen is shown, and after each
 * one every stored download is deleted. Helpers fire the MIDlet's Command fields, read through
 * reflection, and poll the display until a new screen with the expected title appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/* Runs YourTube in MicroEmulator's Headless host, against the YouTube stand-in; the jobs run in their order, exit last */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YourTubeTest {

    /**
     * Used as user.home, so the emulator's card lands under
     * target/phone/.microemulator/filesystem, the same path that file() rebuilds.
     */
    private static final File phone = new File("target/phone").getAbsoluteFile();
    private static YourTube app;
    /**
     * Holds whatever startApp threw, so that job1 can check it instead of letting the class setup
     * fail.
     */
    private static Throwable startError;
    private static Displayable shownAtStart;
    private static String version;

    @BeforeClass
    public static void startHost() throws Exception {
        System.setProperty("user.home", phone.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the server bind a free port, which is read back from its address; the proxy
        // properties must be set before the host and the app open any connection.
        System.setProperty("http.proxyPort", String.valueOf(YouTubeServer.start(0).getAddress().getPort()));
        try (JarFile jar = new JarFile("target/YourTube.jar")) {
            // The jar's manifest is copied out as the JAD given to --propertiesjad, so the MIDlet
            // sees the same attributes, MIDlet-Version among them, which job8 checks.
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), new File("target/YourTube.jad").toPath(), StandardCopyOption.REPLACE_EXISTING);
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "target/YourTube.jad", "YourTube"});
        app = new YourTube();
        try {
            app.startApp();
        } catch (Throwable e) {
            startError = e;
        }
        // Gives startApp's screen time to appear, if it shows one; job1 expects that none does.
        Thread.sleep(500);
        shownAtStart = Display.getDisplay(app).getCurrent();
        // what startPoint() does behind the integrity check
        SettingStorageClass.Initialize();
        DownloadStorageClass.Initialize();
        // appState is set through reflection because the test can't reach the field any other way.
        field(YourTube.class, "appState").setInt(app, 1);
        new RefreshThread(app).start();
    }

    @Before
    public void showSearch() throws Exception {
        // Runs before every job, so the downloader is set up again after job5 destroys it.
        DownloaderClass.Initialize();
        YourTube.showSearch(app);
        Thread.sleep(200);
    }

    @After
    public void deleteDownloads() throws Exception {
        // Leaves storage empty for the next job; the helpers and asserts rely on elementAt(0)
        // being that job's only download.
        Vector copies = DownloadStorageClass.GetListOfCopiesSortedByState();
        for (int i = 0; i < copies.size(); ++i) {
            DownloadStorageClass.Delete(((DownloadClass) copies.elementAt(i)).GetId());
        }
    }

    @Test
    public void job1StartStopsAtTheIntegrityCheck() {
        // The top stack frame must be startPoint itself, so the failure happens inside it and not
        // in code it calls.
        assertTrue(startError instanceof NullPointerException);
        assertEquals("startPoint", startError.getStackTrace()[0].getMethodName());
        assertEquals(null, shownAtStart);
    }

    @Test
    public void job2SearchListsTheMatchingTitles() throws Exception {
        // The titles come in catalogue order, and every query word must appear in a title,
        // ignoring case.
        assertEquals(Arrays.asList("Cats playing piano", "Funny cats compilation", "Cats vs dogs: who wins?"), results(search("cats")));
        assertEquals(Arrays.asList("Как приготовить борщ"), results(search("приготовить борщ")));
    }

    @Test
    public void job2SearchNotStartedOrFailed() throws Exception {
        assertEquals(0, results(search("nothing matches")).size());
        Form form = (Form) Display.getDisplay(app).getCurrent();
        ((TextField) form.get(0)).setString("");
        // With an empty query, the search command leaves the same form on screen.
        app.commandAction(command("cmdSearch"), form);
        Thread.sleep(500);
        assertSame(form, Display.getDisplay(app).getCurrent());

        // setProperty returns the old port, which the finally block restores; with port 1 the
        // connection fails, and the app must show an "Ошибка" alert.
        String port = System.setProperty("http.proxyPort", "1");
        try {
            ((TextField) form.get(0)).setString("cats");
            assertTrue(press("cmdSearch", form, "Ошибка") instanceof Alert);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void job3QueueProposesNameAndLastFormatAndRefusesBadNames() throws Exception {
        Form results = search("cats");
        ((ChoiceGroup) results.get(1)).setSelectedIndex(2, true);
        Form form = (Form) press("cmdDownload", results, "Загрузить YouTube Видео");
        // The proposed file name replaces ':' and '?' with '_'.
        assertEquals("Cats vs dogs_ who wins_", ((TextField) form.get(0)).getString());
        ((ChoiceGroup) form.get(1)).setSelectedIndex(3, true);
        List<String> list = strings((Choice) press("cmdOk", form, "YouTube Загрузки"));
        assertTrue(list.get(0).startsWith("Cats vs dogs: who wins? ["));

        DownloadStorageClass.Initialize();
        DownloadClass stored = (DownloadClass) DownloadStorageClass.GetListOfCopiesSortedByState().elementAt(0);
        assertEquals("Cats vs dogs_ who wins_.3gp", stored.GetFileName());
        assertEquals(17, stored.GetFormat());

        form = (Form) press("cmdDownload", results, "Загрузить YouTube Видео");
        // The format picked last is preselected on the next download form.
        assertEquals(3, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        assertEquals("Пустое имя файла", message(form, ""));
        // A name whose file was already queued is refused, and the message contains the full name
        // with its extension.
        assertTrue(message(form, "Cats vs dogs_ who wins_").indexOf("Cats vs dogs_ who wins_.3gp") != -1);
    }

    @Test
    public void job4DownloadWritesTheVideoToTheCard() throws Exception {
        Form results = search("piano");
        Form form = (Form) press("cmdDownload", results, "Загрузить YouTube Видео");
        ((TextField) form.get(0)).setString("piano");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        press("cmdOk", form, "YouTube Загрузки");
        waitForState(((DownloadClass) DownloadStorageClass.GetListOfCopiesSortedByState().elementAt(0)).GetId(), 2);
        assertArrayEquals(YouTubeServer.video("kT3xq9Lm2Pa", "18"), Files.readAllBytes(file("piano.mp4").toPath()));
    }

    /**
     * The first file already holds 1000 zero bytes, and its record says 1000 are done; keeping
     * those zeros and appending only video[1000..] proves a Range resume instead of a fresh
     * download. The second record claims the same 1000 bytes, but its file is missing, so the
     * whole video must be written. The third goes through a server that sends no length and no
     * token check. The fourth id isn't in the catalogue, so the download must end in error.
     */
    @Test
    public void job4DownloadResumesRestartsOrFails() throws Exception {
        byte[] video = YouTubeServer.video("Zp4Lk8Vd1Qe", "18");
        Files.write(file("resume.mp4").toPath(), new byte[1000]);
        waitForState(add(1, video.length, 1000, "Zp4Lk8Vd1Qe", "resume.mp4", ""), 2);
        byte[] resumed = Files.readAllBytes(file("resume.mp4").toPath());
        assertArrayEquals(new byte[1000], Arrays.copyOf(resumed, 1000));
        assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), Arrays.copyOfRange(resumed, 1000, resumed.length));

        file("restart.mp4").delete();
        waitForState(add(1, video.length, 1000, "Zp4Lk8Vd1Qe", "restart.mp4", ""), 2);
        assertArrayEquals(video, Files.readAllBytes(file("restart.mp4").toPath()));

        HttpServer unsized = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unsized.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
            // The watch reply carries only the swfHTML line with a t value; every other path
            // returns the whole video, whatever the token.
            ex.getResponseBody().write(ex.getRequestURI().getPath().equals("/watch") ? "var swfHTML = '&t=T&'; document.write(swfHTML)".getBytes() : video);
            ex.close();
        });
        unsized.start();
        String port = System.setProperty("http.proxyPort", String.valueOf(unsized.getAddress().getPort()));
        try {
            waitForState(add(4, 0, 0, "Zp4Lk8Vd1Qe", "unsized.mp4", ""), 2);
        } finally {
            System.setProperty("http.proxyPort", port);
            unsized.stop(0);
        }
        assertArrayEquals(video, Files.readAllBytes(file("unsized.mp4").toPath()));

        int unknown = add(4, 0, 0, "unknown", "unknown.mp4", "");
        waitForState(unknown, 3);
        // The watch page for an id outside the catalogue has no swfHTML line, which shows up as
        // this error text.
        assertEquals("unknown [Ошибка: Invalid video attributes]", DownloadStorageClass.GetCopy(unknown).GetVisibleName());
    }

    @Test
    public void job5DownloadsScreenShowsStatesAndRefreshes() throws Exception {
        // The worker is stopped so the states set below stay as they are while the list is read.
        stopDownloader();
        add(4, 0, 0, "Queued", "queued.mp4", "");
        add(3, 0, 0, "Failed", "failed.mp4", "Invalid video attributes");
        int active = add(1, 200, 50, "Active", "active.mp4", "");
        add(1, -1, 50, "Unsized", "unsized.mp4", "");
        add(2, 200, 200, "Done", "done.mp4", "");
        Choice list = (Choice) press("cmdDownloadScreen", Display.getDisplay(app).getCurrent(), "YouTube Загрузки");
        // The list is grouped by state: downloading, completed, error, then queued. Active shows
        // 50*100/200 = 25%, and Unsized, with size -1, shows 0%.
        assertEquals(Arrays.asList("Active [Загрузка 25%]", "Unsized [Загрузка 0%]", "Done [Завершено]", "Failed [Ошибка: Invalid video attributes]", "Queued [В очереди]"), strings(list));
        DownloadStorageClass.SetDone(active, 100);
        // Polls for up to 60 × 50 ms = 3 s for the RefreshThread started in startHost to relabel
        // the list: 100 of 200 gives 50%.
        for (int i = 0; i < 60 && !list.getString(0).equals("Active [Загрузка 50%]"); ++i) {
            Thread.sleep(50);
        }
        assertEquals("Active [Загрузка 50%]", list.getString(0));
    }

    @Test
    public void job6DeleteAsksAndRemovesTheDownload() throws Exception {
        add(2, 200, 200, "Done", "done.mp4", "");
        Choice list = (Choice) press("cmdDownloadScreen", Display.getDisplay(app).getCurrent(), "YouTube Загрузки");
        list.setSelectedIndex(0, true);
        Displayable confirm = press("cmdDelete", (Displayable) list, "Удалить загрузку");
        // Cancel keeps the single download; OK on the second confirmation removes it.
        assertEquals(1, strings((Choice) press("cmdCancel", confirm, "YouTube Загрузки")).size());
        confirm = press("cmdDelete", Display.getDisplay(app).getCurrent(), "Удалить загрузку");
        assertEquals(0, strings((Choice) press("cmdOk", confirm, "YouTube Загрузки")).size());
        DownloadStorageClass.Initialize();
        assertEquals(0, DownloadStorageClass.GetListOfCopiesSortedByState().size());
    }

    @Test
    public void job7SettingsAreSavedAndBackReturns() throws Exception {
        // Creates the e/ disk with its videos folder, so the settings list offers c/ and e/.
        new File(phone, ".microemulator/filesystem/e/videos").mkdirs();
        Displayable downloads = press("cmdDownloadScreen", Display.getDisplay(app).getCurrent(), "YouTube Загрузки");
        Form settings = (Form) press("cmdSettings", downloads, "Настройки");
        ChoiceGroup disks = (ChoiceGroup) settings.get(0);
        assertEquals(Arrays.asList("c/", "e/"), strings(disks));
        disks.setSelectedIndex(1, true);
        ((TextField) settings.get(1)).setString("videos");
        press("cmdSave", settings, "YouTube Загрузки");
        SettingStorageClass.Initialize();
        assertEquals("e/", SettingStorageClass.GetDestinationDisk());
        assertEquals("videos", SettingStorageClass.GetDestinationDir());

        YourTube.showSearch(app);
        Thread.sleep(200);
        settings = (Form) press("cmdSettings", Display.getDisplay(app).getCurrent(), "Настройки");
        // Back from settings opened on the search screen returns to search.
        press("cmdBack", settings, "YouTube Поиск");
    }

    @Test
    public void job8AboutShowsTheVersion() throws Exception {
        Form about = (Form) press("cmdAbout", Display.getDisplay(app).getCurrent(), "О программе");
        // version is the MIDlet-Version read from the jar's manifest in startHost.
        assertTrue(((StringItem) about.get(1)).getText().indexOf("YourTube Версия " + version) != -1);
        press("cmdBack", about, "YouTube Поиск");
    }

    @Test
    public void job9ExitStopsTheDownloader() throws Exception {
        // After Exit, the downloader's worker thread, read through reflection, must end within 5
        // s.
        app.commandAction(command("cmdExit"), Display.getDisplay(app).getCurrent());
        Thread worker = (Thread) field(DownloaderClass.class, "worker").get(null);
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Command command(String name) throws Exception {
        // Reads a static Command field of YourTube by name.
        return (Command) field(YourTube.class, name).get(null);
    }

    /* Give the command to a screen, then wait for the next screen with that title */
    private static Displayable press(String name, Displayable on, String title) throws Exception {
        // The earlier screen is kept so that a search, whose results form has the same "YouTube
        // Поиск" title as the search form, is only accepted once a different Displayable is shown;
        // the polling lasts up to 200 × 50 ms = 10 s.
        Displayable before = Display.getDisplay(app).getCurrent();
        app.commandAction(command(name), on);
        for (int i = 0; i < 200; ++i) {
            Displayable now = Display.getDisplay(app).getCurrent();
            if (now != before && now.getTitle().startsWith(title)) {
                return now;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title + " after " + name);
    }

    private static Form search(String query) throws Exception {
        Form form = (Form) Display.getDisplay(app).getCurrent();
        ((TextField) form.get(0)).setString(query);
        Form results = (Form) press("cmdSearch", form, "YouTube Поиск");
        ((Thread) field(YourTube.class, "searchThread").get(app)).join(5000); // the next search waits for this one's end
        return results;
    }

    private static List<String> results(Form form) {
        return strings((ChoiceGroup) form.get(1));
    }

    private static List<String> strings(Choice choice) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < choice.size(); ++i) {
            strings.add(choice.getString(i));
        }
        return strings;
    }

    /* OK on the download form with this file name: the error alert's text */
    private static String message(Form form, String fileName) throws Exception {
        ((TextField) form.get(0)).setString(fileName);
        return ((Alert) press("cmdOk", form, "Ошибка")).getString();
    }

    private static int add(int state, long size, long done, String videoId, String fileName, String errorMsg) throws Exception {
        // Each download uses format 18 and the title videoId, and its watch URL is built from that
        // id.
        DownloadClass download = new DownloadClass(state, 18, size, done, videoId, "http://www.youtube.com/watch?v=" + videoId, fileName, errorMsg);
        DownloadStorageClass.Add(download);
        return download.GetId();
    }

    private static File file(String name) {
        // Follows the current destination settings, so it points wherever the app writes the file.
        return new File(phone, ".microemulator/filesystem/" + SettingStorageClass.GetDestinationDisk() + SettingStorageClass.GetDestinationDir() + "/" + name);
    }

    private static void waitForState(int id, int state) throws Exception {
        // Waits up to 300 × 50 ms = 15 s, then the assert reports the last state seen.
        for (int i = 0; i < 300 && DownloadStorageClass.GetCopy(id).GetState() != state; ++i) {
            Thread.sleep(50);
        }
        assertEquals(state, DownloadStorageClass.GetCopy(id).GetState());
    }

    private static void stopDownloader() throws Exception {
        DownloaderClass.Destroy();
        ((Thread) field(DownloaderClass.class, "worker").get(null)).join(5000);
    }
}
