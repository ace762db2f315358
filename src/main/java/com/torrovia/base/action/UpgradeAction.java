/*
 * Lets the web layer ask for an app upgrade: check starts an UpgradeManger check and answers the
 * request only from the nativeUpgrade callback, with an error when it receives null and success
 * carrying the object otherwise.
 */
package com.torrovia.base.action;

import com.torrovia.core.WRequest;
import com.torrovia.core.WResponse;
import com.torrovia.core.action.Action;
import com.torrovia.upgradesplash.UpgradeManger;

/**
 * 应用升级
 */
public class UpgradeAction extends Action
{
    public void check(WRequest request, final WResponse response)
    {
        new UpgradeManger(activity).checkUpgrade(new UpgradeManger.UpgradeListener() {
            @Override
            public boolean newVersionCallback(boolean isForce)
            {
                return false;
            }

            @Override
            public void checkUpgradeDownloadComplete(Object obj)
            {

            }

            @Override
            public void nativeUpgrade(Object obj)
            {
                // The response is settled only here, so a check that never calls nativeUpgrade
                // leaves the request unanswered.
                if (obj == null) {
                    response.error("暂无更新");
                } else {
                    response.success(obj);
                }
            }
        });
    }
}
