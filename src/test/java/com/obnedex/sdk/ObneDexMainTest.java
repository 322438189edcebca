/*
 * Runs the SDK under Robolectric inside the example game and checks both directions of its web
 * bridge. Calls the game makes into the SDK should show the page and load javascript: URLs. In the
 * other direction, page() plays the page's side by invoking methods on the obnedex JavaScript
 * interface. Assertions read the WebView's visibility and last loaded URL, the fields the game's
 * callbacks fill, and shadowed process and started-activity state.
 */
package com.obnedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ObneDexMainTest {
    private ExampleGameActivity game;
    private WebView web;

    @Before
    public void startGame() {
        // setup() runs onCreate, so each test starts after init, callback registration and toLogin
        // have run. The WebView is taken from the same SDK instance the game holds.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        web = game.sdk.webView;
    }

    /** Calls the `obnedex` bridge as the SDK's page would. */
    private void page(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("obnedex");
        // Takes the first public method whose name and parameter count match, without checking
        // parameter types. Arguments must therefore already fit the bridge method's parameters,
        // with boxed values such as 6.0 unboxed by invoke.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Needed because the bridge object's class may not be public, and reflective
                // invoke refuses even a public method of such a class otherwise.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        fail("no bridge method " + method);
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void initLaysHiddenSdkPageOverGame() {
        // Uses a plain Activity rather than the example game, so toLogin never runs and the page
        // should still be hidden right after init.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = ObneDexMain.init(7, activity).webView;
        assertEquals(View.GONE, view.getVisibility());
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals("https://client.sdk.example", shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getJavascriptInterface("obnedex"));
    }

    @Test
    public void readyPageGetsAppId() throws Exception {
        page("ready");
        assertEquals("javascript:init(1001)", lastUrl());
    }

    @Test
    public void loginHandsRunGameValuesToGame() throws Exception {
        // Visible here only because the game's onCreate called toLogin; the runGame bridge call is
        // expected to hide it again.
        assertEquals(View.VISIBLE, web.getVisibility());
        page("runGame", "u1", "tk", "1700", "c9", "sg");
        LoginResult login = game.login;
        assertArrayEquals(new String[] {"u1", "tk", "1700", "c9", "sg"},
                new String[] {login.uid, login.token, login.time, login.code, login.sign});
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void pageCloseHidesPage() throws Exception {
        page("close");
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void checkTimeReachesGame() throws Exception {
        page("checkTime");
        assertEquals(1, game.timeChecks);
    }

    @Test
    public void payShowsPageWithEscapedValues() {
        // close() hides the page left visible by toLogin, so the VISIBLE assertion shows that pay
        // reopened it.
        game.sdk.close();
        // Each argument is single-quoted with quote, backslash and newline escaped: it's becomes
        // it\'s, A\7 becomes A\\7, and the newline becomes the two characters \n.
        game.sdk.pay("6", "it's", "A\\7", "a\nb");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("javascript:toPay('6', 'it\\'s', 'A\\\\7', 'a\\nb')", lastUrl());
    }

    @Test
    public void pagePaySuccessReachesGame() throws Exception {
        game.sdk.pay("6", "gem", "A-7", "");
        // Nothing reaches the game until the page reports success.
        assertNull(game.paid);
        page("paySuccess", "A-7", 6.0);
        assertEquals("A-7", game.paid.order_no);
        assertEquals(6.0, game.paid.money.doubleValue(), 0);
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void send2JSCallsFuncTest() {
        game.sdk.send2JS("f'", "s");
        assertEquals("javascript:funcTest('f\\'', 's')", lastUrl());
    }

    @Test
    public void exitFromGameOrPageKillsProcess() throws Exception {
        page("exit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the kill record so the second assertion proves sdk.exit() kills the process on
        // its own.
        ShadowProcess.reset();
        game.sdk.exit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void paymentLinksGoToWeChatAlipayOrWebView() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String weixin = "weixin://wap/pay?prepayid=42";
        assertTrue(client.shouldOverrideUrlLoading(web, weixin));
        // The weixin link goes to the system as an ACTION_VIEW intent carrying the URL, instead of
        // loading in the WebView.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(weixin, intent.getDataString());

        String plain = "https://shop.example/order";
        assertTrue(client.shouldOverrideUrlLoading(web, plain));
        assertEquals(plain, lastUrl());

        // The Alipay cashier URL and the tel: link are both reported as handled, yet neither is
        // loaded, since the last URL stays the shop page. The final null shows that no link after
        // weixin started an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://mclient.alipay.com/cashier/mobilepay.htm?id=1"));
        assertEquals(plain, lastUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(plain, lastUrl());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
