/*
 * Fills profile fields from a SharedPreferences entry whose value is a JSON string literal
 * wrapping the text of a JSON object. If the entry is missing or either decoding step fails, every
 * field stays null.
 */
package com.torvitec.app_deploy;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class UserInfo {
  String id;
  String email;
  String username;
  String name;
  String mobile;
  String restaurantId;
  String restaurantName;

  public UserInfo(SharedPreferences prefs, String userInfoKey) {
    String userInfoJsonString = prefs.getString(userInfoKey, null);

    if (userInfoJsonString != null) {
      String userInfoString;
      try {
        // The stored value is decoded twice: e.g. the quoted text "{\"id\":\"7\"}" first yields
        // {"id":"7"}, which the next step parses into an object.
        userInfoString = (String) new JSONTokener(userInfoJsonString).nextValue();
      } catch (JSONException e) {
        e.printStackTrace();
        return;
      }

      JSONObject userInfo;
      try {
        userInfo = new JSONObject(userInfoString);
      } catch (JSONException e) {
        e.printStackTrace();
        return;
      }

      // optString gives an empty string for keys the object lacks, so after a successful parse no
      // field is null; in the example, id becomes "7".
      this.id = userInfo.optString("id");
      this.email = userInfo.optString("email");
      this.username = userInfo.optString("username");
      this.name = userInfo.optString("name");
      this.mobile = userInfo.optString("mobile");
      this.restaurantId = userInfo.optString("restaurantId");
      this.restaurantName = userInfo.optString("restaurantName");
    }
  }
}
