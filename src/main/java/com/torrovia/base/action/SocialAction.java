/*
 * Connects page requests to ShareSDK for share sheets, authorization, friend lists and user
 * profiles, turning the page's numeric platform codes into Platform objects through
 * SocialPlatformMap. Asynchronous results all arrive in one shared PlatformActionListener. That
 * listener answers whichever WResponse was last stored in the response field, so only one pending
 * platform call is tracked at a time. init must run before the code-based lookups, since only
 * showShareActionSheet creates platformMap when it is missing. Each entry point calls
 * ShareSDK.initSDK before touching platforms.
 */
package com.torrovia.base.action;

import android.app.Activity;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.onekeyshare.ShareCore;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.torrovia.base.classes.SocialPlatformMap;
import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.Action;
import com.torrovia.core.utils.ArrayUtils;
import com.torrovia.hybridcore.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialAction extends Action {
    /**
     * Set by each call that waits on the listener and replaced by the next such call; the listener
     * ignores callbacks while it is null.
     */
    private WResponse response;
    SocialPlatformMap platformMap;
    /**
     * Branches on the action number the platform passes. 1 calls showUser(null) and answers
     * nothing itself, 2 answers with paging fields from res, 8 answers with the platform's stored
     * user data, and 9 answers a state 1 result. Other numbers are dropped.
     */
    private PlatformActionListener actionListener = new PlatformActionListener() {

        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            switch (action) {
                case 1:
                    platform.showUser(null);
                    break;
                case 2:
                    if (response != null) {
                        if (res != null) {
                            HashMap<String, Object> ret = new HashMap<String, Object>();
                            // hasNext compares total_number with next_cursor. For example, a total
                            // of 50 and a next cursor of 20 give true, while 50 and 60 give false.
                            // Both entries must hold Integer values for the casts to succeed.
                            ret.put("hasNext", (int) res.get("total_number") >= (int) res.get("next_cursor"));
                            ret.put("nextCursor", res.get("next_cursor"));
                            ret.put("prevCursor", res.get("previous_cursor"));
                            ret.put("total", res.get("total_number"));
                            ret.put("users", res.get("users"));
                            response.success(new JSONObject(ret));
                        } else {
                            response.error("数据获取失败");
                        }
                    }
                    break;
                case 8:
                    HashMap<String, Object> userMap = new HashMap<String, Object>();
                    PlatformDb db = platform.getDb();//获取数平台数据DB
                    //通过DB获取各种数据
                    userMap.put("uid", db.getUserId());
                    userMap.put("nickname", db.getUserName());
                    userMap.put("gender", db.getUserGender());
                    userMap.put("icon", db.getUserIcon());
                    userMap.put("platformType", platform.getId());
                    userMap.put("token", db.getToken());
                    userMap.put("secret", db.getTokenSecret());
                    // The raw result map goes along too, so fields the DB does not expose still
                    // reach the page.
                    userMap.put("rawData", res);
                    //加载数据
                    if (response != null) {
                        response.success(new JSONObject(userMap));
                    }
                    break;
                case 9:
                    if (response != null) {
                        HashMap<String, Object> ret = new HashMap<String, Object>();
                        // state 1 with a null error uses the same shape as the state 0 results
                        // from onError and onCancel, so the page reads one structure for all three
                        // outcomes.
                        ret.put("state", 1);
                        ret.put("platform", platformMap.getPlatformCode(platform));
                        ret.put("platformName", platform.getName());
                        ret.put("error", null);
                        response.success(new JSONObject(ret));
                    }
                    break;
                default:
                    break;
            }
        }

        // Both this and onCancel answer error with state 0; here the throwable's message is the
        // error text, while onCancel sends a fixed user-cancelled text.
        public void onError(Platform platform, int action, Throwable t) {
            //错误监听
            if (response != null) {
                HashMap<String, Object> ret = new HashMap<String, Object>();
                ret.put("state", 0);
                ret.put("platform", platformMap.getPlatformCode(platform));
                ret.put("platformName", platform.getName());
                ret.put("error", t.getMessage());
                response.error(new JSONObject(ret));
            }
        }

        public void onCancel(Platform platform, int action) {

            if (response != null) {
                HashMap<String, Object> ret = new HashMap<String, Object>();
                ret.put("state", 0);
                ret.put("platform", platformMap.getPlatformCode(platform));
                ret.put("platformName", platform.getName());
                ret.put("error", "用户取消操作");
                response.error(new JSONObject(ret));
            }
        }
    };

    @Override
    public void init(Activity activity, WebView webView) {
        super.init(activity, webView);
        // Builds the code-to-platform map once per action instance; the code-based lookups below
        // depend on it.
        platformMap = new SocialPlatformMap(activity);
    }

    public void showShareActionSheet(WRequest request, WResponse response) {
        this.response = response;
        if (platformMap == null) platformMap = new SocialPlatformMap(activity);
        ShareSDK.initSDK(activity);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(request.params.getString("title", activity.getString(R.string.app_name)));
        oks.setTitleUrl(request.params.getString("titleUrl"));
        oks.setText(request.params.getString("text"));
        // A non-empty local imagePath wins over the image URL, and only one of the two is set.
        if (!request.params.getString("imagePath", "").equals("")) {
            oks.setImagePath(request.params.getString("imagePath"));
        } else {
            oks.setImageUrl(request.params.getString("image"));
        }
        oks.setUrl(request.params.getString("url"));
        oks.setSite(activity.getString(R.string.app_name));
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            /**
             * 自定义分享文本
             */
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Blank text or title, whitespace-only included, is replaced with a fixed phrase
                // before each platform shares.
                if (paramsToShare.getText() == null || paramsToShare.getText().trim().equals("")) {
                    paramsToShare.setText("毛遂自荐");
                }

                if (paramsToShare.getTitle() == null || paramsToShare.getTitle().trim().equals("")) {
                    paramsToShare.setTitle("毛遂自荐");
                }
                //微博
                if (platform.getName().equals(SinaWeibo.NAME) || platform.getName().equals(TencentWeibo.NAME)) {
                    paramsToShare.setText(paramsToShare.getText() + " " + paramsToShare.getUrl());
                }
            }
        });
        oks.setCallback(actionListener);
        oks.setDialogMode();
        oks.setSiteUrl(request.params.getString("siteUrl"));
        // Without a platforms array every platform stays visible; with one, only platforms whose
        // code appears in it are shown.
        JSONArray platforms = request.params.getJSONArray("platforms");
        if (platforms != null) {
            int[] plats = new int[platforms.length()];
            for (int i = 0; i < platforms.length(); i++) {
                try {
                    // Unreadable entries become 0, and since code 0 is always hidden below, they
                    // never enable a platform.
                    plats[i] = (int) (platforms.get(i));
                } catch (JSONException ex) {
                    plats[i] = 0;
                }

            }
            Platform[] ps = ShareSDK.getPlatformList();
            for (Platform p : ps) {
                int code = platformMap.getPlatformCode(p);
                // A negative index from inArray means the code was not requested.
                if (code == 0 || ArrayUtils.inArray(plats, code) < 0) {
                    oks.addHiddenPlatform(p.getName());
                }
            }
        }

        oks.show(activity);

    }

    /**
     * A platform that already holds valid credentials goes straight to showUser. Otherwise
     * authorize runs, and its completion reaches showUser through the listener's branch 1.
     * Exceptions from the lookup answer with their message.
     */
    public void authorize(WRequest request, WResponse response) {
        ShareSDK.initSDK(activity);
        try {
            Platform platform = platformMap.getPlatformByCode(request.params.getInt("platform"));
            if (platform == null) {
                response.error("不支持的平台");
            } else {
                // The response is stored only once a platform is found, so an unsupported code
                // leaves any earlier pending response in place.
                this.response = response;
                platform.setPlatformActionListener(actionListener); // 设置分享事件回调
                if (platform.isValid()) {
                    platform.showUser(null);
                } else {
                    platform.authorize();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response.error(ex.getMessage());
        }
    }

    /**
     * Only resolves the platform: success carries its name, and an unmapped code echoes the
     * request data as the error.
     */
    public void share(WRequest request, WResponse response) {
        ShareSDK.initSDK(activity);
        Platform platform = platformMap.getPlatformByCode(request.params.getInt("platform"));
        if (platform != null) {
            response.success(platform.getName());
        } else {
            response.error(request.params.getData());
        }
    }

    public void hasAuthorized(WRequest request, WResponse response) {
        ShareSDK.initSDK(activity);
        Platform platform = platformMap.getPlatformByCode(request.params.getInt("platform"));
        // The boolean picks the outcome inside response.execute, with the request data as payload.
        response.execute((platform != null && platform.isValid()), request.params.getData());
    }

    public void cancelAuthorize(WRequest request, WResponse response) {
        ShareSDK.initSDK(activity);
        Platform platform = platformMap.getPlatformByCode(request.params.getInt("platform"));
        // The outcome comes from ShareCore.canAuthorize, and the whole params object is passed
        // rather than its data.
        response.execute((platform != null && ShareCore.canAuthorize(activity, platform.getName())), request.params);
    }

    public void getFriends(WRequest request, WResponse response) {
        ShareSDK.initSDK(activity);
        Platform platform = platformMap.getPlatformByCode(request.params.getInt("platform"));
        // Needs ShareCore.canGetUserInfo to hold. pageSize and page go to listFriend, and the
        // result returns through the listener's branch 2.
        if (platform != null && ShareCore.canGetUserInfo(activity, platform.getName())) {
            this.response = response;
            platform.setPlatformActionListener(actionListener); // 设置分享事件回调
            platform.listFriend(request.params.getInt("pageSize"), request.params.getInt("page"), null);
        } else {
            response.error("平台可能未授权");
        }
    }

    public void getUserInfo(WRequest request, WResponse response) {
        ShareSDK.initSDK(activity);
        Platform platform = platformMap.getPlatformByCode(request.params.getInt("platform"));
        if (platform != null && ShareCore.canGetUserInfo(activity, platform.getName())) {
            this.response = response;
            platform.setPlatformActionListener(actionListener); // 设置分享事件回调
            // The profile arrives later through actionListener, which answers the response stored
            // just above.
            platform.showUser(request.params.getString("userName"));
        } else {
            response.error("平台可能未授权");
        }
    }
}
