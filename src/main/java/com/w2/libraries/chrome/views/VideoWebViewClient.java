package com.w2.libraries.chrome.views;

import android.webkit.WebViewClient;

/**
 * Keeps the update video's pages inside the web view (a WebViewClient that overrides nothing
 * loads links itself); the update dialog subclasses it to catch load errors.
 */
public class VideoWebViewClient extends WebViewClient {
}
