package com.raltarix.mp4cutter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;

import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting for the app's background work, taps, media rows. */
public class TestScreens {

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Condition not reached");
    }

    /** Taps the grid's item at position and picks the quick action with that title. */
    public static void chooseAction(GridView grid, int position, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(position), position, position);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles that the last quick action offered, in order. */
    public static String actionTitles() {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        String[] titles = new String[menu.size()];
        for (int i = 0; i < menu.size(); i++) {
            titles[i] = menu.getItem(i).getTitle().toString();
        }
        return Arrays.toString(titles);
    }

    /** Media store rows of _id and _data, in the _ID order a query returns them. */
    public static RoboCursor rows(Object[][] idAndPath) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_id", "_data", "duration", "_size", "album"));
        Object[][] results = new Object[idAndPath.length][];
        for (int i = 0; i < idAndPath.length; i++) {
            results[i] = new Object[]{idAndPath[i][0], idAndPath[i][1], 65000L, 2048L, "Album"};
        }
        cursor.setResults(results);
        return cursor;
    }

    /** Copies a test media file into folder. */
    public static File copyMedia(String name, File folder) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (InputStream in = TestScreens.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
