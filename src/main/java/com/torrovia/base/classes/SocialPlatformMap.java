/*
 * Builds a fixed table of sharing platforms keyed by ShareSDK platform name, each holding a
 * numeric code, a checked-state icon resource and a localized title. Lookups go by name, by
 * Platform (through its getName), or by code through a linear scan. A separate list keeps the
 * registration order.
 */
package com.torrovia.base.classes;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.torrovia.hybridcore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 平台映射
 */
public class SocialPlatformMap
{
    private Context context;
    /**
     * Maps a platform name to an inner map with "code" (Integer), "icon" (drawable id) and "title"
     * (resolved string).
     */
    private HashMap<String, HashMap<String, Object>> maps = new HashMap<>();
    /**
     * Keeps the order of addItem calls, which the HashMap keys do not preserve.
     */
    private List<String> names = new ArrayList<>();

    public SocialPlatformMap(Context context)
    {
        // Must be assigned before the addItem calls, because the int-title overload resolves
        // titles through this context.
        this.context = context;

        // 添加默认的平台
        addItem("SinaWeibo", 1, R.drawable.ssdk_oks_skyblue_logo_sinaweibo_checked, R.string.ssdk_sinaweibo);
        addItem("QZone", 6, R.drawable.ssdk_oks_skyblue_logo_qzone_checked, R.string.ssdk_qzone);
        addItem("Wechat", 997, R.drawable.ssdk_oks_skyblue_logo_wechat_checked, R.string.ssdk_wechat);
        addItem("WechatMoments", 23, R.drawable.ssdk_oks_skyblue_logo_wechatmoments_checked, R.string.ssdk_wechatmoments);
        addItem("QQ", 998, R.drawable.ssdk_oks_skyblue_logo_qq_checked, R.string.ssdk_qq);
        addItem("TencentWeibo", 2, R.drawable.ssdk_oks_skyblue_logo_tencentweibo_checked, R.string.ssdk_tencentweibo);
        addItem("Douban", 5, R.drawable.ssdk_oks_skyblue_logo_douban_checked, R.string.ssdk_douban);
        addItem("Renren", 7, R.drawable.ssdk_oks_skyblue_logo_renren_checked, R.string.ssdk_renren);
        addItem("KaiXin", 8, R.drawable.ssdk_oks_skyblue_logo_kaixin_checked, R.string.ssdk_kaixin);
        addItem("ShortMessage", 19, R.drawable.ssdk_oks_skyblue_logo_shortmessage_checked, R.string.ssdk_shortmessage);
        addItem("WechatFavorite", 37, R.drawable.ssdk_oks_skyblue_logo_wechatfavorite_checked, R.string.ssdk_wechatfavorite);
    }

    public int getPlatformCode(Platform platform)
    {
        return getPlatformCode(platform.getName());
    }

    public int getPlatformCode(String platform)
    {
        HashMap<String, Object> map = maps.get(platform);
        // An unknown name yields 0; none of the default entries uses 0.
        return map != null ? (Integer) map.get("code") : 0;
    }

    // 根据平台name获取map
    public HashMap<String, Object> getPlatformMap(String platform)
    {
        // Returns the stored inner map itself, or null for an unknown name.
        return maps.get(platform);
    }

    // 根据平台获取map
    public HashMap<String, Object> getPlatformMap(Platform platform)
    {
        return maps.get(platform.getName());
    }

    /**
     * Checks each entry until one matches; for example, 23 gives "WechatMoments". If two entries
     * shared a code, the result would depend on HashMap iteration order. It returns null when
     * nothing matches.
     */
    public String getPlatformNameByCode(int code)
    {
        Set<String> set = maps.keySet();
        Iterator<String> i = set.iterator();

        while (i.hasNext()) {
            String key = i.next();
            // Boxing code lets equals compare it with the stored Integer without unboxing a
            // possibly missing value.
            if (Integer.valueOf(code).equals(maps.get(key).get("code"))) {
                return key;
            }
        }

        return null;
    }

    public Platform getPlatformByCode(int code)
    {
        String name = getPlatformNameByCode(code);
        // Unknown codes give null without calling ShareSDK.
        return name != null ? ShareSDK.getPlatform(context, name) : null;
    }

    public HashMap<String, HashMap<String, Object>> getMaps()
    {
        // Both getters return the internal collections, so callers' changes alter this object's
        // state.
        return maps;
    }

    public List<String> getNames()
    {
        return names;
    }

    // 添加一个新的平台
    private void addItem(String platform, int code, int icon, String title)
    {
        HashMap<String, Object> item = new HashMap<>();
        item.put("code", code);
        item.put("icon", icon);
        item.put("title", title);

        // Re-adding an existing name replaces its map entry but appends a second copy to names.
        maps.put(platform, item);
        names.add(platform);
    }

    // 添加一个新的平台
    private void addItem(String platform, int code, int icon, int title)
    {
        // Turns the string resource id into text once, when the item is registered.
        addItem(platform, code, icon, context.getString(title));
    }

}
