package com.neusoft.neuchild.series.syhb;

import android.app.Activity;
import android.view.View;

import com.neusoft.neuchild.series.syhb.activity.BookDetailActivity;
import com.neusoft.neuchild.series.syhb.activity.MainActivity;
import com.neusoft.neuchild.series.syhb.customerview.BookImageButton;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

/** Reads the shelf as a user sees it: its book buttons and the state each one is in. */
public final class Shelf {
    private Shelf() {
    }

    /** The book buttons of a shelf page (0 to 4), in order. */
    public static List<BookImageButton> buttons(MainActivity shelf, int page) {
        // One list of buttons per shelf page; an unknown page throws.
        List<List<BookImageButton>> pages = ReflectionHelpers.getField(shelf, "mBtnsList");
        return pages.get(page);
    }

    /**
     * The state of a book button as MainActivity set it: the name of the click listener it gave
     * the button ("Unpublished", "Lock", "Unlock", "Downloading", "Waiting", "Pause",
     * "DownloadOver").
     */
    public static String state(Activity shelf, View content) {
        Object listenerInfo = ReflectionHelpers.getField(content, "mListenerInfo");
        // mListenerInfo stays null on a view that never had a listener.
        Object listener = listenerInfo == null ? null : ReflectionHelpers.getField(listenerInfo, "mOnClickListener");
        for (Field field : MainActivity.class.getDeclaredFields()) {
            if (field.getType() == View.OnClickListener.class && field.getName().startsWith("mClick")) {
                field.setAccessible(true);
                try {
                    if (field.get(shelf) == listener) {
                        // Cuts the prefix and the trailing "Listener": mClickPauseListener gives
                        // Pause.
                        return field.getName().substring("mClick".length(), field.getName().length() - "Listener".length());
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // A button with no listener, or with one not held in such a field.
        return "none";
    }

    /** Taps a book of the shelf's first page and returns the detail it opens. */
    public static BookDetailActivity openBook(Host host, MainActivity shelf, int index) throws Exception {
        // Always the first page; index is the button's place on it.
        buttons(shelf, 0).get(index).findViewById(R.id.fl_content).performClick();
        BookDetailActivity detail = host.follow(shelf);
        host.run(1000);
        return detail;
    }

    public static String state(MainActivity shelf, int page, int index) {
        return state(shelf, buttons(shelf, page).get(index).findViewById(R.id.fl_content));
    }
}
