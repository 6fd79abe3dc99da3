// Stand-in for androidx.webkit.WebViewAssetLoader, which no registry here serves: only the members
// PrototypeActivity calls. It serves https://appassets.androidplatform.net/<path>/... from the app's assets.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    public static final String DEFAULT_DOMAIN = "appassets.androidplatform.net";

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream stream = context.getAssets().open(path);
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime == null) mime = path.endsWith(".html") ? "text/html" : "application/octet-stream";
                return new WebResourceResponse(mime, null, stream);
            } catch (IOException missing) {
                return new WebResourceResponse(null, null, null);
            }
        }
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        /**
         * This stub stores any path as given, whereas the library's Builder throws
         * IllegalArgumentException for a path that does not start and end with '/'.
         */
        public Builder addPathHandler(String path, PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (url == null || !"https".equals(url.getScheme()) || !DEFAULT_DOMAIN.equals(url.getHost())) {
            return null;
        }
        String path = url.getPath();
        if (path == null) return null;
        for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }
}
