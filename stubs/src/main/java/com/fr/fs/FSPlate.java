// Stand-in for the host's API: a module of the platform.
package com.fr.fs;

import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.RelationFCMapper;
import com.fr.fs.base.entity.PlatformManageModule;
import com.fr.fs.control.dao.tabledata.TableDataDAOControl;
import com.fr.fs.dao.EntryDAO;
import com.fr.stable.fun.Service;

import java.util.List;

public interface FSPlate {
    void initData();

    void release();

    String[] getPlateJavaScriptFiles4WebClient();

    String[] getPlateStyleFiles4WebClient();

    boolean needPrivilege();

    Service[] service4Register();

    PlatformManageModule[] supportPlatformManageModules();

    ObjectTableMapper[] mappers4Register();

    Class getRelationClass();

    TableDataDAOControl.ColumnColumn[] getTableDataColumns();

    FieldColumnMapper[] columnMappers4Company();

    FieldColumnMapper[] columnMappers4Custom();

    RelationFCMapper getRelationFCMapper4Custom();

    RelationFCMapper getRelationFCMapper4Company();

    Object createPrivilegeObject(long privilegeId);

    List<String> getAllPrivilegesID();

    List<EntryDAO> getEntryDaoAccess();

    String[] getLocaleFile();
}
