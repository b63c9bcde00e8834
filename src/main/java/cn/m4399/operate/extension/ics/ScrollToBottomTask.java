/*
 * Posted by KeyboardLayoutListener; it asks the page, through the fragment's web view, to scroll
 * its editor to the bottom after a keyboard layout change.
 */
package cn.m4399.operate.extension.ics;

class ScrollToBottomTask implements Runnable {

    final KeyboardLayoutListener layoutListener;

    ScrollToBottomTask(KeyboardLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    @Override
    public void run() {
        // Scroll to bottom
        this.layoutListener.fragment.webView.evaluateJs(
                "javascript:window.editorScrollToBottom(0);"
        );
    }
}
