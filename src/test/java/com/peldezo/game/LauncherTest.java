/*
 * Runs the Launcher activity under Robolectric, with each test first laying out files under the
 * app's files folder and then starting the launcher on them. The helpers work as a chain: write
 * and zip prepare files, start builds a fresh activity, drawn renders one frame and collects its
 * text, and tap, key and pick drive it the way a finger, a gamepad or the system folder picker
 * would. The fields app, files and controller are shared by all helpers; start replaces controller
 * each time, so controller.pause().resume() always acts on the latest launcher. Files must be
 * written before start, because setup() has already run the launcher's first scan by the time
 * start returns.
 */
package com.peldezo.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs of the launcher, each from its start on a files folder that the test lays out. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    Application app;
    /**
     * Folder the launcher reads and writes its state files in: the external files folder, or the
     * internal one when that is null.
     */
    File files;
    /**
     * Holds only the most recent start; earlier launchers stay reachable only through the
     * variables tests keep.
     */
    ActivityController<Launcher> controller;

    @Before public void host() {
        // Robolectric's SDK 35 needs an external storage folder before access can be asked about.
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        files = app.getExternalFilesDir(null);
        // getExternalFilesDir gives null when no external storage is available, so the tests fall
        // back to the internal folder.
        if (files == null) files = app.getFilesDir();
    }

    Launcher start() {
        // setup() carries the activity through create, start and resume, so launcher fields such
        // as gameFolder can be read as soon as this returns.
        controller = Robolectric.buildActivity(Launcher.class).setup();
        return controller.get();
    }

    /** A start after the disclaimer was accepted once. */
    Launcher started() {
        // Writing the marker that accepting the disclaimer creates lets a test begin on the main
        // screen.
        write("disclaimer_ok", "1\n");
        return start();
    }

    File write(String path, String text) {
        File f = new File(files, path);
        // Parent folders are made first so that nested paths such as
        // game/Drivers/Mesa/libvulkan.so can be written in one call.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // Any I/O failure is rethrown as an AssertionError, so a failed setup fails the test
            // at once.
            throw new AssertionError(e);
        }
        return f;
    }

    String read(String name) {
        // Reads through the launcher's own readText, so values compare as the launcher itself
        // would read them.
        return Launcher.readText(new File(files, name));
    }

    void zip(String path, String entry, String text) throws Exception {
        // write(path, "") only creates the parent folders and an empty file, which the zip stream
        // then overwrites; closing the stream in the try finishes the archive.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(write(path, "")))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes("UTF-8"));
        }
    }

    void access(int mode) {
        // Sets the all-files-access app-op for this app's uid and package: MODE_DEFAULT leaves
        // access not granted, and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Draws the screen once, as a frame does, and returns the text it drew. */
    String drawn(Launcher l) {
        // The bitmap is the size of the screen view, so the whole view is drawn.
        Canvas c = new Canvas(Bitmap.createBitmap(l.screen.getWidth(), l.screen.getHeight(), Bitmap.Config.ARGB_8888));
        l.screen.draw(c);
        ShadowCanvas s = shadowOf(c);
        StringBuilder b = new StringBuilder();
        // ShadowCanvas records every drawText call; joining them one per line lets tests check
        // with contains.
        for (int i = 0; i < s.getTextHistoryCount(); i++) b.append(s.getDrawnTextEvent(i).text).append('\n');
        return b.toString();
    }

    void tap(Launcher l, RectF r) {
        // The frame is drawn before r's centre is read, so a rectangle that drawing sets is
        // current when it is tapped.
        drawn(l);
        tap(l, r.centerX(), r.centerY());
    }

    void tap(Launcher l, float x, float y) {
        // A down and an up at the same point make one tap; both use event time 0.
        l.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        l.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    void key(Launcher l, int... codes) {
        // The screen takes focus first, then only down events are sent to the activity.
        l.screen.requestFocus();
        for (int code : codes) l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    void pick(Launcher l, String tree) {
        tap(l, l.screen.rFolder);
        // The folder tap must have started the system tree picker, and its result is then fed back
        // as RESULT_OK with the given tree URI.
        Intent i = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, i.getAction());
        shadowOf(l).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
    }

    List<String> names(Launcher l) {
        List<String> n = new ArrayList<>();
        // Names keep the launcher's list order, and in these tests index 0 is always
        // Launcher.DEVICE.
        for (Launcher.Driver d : l.drivers) n.add(d.name);
        return n;
    }

    // ---- one test a job ----

    @Test public void disclaimerShowsUntilAccepted() {
        Launcher l = start();
        assertTrue(drawn(l).contains("I UNDERSTAND"));
        // While the disclaimer is shown, a tap on the folder card starts nothing and leaves it
        // open.
        tap(l, l.screen.rFolder);
        assertTrue("touches elsewhere are swallowed", l.disclaimer);
        assertNull(shadowOf(l).getNextStartedActivity());
        tap(l, l.screen.rAccept);
        assertFalse(l.disclaimer);
        assertTrue(new File(files, "disclaimer_ok").exists());

        // About reopens the disclaimer with a CLOSE button; B closes it without finishing the
        // activity.
        tap(l, l.screen.rAbout);
        assertTrue(drawn(l).contains("CLOSE"));
        key(l, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(l.disclaimer);
        assertFalse(l.isFinishing());
        // Once the marker exists, a new start skips the disclaimer.
        assertFalse(start().disclaimer);

        new File(files, "disclaimer_ok").delete();
        l = start();
        // Without the marker, A accepts and writes it, just as the button does.
        key(l, KeyEvent.KEYCODE_BUTTON_A);
        assertFalse(l.disclaimer);
        assertTrue(new File(files, "disclaimer_ok").exists());
        new File(files, "disclaimer_ok").delete();
        l = start();
        // Back on an unaccepted disclaimer finishes the activity.
        key(l, KeyEvent.KEYCODE_BACK);
        assertTrue(l.isFinishing());
    }

    @Test public void storageAccessIsAskedForAndRescans() throws Exception {
        // MODE_DEFAULT means access is not granted, so even with a game present the screen asks
        // for access and Play turns into ALLOW ACCESS.
        access(AppOpsManager.MODE_DEFAULT);
        write("game/Game.exe", "");
        Launcher l = started();
        String s = drawn(l);
        assertTrue(s.contains("File access needed"));
        assertTrue(s.contains("ALLOW ACCESS"));
        tap(l, l.screen.rPlay);
        Intent i = shadowOf(l).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        assertEquals("package:com.peldezo.game", i.getDataString());

        // A system without the per-app page gets the general list.
        shadowOf(app).checkActivities(true);
        ComponentName list = new ComponentName("com.android.settings", "AllFilesAccess");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(list, filter);
        tap(l, l.screen.rFolder);
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(l).getNextStartedActivity().getAction());

        access(AppOpsManager.MODE_ALLOWED);
        // Granting access and then resuming makes the launcher rescan and find the game.
        controller.pause().resume();
        s = drawn(l);
        assertTrue(s.contains("Game found"));
        assertTrue(s.contains("PLAY"));
    }

    @Test public void gameFolderIsDetected() {
        Launcher l = started();
        assertTrue(drawn(l).contains("Not chosen"));
        // A saved folder without Game.exe is kept and marked as not found.
        write("game_folder.txt", "/nowhere\n");
        l = start();
        assertEquals("/nowhere", l.gameFolder);
        assertTrue(drawn(l).contains("Game.exe not found here - tap to choose again"));

        write("game/Game.exe", "");
        // Once files/game/Game.exe exists, a resume switches the launcher to that folder and saves
        // it, e.g. files + "/game" replaces "/nowhere".
        controller.pause().resume();
        String game = files + "/game";
        assertEquals(game, l.gameFolder);
        assertEquals(game, read("game_folder.txt"));
        assertTrue(drawn(l).contains("Game found"));
        // With the device driver alone, cycling says where drivers go.
        tap(l, l.screen.rNext);
        // The hint names the Drivers folder inside the game folder.
        assertEquals("Add drivers to " + game + "/Drivers", l.screen.toast);
    }

    @Test public void gameFolderIsChosen() throws Exception {
        String root = Environment.getExternalStorageDirectory().getPath();
        new File(root, "Games/G").mkdirs();
        new File(root, "Games/G/Game.exe").createNewFile();
        Launcher l = started();
        // The tree id "primary%3AGames%2FG" decodes to primary:Games/G, which maps to root +
        // "/Games/G".
        pick(l, "content://com.android.externalstorage.documents/tree/primary%3AGames%2FG");
        assertEquals(root + "/Games/G", read("game_folder.txt"));
        assertTrue(l.gameFound);

        // A tree from the downloads provider has no file path, so it is refused with a toast.
        pick(l, "content://com.android.providers.downloads.documents/tree/downloads");
        assertEquals("Pick a folder on the phone's storage or memory card", l.screen.toast);
        pick(l, "content://com.android.externalstorage.documents/tree/primary%3AEmpty");
        // A folder without Game.exe is named in the toast by its mapped path.
        assertEquals("No Game.exe in " + root + "/Empty", l.screen.toast);
    }

    @Test public void driverCarouselCyclesAndRemembers() {
        write("game/Game.exe", "");
        write("game/Drivers/Mesa/libvulkan.so", "");
        write("game/Drivers/zed/libvulkan.so", "");
        Launcher l = started();
        // The device driver always comes first, then one entry per driver folder.
        assertEquals(List.of(Launcher.DEVICE, "Mesa", "zed"), names(l));
        // Prev from index 0 wraps to the last driver, and the choice is saved at once.
        tap(l, l.screen.rPrev);
        assertEquals("driver=zed\n", read("driver.txt"));
        // The arrows lie inside the card: the card itself is tapped on its left.
        tap(l, l.screen.rDriver.left + 10, l.screen.rDriver.centerY());
        // A tap on the card acts like Next, wrapping from zed back to the device driver, which is
        // saved as an empty name.
        assertEquals(0, l.driverIndex);
        assertEquals("driver=\n", read("driver.txt"));
        tap(l, l.screen.rNext);
        assertEquals("driver=Mesa\n", read("driver.txt"));
        // The counter is index + 1 of the list size: Mesa is index 1 of 3, shown as "2 OF 3".
        assertTrue(drawn(l).contains("2 OF 3"));
        // start() is evaluated before controller.get(), so both refer to the new launcher, which
        // restores Mesa from driver.txt.
        assertEquals("Mesa", start().drivers.get(controller.get().driverIndex).name);
    }

    @Test public void lastFailureIsShownOnce() {
        // The marker holds the driver name on its first line and the error on its second.
        File marker = write("driver_failed", "Mesa\nVK_ERROR_DEVICE_LOST\n");
        Launcher l = started();
        String notice = "Mesa did not work last time (VK_ERROR_DEVICE_LOST). Switched back to the Device driver.";
        assertEquals(notice, l.notice);
        // The marker is deleted once read, so the notice appears on this start only.
        assertFalse(marker.exists());
        assertTrue(drawn(l).contains(notice));
        // A tap near the top of the screen dismisses the notice.
        tap(l, l.screen.getWidth() / 2f, 5);
        assertNull(l.notice);
        assertNull(start().notice);
    }

    @Test public void playHandsOffToTheGameRunner() {
        Launcher l = started();
        tap(l, l.screen.rPlay);
        // Without a game, Play opens the folder picker instead of starting anything.
        assertEquals("without a game Play opens the picker",
                Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(l).getNextStartedActivity().getAction());

        write("game/Game.exe", "");
        write("game/Drivers/Mesa/libvulkan.so", "");
        write("driver.txt", "driver=Mesa\n");
        // With game_folder.txt removed, the scan finds files/game by itself.
        new File(files, "game_folder.txt").delete();
        l = start();
        tap(l, l.screen.rPlay);
        // Play writes both files that the game runner reads, then starts it and finishes.
        assertEquals("driver=Mesa\n", read("driver.txt"));
        assertEquals(files + "/game", read("game_folder.txt"));
        Intent i = shadowOf(l).getNextStartedActivity();
        assertEquals(new ComponentName("com.peldezo.game", "com.mod.MainActivity"), i.getComponent());
        assertTrue(l.isFinishing());
    }

    @Test public void gamepadMovesFocusCyclesAndPlays() {
        write("game/Game.exe", "");
        write("game/Drivers/Mesa/libvulkan.so", "");
        Launcher l = started();
        key(l, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Launcher.Screen.FOLDER, l.screen.focus);
        key(l, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Launcher.Screen.PLAY, l.screen.focus);
        key(l, KeyEvent.KEYCODE_BUTTON_R1);
        // R1 and L1 cycle the driver from any focus, here while focus is on Play.
        assertEquals(1, l.driverIndex);
        key(l, KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals(0, l.driverIndex);
        // With focus on the driver card, Right, Left and Enter also cycle it.
        key(l, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, l.driverIndex);
        key(l, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, l.driverIndex);
        key(l, KeyEvent.KEYCODE_ENTER);
        assertEquals(1, l.driverIndex);

        // Start launches the game even while focus is on the folder card.
        key(l, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_START);
        assertEquals("com.mod.MainActivity", shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertTrue(l.isFinishing());
        l = start();
        key(l, KeyEvent.KEYCODE_BACK);
        assertTrue(l.isFinishing());
    }

    @Test public void screenDrawsArtBannerAndDisclaimer() {
        // Without disclaimer_ok the disclaimer is drawn over a main screen that also shows the
        // failure's second line.
        write("driver_failed", "Device driver\nno Vulkan\n");
        Launcher l = start();
        assertNotNull(l.screen.art);
        String s = drawn(l);
        assertTrue(s.contains("GAME FOLDER"));
        assertTrue(s.contains("GRAPHICS DRIVER"));
        assertTrue(s.contains("no Vulkan"));
        assertTrue(s.contains("DISCLAIMER"));
    }

    // ---- the rules the jobs rest on ----

    @Test public void treeToPathMapsVolumes() {
        String tree = "content://com.android.externalstorage.documents/tree/";
        // The primary volume maps to the external storage folder; other volume ids map under
        // /storage.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/A/B",
                Launcher.treeToPath(Uri.parse(tree + "primary%3AA%2FB")));
        assertEquals("/storage/ABCD-1234/x", Launcher.treeToPath(Uri.parse(tree + "ABCD-1234%3Ax")));
        // A tree id without a colon maps to the volume's root.
        assertEquals("/storage/ABCD-1234", Launcher.treeToPath(Uri.parse(tree + "ABCD-1234")));
        // Trees from other providers give null.
        assertNull(Launcher.treeToPath(Uri.parse("content://com.example.docs/tree/primary%3AA")));
    }

    @Test public void metaLineJoinsNameAndVersion() {
        // The name and driverVersion are joined by a space; a missing version leaves the name
        // alone.
        assertEquals("Mesa 24.1", Launcher.metaLine("{\"name\":\"Mesa\",\"driverVersion\":\"24.1\"}", "f"));
        assertEquals("Mesa", Launcher.metaLine("{\"name\":\"Mesa\"}", "f"));
        // Empty or unparsable JSON gives the fallback text.
        assertEquals("f", Launcher.metaLine("{}", "f"));
        assertEquals("f", Launcher.metaLine("{broken", "f"));
    }

    @Test public void driverScanFiltersSortsAndDescribes() throws Exception {
        write("game/Game.exe", "");
        write("game/Drivers/b/libvulkan.so", "");
        write("game/Drivers/b/meta.json", "{\"name\":\"Bee\"}");
        // A zip's meta.json is found even in a nested folder, and its name and version are
        // followed by the unpack note.
        zip("game/Drivers/A.zip", "pkg/sub/meta.json", "{\"name\":\"Alpha\",\"driverVersion\":\"1.2\"}");
        zip("game/Drivers/c.zip", "meta.json", "{}");
        // The zip c.zip and the folder c give a single entry, c.
        write("game/Drivers/c/inner.zip", "");
        write("game/Drivers/broken.zip", "not a zip");
        // Hidden folders and folders holding neither libvulkan.so nor a zip are skipped; a zip
        // that cannot be read still appears, with the generic package text.
        write("game/Drivers/.hidden/libvulkan.so", "");
        write("game/Drivers/empty/readme.txt", "");
        Launcher l = started();
        assertEquals(List.of(Launcher.DEVICE, "A", "b", "broken", "c"), names(l));
        assertEquals("Alpha 1.2 (unpacked on start)", l.drivers.get(1).detail);
        assertEquals("Bee", l.drivers.get(2).detail);
        assertEquals("Driver package (.zip), unpacked on start", l.drivers.get(3).detail);
        assertEquals("Driver from the Drivers folder", l.drivers.get(4).detail);
    }

    @Test public void readFailureHandlesEveryMarker() {
        Launcher l = started();
        File marker = write("driver_failed", "Device driver\nno Vulkan\n");
        // readFailure returns the error line and deletes the marker.
        assertEquals("no Vulkan", l.readFailure());
        assertFalse(marker.exists());
        write("driver_failed", "\nno Vulkan\n");
        // An empty driver name gives null, yet the marker is still deleted.
        assertNull(l.readFailure());
        assertFalse(marker.exists());
    }
}
