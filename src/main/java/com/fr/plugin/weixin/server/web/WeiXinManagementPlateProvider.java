/*
 * Registers WeiXinManagementPlate under the WEIXIN mark at API level 1. The Authorize key is the
 * same license ID that the auto-login provider and check_license query.
 */
package com.fr.plugin.weixin.server.web;

import com.fr.fs.FSPlate;
import com.fr.fs.fun.impl.AbstractPlateProvider;
import com.fr.plugin.weixin.server.WeiXinConstants;
import com.fr.plugin.weixin.server.WeiXinManagementPlate;
import com.fr.stable.fun.Authorize;

@Authorize(callSignKey = "com.fr.wei.plugin.weixinManager")
public class WeiXinManagementPlateProvider extends AbstractPlateProvider {
    @Override
    public int currentAPILevel() {
        return 1;
    }

    @Override
    public Class<? extends FSPlate> classForPlate() {
        return WeiXinManagementPlate.class;
    }

    @Override
    public String mark() {
        return WeiXinConstants.WEIXIN;
    }
}
