/*
 * Maps one WeiXin user to one platform user, stored as a row in a table whose mapper
 * WeiXinManagementPlate registers. The class is a plain bean with a no-argument constructor, a
 * two-argument constructor and getters and setters for the two user names and the id.
 */
package com.fr.plugin.weixin.server;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.fs.FSConfig;

import java.sql.Types;

public class WeiXinManagementUserRelation {

    private String weiXinUser;
    private String fsUser;
    private long id = -1L;
    /**
     * The table name is fixed once, when the class loads: WXUserRelation if the database adapter
     * reports adapted, otherwise fr_schedule_weixin_userrelation. Changing the adapter setting
     * afterwards does not change this name while the class stays loaded.
     */
    public static final String TABLE_NAME = FSConfig.getProviderInstance().getDatabaseAdapterAttr()
            .isAdapted() ? "WXUserRelation" : "fr_schedule_weixin_userrelation";

    /**
     * The id maps to an INTEGER primary key column of size 20. weiXinUser and fsUser each map to a
     * VARCHAR column of size 255 with the same name.
     */
    public static ObjectTableMapper objectTableMapper2Register = new ObjectTableMapper(
            WeiXinManagementUserRelation.class, new Table(TABLE_NAME), new FieldColumnMapper[]{
            new PrimaryKeyFCMapper("id", Types.INTEGER, new ColumnSize(20), false, true),
            new CommonFieldColumnMapper("weiXinUser", Types.VARCHAR, "weiXinUser", new ColumnSize(255), true),
            new CommonFieldColumnMapper("fsUser", Types.VARCHAR, "fsUser", new ColumnSize(255), true)
    });

    public WeiXinManagementUserRelation() {

    }

    public WeiXinManagementUserRelation(String weiXinUser, String fsUser) {
        this.weiXinUser = weiXinUser;
        this.fsUser = fsUser;
    }


    public String getWeiXinUser() {
        return weiXinUser;
    }

    public void setWeiXinUser(String weiXinUser) {
        this.weiXinUser = weiXinUser;
    }

    public String getFsUser() {
        return fsUser;
    }

    public void setFsUser(String fsUser) {
        this.fsUser = fsUser;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
