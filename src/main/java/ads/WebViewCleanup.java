package ads;

import android.webkit.WebView;

import java.util.List;

/** Destroys the web views that the ads left behind */
public class WebViewCleanup implements Runnable {
    private final int kind;
    private final List<WebView> webViews;

    public WebViewCleanup(int kind, List<WebView> webViews) {
        this.kind = kind;
        this.webViews = webViews;
    }

    @Override
    public void run() {
        // Destroys every web view in list order; the list still holds them afterward.
        for (WebView webView : webViews) {
            webView.destroy();
        }
    }
}
