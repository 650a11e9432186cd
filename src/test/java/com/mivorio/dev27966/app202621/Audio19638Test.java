package com.mivorio.dev27966.app202621;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19638Test {

    private MediaServerStandIn server;
    private AppHost host;
    private ActivityController<Audio19638> controller;
    private Audio19638 screen;

    @Before
    public void setUp() throws Exception {
        Sounds.playable(2000);
        server = Screens.mediaServer();
        host = new AppHost();
        controller = host.launch("Audio19638");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void opensWithItsTitleAndExpandedPlaylist() {
        assertEquals(screen.getString(R.string.Audio19638_activity_title), screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Tone A", Screens.rowTitle(list, 0));
        assertEquals("Remote one", Screens.rowTitle(list, 3));
    }
}
