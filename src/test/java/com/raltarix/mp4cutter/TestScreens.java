package com.raltarix.mp4cutter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.widget.GridView;

import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

    /**
     * The device's media store for the screens: rows of _id and _data for the videos and for the
     * audio, in the _ID order a query returns them; deletes are recorded. Each row's content is
     * the file content, and can't be opened while content is null.
     */
    public static class MediaStoreRows extends ContentProvider {
        public static Object[][] videos = {};
        public static Object[][] audio = {};
        public static final List<Uri> deleted = new ArrayList<>();
        public static File content;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (content == null) {
                return super.openFile(uri, mode);
            }
            return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "duration", "_size", "album"});
            for (Object[] row : uri.getPath().contains("video") ? videos : audio) {
                cursor.addRow(new Object[]{row[0], row[1], 65000L, 2048L, "Album"});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
