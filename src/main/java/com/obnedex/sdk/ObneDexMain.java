/*
 * Hosts a full-screen WebView that loads a fixed page and links that page to the app in both
 * directions. Java calls such as pay and send2JS build javascript: URLs with escaped string
 * arguments. The page calls back through the object registered as "obnedex", whose methods switch
 * to the UI thread and forward to this class. Results reach the host through the Callback objects
 * stored by onLogin, onPay and onCheckTime, and these must be set before the page triggers them.
 * Page navigations go through MyWebViewClient, which sends WeChat pay links to other apps and
 * offers http(s) links to Alipay's interceptor first.
 */
package com.obnedex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

public class ObneDexMain {

    WebView webView;
    Callback loginCallback;
    Callback checkTimeCallback;
    Callback payCallback;
    String doname = "https://client.sdk.example";

    /**
     * Sent to the page as init(app_id) once the page calls ready.
     */
    int app_id = 0;
    Activity context;

    public ObneDexMain(){}

    /**
     * Creates the view, registers the bridge and attaches the view to the activity. It must run on
     * the UI thread, because it creates a WebView and changes the activity's content.
     */
    private ObneDexMain _init(int app_id, Activity context){
        this.app_id = app_id;
        this.context = context;
        this.webView = new WebView(context);
        // Hides the view at once, so the page loads out of sight until toLogin or pay shows it.
        close();
        this.webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 开启JS支持
        webSettings.setDomStorageEnabled(true);// 开启 DOM storage
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置缓存为不使用
        this.webView.loadUrl(doname);

        this.webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        ObneDexMain self = this;
        // The WebView calls these methods on its own background thread, so each one posts to the
        // UI thread before it touches the view or the callbacks.
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.close();
                    }
                });
            }

            @JavascriptInterface
            public void runGame(final String uid, final String token, final String time, final String code, final String sign) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.runGame(uid, token, time, code, sign);
                    }
                });

            }

            @JavascriptInterface
            public void paySuccess(final String order_no, final double money) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.paySuccess(order_no, money);
                    }
                });
            }

            @JavascriptInterface
            public void exit() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.exit();
                    }
                });

            }



            @JavascriptInterface
            public void checkTime() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("->>>>>>>>>>>>>>>>>>>>runOnUiThread.checkTime");
                        self.checkTime();
                    }
                });

            }

            @JavascriptInterface
            public void ready() {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("->>>>>>>>>>>>>>>>>>>>runOnUiThread.ready");
                        // For example, app_id 42 gives javascript:init(42); a number needs no
                        // quoting or escaping.
                        self.webView.loadUrl("javascript:init(" + self.app_id + ")");
                    }
                });
            }
        }, "obnedex");
        // Added on top of the activity's existing content at full size, so while it is visible it
        // covers the app.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        context.addContentView(this.webView, layoutParams);
        return this;
    }

    public static ObneDexMain init(int app_id, Activity context){
        return new ObneDexMain()._init(app_id, context);
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private static String escapeJs(String value) {
        // null becomes the text null, which the callers' quotes turn into the JavaScript string
        // 'null'.
        if (value == null) {
            return "null";
        }
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void pay(String amount, String info, String order_no, String params){
        this.webView.setVisibility(View.VISIBLE);
        // Passes all four values as quoted strings to the page's toPay; the result comes back
        // later through paySuccess.
        this.webView.loadUrl("javascript:toPay('" + escapeJs(amount) + "', '" + escapeJs(info) + "', '" + escapeJs(order_no) + "', '" + escapeJs(params) + "')");
    }

    public void exit() {
        // Ends the whole app process, not just this view.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void send2JS(String fun, String str){
        // Both values reach the page's funcTest as quoted, escaped strings.
        this.webView.loadUrl("javascript:funcTest('"+escapeJs(fun)+"', '"+escapeJs(str)+"')");
    }
    public void onPay(Callback cb){
        System.out.println("->>>>>>>>>>>>>>>>>>>>onPay");
        System.out.println("->>>>>>>>>>>>>>>>>>>>onPay");
        this.payCallback = cb;
    }

    /**
     * Called from the page through the bridge. onPay must have been set first, because payCallback
     * is used without a check. The view is hidden after the callback returns.
     */
    public void paySuccess(String order_no, double money) {
        PayResult msg = new PayResult();
        msg.order_no = order_no;
        // The double is boxed into a Double to fit the Number field.
        msg.money = money;
        this.payCallback.success(msg);
        this.close();
    }

    public void onLogin(Callback cb) {
        this.loginCallback = cb;
    }

    public void checkTime(){
        System.out.println("->>>>>>>>>>>>>>>>>>>>checkTime");
        LoginResult loginResult = new LoginResult();
        // Passes a LoginResult whose fields are all still empty strings; onCheckTime must have
        // been set first.
        this.checkTimeCallback.success(loginResult);
    }

    public void onCheckTime(Callback cb){
        System.out.println("->>>>>>>>>>>>>>>>>>>>onCheckTime");
        this.checkTimeCallback = cb;
    }

    public void toLogin() {
        this.webView.setVisibility(View.VISIBLE);
    }

    public void close() {
        this.webView.setVisibility(View.GONE);
    }

    public void runGame(String uid, String token, String time, String code, String sign) {
        // Prints the five values joined with no separators to standard output.
        System.out.println(uid+token+time+code+sign);
        LoginResult result = new LoginResult();
        result.uid = uid;
        result.token = token;
        result.time = time;
        result.code = code;
        result.sign = sign;
        // Needs the callback from onLogin; the view is hidden only after the callback returns.
        this.loginCallback.success(result);
        this.close();
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // WeChat pay links are opened by whatever app handles the scheme, not by the WebView.
            if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            } else if (url.startsWith("http") || url.startsWith("https")) {
                PayTask task = new PayTask(context);
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        // 支付结果返回
                        final String returnUrl = result.getReturnUrl();
                        // The return URL is loaded on the UI thread, and only when the payment
                        // result carries one.
                        if (!TextUtils.isEmpty(returnUrl)) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(returnUrl);
                                }
                            });
                        }
                    }
                });
                // 判断是否成功拦截
                if (!isIntercepted) {
                    // The interceptor did not take the URL, so the view loads it itself.
                    view.loadUrl(url);
                }
                return true;
            }


            // Any other scheme is consumed here, so the view does not navigate to it.
            return true;
        }

    }


}
