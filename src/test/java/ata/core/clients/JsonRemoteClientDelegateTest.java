/*
 * Feeds HTTP responses built in memory through JsonRemoteClientDelegate. It records whatever
 * reaches the callback, a JSONObject result or a Failure, in received. judge runs one response
 * through processResponse and passToCallback and checks for exactly one callback. The tests cover
 * JSON objects, single values, empty bodies, error statuses and response hooks.
 */
package ata.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonRemoteClientDelegateTest {
	private final List<Object> received = new ArrayList<Object>();

	/**
	 * Both results and failures go into the same list, so judge can return either one, and callers
	 * cast to the type they expect.
	 */
	private final RemoteClient.Callback<JSONObject> callback = new RemoteClient.Callback<JSONObject>() {
		@Override
		public void onSuccess(JSONObject result) {
			received.add(result);
		}

		@Override
		public void onFailure(RemoteClient.Failure f) {
			received.add(f);
		}
	};

	private Object judge(int status, String body) throws Exception {
		// The reason phrase is null; only the status code and the body matter here.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
		response.setEntity(new StringEntity(body, "UTF-8"));
		// Clearing first lets one test call judge several times and still read only the latest
		// callback.
		received.clear();
		// This delegate is built with null for its first and third arguments, so those are not
		// needed to process a response.
		new JsonRemoteClientDelegate(null, callback, null).processResponse(response).passToCallback();
		// Exactly one callback per response: never both success and failure, and never none.
		assertEquals(1, received.size());
		return received.get(0);
	}

	@After
	public void clearHooks() {
		// Hooks are registered on the static ResponseHooks, so they are reset after every test to
		// keep one test's hook out of the next.
		ResponseHooks.reset();
	}

	@Test
	public void okObjectIsSuccess() throws Exception {
		assertEquals(3, ((JSONObject) judge(200, "{\"gold\":3}")).getInt("gold"));
	}

	@Test
	public void singleValuesAreWrappedUnderTheirType() throws Exception {
		// A body that is not an object is wrapped under a key naming its type: 5 under "int", true
		// under "boolean", [1,2] under "array", a string under "string".
		assertEquals(5, ((JSONObject) judge(200, "5")).getInt("int"));
		assertTrue(((JSONObject) judge(200, "true")).getBoolean("boolean"));
		assertEquals(2, ((JSONObject) judge(200, "[1,2]")).getJSONArray("array").length());
		assertEquals("Keep", ((JSONObject) judge(200, "\"Keep\"")).getString("string"));
	}

	@Test
	public void emptyBodyIsSuccessWithoutResult() throws Exception {
		// An empty 200 body still counts as success, with a null result.
		assertNull(judge(200, ""));
	}

	@Test
	public void errorStatusIsServerFailureCarryingExpired() throws Exception {
		// A 403 gives a ServerFailure that carries the "exception" text as friendlyMessage, the
		// status code, and the parsed body, so fields such as "expired" can still be read.
		RemoteClient.ServerFailure failure = (RemoteClient.ServerFailure) judge(403,
				"{\"exception\":\"Session over\",\"expired\":true}");
		assertEquals("Session over", failure.friendlyMessage.toString());
		assertEquals(403, failure.statusCode);
		assertTrue(failure.response.optBoolean("expired"));
	}

	@Test
	public void hookSeesResponseBeforeCallback() throws Exception {
		final List<String> order = new ArrayList<String>();
		// The hook is keyed on "player_packet" and receives only that nested object, so level
		// reads as 7.
		ResponseHooks.register("player_packet", new ResponseHooks.Hook() {
			@Override
			public void responseHookTriggered(JSONObject matchedData) {
				order.add("hook:" + matchedData.optInt("level"));
				// The callback has not run yet when the hook fires, which shows that hooks run
				// before the callback.
				assertTrue(received.isEmpty());
			}

			@Override
			public String friendlyName() {
				return "player";
			}
		});
		judge(200, "{\"player_packet\":{\"level\":7}}");
		assertEquals(1, order.size());
		assertEquals("hook:7", order.get(0));
	}
}
