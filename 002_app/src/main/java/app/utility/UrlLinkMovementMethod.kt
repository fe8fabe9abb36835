/*
 * Replaces the standard link click behaviour of a TextView so that tapped URL links go to a
 * UrlHandler instead of opening an intent. On touch down over a clickable span it highlights the
 * span by selecting its text. On touch up it passes a URLSpan's url to the handler. Touches
 * elsewhere clear the selection, and all other events go to LinkMovementMethod.
 */
package app.utility

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class UrlLinkMovementMethod(private val urlHandler: UrlHandler) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_DOWN) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts the touch point from view coordinates into layout coordinates by removing
            // padding and adding scroll offsets, so the offset lookup finds the character under
            // the finger.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // Looks up every ClickableSpan covering the touched character. Only the first is acted
            // on.
            val urlSpans = buffer.getSpans(off, off, ClickableSpan::class.java)

            if (urlSpans.isNotEmpty()) {
                if (event.action == MotionEvent.ACTION_UP) {
                    val span = urlSpans[0]
                    // Non-URL clickable spans are still consumed on touch up, but their onClick is
                    // not called.
                    if (span is URLSpan) {
                        val url = span.url
                        urlHandler.onLinkedClicked(url)
                    }
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(urlSpans[0]), buffer.getSpanEnd(urlSpans[0]))
                }
                // Returning true consumes both down and up over a link, so the superclass never
                // fires the span itself.
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
