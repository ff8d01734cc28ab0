/*
 * loads a message body in run and inserts it into the viewer's html document in runSwingUpdate,
 * with the body field carrying the result between the two calls, so run has to finish first. run
 * loads the history source if needed, converts plain text to html and cuts the text down to the
 * body part. The swing step adds blocks for follow-ups that are not yet shown, appends everything
 * to the target element and then hides the overlay.
 */
package app.messenger.ui;

import com.uvc.ui.BackgroundTask;
import com.uvc.ui.HtmlUtils;
import com.uvc.gui.html.HtmlTagFinder;
import com.uvc.utils.UVCLogger;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * a task that asynchronously loads messages body and builds the html body
 */

class MessageBodyLoader implements BackgroundTask {
    String body;
    final HistoryLoader source;
    final Element element;
    final MessengerPanel view;


    MessageBodyLoader(MessengerPanel view, HistoryLoader source, Element e) {
        this.view = view;
        this.source = source;
        this.element = e;
        this.body = null;
    }

    public void run() {
        //load message and follow-ups into a single stream and build an html body around it

        if (source.subMessages == null) {
            // a null subMessages array means the history source has not run yet, so it is run here
            // on the loader's thread.
            source.run();
        }

        view.model.loadMessage(source.message, view.displayMode, false);

        boolean isHTML = source.message.getMimeString() != null && source.message.getMimeString().startsWith("text/html");
        // text is converted when the mime type is not html, or when the display mode is non-zero
        // and hasPlainTextMarker(1) holds.
        if (!isHTML || (view.displayMode != 0 && source.message.hasPlainTextMarker(1))) {
            body = HtmlUtils.textToHtml(source.message.getMessageString(view.displayMode), false);
        } else {
            body = source.message.getMessageString(view.displayMode);
        }

        // when a body tag is found, the string is cut to start at it and to end at the closing
        // tag, or to run to the end if none follows; otherwise the string is kept whole.
        int start = HtmlTagFinder.findTag(body, 0, false, true, new HTML.Tag[]{HTML.Tag.BODY});
        if (start != -1) {
            int end = HtmlTagFinder.findTag(body, start, true, false, new HTML.Tag[]{HTML.Tag.BODY});
            if (end != -1) {
                body = body.substring(start, end);
            } else {
                body = body.substring(start);
            }
        }
    }

    public void runSwingUpdate() {
        //insert the body into the html doc on the edt thread
        try {
            HTMLDocument doc = (HTMLDocument) view.editor.getDocument();
            // if the editor's document was replaced while loading, nothing is inserted, but the
            // overlay is still hidden below.
            if (doc == element.getDocument()) {
                if (source.subMessages != null && source.subMessages.length > 0) {
                    body = "<p style=\"margin-top: 0\">\r\n</p>\r\n" + body;

                    // walks the array backwards and prepends each block, so the blocks end up in
                    // array order ahead of the body.
                    for (int i = source.subMessages.length - 1; i >= 0; i--) {
                        boolean contains = source.containsMessage(source.subMessages[i]);
                        if (!contains) {
                            body = source.buildHtmlBlock(i) + body;
                        }
                    }
                }
                body = "<p style=\"margin-top: 0\">\r\n</p>\r\n" + body;
                doc.insertBeforeEnd(element, body);
                if (!view.editor.getScrollSupport().isScrolled()) {
                    view.editor.getScrollSupport().scrollTo(0);
                }
            }
        } catch (Throwable e) {
            UVCLogger.log( e, null, true);
        }
        view.setOverlayVisible(false);
    }
}
