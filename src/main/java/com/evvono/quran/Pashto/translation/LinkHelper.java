/*
 * Replaces the default link handling of a TextView. A single shared instance finds the URLSpan
 * under a finished touch and opens it with an ACTION_VIEW intent, and shows a toast when no app
 * can handle the link.
 */
package com.evvono.quran.Pashto.translation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Movement method that opens the links of a TextView and shows a message when no app can open
 * one.
 */
public final class LinkHelper extends LinkMovementMethod {

    /**
     * One instance serves every TextView, so the failedMessage from the latest
     * createMovementMethod call applies to all of them.
     */
    private static LinkHelper instance;
    private String failedMessage;

    /** Creates the shared movement method once. */
    public static void prepare() {
        if (instance == null) {
            instance = new LinkHelper();
        }
    }

    /** The shared movement method, showing failedMessage when a link cannot be opened. */
    public static MovementMethod createMovementMethod(String failedMessage) {
        prepare();
        instance.failedMessage = failedMessage;
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        // Only the finger lifting opens a link; other events, or a view not laid out yet, get the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            // Turns view coordinates into text-layout coordinates by removing the padding and
            // adding the scroll offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // Spans covering the touched character; when several overlap, the first one is opened.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                try {
                    widget.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(widget.getContext(), failedMessage, Toast.LENGTH_SHORT).show();
                }
                // The touch is consumed even when opening failed, so the default handling never
                // sees it.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
