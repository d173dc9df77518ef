// Stand-in for the host's API: platform users, read from <env>/users.csv
// (name,password,mobile,department; the first line holds the column names; ids count from 1).
package com.fr.fs.control;

import com.fr.base.FRContext;
import com.fr.fs.base.entity.User;
import com.fr.general.ComparatorUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UserControl {
    private static final UserControl INSTANCE = new UserControl();

    public static UserControl getInstance() {
        return INSTANCE;
    }

    public List<User> findAllUser() {
        List<User> users = new ArrayList<User>();
        try {
            List<String> lines = Files.readAllLines(new File(FRContext.getCurrentEnv().getPath(), "users.csv").toPath(), StandardCharsets.UTF_8);
            for (int i = 1; i < lines.size(); i++) {
                String[] cells = lines.get(i).split(",", -1);
                if (cells.length >= 4) {
                    users.add(new User(i, cells[0].trim(), cells[1].trim(), cells[2].trim(), cells[3].trim()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return users;
    }

    public Long getUser(String username) {
        for (User user : findAllUser()) {
            if (ComparatorUtils.equals(user.getUsername(), username)) {
                return user.getId();
            }
        }
        return null;
    }

    public User getUser(long id) {
        for (User user : findAllUser()) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }

    public User getUserByMobile(String mobile) {
        for (User user : findAllUser()) {
            if (user.getMobile().length() > 0 && ComparatorUtils.equals(user.getMobile(), mobile)) {
                return user;
            }
        }
        return null;
    }

    public String[] getAllSRoleNames(long id) {
        return new String[0];
    }

    public long[] getUserDP(long id) {
        return new long[0];
    }

    public void login(long id) {
    }
}
