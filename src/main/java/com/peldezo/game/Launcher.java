/*
 * Runs the launcher screen that must be passed before the game starts: a first-run disclaimer, the
 * game folder, the graphics driver carousel and a Play button. The activity holds all state:
 * storage access, the game folder, the driver list and index, and the disclaimer and notice flags.
 * The inner Screen view draws that state on every frame and turns touches and gamepad keys into
 * calls back into the activity. refresh() re-reads storage access, the saved folder and the
 * Drivers folder on each resume and after each permission or folder result. Choices persist as
 * small text files in the app folder, and play() writes them again before starting the game
 * activity and closing itself.
 */
package com.peldezo.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The front door: first-run notice, choose the game's Game.exe folder, pick a
 * graphics driver and press Play to hand off to MainActivity. The user supplies
 * their own copy of the game.
 */
public class Launcher extends Activity {
    /**
     * Display name of the phone's own driver. It is also what an empty or missing "driver=" value
     * in driver.txt means, so it is never written to that file.
     */
    static final String DEVICE = "Device driver";
    static final String TURNIP = "Turnip (built-in)";

    // Palette.
    static final int NIGHT = 0xFF070B1C, NIGHT2 = 0xFF0E1838, INK = 0xFFF4F6FF,
            MUTED = 0xFF8C97BF, RED = 0xFFE0242E, RED_DARK = 0xFF8E0F1A,
            BLUE = 0xFF2D5BFF, AMBER = 0xFFFFB547, OK = 0xFF3DDC97, BAD = 0xFFFF5A5F,
            WEB = 0xFF2A3F7A;

    /**
     * The single full-screen view. It is created in onCreate before immersive() or refresh() run,
     * since both use it.
     */
    Screen screen;

    /** App-private folder for the launcher's small state files. */
    File files;

    /** The detected game folder (contains Game.exe), or the one the user chose. */
    String gameFolder;
    /**
     * True only when gameFolder holds a readable Game.exe. It gates Play and whether the Drivers
     * subfolder is scanned.
     */
    boolean gameFound;

    /**
     * Carousel entries in display order: the device driver, then the built-in one if present, then
     * Drivers-folder entries sorted by name. driverIndex always points into this list after
     * scanDrivers().
     */
    final List<Driver> drivers = new ArrayList<>();
    int driverIndex;

    /** Disclaimer handling: must be confirmed once before play. */
    boolean disclaimer;
    /**
     * Mirrors the disclaimer_ok marker file. Once true, the disclaimer can be reopened from ABOUT
     * and closed with Back instead of quitting.
     */
    boolean accepted;

    /** Last launch failure to show once, then cleared. */
    String notice;

    @Override
    protected void onCreate(Bundle b) {
        // The window flags and cutout mode are set before setContentView so the view is laid out
        // full screen, including the area beside a notch.
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);
        // The app-specific external folder can be unavailable, in which case state files go to
        // internal storage instead. It must be set before the failure marker and disclaimer file
        // are read below.
        files = getExternalFilesDir(null);
        if (files == null) files = getFilesDir();

        // Read once per launch. readFailure deletes the marker, so the notice appears a single
        // time.
        notice = readFailure();
        accepted = new File(files, "disclaimer_ok").exists();
        disclaimer = !accepted;

        screen = new Screen(this);
        setContentView(screen);
        immersive();
    }

    @Override protected void onResume() {
        super.onResume();
        // refresh runs on every resume so access granted in system settings, or files copied while
        // the app was in the background, show up on return.
        immersive();
        refresh();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can clear the hide-bars flags when the bars are shown, so they are applied
        // again whenever the window regains focus.
        if (hasFocus) immersive();
    }

    void immersive() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        screen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** Re-reads storage access, the game folder and the driver list. */
    void refresh() {
        // Android 11 and newer use all-files access, older versions the read permission; storageOk
        // drives the folder card text, the Play label and the guards in play() and chooseFolder().
        storageOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // A saved folder is kept and shown even without Game.exe, so the card can say the game was
        // not found there.
        String saved = readText(new File(files, "game_folder.txt")).trim();
        gameFolder = null;
        gameFound = false;
        if (!saved.isEmpty()) {
            gameFolder = saved;
            gameFound = hasGame(saved);
        }
        // When the saved folder does not hold the game, two fixed places are tried in order: a
        // folder at the root of external storage, then "game" inside the app folder. The first hit
        // replaces the saved path.
        if (!gameFound) {
            for (String candidate : new String[]{
                    Environment.getExternalStorageDirectory().getPath() + "/SpiderMan",
                    files.getPath() + "/game"}) {
                if (hasGame(candidate)) {
                    gameFolder = candidate;
                    gameFound = true;
                    save("game_folder.txt", candidate);
                    break;
                }
            }
        }
        // Drivers are scanned after the folder is settled because the Drivers folder lives next to
        // Game.exe.
        scanDrivers();
        screen.invalidate();
    }

    /**
     * Set only by refresh(); false until the first resume.
     */
    boolean storageOk;

    /**
     * canRead is false both when Game.exe is missing and when storage access has not been granted.
     */
    static boolean hasGame(String folder) {
        return new File(folder, "Game.exe").canRead();
    }

    /** Builds the driver carousel: device and built-in drivers first, then Drivers/ next to the game. */
    void scanDrivers() {
        // On the first scan the list is empty, so the choice comes from driver.txt; later scans
        // keep whatever is shown now, so a rescan on resume does not lose the user's pick.
        String previous = drivers.isEmpty() ? readChoice() : drivers.get(driverIndex).name;
        drivers.clear();
        drivers.add(new Driver(DEVICE, "The phone's own Vulkan driver"));
        // The built-in entry is offered only when that device node exists and the bundled library
        // is present in the app's native library folder.
        if (new File("/dev/kgsl-3d0").exists()
                && new File(getApplicationInfo().nativeLibraryDir, "libvulkan_freedreno.so").exists()) {
            drivers.add(new Driver(TURNIP, "Mesa Turnip 26.2.4 for Adreno - comes with the app"));
        }
        if (gameFound) {
            File dir = new File(gameFolder, "Drivers");
            File[] kids = dir.listFiles();
            List<Driver> found = new ArrayList<>();
            if (kids != null) for (File k : kids) {
                String n = k.getName();
                // Hidden entries, with names starting with a dot, are skipped.
                if (n.startsWith(".")) continue;
                // A subfolder counts as a driver if it holds any .so file or any .zip package. Its
                // description comes from its meta.json.
                if (k.isDirectory() && (hasSo(k) || zipIn(k) != null)) {
                    found.add(new Driver(n, describe(k)));
                } else if (k.isFile() && n.toLowerCase().endsWith(".zip")) {
                    // A loose zip is listed under its name without ".zip", e.g. "foo.zip" becomes
                    // "foo". It is skipped when a folder "foo" already exists, so an unpacked
                    // package is not listed twice.
                    String unpacked = n.substring(0, n.length() - 4);
                    if (new File(dir, unpacked).isDirectory()) continue;
                    found.add(new Driver(unpacked, describeZip(k)));
                }
            }
            // Only the Drivers-folder entries are sorted, ignoring case, so the device and
            // built-in entries stay first.
            Collections.sort(found, (x, y) -> x.name.compareToIgnoreCase(y.name));
            drivers.addAll(found);
        }
        // Falls back to the device driver when the previous name is gone. If names repeat, the
        // last match wins because the loop does not stop early.
        driverIndex = 0;
        for (int i = 0; i < drivers.size(); i++) {
            if (drivers.get(i).name.equals(previous)) driverIndex = i;
        }
    }

    /**
     * Looks only one level deep. An unreadable or missing folder counts as having no library.
     */
    static boolean hasSo(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return false;
        for (File k : kids) if (k.getName().endsWith(".so")) return true;
        return false;
    }

    /**
     * Returns the first zip that listFiles happens to return, in no guaranteed order.
     */
    static File zipIn(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids) if (k.getName().toLowerCase().endsWith(".zip")) return k;
        return null;
    }

    /**
     * Joins "name" and "driverVersion" with a space, e.g. {"name":"X","driverVersion":"1.0"} gives
     * "X 1.0". Empty text, invalid JSON or both keys missing give the fallback.
     */
    static String metaLine(String json, String fallback) {
        try {
            JSONObject meta = new JSONObject(json);
            String s = (meta.optString("name", "") + " " + meta.optString("driverVersion", "")).trim();
            if (!s.isEmpty()) return s;
        } catch (Exception ignored) {
        }
        return fallback;
    }

    String describe(File dir) {
        // readText returns "" for a missing meta.json, which fails to parse and so yields the
        // fallback text.
        return metaLine(readText(new File(dir, "meta.json")), "Driver from the Drivers folder");
    }

    String describeZip(File zip) {
        // Uses the first entry whose path ends in meta.json at any depth in the archive. Any read
        // error drops through to the generic text.
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.getName().toLowerCase().endsWith("meta.json")) {
                    try (InputStream in = zf.getInputStream(e)) {
                        return metaLine(readAll(in), "Driver package (.zip)") + " (unpacked on start)";
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "Driver package (.zip), unpacked on start";
    }

    /** The driver saved in driver.txt, or the device driver. */
    String readChoice() {
        // driver.txt is scanned line by line for the first "driver=" entry, e.g. "driver=foo"
        // gives "foo" and "driver=" gives the device driver.
        for (String line : readText(new File(files, "driver.txt")).split("\n")) {
            line = line.trim();
            if (line.startsWith("driver=")) {
                String v = line.substring(7).trim();
                return v.isEmpty() ? DEVICE : v;
            }
        }
        return DEVICE;
    }

    /** Reads and deletes the "driver_failed" marker; returns the notice to show, or null. */
    String readFailure() {
        // The marker holds the driver name on the first line and the reason on the rest.
        File f = new File(files, "driver_failed");
        if (!f.exists()) return null;
        String[] p = readText(f).split("\n", 2);
        // Deleted before parsing, so a bad marker is still not shown again.
        f.delete();
        String name = p[0].trim();
        String why = p.length > 1 ? p[1].trim() : "";
        if (name.isEmpty()) return null;
        // For the device driver only the reason is shown; for any other driver the message also
        // says the launcher went back to the device driver.
        return DEVICE.equals(name) ? why
                : name + " did not work last time (" + why + "). Switched back to the Device driver.";
    }

    /**
     * Any failure, including a missing file, returns "" so callers can trim and split without null
     * checks.
     */
    static String readText(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            return readAll(in);
        } catch (Exception e) {
            return "";
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copying stops once the buffer holds 1 MiB or more, so a huge file yields about its first
        // MiB; the last 8 KiB chunk can push it slightly past that.
        int n;
        while ((n = in.read(buf)) > 0 && b.size() < 1024 * 1024) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    /**
     * Overwrites the file in the app folder; write errors are ignored.
     */
    void save(String name, String text) {
        File f = new File(files, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
        // Runs even when the write failed and marks the file readable and writable by all users.
        f.setReadable(true, false); f.setWritable(true, false);
    }

    // ---- storage access ----

    static final int ASK_STORAGE = 2;

    /** Android 11 and newer grant all-files access from system settings; older versions ask at runtime. */
    void askStorage() {
        // The first intent opens this app's own all-files page. If no activity handles it, the
        // general all-files list is tried, and if that fails too nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Exception ignored) {
                }
            }
        } else {
            // On older versions the answer arrives in onRequestPermissionsResult. On Android 11+
            // it is picked up by the refresh in onResume on return from settings.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ASK_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Refreshes whatever the result; storageOk is re-read from the system, so the arguments
        // are not needed.
        refresh();
    }

    // ---- game folder picker ----

    static final int PICK_FOLDER = 1;

    /**
     * Access comes first, since a tree path from the picker is checked with plain file APIs that
     * need storage permission.
     */
    void chooseFolder() {
        if (!storageOk) {
            askStorage();
            return;
        }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Passed to the system picker as a hint about which storage roots to show.
        i.putExtra("android.provider.extra.SHOW_ADVANCED", true);
        try {
            startActivityForResult(i, PICK_FOLDER);
        } catch (Exception e) {
            // Some devices have no activity for the tree picker, so the failure is only flashed as
            // a message.
            screen.flash("No folder picker on this phone");
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // Ignores other request codes, a cancelled picker and an empty result.
        if (code != PICK_FOLDER || result != RESULT_OK || data == null || data.getData() == null) return;
        String path = treeToPath(data.getData());
        if (path == null) {
            screen.flash("Pick a folder on the phone's storage or memory card");
            return;
        }
        // The path is saved before refresh so refresh validates it. If it lacks Game.exe, refresh
        // may switch to one of the fixed fallback folders, and then no message appears because
        // gameFound is true.
        save("game_folder.txt", path);
        refresh();
        if (!gameFound) screen.flash("No Game.exe in " + path);
    }

    /**
     * Maps an external-storage document tree to a file path. "primary:Games/X" becomes the
     * external storage root plus "/Games/X", and "ABCD-1234:Game" becomes
     * "/storage/ABCD-1234/Game". An id with no colon maps to the volume root. Trees from other
     * providers give null.
     */
    static String treeToPath(Uri tree) {
        try {
            if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) return null;
            String id = DocumentsContract.getTreeDocumentId(tree);
            int colon = id.indexOf(':');
            String volume = colon < 0 ? id : id.substring(0, colon);
            String rest = colon < 0 ? "" : id.substring(colon + 1);
            String root = "primary".equalsIgnoreCase(volume)
                    ? Environment.getExternalStorageDirectory().getPath()
                    : "/storage/" + volume;
            return rest.isEmpty() ? root : root + "/" + rest;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- actions ----

    void cycleDriver(int dir) {
        // With only the device driver there is nothing to cycle, so the user is told where to put
        // drivers.
        if (drivers.size() < 2) {
            screen.flash("Add drivers to " + (gameFound ? gameFolder + "/Drivers" : "the game's Drivers folder"));
            return;
        }
        // Adding the size before the modulo keeps the index from going negative. Index 0 with dir
        // -1 and 3 drivers gives (0 - 1 + 3) % 3 = 2.
        driverIndex = (driverIndex + dir + drivers.size()) % drivers.size();
        Driver d = drivers.get(driverIndex);
        // The choice is saved at once, in the same "driver=" format readChoice parses, with empty
        // meaning the device driver.
        save("driver.txt", "driver=" + (DEVICE.equals(d.name) ? "" : d.name) + "\n");
        screen.invalidate();
    }

    void play() {
        // Play also works as the entry point for each missing step: access first, then the folder.
        if (!storageOk) { askStorage(); return; }
        if (!gameFound) { chooseFolder(); return; }
        Driver d = drivers.get(driverIndex);
        // Both choices are written again so the game activity reads what is on screen, even if
        // earlier saves were skipped.
        save("driver.txt", "driver=" + (DEVICE.equals(d.name) ? "" : d.name) + "\n");
        save("game_folder.txt", gameFolder);
        Intent i = new Intent();
        i.setClassName(getPackageName(), "com.mod.MainActivity");
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The launcher closes, so leaving the game does not return to it through the back stack.
        finish();
    }

    // ---- the screen ----

    static class Driver {
        /**
         * name is the carousel label and the value saved in driver.txt; detail is the line under
         * it.
         */
        String name, detail;
        Driver(String n, String d) { name = n; detail = d; }
    }

    /**
     * Draws the whole launcher on a canvas and animates continuously: onDraw always asks for
     * another frame. Control rectangles are recomputed on every draw and then used by hit(), so
     * touches always match what was last drawn.
     */
    class Screen extends View {
        /**
         * FOLDER, DRIVER and PLAY must stay 0, 1 and 2: D-pad up and down move focus by one and
         * clamp to that range, and a touch sets focus only for ids up to PLAY.
         */
        static final int FOLDER = 0, DRIVER = 1, PLAY = 2, PREV = 3, NEXT = 4, NOTICE = 5,
            ABOUT = 6, ACCEPT = 7;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        final Typeface condensedItalic = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
        final Typeface plain = Typeface.create("sans-serif", Typeface.NORMAL);
        final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

        Bitmap art;
        /**
         * Start time for all animations; onDraw uses now minus born as their age.
         */
        final long born = SystemClock.uptimeMillis();
        /**
         * Replaced on every draw by a value that is also capped by screen height.
         */
        float dp;
        int focus = PLAY;
        /**
         * Id under the finger since ACTION_DOWN, or -1 for none; it drives the pressed colors.
         */
        int pressed = -1;
        final RectF rFolder = new RectF(), rDriver = new RectF();
        final RectF rPrev = new RectF(), rNext = new RectF(), rPlay = new RectF();
        final RectF rAbout = new RectF(), rAccept = new RectF();

        String toast;
        /**
         * Uptime when the toast was flashed; it is shown for 3200 ms.
         */
        long toastAt;

        Screen(Context ctx) {
            super(ctx);
            setFocusable(true);
            setFocusableInTouchMode(true);
            dp = getResources().getDisplayMetrics().density;
            try {
                // The art is looked up by name at runtime and any failure leaves art null, which
                // onDraw skips.
                int id = getResources().getIdentifier("launcher_art", "drawable", getPackageName());
                art = BitmapFactory.decodeResource(getResources(), id);
            } catch (Throwable ignored) {
                art = null; // background art is cosmetic: never let it kill the launcher
            }
        }

        /**
         * Replaces any current toast and restarts its 3200 ms timer.
         */
        void flash(String msg) {
            toast = msg;
            toastAt = SystemClock.uptimeMillis();
            invalidate();
        }

        /**
         * Cubic ease-out on a clamped 0..1 input: 0.5 maps to 1 - 0.5^3 = 0.875, so motion is fast
         * at first and settles slowly.
         */
        float ease(float t) {
            t = Math.max(0f, Math.min(1f, t));
            return 1f - (1f - t) * (1f - t) * (1f - t);
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Scales the layout so about 415 units fit the height. On a 1080 px high screen with
            // density 3, dp becomes 1080 / 415 ≈ 2.6, so nothing spills past the bottom.
            dp = Math.min(getResources().getDisplayMetrics().density, h / 415f);
            long now = SystemClock.uptimeMillis();
            float age = now - born;
            // The intro goes from 0 to 1 over the first 900 ms and drives every slide and fade in
            // this method.
            float intro = ease(age / 900f);

            // Dark background gradient.
            paint.setShader(new LinearGradient(0, 0, w * 0.3f, h, NIGHT2, NIGHT, Shader.TileMode.CLAMP));
            // The shader is cleared after each gradient so later fills use plain colors.
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // The artwork slides in from the right edge while fading in.
            float artRight = w * 0.5f;
            // Scales the art to cover the right half and the full height, whichever needs more.
            // For w=2000, h=1000 and a 1000×1000 image, s = max(1000/1000, 1000/1000) = 1. Any
            // vertical overflow is split 35% above and 65% below.
            if (art != null) {
                float s = Math.max((w - artRight) / art.getWidth(), h / (float) art.getHeight());
                float dw = art.getWidth() * s, dh = art.getHeight() * s;
                // The art starts 40 dp to the right and reaches its place as intro hits 1.
                float ox = (1f - intro) * 40 * dp;
                RectF d = new RectF(w - dw + ox, (h - dh) * 0.35f, w + ox, (h - dh) * 0.35f + dh);
                paint.setAlpha((int) (255 * intro));
                paint.setFilterBitmap(true);
                c.drawBitmap(art, null, d, paint);
                paint.setAlpha(255);

                // Blend image into the button column.
                paint.setShader(new LinearGradient(artRight, 0, artRight + (w - artRight) * 0.55f, 0,
                        NIGHT, 0x000B1026, Shader.TileMode.CLAMP));
                // Starts 2 px left of the art's left edge so no seam shows between gradient and
                // art.
                c.drawRect(artRight - 2, 0, w, h, paint);
                // Fade the bottom of the artwork.
                paint.setShader(new LinearGradient(0, h * 0.7f, 0, h, 0x00070B1C, NIGHT, Shader.TileMode.CLAMP));
                c.drawRect(artRight - 2, h * 0.7f, w, h, paint);
                paint.setShader(null);
            }

            drawWeb(c, w, h, intro);

            // --- text column ---
            float colX = 44 * dp + (1f - intro) * -30 * dp;
            // The text column slides in from 30 dp to the left during the intro.
            float y = h * 0.15f;
            paint.setTypeface(medium);
            paint.setTextSize(13 * dp);
            paint.setLetterSpacing(0.45f);
            paint.setColor(RED);
            c.drawText("THE AMAZING", colX + 3 * dp, y, paint);
            paint.setLetterSpacing(0.02f);

            paint.setTypeface(condensedItalic);
            paint.setTextSize(52 * dp);
            paint.setColor(INK);
            c.drawText("SPIDER-MAN", colX, y + 50 * dp, paint);
            float titleW = paint.measureText("SPIDER-MAN");

            // Red signature stroke under the title.
            paint.setColor(RED);
            Path stroke = new Path();
            float sy = y + 60 * dp;
            stroke.moveTo(colX + 6 * dp, sy);
            // The underline grows with intro from the left edge to the full title width.
            stroke.lineTo(colX + titleW * intro, sy);
            stroke.lineTo(colX + titleW * intro - 6 * dp, sy + 4 * dp);
            stroke.lineTo(colX, sy + 4 * dp);
            stroke.close();
            c.drawPath(stroke, paint);
            paint.setLetterSpacing(0f);

            // --- the three controls ---
            float bw = Math.min(w * 0.44f, 440 * dp);
            // Card sizes are fixed in dp, while the card width tracks screen width up to 440 dp.
            float bh = 74 * dp, gap = 14 * dp;
            float top = sy + 26 * dp;
            rFolder.set(colX, top, colX + bw, top + bh);
            rDriver.set(colX, top + bh + gap, colX + bw, top + bh * 2 + gap);

            String folderVal, folderHint;
            int folderColor;
            // The first true case wins: no access, then no folder, then found, then a folder
            // without Game.exe.
            if (!storageOk) {
                folderVal = "File access needed";
                folderHint = "Tap to allow \"All files access\"";
                folderColor = AMBER;
            } else if (gameFolder == null) {
                folderVal = "Not chosen";
                folderHint = "Tap to choose the folder with Game.exe";
                folderColor = BAD;
            } else if (gameFound) {
                folderVal = gameFolder;
                folderHint = "Game found";
                folderColor = OK;
            } else {
                folderVal = gameFolder;
                folderHint = "Game.exe not found here - tap to choose again";
                folderColor = BAD;
            }
            drawCard(c, rFolder, FOLDER, "GAME FOLDER", folderVal, folderHint, folderColor, "CHANGE",
                    rFolder.width() - 36 * dp);

            // A placeholder covers the one frame before the first refresh fills the list.
            Driver d = drivers.isEmpty() ? new Driver(DEVICE, "") : drivers.get(driverIndex);
            String pos = drivers.size() > 1 ? (driverIndex + 1) + " OF " + drivers.size() : "";
            float arrow = bh * 0.46f;
            float ay = rDriver.centerY() + 4 * dp;
            // The arrow buttons sit at the right end of the driver card, and the driver text width
            // stops 26 dp before the left arrow.
            rNext.set(rDriver.right - 14 * dp - arrow, ay - arrow / 2, rDriver.right - 14 * dp, ay + arrow / 2);
            rPrev.set(rNext.left - 8 * dp - arrow, rNext.top, rNext.left - 8 * dp, rNext.bottom);
            drawCard(c, rDriver, DRIVER, "GRAPHICS DRIVER", d.name, d.detail, MUTED, pos,
                    rPrev.left - rDriver.left - 26 * dp);
            drawArrow(c, rPrev, -1, pressed == PREV);
            drawArrow(c, rNext, 1, pressed == NEXT);

            // --- play button ---
            float pw = 210 * dp, ph = 58 * dp;
            // The button is pulled up when needed so its bottom stays at least 34 dp above the
            // screen edge.
            float py = rDriver.bottom + 26 * dp;
            if (py + ph > h - 34 * dp) py = h - 34 * dp - ph;
            rPlay.set(colX, py, colX + pw, py + ph);
            drawPlay(c, rPlay, focus == PLAY, pressed == PLAY, gameFound && storageOk, age);

            // Focus ring: two outlines pulse outward.
            RectF ref = focus == FOLDER ? rFolder : focus == DRIVER ? rDriver : rPlay;
            // Each ring cycle lasts 1600 ms, and the second ring runs half a cycle behind. At age
            // 400 ms the rings sit at 0.25 and 0.75, growing outward while their width and alpha
            // fade.
            float pulse = (age % 1600) / 1600f;
            paint.setStyle(Paint.Style.STROKE);
            for (int k = 0; k < 2; k++) {
                float p = (pulse + k * 0.5f) % 1f;
                paint.setStrokeWidth(2 * dp * (1f - p));
                paint.setColor(focus == PLAY ? RED : BLUE);
                paint.setAlpha((int) (150 * (1f - p)));
                float grow = p * 10 * dp;
                RectF r = new RectF(ref.left - grow, ref.top - grow, ref.right + grow, ref.bottom + grow);
                c.drawRoundRect(r, 6 * dp, 6 * dp, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);

            // --- footer ---
            float fy = h - 16 * dp;
            // The footer sits 16 dp above the bottom edge. Its ABOUT tap box extends 10 dp past
            // the word on the sides and below.
            paint.setTypeface(medium);
            paint.setTextSize(11 * dp);
            paint.setLetterSpacing(0.18f);
            paint.setColor(INK);
            c.drawText("PORT BY RIVERSTONE", colX, fy, paint);
            float fx = colX + paint.measureText("PORT BY RIVERSTONE") + 14 * dp;
            paint.setColor(pressed == ABOUT ? INK : RED);
            c.drawText("ABOUT", fx, fy, paint);
            float aw = paint.measureText("ABOUT");
            rAbout.set(fx - 10 * dp, fy - 20 * dp, fx + aw + 10 * dp, fy + 10 * dp);

            paint.setLetterSpacing(0f);
            paint.setTypeface(plain);
            paint.setColor(MUTED);
            c.drawText("Your own copy of the PC game  \u00b7  D-pad to move, A to select", fx + aw + 18 * dp, fy, paint);

            // --- banners ---
            if (notice != null) drawBanner(c, w, notice, AMBER, 0);
            // The toast drops below the notice banner when both show, and is cleared by the first
            // draw after 3200 ms.
            if (toast != null) {
                if (now - toastAt < 3200) drawBanner(c, w, toast, BLUE, notice != null ? 40 * dp : 0);
                else toast = null;
            }
            // Drawn last so it covers everything; hit() then only accepts its button.
            if (disclaimer) drawDisclaimer(c, w, h);
            // Schedules the next frame unconditionally, so intro, pulse and glint keep animating.
            postInvalidateOnAnimation();
        }

        void drawDisclaimer(Canvas c, int w, int h) {
            paint.setColor(0xD805070F);
            c.drawRect(0, 0, w, h, paint);

            // The panel is up to 600 dp wide and centered horizontally.
            float cw = Math.min(w * 0.66f, 600 * dp);
            float cx = (w - cw) / 2, pad = 26 * dp;
            String[] body = {
                "This is an unofficial, fan-made Android port for personal use. It is not affiliated"
                    + " with, endorsed by or connected to Activision, Beenox, Marvel or Sony Pictures."
                    + " All trademarks belong to their owners.",
                "No game files are included: you need your own legally bought copy of The Amazing"
                    + " Spider-Man for PC.",
                "It is free and non-commercial. Do not sell it, and do not share game files with it."
                    + " Provided as is, without any warranty - use it at your own risk."
            };

            paint.setTypeface(plain);
            paint.setTextSize(13.5f * dp);
            List<String> lines = new ArrayList<>();
            // A blank entry after each paragraph adds one line of spacing.
            for (String s : body) { wrap(s, cw - pad * 2, lines); lines.add(""); }

            float lineH = 19 * dp;
            // The panel height is the sum of the pieces drawn below: padding, the two titles,
            // every wrapped line, the footer and button area, and padding again.
            float ch = pad + 22 * dp + 18 * dp + lines.size() * lineH + 54 * dp + pad;
            // Centered vertically, but never higher than 12 dp from the top, even when the text is
            // taller than the screen.
            float cy = Math.max(12 * dp, (h - ch) / 2);

            RectF panel = new RectF(cx, cy, cx + cw, cy + ch);
            paint.setColor(0xFF0C1330);
            c.drawRoundRect(panel, 6 * dp, 6 * dp, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * dp);
            paint.setColor(0xFF2A3A70);
            c.drawRoundRect(panel, 6 * dp, 6 * dp, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(RED);
            c.drawRect(cx, cy, cx + cw, cy + 3 * dp, paint);

            float tx = cx + pad, ty = cy + pad + 16 * dp;
            paint.setTypeface(medium);
            paint.setTextSize(11 * dp);
            paint.setLetterSpacing(0.3f);
            paint.setColor(RED);
            c.drawText("DISCLAIMER", tx, ty, paint);
            paint.setLetterSpacing(0f);
            paint.setTypeface(condensed);
            paint.setTextSize(22 * dp);
            paint.setColor(INK);
            ty += 26 * dp;
            c.drawText("Before you play", tx, ty, paint);

            ty += 14 * dp;
            paint.setTypeface(plain);
            paint.setTextSize(13.5f * dp);
            paint.setColor(0xFFC3CAE6);
            for (String ln : lines) {
                ty += lineH;
                // Blank entries still advance ty, which leaves the gap between paragraphs.
                if (ln.isEmpty()) continue;
                c.drawText(ln, tx, ty, paint);
            }

            float by = cy + ch - pad - 40 * dp;
            paint.setTypeface(medium);
            paint.setTextSize(11 * dp);
            paint.setLetterSpacing(0.18f);
            paint.setColor(MUTED);
            c.drawText("ANDROID PORT BY RIVERSTONE", tx, by + 25 * dp, paint);
            paint.setLetterSpacing(0f);

            float bw = 170 * dp, bh = 40 * dp;
            // The button is right-aligned inside the padding, on the same baseline band as the
            // footer text.
            rAccept.set(cx + cw - pad - bw, by, cx + cw - pad, by + bh);
            paint.setColor(pressed == ACCEPT ? RED_DARK : RED);
            c.drawRoundRect(rAccept, 4 * dp, 4 * dp, paint);
            paint.setTypeface(condensed);
            paint.setTextSize(16 * dp);
            paint.setLetterSpacing(0.1f);
            paint.setColor(INK);
            String label = accepted ? "CLOSE" : "I UNDERSTAND";
            c.drawText(label, rAccept.centerX() - paint.measureText(label) / 2, rAccept.centerY() + 6 * dp, paint);
            paint.setLetterSpacing(0f);
        }

        /**
         * Greedy word wrap with the current paint settings, so callers set typeface and size
         * first. A single word wider than the width still gets its own line rather than being
         * split.
         */
        void wrap(String s, float width, List<String> out) {
            String line = "";
            for (String word : s.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (paint.measureText(candidate) > width && !line.isEmpty()) {
                    out.add(line);
                    line = word;
                } else line = candidate;
            }
            if (!line.isEmpty()) out.add(line);
        }

        void closeDisclaimer() {
            // The marker is written only the first time; reopening from ABOUT and closing again
            // does not rewrite it.
            if (!accepted) {
                accepted = true;
                save("disclaimer_ok", "1\n");
            }
            disclaimer = false;
            invalidate();
        }

        /** The web: radial threads joined by sagging rings. */
        void drawWeb(Canvas c, int w, int h, float intro) {
            // The hub sits just off the top-left corner, and the spokes reach 62% of the screen
            // diagonal.
            float cx = -w * 0.04f, cy = -h * 0.06f;
            float reach = (float) Math.hypot(w, h) * 0.62f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * dp);
            paint.setColor(WEB);
            paint.setAlpha(110);
            int spokes = 9;
            // Nine spokes span -4° to 96°, fanning from just above horizontal to just past
            // straight down.
            double a0 = Math.toRadians(-4), a1 = Math.toRadians(96);
            float[] ca = new float[spokes], sa = new float[spokes];
            for (int i = 0; i < spokes; i++) {
                double a = a0 + (a1 - a0) * i / (spokes - 1);
                ca[i] = (float) Math.cos(a);
                sa[i] = (float) Math.sin(a);
                c.drawLine(cx, cy, cx + ca[i] * reach * intro, cy + sa[i] * reach * intro, paint);
            }
            int ring = 11;
            paint.setStrokeWidth(1f * dp);
            Path p = new Path();
            for (int r = 1; r <= ring; r++) {
                // Rings are spaced closer near the hub. Ring 1 sits at about 0.062 of reach and
                // ring 11 at the full reach.
                float rr = reach * r / ring * (0.65f + 0.35f * r / ring);
                // A ring is drawn only after the growing spokes have reached its radius, and the
                // loop stops at the first ring still too far out.
                if (rr > reach * intro) break;
                // Outer rings are fainter: alpha runs from 90 for ring 1 down to 40 for ring 11.
                paint.setAlpha(95 - r * 5);
                p.reset();
                for (int i = 0; i < spokes - 1; i++) {
                    float x0 = cx + ca[i] * rr, y0 = cy + sa[i] * rr;
                    float x1 = cx + ca[i + 1] * rr, y1 = cy + sa[i + 1] * rr;
                    // Pull the chord toward the hub so rings sag like tensioned thread.
                    float mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
                    // Moves each chord's control point 12% of the way toward the hub.
                    float kx = mx + (cx - mx) * 0.12f, ky = my + (cy - my) * 0.12f;
                    if (i == 0) p.moveTo(x0, y0);
                    p.quadTo(kx, ky, x1, y1);
                }
                c.drawPath(p, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }

        void drawCard(Canvas c, RectF r, int id, String label, String value, String hint,
                      int hintColor, String tag, float valueWidth) {
            // The pressed look beats focus, and focus beats the resting color.
            boolean f = focus == id, p = pressed == id;
            float cut = 16 * dp;
            Path path = new Path();
            path.moveTo(r.left, r.top);
            path.lineTo(r.right - cut, r.top);
            path.lineTo(r.right, r.top + cut);
            path.lineTo(r.right, r.bottom);
            path.lineTo(r.left, r.bottom);
            path.close();

            paint.setColor(p ? 0xE0233066 : f ? 0xD01A2552 : 0xB0111A3A);
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * dp);
            paint.setColor(f ? 0xFF4A64C8 : 0xFF243262);
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);

            // Left accent bar: red for the folder row, blue for the driver row.
            paint.setColor(id == FOLDER ? RED : BLUE);
            // A 4 dp bar on the left edge of the card.
            c.drawRect(r.left, r.top, r.left + 4 * dp, r.bottom, paint);

            float tx = r.left + 18 * dp;
            paint.setTypeface(medium);
            paint.setTextSize(10.5f * dp);
            paint.setLetterSpacing(0.25f);
            paint.setColor(MUTED);
            c.drawText(label, tx, r.top + 20 * dp, paint);
            if (!tag.isEmpty()) {
                float tw = paint.measureText(tag);
                paint.setColor(id == FOLDER ? RED : MUTED);
                // The folder tag sits against the clipped corner. The driver position text is
                // right-aligned to the end of the value area, just before the arrows.
                c.drawText(tag, id == FOLDER ? r.right - cut - tw - 4 * dp : tx + valueWidth - tw, r.top + 20 * dp, paint);
            }
            paint.setLetterSpacing(0f);

            paint.setTypeface(condensed);
            paint.setTextSize(19 * dp);
            paint.setColor(INK);
            // Folder paths are cut from the left so the end of the path stays visible, e.g.
            // "…/Games/X".
            c.drawText(ellipsize(value, valueWidth, id == FOLDER), tx, r.top + 44 * dp, paint);

            paint.setTypeface(plain);
            paint.setTextSize(12 * dp);
            paint.setColor(hintColor);
            if (id == FOLDER) {
                c.drawCircle(tx + 4 * dp, r.top + 59 * dp, 3.5f * dp, paint);
                c.drawText(ellipsize(hint, valueWidth - 14 * dp, false), tx + 14 * dp, r.top + 63 * dp, paint);
            } else {
                c.drawText(ellipsize(hint, valueWidth, false), tx, r.top + 63 * dp, paint);
            }
        }

        /**
         * Drops one character at a time until text plus ellipsis fits. left keeps the last n
         * characters, otherwise the first n. If nothing fits, a lone ellipsis is returned.
         */
        String ellipsize(String s, float width, boolean left) {
            if (s == null) return "";
            if (paint.measureText(s) <= width) return s;
            for (int n = s.length() - 1; n > 0; n--) {
                String t = left ? "\u2026" + s.substring(s.length() - n) : s.substring(0, n) + "\u2026";
                if (paint.measureText(t) <= width) return t;
            }
            return "\u2026";
        }

        void drawArrow(Canvas c, RectF r, int dir, boolean p) {
            paint.setColor(p ? WEB : 0xB0111A3A);
            c.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * dp);
            paint.setColor(focus == DRIVER ? 0xFF4A64C8 : 0xFF243262);
            c.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            paint.setStrokeWidth(2.4f * dp);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(INK);
            float s = r.width() * 0.16f;
            // Shifts the chevron opposite to its direction so it looks centered in the circle; dir
            // -1 points left.
            float ax = r.centerX() + dir * -s * 0.4f, ay = r.centerY();
            c.drawLine(ax - s * dir, ay - s * 1.3f, ax + s * dir, ay, paint);
            c.drawLine(ax + s * dir, ay, ax - s * dir, ay + s * 1.3f, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        }

        void drawPlay(Canvas c, RectF r, boolean f, boolean p, boolean enabled, float age) {
            float cut = 16 * dp;
            Path path = new Path();
            path.moveTo(r.left + cut, r.top);
            path.lineTo(r.right, r.top);
            path.lineTo(r.right - cut, r.bottom);
            path.lineTo(r.left, r.bottom);
            path.close();

            // When disabled, the button is gray and shows no press color.
            int top = enabled ? (p ? RED_DARK : RED) : 0xFF3A4060;
            int bot = enabled ? RED_DARK : 0xFF262B45;
            paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, top, bot, Shader.TileMode.CLAMP));
            c.drawPath(path, paint);
            paint.setShader(null);

            // A glint sweeps across every few seconds.
            if (enabled) {
                // The glint runs during the first 900 ms of each 3200 ms cycle, moving from 40 dp
                // left of the button to 40 dp past its right edge, clipped to the button shape.
                float sweep = (age % 3200) / 900f;
                if (sweep < 1f) {
                    c.save();
                    c.clipPath(path);
                    float gx = r.left - 40 * dp + sweep * (r.width() + 80 * dp);
                    paint.setShader(new LinearGradient(gx - 30 * dp, 0, gx + 30 * dp, 0,
                            new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    c.drawRect(r, paint);
                    paint.setShader(null);
                    c.restore();
                }
            }

            if (f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * dp);
                paint.setColor(INK);
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            }

            paint.setTypeface(condensedItalic);
            paint.setTextSize(26 * dp);
            paint.setLetterSpacing(0.12f);
            paint.setColor(enabled ? INK : MUTED);
            // Without access the label is ALLOW ACCESS; with access but no game it is FIND GAME in
            // smaller text. play() handles each case.
            String label = !storageOk ? "ALLOW ACCESS" : enabled ? "PLAY" : "FIND GAME";
            if (!enabled) paint.setTextSize(21 * dp);
            float lw = paint.measureText(label);
            Rect b = new Rect();
            paint.getTextBounds(label, 0, label.length(), b);
            // Uses the measured glyph height, so capitals sit centered vertically.
            c.drawText(label, r.centerX() - lw / 2, r.centerY() + b.height() / 2f, paint);
            paint.setLetterSpacing(0f);
        }

        /**
         * A 34 dp strip at offset oy, with a 2 dp colored line along its bottom.
         */
        void drawBanner(Canvas c, int w, String msg, int color, float oy) {
            paint.setTypeface(medium);
            paint.setTextSize(13 * dp);
            float bh = 34 * dp;
            paint.setColor(0xF0101830);
            c.drawRect(0, oy, w, oy + bh, paint);
            paint.setColor(color);
            c.drawRect(0, oy + bh - 2 * dp, w, oy + bh, paint);
            String text = ellipsize(msg, w - 48 * dp, false);
            c.drawText(text, 24 * dp, oy + bh / 2 + 5 * dp, paint);
        }

        int hit(float x, float y) {
            // The small targets get 6 dp of extra touch area on each side.
            float slop = 6 * dp;
            if (disclaimer) {
                return expand(rAccept, slop).contains(x, y) ? ACCEPT : -1;
            }
            if (rAbout.contains(x, y)) return ABOUT;
            // The arrows lie inside the driver card, so they are checked before it; otherwise a
            // tap on an arrow would cycle forward as a tap on the card.
            if (expand(rPrev, slop).contains(x, y)) return PREV;
            if (expand(rNext, slop).contains(x, y)) return NEXT;
            if (rFolder.contains(x, y)) return FOLDER;
            if (rDriver.contains(x, y)) return DRIVER;
            if (expand(rPlay, slop).contains(x, y)) return PLAY;
            // The notice strip is checked last and only while a notice is shown. Tapping it
            // dismisses the notice.
            if (notice != null && y < 34 * dp) return NOTICE;
            return -1;
        }

        RectF expand(RectF r, float m) {
            return new RectF(r.left - m, r.top - m, r.right + m, r.bottom + m);
        }

        void activate(int id) {
            switch (id) {
                case FOLDER:
                    if (!storageOk) askStorage(); else chooseFolder();
                    break;
                case PREV: cycleDriver(-1); break;
                case NEXT: cycleDriver(1); break;
                // Tapping the card body steps forward, like the right arrow.
                case DRIVER: cycleDriver(1); break;
                case PLAY: play(); break;
                case NOTICE: notice = null; break;
                // Reopens the overlay, which now shows CLOSE because accepted is true.
                case ABOUT: disclaimer = true; break;
                case ACCEPT: closeDisclaimer(); break;
            }
            invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    pressed = hit(ev.getX(), ev.getY());
                    // A touch also moves keyboard focus to the row touched. The arrows focus the
                    // driver row.
                    if (pressed >= 0 && pressed <= PLAY) focus = pressed;
                    if (pressed == PREV || pressed == NEXT) focus = DRIVER;
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    int id = hit(ev.getX(), ev.getY());
                    // Acts only when the finger lifts over the same target it went down on, so
                    // sliding off cancels the tap.
                    if (id == pressed && id >= 0) activate(id);
                    pressed = -1;
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    pressed = -1;
                    invalidate();
                    return true;
            }
            return true;
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent ev) {
            // While the overlay is up, every key is consumed. Back quits the app until the
            // disclaimer has been accepted once.
            if (disclaimer) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                    if (accepted) closeDisclaimer(); else finish();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                    closeDisclaimer();
                    return true;
                }
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Focus moves only between FOLDER, DRIVER and PLAY, clamped at both ends.
                    focus = Math.max(0, focus - 1);
                    invalidate();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    focus = Math.min(PLAY, focus + 1);
                    invalidate();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (focus == DRIVER) cycleDriver(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (focus == DRIVER) cycleDriver(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_START:
                    // Confirming also dismisses the notice. START always means Play, whatever has
                    // focus.
                    if (notice != null) notice = null;
                    activate(keyCode == KeyEvent.KEYCODE_BUTTON_START ? PLAY : focus);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_B:
                    finish();
                    return true;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    cycleDriver(1);
                    return true;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    cycleDriver(-1);
                    return true;
            }
            // Unhandled keys fall through to the default handling.
            return super.onKeyDown(keyCode, ev);
        }
    }
}
