/*
 * Builds the JSON for a menu of buttons: toJSONObject turns each Button into an object with name,
 * type and url and puts them, in list order, under a "button" array.
 */
package com.fr.plugin.weixin.server.params;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.third.javax.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

public class MenuParams {
    private List<Button> buttons;

    public MenuParams(@Nonnull List<Button> buttons) {
        // The list is kept by reference, so changes the caller makes to it later show up in the
        // JSON.
        this.buttons = buttons;
    }

    /**
     * Wraps one button in a fresh one-element list.
     */
    public static MenuParams createOneMenuButton(Button button) {
        List<Button> buttons = new ArrayList<Button>();
        buttons.add(button);
        return new MenuParams(buttons);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject params = JSONObject.create();

        // A null or empty list yields an empty object with no "button" key.
        if (!(buttons == null || buttons.isEmpty())) {
            JSONArray buttonArray = new JSONArray();
            for (Button button :
                    buttons) {
                buttonArray.put(button.toJSONObject());
            }
            params.put("button", buttonArray);
        }
        return params;
    }

    public static class Button {
        String name;
        String type;
        String url;

        public Button(String name, String type, String url) {
            this.name = name;
            this.type = type;
            this.url = url;
        }

        public JSONObject toJSONObject() throws JSONException {
            JSONObject obj = JSONObject.create();
            obj.put("name", name);
            obj.put("type", type);
            obj.put("url", url);
            return obj;
        }
    }
}
