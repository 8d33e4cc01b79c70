package com.bridania.master.facebook.sharing;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the user's friends from the Facebook graph.
 */
public class FacebookShareUtil {

    private FacebookShareUtil() {
    }

    /**
     * Blocks, so it runs off the main thread.
     *
     * @return the friends, empty when they cannot be read
     */
    public static List<FacebookFriend> retrieveFacebookFriends() {
        List<FacebookFriend> friends = new ArrayList<>();
        try {
            // Any failure here, such as a missing response object or field, lands in the catch.
            GraphResponse response = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), null).executeAndWait();
            JSONArray data = response.getJSONObject().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject friend = data.getJSONObject(i);
                friends.add(new FacebookFriend(friend.getString("id"), friend.getString("name")));
            }
        } catch (Exception e) {
            // A partly read list is never returned: the result is either all friends or none.
            friends.clear();
        }
        return friends;
    }
}
