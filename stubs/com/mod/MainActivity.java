// Stand-in for the game runner, the emulation host that runs the user's Game.exe with the chosen
// driver. It is not rebuilt here: this activity only shows what the launcher handed it.
package com.mod;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The launcher writes its files here, with the same fallback.
        File files = getExternalFilesDir(null);
        if (files == null) files = getFilesDir();
        TextView text = new TextView(this);
        text.setText("Game runner stand-in\nGame folder: " + read(new File(files, "game_folder.txt"))
                + "\n" + read(new File(files, "driver.txt")));
        setContentView(text);
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }
}
