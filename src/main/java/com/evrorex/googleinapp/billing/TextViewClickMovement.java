/*
 * Routes touches on a TextView to a GestureDetector in place of LinkMovementMethod's own handling.
 * onTouchEvent stores the widget and text of the current event and then feeds the event to the
 * detector. The detector's callbacks use linkAt to find the URLSpan under the finger and report it
 * to the listener. A single tap on a link reports the span's visible text and the type taken from
 * its URL scheme, and a tap off a link reports nothing. A long press reports the link's text, or
 * the whole text when no link is under the finger.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method that hands taps on a TextView's links to a listener instead of opening them:
 * a tap on a link reports the link's text and kind, a long press reports the text pressed.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    /**
     * NONE is returned for any URL whose scheme typeOf does not match.
     */
    public enum LinkType {
        PHONE, WEB_URL, EMAIL_ADDRESS, NONE
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType type);

        void onLongClick(String text);
    }

    private final OnTextViewClickMovementListener listener;
    private final GestureDetector gestureDetector;
    /**
     * These hold the widget and text of the latest touch event. The gesture callbacks read them
     * through linkAt and textOf, which rely on onTouchEvent having set them first.
     */
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(OnTextViewClickMovementListener listener, Context context) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true here makes the detector claim ACTION_DOWN, so the widget keeps
                // getting the gesture and the detector can go on to see the tap or the long press.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                URLSpan link = linkAt(event);
                if (link != null) {
                    TextViewClickMovement.this.listener.onLinkClicked(textOf(link), typeOf(link.getURL()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                URLSpan link = linkAt(event);
                TextViewClickMovement.this.listener.onLongClick(link != null ? textOf(link) : buffer.toString());
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        // The detector's result is returned directly, so LinkMovementMethod's own handling never
        // runs and links are never opened.
        return gestureDetector.onTouchEvent(event);
    }

    private URLSpan linkAt(MotionEvent event) {
        // This turns view coordinates into layout coordinates by removing the padding and adding
        // the scroll offset; a touch at x=40 with 16 px of left padding and no scroll gives 24.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        // The empty range offset..offset returns the spans that cover that character. Only the
        // first span is checked, and a ClickableSpan that is not a URLSpan counts as no link.
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 && spans[0] instanceof URLSpan ? (URLSpan) spans[0] : null;
    }

    private String textOf(URLSpan link) {
        // This returns the characters the span covers, which is what the user sees, not the URL
        // behind it.
        return buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString();
    }

    private static LinkType typeOf(String url) {
        // The prefixes are matched case-sensitively, so "MAILTO:x" gives NONE.
        if (url.startsWith("mailto:")) {
            return LinkType.EMAIL_ADDRESS;
        } else if (url.startsWith("tel:")) {
            return LinkType.PHONE;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            return LinkType.WEB_URL;
        }
        return LinkType.NONE;
    }
}
