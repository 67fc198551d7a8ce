/*
 * Bridges page script in a WebView to its hosting WebViewActivity. Each @JavascriptInterface
 * method is called from script on the WebView's bridge thread. It either acts there, as sharing
 * and the social-content setters do, or hands the work to the UI thread through runOnUiThread or
 * webView.post. All methods share the activity and WebView given to the constructor, and the
 * activity methods they call carry the page's data into native screens and state.
 */
package com.evrovan.shifang.javascript;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrovan.shifang.R;
import com.evrovan.shifang.activity.FormActivity;
import com.evrovan.shifang.activity.WebViewActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class JSInvoker{

    /**
     * Both share-target constants are 0, and socialShare compares shareType only with WECHAT, so 0
     * picks Wechat friends and any other value picks WechatMoments.
     */
    public static final int WECHAT = 0;
    public static final int WECHATMOMENTS = 0;
    private WebViewActivity webViewActivity;
    private WebView webView;

    public JSInvoker(WebViewActivity webViewActivity, WebView webView) {
        this.webViewActivity = webViewActivity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void socialShare(int dest,int shareType,String url) {
        //share with shareType
        Platform.ShareParams sp = new Platform.ShareParams();
        // The same URL fills both the link and the title link, and SHARE_WEBPAGE makes the
        // platform share it as a web page.
        sp.setUrl(url);
        sp.setTitleUrl(url);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        Platform mPlatform;
        if (WECHAT == shareType){
            //微信好友
            mPlatform = ShareSDK.getPlatform(Wechat.NAME);
            mPlatform.share(sp);
        } else {
            //微信朋友圈
            mPlatform = ShareSDK.getPlatform(WechatMoments.NAME);
            mPlatform.share(sp);
        }
    }

    @JavascriptInterface
    public void back(){
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // History is read and changed inside the UI-thread runnable because WebView
                // methods must run on the UI thread; a WebView with no back history is left as it
                // is.
                if (webView.canGoBack()){
                    webView.goBack();
                }
            }
        });
    }

    @JavascriptInterface
    public boolean canGoBack(){
        // Page script calls in on the bridge thread, and the WebView answers only on the UI thread.
        FutureTask<Boolean> canGoBack = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return webView.canGoBack();
            }
        });
        // get() blocks the script thread until the UI thread has run the task, so script receives
        // a real boolean; an interrupt or an exception from the task yields false.
        webViewActivity.runOnUiThread(canGoBack);
        try {
            return canGoBack.get();
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void editPrescription(String prescriptionData) {
        final Intent intent = new Intent(webViewActivity,FormActivity.class);
        // FormActivity gets the fixed extra from = 1 and the prescription string exactly as the
        // page sent it; the start and the transition override both run on the UI thread, with the
        // override after the start so it applies to this launch.
        intent.putExtra("from", 1);
        intent.putExtra("prescriptionData", prescriptionData);
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewActivity.startActivity(intent);
                webViewActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    @JavascriptInterface
    public void hasFav(String status) {
        // Only the exact string "false" shows the empty view; "true", null or anything else is
        // ignored.
        if ("false".equals(status)) {
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewActivity.setEmptyView2();
                }
            });
        }
    }

    @JavascriptInterface
    public void action(String action){

    }

    /**
     * 获取或编辑注释
     */
    @JavascriptInterface
    public void action(String action, final String jsondata){
        // Only these two action names do anything, and any other name is dropped; each accepted
        // action is posted to the WebView's queue so the activity handles jsondata on the UI
        // thread.
        if ("getAnnotation".equals(action)){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webViewActivity.getAnnotation(jsondata);
                }
            });
        }
        else if ("editAnnotation".equals(action)) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webViewActivity.editAnnotation(jsondata);
                }
            });
        }
    }

    @JavascriptInterface
    public void callprescEffect(String effect){
        // The effect text is forwarded on the calling bridge thread, without posting to the UI
        // thread.
        webViewActivity.setSocialContent(effect);
    }

    @JavascriptInterface
    public void callappImgUrl(String imgurl){
        // An empty URL never reaches setSocialImage; null does, since the only test is equality
        // with "".
        if (!"".equals(imgurl)){
            webViewActivity.setSocialImage(imgurl);
        }
    }

    @JavascriptInterface
    public void collect(final String type,final String id,final String collectId){
        // type, id and collectId reach setCollectParams unchanged and in the order given, on the
        // UI thread.
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewActivity.setCollectParams(type,id,collectId);
            }
        });
    }

}
