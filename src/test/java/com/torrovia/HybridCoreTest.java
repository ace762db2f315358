/*
 * Tests the WebActivity hybrid shell: page messages reaching Actions over WebViewJavascriptBridge,
 * the header and its menu, plugin lifecycle, download confirmation, notifications, device calls,
 * key-value storage, windows, theme, ajax, network events and dialogs. Messages are injected with
 * TestSupport.pageSend. The bridge's replies are recovered from the "SEND: " log lines under the
 * WVJBWebViewClient tag and matched to the callbackId each send used. open() rebinds web and view,
 * so the helpers always act on the newest activity.
 */
package com.torrovia;

import static com.torrovia.obranor.company.TestSupport.await;
import static com.torrovia.obranor.company.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obranor.h5plus.qrcode.MipcaActivityCapture;
import com.sun.net.httpserver.HttpServer;
import com.torrovia.activity.WebActivity;
import com.torrovia.core.HybridApplication;
import com.torrovia.core.JSBridge;
import com.torrovia.core.Plugin;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.ActionManager;
import com.torrovia.core.handler.HandlerManager;
import com.torrovia.core.utils.KVStorage;
import com.torrovia.core.utils.NotificationHelper;
import com.torrovia.core.utils.ThemeUtils;
import com.torrovia.hybridcore.R;
import com.torrovia.obranor.company.MainActivity;
import com.torrovia.obranor.company.TestSupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HybridCoreTest {

    /**
     * Static, so the plugin instance the bridge creates by name can record into it. Its order is
     * asserted as a whole.
     */
    static final List<String> probeCalls = new ArrayList<>();
    private static final String URL = "http://127.0.0.1/a";
    private WebActivity web;
    private WebView view;
    /**
     * Counter behind callback ids. Each send increments it, and answer() looks only for the reply
     * to the current id.
     */
    private int n;

    private ActivityController<WebActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume before the web view is
        // looked up.
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, intent).setup();
        web = c.get();
        view = (WebView) web.findViewById(R.id.webView);
        return c;
    }

    private ActivityController<WebActivity> open() {
        return open(new Intent().putExtra("url", URL));
    }

    /** The page sends {handlerName, data} (' for "); answers what its callback got, if any. */
    private JSONObject send(String handler, String data) throws Exception {
        // A null handler gives a message with only data, which call() relies on. Single quotes are
        // swapped for double quotes after assembly, so values must not contain an apostrophe. For
        // example, with n at 2, send("x","{'a':1}") sends
        // {"handlerName":"x","data":{"a":1},"callbackId":"cb3"}.
        String m = (handler == null ? "" : "'handlerName':'" + handler + "',") + "'data':" + data;
        TestSupport.pageSend(view, ("{" + m + ",'callbackId':'cb" + ++n + "'}").replace('\'', '"'));
        return answer();
    }

    /** WebViewJavascriptBridge.send({handlerName: "Action", data: {action, method, params}}). */
    private JSONObject call(String action, String method, String params) throws Exception {
        // The outer message has no handlerName. The nested object names the Action handler and
        // carries the action, method and params.
        return send(null, "{'handlerName':'Action','data':{'action':'" + action + "','method':'" + method + "','params':" + params + "}}");
    }

    private JSONObject answer() throws Exception {
        JSONObject found = null;
        for (JSONObject m : sent()) {
            // Logs accumulate over the test, so every sent message is scanned and the last one
            // whose responseId matches the current id wins. The result is null when no reply has
            // been sent yet.
            found = m.optString("responseId").equals("cb" + n) ? m.getJSONObject("responseData") : found;
        }
        return found;
    }

    /** The messages the bridge sent to the page (it logs each). */
    private List<JSONObject> sent() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WVJBWebViewClient")) {
            if (item.msg.startsWith("SEND: ")) {
                // Drops the six-character "SEND: " prefix before parsing.
                list.add(new JSONObject(item.msg.substring(6)));
            }
        }
        return list;
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private ListView menu() {
        // Each call clicks the header menu button, which opens a fresh popup; the list is taken
        // from that popup.
        web.findViewById(R.id.header_menu_btn).performClick();
        return (ListView) popup().getContentView().findViewById(R.id.popup_list_view);
    }

    private List<Object> menuTitles() {
        ListView list = menu();
        // The popup is dismissed after reading, so the next menu() opens a new one. Each item is a
        // map holding its title.
        popup().dismiss();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Map) list.getItemAtPosition(i)).get("title"));
        }
        return titles;
    }

    private void pick(String title) {
        // Opens the menu twice, once to find the index and once to click it. A missing title gives
        // index -1.
        int i = menuTitles().indexOf(title);
        menu().performItemClick(null, i, i);
    }

    @Test
    public void opensTheUrlShowsItsTitleAndBackCloses() {
        // Both an ACTION_VIEW data URI and a "url" extra lead to loading that address.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        open(new Intent().putExtra("url", URL + "#b"));
        assertEquals(URL + "#b", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Orders");
        assertEquals("Orders", ((TextView) web.findViewById(R.id.header_title_text)).getText().toString());
        web.findViewById(R.id.header_back_btn).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageMessagesReachActions() throws Exception {
        open();
        JSONObject answer = call("Core", "getNetworkStatus", "{}");
        // Under Robolectric's default connectivity the answer is mobile, status 2.
        assertEquals("{\"success\":true,\"data\":{\"statusString\":\"mobile\",\"status\":2}}", answer.toString());
        // The reply is delivered by evaluating _handleMessageFromNative with responseId cb1, the
        // first send in this test.
        assertEquals("WebViewJavascriptBridge._handleMessageFromNative({\"responseId\":\"cb1\",\"responseData\":" + answer + "});",
                shadowOf(view).getLastEvaluatedJavascript());
        // An unknown action still answers, with success false.
        assertFalse(call("Nothing", "getNetworkStatus", "{}").getBoolean("success"));
    }

    @Test
    public void webMenuShowsTheAskedEntriesAndTheyWork() throws Exception {
        open();
        // By default the menu holds only reload.
        assertEquals(List.of("重新载入"), menuTitles());
        assertEquals("ok", send("changeWebMenu", "{'scan':true,'copy':true,'reload':true,'share':true}").getString("data"));
        assertEquals("ok", send("setWebShareInfo", "{'title':'T','image':'http://s/i.png'}").getString("data"));
        // Two history entries followed by goBack make forward available, so forward joins the
        // entries asked for, in the order shown.
        shadowOf(view).pushEntryToHistory(URL);
        shadowOf(view).pushEntryToHistory(URL + "#b");
        view.goBack();
        assertEquals(List.of("扫一扫", "复制链接", "前进", "重新载入", "分享"), menuTitles());
        pick("前进");
        assertEquals(URL + "#b", view.getUrl());
        // After forward moves to the second entry, back becomes available and returns to the first
        // URL.
        pick("后退");
        assertEquals(URL, view.getUrl());
        pick("重新载入");
        assertEquals(1, shadowOf(view).getReloadInvocations());
        pick("复制链接");
        ClipboardManager clips = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clips.getPrimaryClip().getItemAt(0).getText().toString());
        pick("扫一扫");
        assertEquals(MipcaActivityCapture.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        pick("分享");
        // Share opens a dialog titled with the title set by setWebShareInfo.
        assertEquals("T", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pluginsFollowTheActivity() {
        ActivityController<WebActivity> c = open();
        // The bridge is a private field, reached by reflection.
        JSBridge bridge = ReflectionHelpers.getField(web, "jsBridge");
        bridge.loadPlugin("StatService");
        bridge.registerPluginPackage("com.torrovia");
        bridge.loadPlugin("HybridCoreTest$Probe");
        // initialize comes from loading the plugin. Then pause, resume, stop and destroy map in
        // turn to background, foreground, background and destroy.
        c.pause().resume().stop().destroy();
        assertEquals(List.of("initialize", "background", "foreground", "background", "destroy"), probeCalls);
        for (Class<?> manager : new Class<?>[]{ActionManager.class, HandlerManager.class}) {
            // After destroy, neither manager's _instances map still holds the key of this view's
            // hashCode.
            assertFalse(((Map<?, ?>) ReflectionHelpers.getStaticField(manager, "_instances")).containsKey(view.hashCode()));
        }
        assertEquals(List.of("bind web view", "debug " + HybridApplication.DEBUG, "debug false"),
                ShadowLog.getLogsForTag("StatService").stream().map(item -> item.msg).toList());
    }

    @Test
    public void aDownloadIsConfirmedFirst() {
        open();
        DownloadManager dm = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // 2048 bytes are shown as 2.00KB (2048 / 1024). Cancelling must queue nothing, and
            // confirming queues exactly one request.
            shadowOf(view).getDownloadListener().onDownloadStart(URL + "/report.pdf", "", "", "application/pdf", 2048);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("文件名：report.pdf\n文件大小：2.00KB", shadowOf(ask).getMessage().toString());
            ask.getButton(button).performClick();
            idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 1 : 0, shadowOf(dm).getRequestCount());
        }
        // queueCounter is the id of the latest request. The file goes to the public Downloads
        // folder under the URL's last path segment.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf")),
                shadowOf(shadowOf(dm).getRequest(ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter"))).getDestination());
    }

    @Test
    public void ongoingNotificationIsPostedWithAnIcon() {
        Context app = RuntimeEnvironment.getApplication();
        // The notification is looked up by ONGOING_NOTIFICATION_ID, and it must carry a small
        // icon.
        NotificationHelper.showOngoing(app, "Upload", "1 of 2", "50%", new Intent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationHelper.ONGOING_NOTIFICATION_ID).getSmallIcon());
    }

    @Test
    public void deviceCalls() throws Exception {
        open();
        JSONObject info = call("Core", "getDeviceInfo", "{}").getJSONObject("data");
        // Compared as one concatenated string, with the app version expected to be 1.0.
        assertEquals(Build.BRAND + Build.MODEL + Build.VERSION.RELEASE + "1.0",
                info.getString("brand") + info.getString("model") + info.getString("systemVersion") + info.getString("appVersion"));
        assertFalse(info.getString("uuid").isEmpty());
        call("Core", "playVibrate", "{}");
        Vibrator vibrator = (Vibrator) web.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration pattern must be exactly these six timings.
        assertArrayEquals(new long[]{100, 0, 100, 200, 100, 200}, shadowOf(vibrator).getPattern());
        assertEquals("{\"success\":false,\"data\":\"android does not support this operation.\"}",
                call("Core", "setIconBadge", "{}").toString());
    }

    @Test
    public void valuesAreKeptAcrossStarts() throws Exception {
        // Clearing the KVStorage singleton forces a fresh instance. The second reset, before
        // getValue, shows that Bergen was stored and not just held in memory.
        ReflectionHelpers.setStaticField(KVStorage.class, "kvStorage", null);
        open();
        assertEquals("success", call("Core", "setValue", "{'key':'city','value':'Oslo'}").getString("data"));
        call("Core", "setValue", "{'key':'city','value':'Bergen'}");
        ReflectionHelpers.setStaticField(KVStorage.class, "kvStorage", null);
        assertEquals("Bergen", call("Core", "getValue", "{'key':'city'}").getString("data"));
        // An empty key and a missing key are both refused with the same message.
        assertEquals("{\"success\":false,\"data\":\"key 不能为空\"}", call("Core", "setValue", "{'key':'','value':'x'}").toString());
        assertEquals("key 不能为空", call("Core", "getValue", "{}").getString("data"));
    }

    @Test
    public void windowsOpenAndClose() throws Exception {
        open();
        call("Core", "openWindow", "{'url':'" + URL + "#next'}");
        // openWindow starts a new WebActivity. Opening it here makes closeWindow act on that
        // second activity.
        open(shadowOf(web).getNextStartedActivity());
        assertEquals(URL + "#next", shadowOf(view).getLastLoadedUrl());
        call("Core", "closeWindow", "{}");
        assertTrue(web.isFinishing());
        MainActivity main = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        // closeWindow called through ActionManager on MainActivity must not finish it, unlike on a
        // WebActivity.
        ActionManager.getInstance(main, MainActivity.webView).getActionInstance("Core")
                .callAction("Core/closeWindow", new JSONObject(), new WResponse.ResultCallback() {
                });
        assertFalse(main.isFinishing());
    }

    @Test
    public void headerHidesAndTakesTheTheme() throws Exception {
        open();
        View header = web.findViewById(R.id.relativeLayout);
        // setNavigationBarHide switches the header between GONE and VISIBLE.
        call("Core", "setNavigationBarHide", "{'hide':true}");
        assertEquals(View.GONE, header.getVisibility());
        call("Core", "setNavigationBarHide", "{'hide':false}");
        assertEquals(View.VISIBLE, header.getVisibility());
        try {
            // The menu takes the primary colour at once. An activity opened afterwards uses it for
            // the header background and the text colour for the title.
            call("Core", "setTheme", "{'primaryColor':'#336699','color':'#ffffff'}");
            assertEquals(0xff336699, ((ColorDrawable) menu().getBackground()).getColor());
            open();
            assertEquals(0xff336699, ((ColorDrawable) web.findViewById(R.id.relativeLayout).getBackground()).getColor());
            assertEquals(0xffffffff, ((TextView) web.findViewById(R.id.header_title_text)).getCurrentTextColor());
        } finally {
            // Theme values persist beyond the activity, so they are reset to keep later tests
            // unthemed.
            ThemeUtils.setAll(0, 0, 0, 0, false);
        }
    }

    @Test
    public void ajaxDeliversTheBodyWithEvents() throws Exception {
        // Port 0 takes any free port. The handler echoes the request method and its body, or 0
        // when the body is empty, as JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes());
            byte[] out = ("{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":" + (body.isEmpty() ? "0" : body) + "}").getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            open();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // With no type the request is a GET with no body. A POST sends data as a JSON body. A
            // non-HTTP URL is refused before any request.
            assertEquals("{\"method\":\"GET\",\"body\":0}", ajax("{'url':'" + url + "'}").toString());
            assertEquals("{\"method\":\"POST\",\"body\":{\"n\":7}}", ajax("{'url':'" + url + "','type':'POST','data':{'n':7}}").toString());
            assertEquals("Wrong url!", call("Core", "ajax", "{'url':'ftp://127.0.0.1/'}").getString("data"));
        } finally {
            server.stop(0);
        }
    }

    /** Core.ajax: its events carry the tag the call answered; answers the body. */
    private JSONObject ajax(String params) throws Exception {
        // Clears the log, so sent() sees only this call's messages.
        ShadowLog.clear();
        // The call answers with a tag straight away. The three events carry that tag later.
        String tag = call("Core", "ajax", params).getString("data");
        System.gc(); // events keep their tag
        Map<String, Object> events = new HashMap<>();
        await(() -> {
            for (JSONObject m : sent()) {
                // Keyed by handlerName, so the reply, which has none, counts under the empty key
                // and repeats collapse into one entry.
                events.put(m.optString("handlerName"), m.opt("data"));
            }
            return events.size() == 4; // the answer and 3 events
        });
        assertEquals(tag, events.get("ajax:beforeSend"));
        assertEquals(tag, events.get("ajax:complete"));
        // The success event wraps both the tag and the echoed body.
        JSONObject success = (JSONObject) events.get("ajax:success");
        assertEquals(tag, success.getString("tag"));
        return success.getJSONObject("data");
    }

    @Test
    public void networkChangesReachThePage() throws Exception {
        open();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : new NetworkInfo[]{ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED), null}) {
            // Cleared on each pass, so the first sent message belongs to this broadcast.
            ShadowLog.clear();
            shadowOf(cm).setActiveNetworkInfo(info);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            JSONObject event = sent().get(0);
            assertEquals("networkChanged", event.getString("handlerName"));
            // A wifi network maps to status 1, and no active network maps to none with status 0.
            assertEquals(info == null ? "{\"statusString\":\"none\",\"status\":0}" : "{\"statusString\":\"wifi\",\"status\":1}",
                    event.getJSONObject("data").toString());
        }
    }

    @Test
    public void confirmAnswersTheButtonPressedAndToastShows() throws Exception {
        open();
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // showConfirm has no reply until a button is pressed. After idle(), the positive
            // button answers true with "ok" and the negative button answers false with "cancel".
            assertNull(call("CoreUI", "showConfirm", "{'message':'Sure?'}"));
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "true ok" : "false cancel",
                    answer().getBoolean("success") + " " + answer().getString("data"));
        }
        call("CoreUI", "showToast", "{'message':'Saved'}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSheetShowsTheAskedPlatformsAndSignInAnswers() throws Exception {
        open();
        // Platform 3 is unsupported, and getUserInfo on platform 1 fails without prior
        // authorization.
        assertEquals("不支持的平台", call("Social", "authorize", "{'platform':3}").getString("data"));
        assertEquals("平台可能未授权", call("Social", "getUserInfo", "{'platform':1}").getString("data"));
        assertNull(call("Social", "showShareActionSheet", "{'title':'T','platforms':[1,6]}"));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        // The sheet lists the asked platforms in the given order, so item 1 is platform 6, and
        // picking it answers with that platform.
        assertArrayEquals(new CharSequence[]{"SinaWeibo", "QZone"}, shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(1);
        idle();
        assertEquals(6, answer().getJSONObject("data").getInt("platform"));
    }

    /**
     * Records each lifecycle hook the bridge calls into probeCalls, in call order.
     */
    public static class ProbePlugin extends Plugin {
        public void initialize() {
            probeCalls.add("initialize");
        }

        public void background() {
            probeCalls.add("background");
        }

        public void foreground() {
            probeCalls.add("foreground");
        }

        public void destroy() {
            probeCalls.add("destroy");
        }
    }
}
