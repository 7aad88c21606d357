/*
 * Shows a post from an HTML file under Robolectric. start builds SinglePostActivity with the post
 * as its Intent extra. idleUntil advances the main looper until a condition holds. imagesArrived
 * walks the view tree to check that every ImageView has a drawable. The show test reads the file
 * and optional fields from system properties, waits for images, prints each content child, then
 * draws the content's parent to a PNG. SinglePostActivityTest reuses start and idleUntil.
 */
package com.ixdelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.app.model.Post;
import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start. Robolectric is the host: this does the host's part and no more. Run as
 * mvn -q test -Dtest=ShowPost -Dpost=examples/post.html [-Dtitle=.. -Ddate=.. -Dimage=<url>]
 * It prints each view of the post's content and saves the whole page to target/post.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPost {

    /** Starts SinglePostActivity as Android would, with the post under "post". */
    static SinglePostActivity start(Post post) {
        // Android starts a manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinglePostActivity.class)
                .putExtra("post", post);
        // setup() takes the activity through create, start, resume and visible, so its layout
        // exists and findViewById works as soon as this returns.
        return Robolectric.buildActivity(SinglePostActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done, for 10 s at most: Picasso delivers in batches 200 ms apart. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop ends when done holds or 10 s of wall-clock time pass; on timeout it returns
        // without error, so callers learn of it only from their own checks.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // idleFor only moves the looper's clock, and the short real sleep gives Picasso's
            // background threads time to fetch and decode.
            Thread.sleep(20);
        }
    }

    /**
     * A view with no ImageView beneath it counts as arrived, and so does an empty group. For
     * example, a LinearLayout holding a TextView and an ImageView whose drawable is still null
     * gives false.
     */
    private static boolean imagesArrived(View view) {
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!imagesArrived(group.getChildAt(i))) return false;
            }
        }
        return true;
    }

    @Test
    public void show() throws Exception {
        // -Dpost is required: without it the file read fails before the activity starts.
        String html = new String(Files.readAllBytes(Paths.get(System.getProperty("post"))), StandardCharsets.UTF_8);
        // Missing properties default to the title "Untitled", an empty date and a null image URL.
        SinglePostActivity activity = start(new Post(System.getProperty("title", "Untitled"),
                System.getProperty("date", ""), System.getProperty("image"), html));
        LinearLayout content = activity.findViewById(R.id.post_content);
        ImageView featured = activity.findViewById(R.id.single_featured_image);
        // The featured image counts only when -Dimage is set; otherwise only the content images
        // are waited for.
        idleUntil(() -> imagesArrived(content) && (System.getProperty("image") == null || imagesArrived(featured)));

        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Each line is the child's class name, plus its text for TextViews, e.g. "ImageView"
            // or "TextView: Heading".
            System.out.println(child.getClass().getSimpleName()
                    + (child instanceof TextView ? ": " + ((TextView) child).getText() : ""));
        }

        // The content's parent is drawn rather than the content itself, and its laid-out size
        // sizes the bitmap, so a parent of width or height 0 makes createBitmap throw.
        View scrolled = ((ViewGroup) content.getParent());
        Bitmap bitmap = Bitmap.createBitmap(scrolled.getWidth(), scrolled.getHeight(), Bitmap.Config.ARGB_8888);
        scrolled.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist for the
        // stream to open.
        try (FileOutputStream out = new FileOutputStream("target/post.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/post.png");
    }
}
