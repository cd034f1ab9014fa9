/*
 * Swaps between two containers as the WebView enters and leaves full screen: the custom view it
 * hands over is stored with its callback and placed in the full-screen container, then removed
 * again when the WebView asks to hide it.
 */
package com.w2.libraries.chrome.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows an HTML5 video full screen: the web view's custom view goes into the full-screen container
 * while the normal video frame is hidden, and back again when the custom view is hidden.
 */
public class VideoWebChromeClient extends WebChromeClient {
    private final FrameLayout mFullscreenContainer;
    private final FrameLayout mVideoView;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public VideoWebChromeClient(FrameLayout fullscreenContainer, FrameLayout videoView) {
        mFullscreenContainer = fullscreenContainer;
        mVideoView = videoView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mCustomView = view;
        mCustomViewCallback = callback;
        // MATCH_PARENT lets the video fill the whole container.
        mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullscreenContainer.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when no custom view is showing.
     */
    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        mFullscreenContainer.removeView(mCustomView);
        mFullscreenContainer.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        // The WebView is told only after the layout is restored, and both fields are cleared
        // afterwards, so a repeated hide hits the null check above.
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;
        mCustomViewCallback = null;
    }
}
