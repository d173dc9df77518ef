// Stand-in for the host's API: a plug-in's push channel, called when a task's push output runs.
package com.fr.schedule.output;

import com.fr.json.JSONObject;
import com.fr.mobile.push.entity.Terminate;

import java.util.List;

public interface ExtraPushActionProvider {
    /**
     * @param json      the push: type, title, content, mediaId, filePaths, linkType, taskName,
     *                  fireTime, showType, currentRes, withLink, groupId
     * @param terminate one terminal of the push
     * @param users     the platform user names the push reaches
     */
    void doAction(JSONObject json, Terminate terminate, List<String> users);
}
