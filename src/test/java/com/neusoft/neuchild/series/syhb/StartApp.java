/*
 * Runs the app once under Robolectric with native graphics and reports what the shelf shows. Host
 * launches the splash activity, the test follows it to the shelf, and print walks the shelf's view
 * tree to standard output. The decor view is then drawn into a bitmap and written to
 * target/shelf.png. print lists each shown view that has an id or text, with one extra indent per
 * level; book buttons print their title and Shelf.state instead of their children.
 */
package com.neusoft.neuchild.series.syhb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.activity.StartPageActivity;
import com.neusoft.neuchild.series.syhb.customerview.BookImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=StartApp`. The store replacement starts with the application
 * (TestMainApplication), the launcher activity opens, the splash hands over to the shelf, and
 * what the shelf shows is printed and saved as target/shelf.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Host takes the shared store server and the running application.
        Host host = new Host();
        System.out.println("store replacement on " + host.store.url());
        Activity splash = host.launch(StartPageActivity.class, new Intent(Intent.ACTION_MAIN));
        // 2500 ms let the splash hand over; the 3000 ms after that let the shelf load from the
        // store.
        host.run(2500);
        Activity shelf = host.follow(splash);
        host.run(3000);
        System.out.println("splash finished: " + splash.isFinishing() + "; now showing "
                + shelf.getClass().getSimpleName() + ":");
        print(shelf, shelf.getWindow().getDecorView(), "  ");

        View root = shelf.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view, and NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        FileOutputStream out = new FileOutputStream("target/shelf.png");
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved as target/shelf.png");
    }

    /** Each shown view with an id or text; a book button as its title and state. */
    static void print(Activity activity, View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Adds " disabled" and/or " selected" after the view's line.
        String state = (view.isEnabled() ? "" : " disabled") + (view.isSelected() ? " selected" : "");
        // A book button is printed as one line and its children are not visited.
        if (view instanceof BookImageButton) {
            View content = view.findViewById(R.id.fl_content);
            TextView title = (TextView) view.findViewById(R.id.series_title);
            System.out.println(indent + "book \"" + title.getText() + "\" " + Shelf.state(activity, content) + state);
            return;
        }
        // getId returns -1 for views without an id, and only positive ids are turned into resource
        // entry names.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed but are still walked, so their
        // children appear one indent deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
