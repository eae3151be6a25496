/*
 * Checks that every HttpHelper request reports exactly one outcome and then onComplete, whether it
 * gets a reply, a non-2xx status or no connection. Callbacks become text lines in a shared list,
 * through record for strings and Recorder for JSON and bitmaps. Each test waits for the expected
 * number of lines before comparing them, because the callbacks do not arrive on the test's own
 * call.
 */
package com.renlalio.cloudlibrary.remote;

import android.graphics.Bitmap;

import com.renlalio.cloudlibrary.ServerData;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** A reply, a non-2xx reply and a network failure each end with onComplete. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    /**
     * Each callback appends one line, so a finished request leaves exactly two: its outcome, then
     * complete.
     */
    private static StringCallback record(final List<String> events) {
        return new StringCallback() {
            @Override
            public void onString(String string) {
                events.add("string " + string);
            }

            @Override
            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        };
    }

    /** Records a JSON or picture reply as record does. */
    private static class Recorder implements JsonCallback, BitmapCallback {
        /**
         * Recorder reuses record's lines so that every kind of request is compared in the same
         * text form. A JSON reply appears as its toString, and any bitmap appears as the word
         * bitmap.
         */
        private final StringCallback events;

        Recorder(List<String> events) {
            this.events = record(events);
        }

        @Override
        public void onJson(JSONObject json) {
            events.onString(json.toString());
        }

        @Override
        public void onLoaded(Bitmap bitmap) {
            events.onString("bitmap");
        }

        @Override
        public void onError(Exception e) {
            events.onError(e);
        }

        @Override
        public void onComplete() {
            events.onComplete();
        }
    }

    @Test
    public void everyReplyEndsWithOnComplete() throws Exception {
        ServerData.fresh();
        // The list is synchronized because callbacks may add to it from another thread while the
        // test thread reads its size.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // An unknown action still gets a successful reply, so its JSON body arrives through
        // onString rather than onError, even though retcode is not zero.
        HttpHelper.getString("http://127.0.0.1:18090/measure_tips?action=other", record(events));
        ServerData.await(() -> events.size() == 2);
        assertEquals("[string {\"retcode\":1,\"retmsg\":\"unknown action\"}, complete]", events.toString());

        events.clear();
        HttpHelper.getString("http://127.0.0.1:18090/requst_head?n=nobody", record(events));
        ServerData.await(() -> events.size() == 2);
        // A 404 reaches onError with the status reason, Not Found, as the exception message.
        assertEquals("[error Not Found, complete]", events.toString());

        events.clear();
        // Nothing is expected to answer on port 1, and the failure text varies by platform, so
        // only the error prefix and the closing complete are checked.
        HttpHelper.postFormString("http://127.0.0.1:1/", null, record(events));
        ServerData.await(() -> events.size() == 2);
        assertEquals("complete", events.get(1));
        assertEquals(true, events.get(0).startsWith("error "));
    }

    @Test
    public void aNon2xxReplyIsAnErrorForEveryKindOfRequest() throws Exception {
        ServerData.fresh();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        String missing = "http://127.0.0.1:18090/nothing";
        Map<String, String> form = Collections.singletonMap("n", "zhang");
        HttpHelper.getJson(missing, new Recorder(events));
        HttpHelper.postFormJson(missing, form, new Recorder(events));
        HttpHelper.postMultipart(missing, Collections.<String, Object>singletonMap("n", "zhang"), record(events));
        HttpHelper.loadBitmap(missing, new Recorder(events), 10, 10);
        // Four requests share one list, so their lines interleave; the test counts lines instead
        // of checking their order. Four errors and four completions make 8.
        ServerData.await(() -> events.size() == 8);
        assertEquals(4, Collections.frequency(events, "error Not Found"));
        assertEquals(4, Collections.frequency(events, "complete"));
    }
}
