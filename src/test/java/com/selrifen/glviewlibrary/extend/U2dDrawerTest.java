/*
 * Tests that U2d_Drawer renders a texture handed over before start and reports its end, and that a
 * ChatPublisher whose login arrives after endLive starts nothing and returns textures to Unity at
 * once.
 */
package com.selrifen.glviewlibrary.extend;

import static org.junit.Assert.*;

import com.lorralor.TWD.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class U2dDrawerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void textureHandedOverBeforeStartIsRenderedOnceStarted() {
        U2d_Drawer drawer = new U2d_Drawer(null, null, new U2d_Drawer.U2DDrawerListner() {
            public boolean willRender(int texid) { events.add("will " + texid); return true; }
            public void onRender(int texid) { }
            public void onEnd(boolean isOk) { events.add("end " + isOk); }
        });
        // The texture is added before start, yet willRender still receives it; stop then brings
        // onEnd(true), with no other event in between.
        drawer.addFrameTexture(5);
        drawer.start();
        Host.await("willRender", 5000, () -> events.contains("will 5"));
        drawer.stop();
        Host.await("onEnd", 5000, () -> events.contains("end true"));
        assertEquals(List.of("will 5", "end true"), events);
    }

    @Test
    public void chatLoginThatComesAfterTheEndStartsNothing() {
        ChatPublisher chat = new ChatPublisher();
        chat.SetFrameCallback("Obj", "Chat");
        chat.endLive();
        // The login callback is called by hand after endLive, so it must not start a renderer for
        // a live that has already ended.
        chat.mNetHandler.OnLogin(true);
        chat.AddCameraFrame(4);
        assertEquals("no renderer: the texture comes straight back", "Obj.Chat: 4",
                Host.unity().get(Host.unity().size() - 1));
    }
}
