package cn.m4399.operate.component;

/**
 * Full-screen page whose back key steps back through the page history and, on the entry page,
 * closes the page to go back to the game.
 */
public abstract class HtmlFullScreenBackGameFragment extends HtmlFullScreenFragment {

    @Override
    public boolean interceptBack() {
        // On the entry page tryGoBack returns false, so the page closes instead.
        if (!webView.tryGoBack(entryUrl)) {
            finishActivity();
        }
        // Always true, so the host never handles back itself.
        return true;
    }
}
