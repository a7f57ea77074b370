/*
 * Runnable that picks an Exporter subclass from the numeric type, registers it in the given
 * RenderRegistry and renders the text synchronously on whichever thread runs it.
 */
package export;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Creates the exporter for the requested type, registers it and renders the text.
 */
public final class RenderTask implements Runnable {

    public final RenderRegistry registry;
    public final WebView webView;
    public final String fileName;
    public final FileSavedListener listener;
    public final int type;
    public final String text;

    public RenderTask(RenderRegistry registry, int type, WebView webView, String text, String fileName, FileSavedListener listener) {
        this.registry = registry;
        this.type = type;
        this.webView = webView;
        this.text = text;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public void run() {
        Exporter renderer;
        // Types 6 to 14 build template renderers that take the WebView and a second argument of 0
        // or 1. Types 1 to 3 build other exporters, and any other value, 0 included, falls back to
        // MarkdownExporter.
        if (type == 6) renderer = new TemplateRenderer(webView, 0);
        else if (type == 7) renderer = new DocumentTemplate(webView, 0);
        else if (type == 8) renderer = new TemplateRenderer(webView, 1);
        else if (type == 9) renderer = new DocumentTemplate(webView, 1);
        else if (type == 10) renderer = new ShareCardTemplate(webView, 0);
        else if (type == 11) {
            HtmlTemplate8 template = new HtmlTemplate8(webView, 1);
            renderer = template;
            // For types 11 and 13, mainOpen is cleared before render runs.
            template.mainOpen = false;
        }
        else if (type == 12) renderer = new ShareCardTemplate(webView, 1);
        else if (type == 13) {
            HtmlTemplate6 template = new HtmlTemplate6(webView, 1);
            renderer = template;
            template.mainOpen = false;
        }
        else if (type == 14) renderer = new HtmlRenderer2(webView, 0);
        else if (type == 2) renderer = new DocxWriter();
        else if (type == 1) renderer = new WebPdfPrinter(webView);
        else if (type == 3) renderer = new MarkdownExporter2();
        else renderer = new MarkdownExporter();

        // owner is set and the exporter is added to pending before render, so render can remove it
        // from the same set when it finishes; until then, pending holds it strongly.
        renderer.owner = new WeakReference<>(registry);
        registry.pending.add(renderer);
        renderer.render(text, fileName, listener);
    }

}
