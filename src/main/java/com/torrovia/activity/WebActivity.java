/*
 * Hosts a web page in a WebView with a themed header, a progress bar, a dropdown menu, file
 * downloads and a QR scanner. The page drives native behavior through JSBridge handlers:
 * changeWebMenu sets which menu entries appear, and setWebShareInfo stores what the share entry
 * sends. openPopup rebuilds the menu from those flags and the WebView history each time it opens,
 * and clicks dispatch on each item's icon ID. Downloads go through DownloadManager with one
 * completion receiver per request, tracked so onDestroy can unregister pending ones, and
 * "fullScreen" events on the "js" bus show or hide the header.
 */
package com.torrovia.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.obranor.h5plus.qrcode.MipcaActivityCapture;
import com.torrovia.core.JSBridge;
import com.torrovia.core.MSWebViewClient;
import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.ActionManager;
import com.torrovia.core.utils.DialogUtils;
import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.EventBusHelper;
import com.torrovia.core.utils.ThemeUtils;
import com.torrovia.core.utils.UtilsHelper;
import com.torrovia.hybridcore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.kymjs.kjframe.utils.FileUtils;
import org.simple.eventbus.Subscriber;

public class WebActivity extends BaseActivity {

    private WebView webView;
    private JSBridge jsBridge;
    private RelativeLayout rootView;
    private ProgressBar progressBar;
    private ImageButton header_menu_btn;
    private View dropdownView;
    private PopupWindow popupWindow;
    private SimpleAdapter adapter;
    /**
     * Backing list shared with the adapter; openPopup clears and refills it in place, so the
     * adapter must keep this same instance.
     */
    private final List<HashMap<String, Object>> menuList = new ArrayList<>();
    /**
     * Request code that ties the scanner launched from the menu to its branch in onActivityResult.
     */
    private static final int QRCODE_REQUEST_CODE = 9009;
    /**
     * Created with the activity; fullScreen posts through it so header changes run on this
     * handler's thread.
     */
    public Handler handler = new Handler();
    /**
     * Menu flags set by changeWebMenu; until the page calls it, only reload is offered, plus
     * forward and back when the history allows them.
     */
    private boolean isScan = false;
    private boolean isShare = false;
    private boolean isCopy = false;
    private boolean isReload = true;
    /**
     * Share values set by setWebShareInfo; each one that is null or empty falls back to page data
     * when sharing.
     */
    private String shareTitle;
    private String shareText;
    private String shareUrl;
    private String shareImage;
    /**
     * Completion receivers for downloads still in progress; each one removes itself once its
     * download finishes.
     */
    private final List<BroadcastReceiver> downloadReceivers = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering on the "js" bus is what lets fullScreen receive events; onDestroy undoes it.
        EventBusHelper.getEventBus("js").register(this);
    }

    @Override
    public void setContentRootView() {
        // The overlay feature is requested before setContentView, as window features must be;
        // BaseActivity.setRootView calls this after asking for no title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        }
        setContentView(R.layout.activity_web);
        // Views are looked up here, before initWidget runs, so initWeb can use them.
        rootView = (RelativeLayout) findViewById(R.id.web_layout_root_view);
        webView = (WebView) findViewById(R.id.webView);
        header_menu_btn = (ImageButton) findViewById(R.id.header_menu_btn);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        initWeb();
        try {
            // A data URI on the intent wins over the "url" extra; if neither exists nothing is
            // loaded.
            String url = getIntent().getDataString();
            if (url == null) {
                url = getIntent().getStringExtra("url");
            }
            if (url != null) {
                webView.loadUrl(url);
            }
            Log.d("chromium url", url);
        } catch (Exception e) {
            e.printStackTrace();
            webView.loadUrl(null);
        }
    }

    private void initWeb() {
        header_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopup(v);
            }
        });

        // The client subclass keeps the progress bar and header title in step with page loads and
        // leaves the loading decision to the base class.
        MSWebViewClient webViewClient = new MSWebViewClient(this, webView) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The value returned is the base client's decision; for URLs outside the ms:
                // scheme the hit-test type is read, and an unknown-type navigation the base did
                // not handle stays false so the WebView loads it itself.
                boolean result = super.shouldOverrideUrlLoading(view, url);
                if (!url.startsWith("ms:")) {
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                    // 判断点击目标的类型，未知类型且未被处理时不拦截
                    int type = hitTestResult.getType();
                    if (type == WebView.HitTestResult.UNKNOWN_TYPE && result == false) {
                        result = false;
                    }
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // The header title follows the page's document title once loading ends;
                // onReceivedTitle may already have set it earlier.
                setTitle(view.getTitle());
            }
        };
        // The handlers below are registered under the names the page uses to call them.
        jsBridge = JSBridge.bindJSInterface(this, webView, webViewClient);
        // Overwrites all four menu flags from one params object and replies "ok"; without a
        // request or params it replies with an error and the flags stay as they were.
        jsBridge.addHandlerListener("changeWebMenu", new JSBridge.EventHandler() {
            @Override
            public void handler(WRequest request, WResponse response) {
                if (request != null && request.params != null) {
                    isScan = request.params.getBoolean("scan");
                    isShare = request.params.getBoolean("share");
                    isCopy = request.params.getBoolean("copy");
                    isReload = request.params.getBoolean("reload");
                    response.success("ok");
                } else {
                    response.error("参数错误");
                }
            }
        });
        // Stores the title, text, URL and image the share entry will send, replacing earlier
        // values; it replies with an error in the same way when params are missing.
        jsBridge.addHandlerListener("setWebShareInfo", new JSBridge.EventHandler() {
            @Override
            public void handler(WRequest request, WResponse response) {
                if (request != null && request.params != null) {
                    shareTitle = request.params.getString("title");
                    shareText = request.params.getString("text");
                    shareUrl = request.params.getString("url");
                    shareImage = request.params.getString("image");
                    response.success("ok");
                } else {
                    response.error("参数错误");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                progressBar.setProgress(newProgress);
                // Reaching the bar's maximum hides it, so the bar can disappear before
                // onPageFinished runs.
                if (newProgress == progressBar.getMax()) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Hiding is applied again on each received title whenever the intent carries
                // "hideHeader".
                if (getIntent().getBooleanExtra("hideHeader", false)) {
                    hideHeader();
                }
                setTitle(title);
            }
        });
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, final String mimetype,
                                        long contentLength) {
                // The confirmation shows the URL's last path segment as the file name and a
                // formatted size, and downloadFile runs only if the user accepts.
                final Uri uri = Uri.parse(url);
                DialogUtils.Confirm(WebActivity.this,
                        "文件名：" + uri.getLastPathSegment() + "\n文件大小：" + UtilsHelper.formatFileSize(contentLength), "是否确认下载文件？",
                        new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean value) {
                                if (value) {
                                    downloadFile(uri, mimetype);
                                }
                            }
                        }).show();
            }
        });
    }

    private void downloadFile(Uri uri, String mimetype) {
        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request down = new DownloadManager.Request(uri);
        down.setMimeType(mimetype);
        // Allows both mobile and Wi-Fi and saves into the public Downloads folder under the URL's
        // last path segment.
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        down.setVisibleInDownloadsUi(true);
        down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        final long resultDownloadId = dm.enqueue(down);//将下载请求放入队列
        /**下载完成后，询问是否直接打开*/
        //注册广播监听系统的下载完成事件：
        IntentFilter intentFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the ID check keeps
                // this receiver to its own request.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (resultDownloadId == downloadId) {
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    Cursor cursor = dm.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only a successful download offers to open the file, with a MIME type
                        // taken from its name; any other status just closes the cursor and
                        // finishes.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            final String local_uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            File f = new File(local_uri);
                            final String mimeType = UtilsHelper.getMimeTypeFromFileName(f.getName());
                            DialogUtils.Confirm(WebActivity.this, f.getName() + "\n文件下载成功，是否打开？", "下载完成", new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {
                                    if (value) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse(local_uri), mimeType);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            }).show();
                        }
                    }
                    // The cursor is closed whatever the status, then the receiver unregisters
                    // itself and leaves the list so onDestroy does not unregister it a second
                    // time, which would throw.
                    if (cursor != null) {
                        cursor.close();
                    }
                    unregisterReceiver(this);
                    downloadReceivers.remove(this);
                }
            }
        };
        //注册接收系统广播消息
        registerReceiver(receiver, intentFilter);
        // Tracked so onDestroy can unregister receivers whose downloads have not finished while
        // the screen is open.
        downloadReceivers.add(receiver);
    }

    private void openPopup(View v) {
        // Items are rebuilt on every open because the flags and the WebView history can change
        // between opens.
        menuList.clear();
        // The adapter is created once and bound to menuList, so calling notifyDataSetChanged after
        // refilling is enough to show the new items.
        if (adapter == null) {
            adapter = new SimpleAdapter(this, menuList, R.layout.web_popup_menu_item,
                    new String[]{"title", "icon"}, new int[]{R.id.menu_title, R.id.menu_icon});
        }
        // The order here is the menu order; for example, scan off, copy on, back history present
        // and reload on gives copy, back, reload, and tapping position 1 reads the left-arrow icon
        // and goes back.
        List<Object[]> menus = new ArrayList<>();
        if (isScan) {
            menus.add(new Object[]{"扫一扫", R.mipmap.icon_expand});
        }
        if (isCopy) {
            menus.add(new Object[]{"复制链接", R.mipmap.icon_paperstack});
        }
        if (webView.canGoForward()) {
            menus.add(new Object[]{"前进", R.mipmap.icon_arrow_right});
        }
        if (webView.canGoBack()) {
            menus.add(new Object[]{"后退", R.mipmap.icon_arrow_left});
        }
        if (isReload) {
            menus.add(new Object[]{"重新载入", R.mipmap.icon_reload});
        }
        if (isShare) {
            menus.add(new Object[]{"分享", R.drawable.abc_ic_menu_share_mtrl_alpha});
        }
        for (Object[] menu : menus) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("title", menu[0]);
            item.put("icon", menu[1]);
            menuList.add(item);
        }
        adapter.notifyDataSetChanged();
        // The dropdown view and its click listener are built once and keep using the same adapter
        // and list.
        if (dropdownView == null) {
            dropdownView = LayoutInflater.from(this).inflate(R.layout.web_popup_menu, null);
            ListView listView = (ListView) dropdownView.findViewById(R.id.popup_list_view);
            int colorPrimary = ThemeUtils.getColorPrimary();
            if (colorPrimary != 0) {
                listView.setBackgroundColor(colorPrimary);
            }
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks dispatch on the icon resource ID, not the position, so each entry's
                    // icon must stay distinct from the others.
                    int res = (int) (menuList.get(position).get("icon"));
                    if (res == (R.mipmap.icon_reload)) {
                        webView.reload();
                    } else if (res == (R.mipmap.icon_arrow_left)) {
                        webView.goBack();
                    } else if (res == (R.mipmap.icon_arrow_right)) {
                        webView.goForward();
                    } else if (res == (R.mipmap.icon_expand)) {

                        // The scanner's result comes back through onActivityResult under
                        // QRCODE_REQUEST_CODE.
                        Intent intent = new Intent(WebActivity.this, MipcaActivityCapture.class);
                        startActivityForResult(intent, QRCODE_REQUEST_CODE);

                    } else if (res == (R.mipmap.icon_paperstack)) {
                        // The current URL is copied to the clipboard and also shown in a long
                        // toast.
                        String url = webView.getUrl();
                        UtilsHelper.copyToClipboard(WebActivity.this, url);
                        Toast.makeText(getApplicationContext(), url, Toast.LENGTH_LONG).show();
                    } else if (res == (R.drawable.abc_ic_menu_share_mtrl_alpha)) {
                        try {
                            HashMap<String, Object> shareParams = new HashMap<>();
                            // Each share field prefers the value the page supplied and falls back
                            // to the WebView's title or URL.
                            if (shareTitle != null && shareTitle.length() > 0) {
                                shareParams.put("title", shareTitle);
                            } else {
                                shareParams.put("title", webView.getTitle());
                            }
                            if (shareUrl != null && shareUrl.length() > 0) {
                                shareParams.put("titleUrl", shareUrl);
                                shareParams.put("url", shareUrl);
                            } else {
                                shareParams.put("titleUrl", webView.getUrl());
                                shareParams.put("url", webView.getUrl());
                            }
                            if (shareText != null && shareText.length() > 0) {
                                shareParams.put("text", shareText);
                            } else {
                                shareParams.put("text", webView.getTitle());
                            }
                            if (shareImage != null && shareImage.length() > 0) {
                                shareParams.put("image", shareImage);
                            } else {
                                // Without a page image, a snapshot of the WebView's drawing cache
                                // is saved as a timestamp-named PNG and passed as imagePath only
                                // if the write succeeds.
                                webView.setDrawingCacheEnabled(true);
                                Bitmap bitmap = webView.getDrawingCache();
                                String imgPath = EasyFile.fullFileName(WebActivity.this, System.currentTimeMillis() + ".png");
                                if (FileUtils.bitmapToFile(bitmap, imgPath)) {
                                    shareParams.put("imagePath", imgPath);
                                }
                            }
                            // The share sheet runs through the "Social" action; its callback
                            // toasts success or failure, and any exception while building it also
                            // toasts failure.
                            ActionManager.getInstance(WebActivity.this, webView).getActionInstance("Social")
                                    .callAction("Social/showShareActionSheet", shareParams, new WResponse.ResultCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            Toast.makeText(WebActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onError(Object data) {
                                            Toast.makeText(WebActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(WebActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // An icon that matches none of the branches is only logged.
                        Log.d("---->>>>", menuList.get(position).toString());
                    }
                    // Every click, matched or not, closes the popup.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
        if (popupWindow == null) {
            // The width is 200 dp converted to pixels; being focusable and outside-touchable with
            // a background drawable lets a tap outside close it.
            popupWindow = new PopupWindow(dropdownView, UtilsHelper.dip2px(this, 200), WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        // The menu button toggles the popup: a second tap while it is showing dismisses it.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(v, 0, 0);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res;
        // Back walks the page history first and falls through to the activity only when there is
        // nothing left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            res = true;
        } else {
            res = super.onKeyUp(keyCode, event);
        }
        return res;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan is handled: a URL result loads in this WebView, and any other
        // text opens QResultActivity with it as the "result" extra.
        if (RESULT_OK == resultCode) {

            if (requestCode == QRCODE_REQUEST_CODE) {
                String result = data.getStringExtra("result");
                if (UtilsHelper.isUrl(result)) {
                    webView.loadUrl(result);
                } else {
                    Intent i = new Intent(WebActivity.this, QResultActivity.class);
                    i.putExtra("result", result);
                    startActivity(i);
                }


            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // The bridge is resumed and paused along with the activity, ahead of the superclass calls.
        if (jsBridge != null) {
            jsBridge.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (jsBridge != null) {
            jsBridge.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown reverses setup: the bus registration, any pending download receivers, then the
        // WebView and the bridge.
        EventBusHelper.getEventBus("js").unregister(this);
        for (BroadcastReceiver receiver : downloadReceivers) {
            unregisterReceiver(receiver);
        }
        if (webView != null) {
            webView.destroy();
        }
        if (jsBridge != null) {
            jsBridge.onDestroy();
        }
        super.onDestroy();
    }

    @Subscriber(tag = "fullScreen")
    public void fullScreen(final boolean full) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (full) {
                    hideHeader();
                } else {
                    showHeader();
                }
            }
        });

    }

}
