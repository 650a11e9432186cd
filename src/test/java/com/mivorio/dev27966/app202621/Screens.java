package com.mivorio.dev27966.app202621;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the screens. */
final class Screens {

    /**
     * The media server that the live stream and remote playlist settings name, serving stats, a
     * stream and a playlist of two remote files.
     */
    static MediaServerStandIn mediaServer() throws IOException {
        String m3u = "#EXTM3U\n#EXTINF:2,Remote one\n/files/one.wav\n#EXTINF:2,Remote two\n/files/two.wav\n";
        return new MediaServerStandIn(8765)
                .setStats(12, 1, 40, 100, 30, 128, "Now, on air")
                .serve("/playlist.m3u", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8))
                .serve("/stream", "audio/mpeg", new byte[1024])
                .serve("/files/one.wav", "audio/wav", new byte[512])
                .serve("/files/two.wav", "audio/wav", new byte[512]);
    }

    /** A row of the list, after laying the list out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    /** Long-presses a row and chooses the context menu entry of the group. */
    static boolean chooseFromContextMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row((RecyclerView) screen.findViewById(R.id.recycler), position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return screen.onContextItemSelected(menu.getItem(i));
        return false;
    }

    /** Chooses an options menu entry. */
    static boolean chooseFromMenu(Activity screen, int id) {
        return screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** What the user answers on the system screen that lets apps change system settings. */
    static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A screen's field that its track-info callbacks share. */
    static Object field(Object screen, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Presses OK on the track info dialog. Robolectric prepares a managed dialog only when it
     * creates it, where the platform prepares it at every show, so the dialog is dropped too.
     */
    static void closeLatestDialog(Activity screen) {
        latestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.removeDialog(2);
    }

    /** The view of the dialog shown last. */
    static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }
}
