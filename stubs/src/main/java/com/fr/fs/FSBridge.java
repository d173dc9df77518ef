// Stand-in for the host's API: company roles; each department of <env>/users.csv is one role,
// numbered in order of first appearance from 1.
package com.fr.fs;

import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FSBridge {
    private static final FSBridge INSTANCE = new FSBridge();

    public static FSBridge getInstance() {
        return INSTANCE;
    }

    private List<String> departments() {
        List<String> departments = new ArrayList<String>();
        for (User user : UserControl.getInstance().findAllUser()) {
            if (user.getDepartment().length() > 0 && !departments.contains(user.getDepartment())) {
                departments.add(user.getDepartment());
            }
        }
        return departments;
    }

    public long[] getCompanyRolesByUserId(long userId) {
        User user = UserControl.getInstance().getUser(userId);
        int index = user == null ? -1 : departments().indexOf(user.getDepartment());
        return index < 0 ? new long[0] : new long[]{index + 1};
    }

    public JSONObject getCompanyRoleInfoById(long roleId) {
        JSONObject role = JSONObject.create();
        List<String> departments = departments();
        if (roleId >= 1 && roleId <= departments.size()) {
            role.put("departmentname", departments.get((int) roleId - 1));
        }
        return role;
    }
}
