/*
 * Checks how SinglePostActivity turns a post's HTML into views. Before each test, a local
 * HttpServer on a free port serves one 300×100 PNG for every path, imageUrl points at it, and
 * After stops the server. Tests open the activity through ShowPost.start, collect the children of
 * post_content with content, read their text with texts, and wait for Picasso with arrived, which
 * builds on ShowPost.idleUntil.
 */
package com.ixdelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixdelin.app.model.Post;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap encoding and decoding real, so the PNG bytes and the decoded sizes
 * the tests compare are genuine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinglePostActivityTest {
    /**
     * These are the bytes the server sends, and one test also embeds them as a data URI, so both
     * sources decode to the same 300×100 image.
     */
    private byte[] png;
    private HttpServer server;
    private String imageUrl;

    @Before
    public void serveImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same PNG with status 200, so the name image.png in imageUrl is never
        // checked.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private SinglePostActivity open(String html) {
        // With no featured image and a fixed date, only the content varies between these tests.
        return ShowPost.start(new Post("Title", "2 days ago", null, html));
    }

    private static List<View> content(SinglePostActivity activity) {
        LinearLayout content = activity.findViewById(R.id.post_content);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            views.add(content.getChildAt(i));
        }
        return views;
    }

    private static List<String> texts(List<View> views) {
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // The cast throws if any view is not a TextView, so this is used only where every
            // child is expected to be text.
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * The cast relies on the loaded drawable being a BitmapDrawable.
     */
    private static Bitmap arrived(ImageView view) throws InterruptedException {
        ShowPost.idleUntil(() -> view.getDrawable() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void openingShowsTitleDateFeaturedImageAndContent() throws Exception {
        SinglePostActivity activity = ShowPost.start(new Post("Hello", "2 days ago", imageUrl, "<p>Body</p>"));
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("2 days ago", ((TextView) activity.findViewById(R.id.date_published)).getText().toString());
        assertEquals(List.of("Body"), texts(content(activity)));
        Bitmap featured = arrived(activity.findViewById(R.id.single_featured_image));
        // The server sends 300×100, so 600×400 shows that the featured image is resized before
        // display, unlike the content image below, which keeps its width of 300.
        assertEquals(600, featured.getWidth());
        assertEquals(400, featured.getHeight());
    }

    @Test
    public void textBlocksBecomeTextViewsEachOnce() {
        List<View> views = content(open("<h2>Heading</h2>"
                + "<p>Read <a href=\"https://a.test/x\">this</a>&nbsp;</p>"
                + "<p>&nbsp;</p>"
                + "<blockquote><p>Quoted</p></blockquote>"
                + "<blockquote><p>One</p><p>Two</p></blockquote>"
                + "<div><p>Inside a div</p></div>"
                + "<div><div>Nested</div><ul><li>Listed</li></ul></div>"
                + "<ul><li>Item</li></ul>"));
        // The blank paragraph gives no view, and the trailing &nbsp; after the link is dropped. A
        // blockquote's paragraphs join into one view, nested containers yield their inner blocks
        // each once, and list items get a bullet, a no-break space and a space.
        assertEquals(List.of("Heading", "Read this", "Quoted", "One Two", "Inside a div", "Nested",
                "\u2022\u00a0 Listed", "\u2022\u00a0 Item"), texts(views));

        Spanned paragraph = (Spanned) ((TextView) views.get(1)).getText();
        URLSpan[] links = paragraph.getSpans(0, paragraph.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://a.test/x", links[0].getURL());
        // The paint starts underlined, so false afterwards proves the link span turns underlining
        // off.
        TextPaint paint = new TextPaint();
        paint.setUnderlineText(true);
        links[0].updateDrawState(paint);
        assertFalse(paint.isUnderlineText());
    }

    @Test
    public void remoteAndInlineImagesArriveInImageViews() throws Exception {
        // NO_WRAP keeps the base64 on one line, so the data URI contains no line breaks.
        String inline = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        List<View> views = content(open("<img src=\"" + imageUrl + "\"><img src=\"/local/image.png\">"
                + "<img src=\"" + inline + "\">"));
        // All three images yield a view, the relative path included.
        assertEquals(3, views.size());
        Bitmap remote = arrived((ImageView) views.get(0));
        assertEquals(300, remote.getWidth());
        // The inline image is read without waiting, so the data URI must already be decoded when
        // the activity opens.
        Bitmap decoded = ((BitmapDrawable) ((ImageView) views.get(2)).getDrawable()).getBitmap();
        assertEquals(300, decoded.getWidth());
        assertEquals(100, decoded.getHeight());
    }

    @Test
    public void tableCellsBecomeRowsOfTextViews() {
        List<View> views = content(open("<table><tr><th>Name</th><th>Value</th></tr>"
                + "<tr><td><b>alpha</b></td><td><a href=\"https://a.test/1\">1</a></td></tr></table>"));
        // The table sits inside a HorizontalScrollView, and each cell is a group whose first child
        // is the TextView.
        TableLayout table = (TableLayout) ((HorizontalScrollView) views.get(0)).getChildAt(0);
        assertEquals(2, table.getChildCount());
        List<String> cells = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                cells.add(((TextView) ((ViewGroup) row.getChildAt(c)).getChildAt(0)).getText().toString());
            }
        }
        assertEquals(List.of("Name", "Value", "alpha", "1"), cells);
        TextView linked = (TextView) ((ViewGroup) ((TableRow) table.getChildAt(1)).getChildAt(1)).getChildAt(0);
        // The link inside a cell keeps its URLSpan, as links in paragraphs do.
        assertEquals(1, ((Spanned) linked.getText()).getSpans(0, 1, URLSpan.class).length);
    }

    @Test
    public void iframesLoadTheirSourceInJavaScriptWebViews() {
        List<View> views = content(open("<iframe src=\"https://player.vimeo.com/video/42\"></iframe>"
                + "<iframe src=\"//www.youtube.com/embed/abc123\"></iframe>"));
        // The WebViews sit at 1 and 4, so each iframe adds other views around its WebView, and
        // these indexes depend on that layout.
        WebView withScheme = (WebView) views.get(1);
        WebView protocolRelative = (WebView) views.get(4);
        assertTrue(withScheme.getSettings().getJavaScriptEnabled());
        assertEquals("https://player.vimeo.com/video/42", shadowOf(withScheme).getLastLoadedUrl());
        // A protocol-relative source is loaded with "https:" in front.
        assertEquals("https://www.youtube.com/embed/abc123", shadowOf(protocolRelative).getLastLoadedUrl());
    }

    @Test
    public void videoGetsCleanedSourceAndPlaysOnClick() {
        SinglePostActivity activity = open("<video><source src=\"https://media.test/my clip.mp4?t=5\"></video>");
        VideoView video = activity.findViewById(R.id.video_holder);
        View play = activity.findViewById(R.id.play_video);
        // The space becomes %20 and the query "?t=5" is dropped, both taken from the source child
        // of the video element.
        assertEquals("https://media.test/my%20clip.mp4", shadowOf(video).getVideoURIString());
        assertFalse(video.isPlaying());
        play.performClick();
        // The play button is hidden as INVISIBLE, not GONE, so it still takes up its space.
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertTrue(video.isPlaying());

        // A src on the video element itself is used unchanged.
        video = open("<video src=\"https://media.test/own.mp4\"></video>").findViewById(R.id.video_holder);
        assertEquals("https://media.test/own.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void failedRenderingKeepsEarlierViewsAndEndsWithErrorLine() {
        List<View> views = content(open("<p>Before</p><img src=\"data:image/png;base64,A\"><p>After</p>"));
        // The data URI cannot be decoded, so rendering stops at the image: the paragraph before it
        // stays, the image and "After" are dropped, and an error line is appended.
        assertEquals(List.of("Before", "Oopps..something went wrong."), texts(views));
    }

    @Test
    public void backButtonAndSystemBackCloseAndDestroyWebViews() {
        SinglePostActivity activity = open("<iframe src=\"https://a.test/0\"></iframe>");
        // The on-screen back button must both destroy the WebView and finish the activity.
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(shadowOf((WebView) content(activity).get(1)).wasDestroyCalled());
        assertTrue(activity.isFinishing());

        activity = open("<iframe src=\"https://a.test/1\"></iframe><iframe src=\"https://a.test/2\"></iframe>");
        List<View> views = content(activity);
        // Both down and up are sent because Android acts on back only when the key is released
        // after a tracked press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf((WebView) views.get(1)).wasDestroyCalled());
        // Every WebView is destroyed, not only the first one.
        assertTrue(shadowOf((WebView) views.get(4)).wasDestroyCalled());
        assertTrue(activity.isFinishing());
    }
}
