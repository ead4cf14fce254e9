/*
 * Moves a WebView's HTML5 video into a separate layout when the page asks for a custom view, and
 * moves it back when the view is hidden. onShowCustomView stores the given FrameLayout and
 * callback, hides nonVideoLayout and shows videoLayout with the frame added. When the focused
 * child is a VideoView, it also sets this class as that view's prepared, error and completion
 * listener. onHideCustomView reverses these steps and, for a WebActivity host, restores the
 * orientation and system UI flags given earlier through the setters. isVideoFullscreen is the flag
 * that both methods and onBackPressed test, and toggledCallBack hears a(true) or a(false) on each
 * switch.
 */
package com.prirara.lib.task.ui.webview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.prirara.lib.task.ui.WebActivity;

import m.g.wt;

public class TaskWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private TaskWebView webView;
    private ViewGroup videoLayout;
    /**
     * orientation and systemUiVisibility are only applied on hide; unless the setters are called
     * first, the default 0 is applied.
     */
    private int orientation;
    private int systemUiVisibility;
    private View loadingView;
    private boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)
    private RelativeLayout nonVideoLayout;
    private FrameLayout videoContainer;
    private WebChromeClient.CustomViewCallback videoViewCallBack;
    private Activity containerViewActivity;
    private wt toggledCallBack; // Subscriber to be notified of the fullscreen toggles

    public TaskWebChromeClient(Activity containerViewActivity, TaskWebView webView, View loadingView, ViewGroup videoLayout, RelativeLayout nonVideoLayout) {
        this.webView = webView;
        this.loadingView = loadingView;
        this.videoLayout = videoLayout;
        this.nonVideoLayout = nonVideoLayout;
        this.containerViewActivity = containerViewActivity;
    }


    /**
     * Registered only when the focused child is a VideoView: the end of playback leaves the custom
     * view.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    /**
     * Returning false leaves the error unhandled, so MediaPlayer goes on to call the completion
     * listener, which also hides the custom view.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Hides the loading view that getVideoLoadingProgressView made visible, once the video is
     * ready.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    //开始加载缓冲动画
    @Override
    public View getVideoLoadingProgressView() {
        // Without a loading view, the default WebChromeClient result is returned.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, and both overloads take the same path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            // Views that are not a FrameLayout skip all state changes and only reach the super
            // call.
            if (view instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) view;
                final View focusedChild = frameLayout.getFocusedChild();

                // A custom view is already shown: hide it instead of showing another one
                if (videoContainer != null) {
                    onHideCustomView();
                    return;
                }
                // Save video related variables
                isVideoFullscreen = true;
                this.videoContainer = frameLayout;
                this.videoViewCallBack = callback;

                // Hide the non-video view, add the video view, and show it

                videoLayout.setVisibility(View.VISIBLE);
                nonVideoLayout.setVisibility(View.INVISIBLE);
                videoLayout.addView(videoContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                boolean videoViewFocused = false;

                if (focusedChild instanceof VideoView) {
                    //如果是带有VideoView的video
                    videoViewFocused = true;
                    VideoView videoView = (VideoView) focusedChild;
                    videoView.setOnPreparedListener(this);
                    videoView.setOnErrorListener(this);
                    videoView.setOnCompletionListener(this);
                }

                // For a SurfaceView that is not a VideoView, and only with JavaScript enabled, the
                // getJs script is run through loadUrl so that the page itself watches for the end
                // of its video.
                if (webView != null && focusedChild instanceof SurfaceView
                        && !videoViewFocused && webView.getSettings().getJavaScriptEnabled()) {
                    webView.loadUrl(getJs());
                }


                if (toggledCallBack != null)
                    toggledCallBack.a(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Call the default implementation
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        try {
            if (isVideoFullscreen) {
                // Only a WebActivity host has its decor view, orientation and system UI flags
                // restored; other hosts go straight to swapping the two layouts back.
                if (containerViewActivity != null && containerViewActivity instanceof WebActivity) {
                    WebActivity activity = (WebActivity) containerViewActivity;
                    //恢复原来的显示状态
                    FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                    decor.removeView(videoContainer);
                    // 恢复原先的方向
                    activity.setRequestedOrientation(orientation);
                    //恢复全屏状态
                    activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                }
                // Hide the video view, remove it, and show the non-video view
                videoLayout.setVisibility(View.INVISIBLE);
                videoLayout.removeView(videoContainer);
                nonVideoLayout.setVisibility(View.VISIBLE);
                videoContainer = null;

                // The callback is told the view was hidden only when its class name contains
                // ".chromium."; other callbacks are dropped without that call.
                if (videoViewCallBack != null
                        && videoViewCallBack.getClass().getName().contains(".chromium.")) {
                    videoViewCallBack.onCustomViewHidden();
                }
                videoContainer = null;
                videoViewCallBack = null;
                isVideoFullscreen = false;

                if (toggledCallBack != null)
                    toggledCallBack.a(false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onHideCustomView();
    }

    /**
     * Leaves the custom (fullscreen) video view if one is shown.
     *
     * @return true if the fullscreen video was closed, false if the caller should handle the back key itself
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the JavaScript that makes the page notify the video bridge when its first HTML5 video ends.
     *
     * @return The JavaScript that must be executed
     */
    private String getJs() {
        // For the page's first video element, the script stores it and adds an 'ended' listener
        // that calls _VideoEnabledWebView.notifyVideoEnd(). Comparing with _ytrp_html5_video_last
        // keeps repeated injections from adding a second listener to the same element, and a page
        // without a video element is left unchanged.
        String js = "";
        js += "javascript:";
        js += "var _ytrp_html5_video_last;";
        js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
        js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
        {
            js += "_ytrp_html5_video_last = _ytrp_html5_video;";
            js += "function _ytrp_html5_video_ended() {";
            {
                js += "_VideoEnabledWebView.notifyVideoEnd();";
            }
            js += "}";
            js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
        }
        js += "}";
        return js;
    }

    /**
     * May stay null; both show and hide check it before calling a.
     */
    public void setToggledCallBack(wt toggledCallBack) {
        this.toggledCallBack = toggledCallBack;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSystemUiVisibility(int systemUiVisibility) {
        this.systemUiVisibility = systemUiVisibility;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }


}
