/*
 * Robolectric tests of user attributes. Changes are made through a page's UserAttributes
 * JavaScript bridge, and once directly through the SDK's attribute store. The SDK uploads them to
 * the backend's /api/attributes, and the tests rebuild what arrived from the recorded requests.
 * Each test waits for the SDK's session request before changing anything, then polls until the
 * expected number of changes is received. Changes are compared as sorted lines of text, so the
 * order of uploads and batches does not matter.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.analytics.FollowAnalytics;
import app.analytics.attributes.ActionType;
import app.analytics.attributes.AttributeType;
import app.jsbridge.UserAttributeBridge;
import app.network.FollowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.analytics.AnalyticsBackend;

/** Issue 22: user attributes, set from the app and its pages, uploaded to the backend. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserAttributesTest {
    private AppStart app;

    @After
    public void stop() {
        app.stop();
    }

    /** The attribute bridge as a page of the app calls it (FollowAnalytics.UserAttributes). */
    private UserAttributeBridge pageBridge() {
        // Creating a web view registers the bridge under "UserAttributes". The test calls it
        // directly, as a page script would, without loading any page.
        return (UserAttributeBridge) shadowOf(new FollowWebView(app.activity, null, false)).getJavascriptInterface("UserAttributes");
    }

    /** Each change the backend received so far: key, action, value (a text quoted, a number bare). */
    private List<String> receivedChanges() {
        List<String> changes = new ArrayList<>();
        for (AnalyticsBackend.Received request : app.analytics.requests()) {
            // Only attribute uploads are read. One request can carry several changes, and every
            // request counts, so a change sent twice appears twice.
            if (request.path.equals("/api/attributes")) {
                try {
                    JSONArray values = new JSONObject(request.bodyText()).getJSONArray("customer_attribute_values");
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject change = values.getJSONObject(i);
                        Object value = change.get("attribute_value");
                        // A missing action_type counts as set. Text is quoted, so "12" and 12 stay
                        // distinct, and a JSON null prints as null, as in "city set null".
                        changes.add(change.getString("attribute_key") + " " + change.optString("action_type", "set") + " "
                                + (value instanceof String ? "\"" + value + "\"" : value));
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Sorting the lines removes any dependence on upload order.
        changes.sort(null);
        return changes;
    }

    @Test
    public void eachChangeReachesTheBackendWithItsType() throws Exception {
        app = new AppStart();
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));
        UserAttributeBridge page = pageBridge();
        page.setCity("Paris");
        page.__setNumber("visits", 12);
        // The date is given in epoch milliseconds and reaches the backend as a day in text, as the
        // expected list shows.
        page.__setDate("member_since", 642_945_600_000L);
        page.addToSet("tags", "vip");
        page.addToSet("tags", "new");
        // The two additions to tags share a key but still count as two of the five changes.
        app.runUntil(() -> receivedChanges().size() == 5);
        List<String> first = receivedChanges();
        assertEquals(Arrays.asList("city set \"Paris\"", "member_since set \"1990-05-17\"",
                "tags add \"new\"", "tags add \"vip\"", "visits set 12"), first);

        // Once the SDK has dropped the rows it sent (it drops them by key and action, whatever the value)
        app.runUntil(() -> FollowAnalytics.config.userAttributes.database.getUserAttributes().isEmpty());
        page.removeFromSet("tags", "new");
        page.clear("city");
        app.runUntil(() -> receivedChanges().size() == 7);
        List<String> second = receivedChanges();
        // Removing the first upload's lines leaves only the new changes. clear arrives as a set
        // with a null value.
        second.removeAll(first);
        assertEquals(Arrays.asList("city set null", "tags remove \"new\""), second);
        // This is the backend's state for the device: the null set removed city, "new" left tags,
        // and the rest remains. TreeMap sorts the keys so the text is stable.
        assertEquals("{member_since=1990-05-17, tags=[\"vip\"], visits=12}",
                new TreeMap<>(app.analytics.attributes.get(FollowAnalytics.getDeviceId())).toString());
    }

    @Test
    public void aGenderOutsideOneToThreeAndANumberGivenAsTextAreRefused() throws Exception {
        app = new AppStart();
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));
        UserAttributeBridge page = pageBridge();
        // Gender 4 is outside one to three and never reaches the backend, while 2 does.
        page.setGender(4);
        page.setGender(2);
        // This is text for an INTEGER attribute, set directly on the SDK's attribute store. It is
        // refused and never uploaded.
        FollowAnalytics.config.userAttributes.setValue("age", "forty", ActionType.NONE, AttributeType.INTEGER);
        app.runUntil(() -> !receivedChanges().isEmpty());
        // Only the valid gender arrived, so both refused values were dropped instead of being
        // sent.
        assertEquals(Arrays.asList("gender set 2"), receivedChanges());

        // The upload still runs after the refused value
        page.setCountry("France");
        app.runUntil(() -> receivedChanges().size() == 2);
        assertEquals(Arrays.asList("country set \"France\"", "gender set 2"), receivedChanges());
    }
}
