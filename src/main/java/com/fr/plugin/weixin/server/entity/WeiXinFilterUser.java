/*
 * Pages through a keyword-filtered subset of a supplied user list. The caller sets the keyword,
 * start index, page size and candidate list, either with the plain setters or with the chaining
 * methods that return this. search() then asks WeiXinSynMemberUtils to filter the candidates and
 * copies the requested window of the result. By default the keyword is empty, the start is 0 and
 * the page holds 10 users.
 */
package com.fr.plugin.weixin.server.entity;

import com.fr.plugin.weixin.server.util.WeiXinSynMemberUtils;

import java.util.ArrayList;
import java.util.List;

public class WeiXinFilterUser {
    private String keyWord = "";
    private int startIdx = 0;
    private int count = 10;

    private List<WeiXinUser> filterUsers = new ArrayList<WeiXinUser>();

    public List<WeiXinUser> search() throws Exception {
        List<WeiXinUser> users = WeiXinSynMemberUtils.getFilterUserByKeyWord(keyWord, filterUsers);
        List<WeiXinUser> usersToShow = new ArrayList<WeiXinUser>();
        int size = users.size();
        // The window ends at the filtered size when fewer users remain. For example, with startIdx
        // 5, count 10 and 12 matches, end is 12 and users 5 through 11 are returned (7 users). A
        // startIdx at or past the size gives an empty list.
        int end = Math.min(count + startIdx, size);
        // A negative start index returns an empty page instead of reading before index 0.
        if (startIdx >= 0) {
            for (int i = startIdx; i < end; i++) {
                usersToShow.add(users.get(i));
            }
        }

        return usersToShow;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public WeiXinFilterUser keyWord(String keyWord) {
        this.setKeyWord(keyWord);
        return this;
    }

    public int getStartIdx() {
        return startIdx;
    }

    public void setStartIdx(int startIdx) {
        this.startIdx = startIdx;
    }

    public WeiXinFilterUser startIdx(int startIdx) {
        this.setStartIdx(startIdx);
        return this;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public WeiXinFilterUser count(int count) {
        this.setCount(count);
        return this;
    }

    public List<WeiXinUser> getFilterUsers() {
        return filterUsers;
    }

    public void setFilterUsers(List<WeiXinUser> filterUsers) {
        this.filterUsers = filterUsers;
    }

    public WeiXinFilterUser filterUsers(List<WeiXinUser> filterUsers) {
        this.setFilterUsers(filterUsers);
        return this;
    }
}
