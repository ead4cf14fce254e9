/*
 * Embeds a task's HTML template as a fixed-size view inside the host screen. The constructor sizes
 * the layout, inflates magic_task_round_corner_web, loads the page for localUrl through yg.d, and
 * adds it as a child. Attaching and detaching call wp.b(true) and wp.b(false). While wp.k() is
 * true, attaching passes mTask to wg.a, and detaching passes it to wg.i unless the stored task is
 * complete. When the window becomes visible and the stored task is COMPLETED or CLOSE, reloadUi
 * replaces the page with one built for the task from wp.c("sdk_native").
 */
package com.prirara.lib.task.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.prirara.lib.R;
import com.prirara.lib.task.jsmodule.OfferModule;

import m.g.vf;
import m.g.wg;
import m.g.wh;
import m.g.wi;
import m.g.wp;
import m.g.xb;
import m.g.xg;
import m.g.xh;
import m.g.xl;
import m.g.yg;
import m.g.yv;
import m.g.yw;

public class TaskNativeWebView extends RelativeLayout {

    private final String TAG = "TaskNativeWebView";


    private Activity mContext;
    private wh mTask;
    private View showView;

    /**
     * Only this constructor sets mTask and mContext and adds a page; the one-argument constructor
     * leaves both null and the layout empty.
     */
    public TaskNativeWebView(Activity context, wh task, String localUrl) {
        super(context);
        mTask = task;
        mContext = context;
        initViewSize(context);
        initViewComponent(mContext, localUrl);
        // Being clickable makes this layout consume the touches that reach it, so they do not fall
        // through to views behind it.
        setClickable(true);
    }

    public TaskNativeWebView(Context context) {
        super(context);
    }

    /**
     * A pad gets 640 by 500, exactly double the 320 by 250 used otherwise. Each value is passed
     * through yw.a before becoming the layout params.
     */
    private void initViewSize(Activity mContext) {
        int mWidth = 0;
        int mHeight = 0;
        if (OfferModule.isPad(mContext, null)) {
            mWidth = yw.a(mContext, 640);
            mHeight = yw.a(mContext, 500);
        } else {
            mWidth = yw.a(mContext, 320);
            mHeight = yw.a(mContext, 250);
        }
        setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
    }

    /**
     * Called by both the constructor and reloadUi. Each call inflates a fresh template view,
     * stores it in showView and adds it, which is why reloadUi removes the previous one first.
     * Only NullPointerException is caught here.
     */
    private void initViewComponent(final Activity mContext, String localUrl) {
        try {
            View templateView = initContainerView();
            showView = templateView;
            if (templateView != null) {
                String urlPath = yg.d(localUrl);
                WebView webView = templateView.findViewById(R.id.magic_task_show_location_web);
                // Set up through xl.a().a with no close view, unlike the dialog, which passes its
                // close image.
                xl.a().a(mContext, webView, null, null);
                webView.setBackgroundColor(0);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent pMotionEvent) {
                        // Consumes only move events, so the page cannot scroll while taps still
                        // reach it. Unlike the dialog's listener, this one does not check for a
                        // null event.
                        return pMotionEvent.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
                webView.loadUrl(urlPath);
                addView(templateView);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates with the LayoutInflater obtained from vf.a and no parent, so the MATCH_PARENT
     * params are set by hand; addView then uses them to fill this layout.
     */
    private View initContainerView() {
        View view = null;
        try {
            int resLayout = R.layout.magic_task_round_corner_web;
            view = ((LayoutInflater) vf.a.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(resLayout,
                    null);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * The completion check looks the task up again by id through xg.a().c and tests that stored
     * copy with xb.a().a. wg.i runs only when the lookup finds the task and the check reports
     * false. The parent's onDetachedFromWindow runs last, after this bookkeeping.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            wp.b(false);
            xh.a().b();
            boolean nativeShowing = wp.k();
            yv.b(TAG + " remove task native");
            if (nativeShowing) {
                wp.d(false);
                if (mTask != null) {
                    wh preTask = xg.a().c(mTask.getId());
                    boolean complete = xb.a().a(preTask);
                    if (preTask != null && !complete) {
                        yv.b(TAG + " statistical native close,taskId:" + mTask.getId() + " complete:" + complete);
                        wg.i(mTask);
                    }

                    // Whether xb.a().g() runs depends only on wp.j(), not on whether the task was
                    // complete.
                    if (!wp.j()) {
                        xb.a().g();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }


    @Override
    protected void onAttachedToWindow() {
        // wp.b(true) is set before wp.k() is read. wg.a is called with mTask and its enter type
        // only while wp.k() holds and mTask is set.
        wp.b(true);
        yv.b(TAG + " show task native");
        if (wp.k() && mTask != null) {
            yv.b(TAG + " statistical native show,taskId:" + mTask.getId());
            wg.a(mTask, mTask.getEnterType());
        }
        super.onAttachedToWindow();
    }

    //如果是原生积分墙复用，需要刷新ui
    public void reloadUi() {
        try {
            // This local mTask shadows the field until it is copied into this.mTask below.
            wh mTask = wp.c("sdk_native");
            if (mTask != null) {
                wi taskBranch = mTask.getCurTaskBranch();
                if (taskBranch != null) {
                    yv.b(TAG + " statistical native show,taskId:" + mTask.getId());
                    removeView(showView);
                    // The old page's WebView is destroyed once it is out of the view tree.
                    if (showView != null) {
                        WebView oldWebView = showView.findViewById(R.id.magic_task_show_location_web);
                        oldWebView.destroy();
                    }

                    // The enter type is refreshed from wg.b("sdk_native") before wg.a reports the
                    // show, because wg.a is handed mTask.getEnterType().
                    mTask.setEnterType(wg.b("sdk_native"));
                    this.mTask = mTask;
                    wp.e(mTask);

                    // isShowRule only matters for the "default" style, where true picks
                    // "nativeRule" and false picks "nativeDesc".
                    boolean showRule = taskBranch.isShowRule();
                    wg.a(mTask, mTask.getEnterType());
                    String sdkNative = mTask.getTaskContentBean().getSdkNativeStyle();
                    if (TextUtils.isEmpty(sdkNative)) {
                        sdkNative = "default";
                    }
                    String templateName = null;
                    // An empty style counts as "default". Any style other than "default" or
                    // "photo" leaves templateName null, and that null is still passed on as the
                    // page path.
                    switch (sdkNative) {
                        case "default":
                            templateName = (showRule) ? "nativeRule" : "nativeDesc";
                            break;
                        case "photo":
                            templateName = "nativeHasResource";
                            break;
                    }
                    initViewComponent(mContext, templateName);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only VISIBLE does work. It looks up the stored task by mTask's id and rebuilds the page
     * through reloadUi when that task's state is COMPLETED or CLOSE. INVISIBLE and GONE only pass
     * a message to yv.b.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (visibility == View.VISIBLE) {
                yv.b(TAG + " native VISIBLE");
                if (mTask != null) {

                    String taskId = mTask.getId();
                    wh nowTask = xg.a().c(taskId);
                    if (nowTask != null) {
                        wh.b taskState = nowTask.getTaskState();
                        yv.b(TAG + " native VISIBLE:" + taskState);
                        if (wh.b.COMPLETED.equals(taskState) || wh.b.CLOSE.equals(taskState)) {
                            reloadUi();
                        }
                    }
                }
            } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                yv.b(TAG + " native INVISIBLE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
