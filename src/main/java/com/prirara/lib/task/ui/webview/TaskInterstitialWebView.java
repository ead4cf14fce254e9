/*
 * Shows a task's HTML template in a WebView inside a dialog built from the layout
 * magic_task_round_corner_web, which is not cancelled by touches outside it. In onCreate,
 * choiceTemplateName maps mInterstitialStyle to a template name, and yg.d turns that name into the
 * URL given to loadUrl. initWebViewContainerSize uses the same style string to size the container
 * and pick the close icon. Attaching and detaching the window call wp.c(true) and wp.c(false) and
 * report onShow and onClose to mViewListener. Clicks on the close image are handed to mListener
 * together with this dialog and mTask.
 */
package com.prirara.lib.task.ui.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prirara.lib.R;
import com.prirara.lib.task.TaskViewListener;
import com.prirara.lib.task.jsmodule.OfferModule;

import m.g.wg;
import m.g.wh;
import m.g.wp;
import m.g.wr;
import m.g.xb;
import m.g.xh;
import m.g.xl;
import m.g.yg;
import m.g.yv;
import m.g.yw;

public class TaskInterstitialWebView extends Dialog implements View.OnClickListener {

    private final String TAG = "TaskInterstitialWebView";

    private WebView webView;
    private Activity mContext;
    private FrameLayout container;
    private wh mTask;
    private wr mListener;
    private TaskViewListener mViewListener;
    private String mInterstitialStyle;

    /**
     * Only this constructor sets mContext, mTask, mListener, mViewListener and mInterstitialStyle,
     * and initViewComponent needs the first two of them.
     */
    public TaskInterstitialWebView(@NonNull Activity context, int themeResId, wh task,
                                   wr listener, TaskViewListener viewListener, String interstitialStyle) {
        super(context, themeResId);
        mTask = task;
        mContext = context;
        mListener = listener;
        mViewListener = viewListener;
        mInterstitialStyle = interstitialStyle;
    }

    /**
     * Leaves mContext and mTask null, so onCreate inflates the layout but initViewComponent wires
     * no close listener and loads no page.
     */
    public TaskInterstitialWebView(@NonNull Context context) {
        super(context);
    }


    public TaskInterstitialWebView(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public TaskInterstitialWebView(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magic_task_round_corner_web);
        setCanceledOnTouchOutside(false);
        // A WebView kept from an earlier onCreate is destroyed before the field is reset and bound
        // again from the newly inflated layout.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
        }
        webView = null;
        initViewComponent();
    }

    private void initViewComponent() {
        try {
            // Both mContext and mTask must be set; otherwise nothing below runs and the close
            // image stays without a listener.
            if (mContext != null && mTask != null) {
                ImageView closeImg = findViewById(R.id.magic_task_showlocation_close);
                closeImg.setOnClickListener(this);

                // choiceTemplateName returns null for an empty or unrecognised style, and that
                // null is still passed to yg.d.
                String urlPath = choiceTemplateName();
                urlPath = yg.d(urlPath);
                webView = findViewById(R.id.magic_task_show_location_web);
                container = findViewById(R.id.magic_task_showlocation_container);
                // The container is sized, and the close icon chosen, before xl.a().a sets up the
                // WebView and before loadUrl, so the page starts loading in a box that already has
                // its size.
                initWebViewContainerSize(container,closeImg);

                xl.a().a(mContext, webView, closeImg, null);
                // Color 0 is fully transparent ARGB, so whatever lies behind the WebView shows
                // through where the page itself is transparent.
                webView.setBackgroundColor(0);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent pMotionEvent) {
                        // Returning true consumes the event, so move events (and a null event)
                        // never reach the WebView and the page cannot be scrolled, while down and
                        // up events still pass through and taps work.
                        return pMotionEvent == null || pMotionEvent.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
                webView.loadUrl(urlPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The two rule styles share "interstitial" and the two desc styles share "interstitialDesc";
     * for example "dialogRule" gives "interstitial" and "interstitialText" gives "squareAds". An
     * empty or unmatched style returns null.
     */
    private String choiceTemplateName() {
        String templateName = null;
        try {
            if (!TextUtils.isEmpty(mInterstitialStyle)) {
                switch (mInterstitialStyle) {
                    case "interstitialVerRule":
                        templateName = "interstitial";
                        break;
                    case "interstitialDesc":
                        templateName = "interstitialDesc";
                        break;
                    case "interstitialText":
                        templateName = "squareAds";
                        break;
                    case "interstitialPhotos":
                        templateName = "interstitialHasResource";
                        break;
                    case "dialogRule":
                        templateName = "interstitial";
                        break;
                    case "dialogDesc":
                        templateName = "interstitialDesc";
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateName;
    }

    /**
     * Handles the same six style strings as choiceTemplateName: the rule styles use
     * initRuleDialogSize, the desc styles use initDescDialogSize, and the text and photo styles
     * use initIntersPhotoOrTextSize. With an empty or unmatched style, the container's layout
     * params and the close icon stay as the layout set them.
     */
    private void initWebViewContainerSize(FrameLayout container,ImageView urlCloseImg) {
        if (!TextUtils.isEmpty(mInterstitialStyle)) {
            switch (mInterstitialStyle) {
                case "interstitialVerRule":
                    yv.b(TAG + " showTaskInterstitial INTERSTITIAL_RULE, taskId:" + mTask.getId() + " interStyle:" + mInterstitialStyle);
                    initRuleDialogSize(container);
                    // The icon depends on yg.d(getContext()), the same check initRuleDialogSize
                    // uses to choose between its taller-than-wide and wider-than-tall box.
                    if (yg.d(getContext())) {
                        urlCloseImg.setImageResource(R.mipmap.magic_task_white_close);
                    }else{
                        urlCloseImg.setImageResource(R.mipmap.magic_task_blackclose);
                    }
                    break;
                case "interstitialDesc":
                    yv.b(TAG + " showTaskInterstitial INTERSTITIAL_DESC, taskId:" + mTask.getId() + " interStyle:" + mInterstitialStyle);
                    initDescDialogSize(container);
                    urlCloseImg.setImageResource(R.mipmap.magic_task_blackclose);
                    break;
                case "dialogRule":
                    yv.b(TAG + " showTaskInterstitial DIALOG_RULE, taskId:" + mTask.getId() + " interStyle:" + mInterstitialStyle);
                    initRuleDialogSize(container);
                    if (yg.d(getContext())) {
                        urlCloseImg.setImageResource(R.mipmap.magic_task_white_close);
                    }else{
                        urlCloseImg.setImageResource(R.mipmap.magic_task_blackclose);
                    }
                    break;
                case "dialogDesc":
                    yv.b(TAG + " showTaskInterstitial DIALOG_DESC, taskId:" + mTask.getId() + " interStyle:" + mInterstitialStyle);
                    initDescDialogSize(container);
                    urlCloseImg.setImageResource(R.mipmap.magic_task_blackclose);
                    break;
                case "interstitialText":
                    yv.b(TAG + " showTaskInterstitial photos text, taskId:" + mTask.getId() + " interStyle:" + mInterstitialStyle);
                    initIntersPhotoOrTextSize(container);
                    urlCloseImg.setImageResource(R.mipmap.magic_task_close);
                    break;
                case "interstitialPhotos":
                    yv.b(TAG + " showTaskInterstitial photos, taskId:" + mTask.getId() + " interStyle:" + mInterstitialStyle);
                    initIntersPhotoOrTextSize(container);
                    urlCloseImg.setImageResource(R.mipmap.magic_task_close);
                    break;
            }
        }
    }

    /**
     * When yg.d(mContext) is true the box is 254 wide and 452 tall; otherwise the two values are
     * swapped. Each value is passed through yw.a with mContext before use.
     */
    private void initRuleDialogSize(FrameLayout container) {
        int dialogWidth = 0;
        int dialogHeight = 0;
        if (yg.d(mContext)) {
            dialogWidth = yw.a(mContext, 254);
            dialogHeight = yw.a(mContext, 452);
        } else {
            dialogWidth = yw.a(mContext, 452);
            dialogHeight = yw.a(mContext, 254);
        }
        initContainerSize(container, dialogWidth, dialogHeight);
    }

    /**
     * A fixed 320 by 250 box, each value passed through yw.a, whatever yg.d reports.
     */
    private void initDescDialogSize(FrameLayout container) {
        int dialogWidth = yw.a(mContext, 320);
        int dialogHeight = yw.a(mContext, 250);
        initContainerSize(container, dialogWidth, dialogHeight);
    }

    /**
     * The -1 defaults equal LayoutParams.MATCH_PARENT, so when OfferModule.isPad is false the
     * container fills its parent. On a pad it is 480 by 854, or 854 by 480 when yg.d is false.
     */
    private void initIntersPhotoOrTextSize(FrameLayout container) {
        int dialogWidth = -1;
        int dialogHeight = -1;
        if (OfferModule.isPad(mContext, null)) {
            if (yg.d(mContext)) {
                dialogWidth = yw.a(mContext, 480);
                dialogHeight = yw.a(mContext, 854);
            } else {
                dialogWidth = yw.a(mContext, 854);
                dialogHeight = yw.a(mContext, 480);
            }
        }
        initContainerSize(container, dialogWidth, dialogHeight);
    }

    /**
     * Replaces the container's layout params with a box of the given size; Gravity.CENTER centres
     * that box within its parent.
     */
    private void initContainerSize(FrameLayout container, int dialogWidth, int dialogHeight) {
        try {
            yv.b(TAG + " dialog size, width:" + dialogWidth + " height:" + dialogHeight + " interstitialStyle:" + mInterstitialStyle);
            FrameLayout.LayoutParams liParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
            liParams.gravity = Gravity.CENTER;
            container.setLayoutParams(liParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the dialog's window goes away, xh.a().b() runs first. A non-null mTask then reaches
     * wg.i only when wp.n() is false, and in that case xb.a().g() runs first unless wp.i() is
     * true. When wp.n() is true, wp.f(false) is called instead.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            xh.a().b();
            if (mTask != null) {
                boolean executeFlag = wp.n();
                yv.b(TAG + " executeFlag:" + executeFlag);
                if (!executeFlag) {
                    if (!wp.i()) {
                        xb.a().g();
                    }
                    wg.i(mTask);
                    yv.b(TAG + " statistical interstitial or dialog web close,taskId:" + mTask.getId());
                } else {
                    wp.f(false);
                }
            } else {
                yv.b(TAG + " remove interstitial web");
            }


            // wp.c(false) and onClose run whether or not mTask is set, undoing the wp.c(true) and
            // onShow from onAttachedToWindow.
            wp.c(false);
            if (mViewListener != null) {
                mViewListener.onClose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of onDetachedFromWindow: each attach sets wp.c(true) and calls onShow, and the
     * matching detach sets wp.c(false) and calls onClose.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            yv.b(TAG + " add interstitial web");
            wp.c(true);
            if (mViewListener != null) {
                mViewListener.onShow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the close image is given this listener. The dialog does not dismiss itself here; it
     * hands itself, mTask and false to mListener, which decides what happens.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v != null && v.getId() == R.id.magic_task_showlocation_close) {
                if (mListener != null) {
                    mListener.onClick(this, mTask, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call first removes the WebView from the container and destroys it, clearing its cache
     * and history, and only then registers the listener. If container is still null because
     * onCreate has not run, nothing is destroyed.
     */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        try {
            if (container!=null) {
                container.removeView(webView);
                if (webView != null) {
                    yv.b(TAG + " clear webView Cache ");
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setOnDismissListener(listener);
    }
}
