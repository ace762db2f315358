/*
 * Adjusts share parameters before they go to a platform. A null or blank text or title is replaced
 * by a fixed default, and on the two weibo platforms the URL is appended to the text after a
 * space.
 */
package com.obranor.h5plus;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

/*
 * 自定义分享内容：文字或标题为空时填默认文字，微博平台在文字后加上链接。
 */
public class ObranorShareContentCustomizeCallback implements ShareContentCustomizeCallback
{
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare)
	{
		// trim() makes text that is only whitespace count as empty.
		if( paramsToShare.getText() == null || paramsToShare.getText().trim().equals("") )
			paramsToShare.setText("毛遂自荐");

		if( paramsToShare.getTitle() == null || paramsToShare.getTitle().trim().equals("") )
			paramsToShare.setTitle("毛遂自荐");

		// 微博
		if( platform.getName().equals(SinaWeibo.NAME) || platform.getName().equals(TencentWeibo.NAME) )
			paramsToShare.setText(paramsToShare.getText() + " " + paramsToShare.getUrl());
	}
}
