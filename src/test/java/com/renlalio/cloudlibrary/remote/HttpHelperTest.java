package com.renlalio.cloudlibrary.remote;

import com.renlalio.cloudlibrary.ServerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** K7: a reply, a non-2xx reply and a network failure each end with onComplete. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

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

    @Test
    public void everyReplyEndsWithOnComplete() throws Exception {
        ServerData.fresh();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        HttpHelper.getString("http://127.0.0.1:18090/measure_tips?action=other", record(events));
        ServerData.await(() -> events.size() == 2);
        assertEquals("[string {\"retcode\":1,\"retmsg\":\"unknown action\"}, complete]", events.toString());

        events.clear();
        HttpHelper.getString("http://127.0.0.1:18090/requst_head?n=nobody", record(events));
        ServerData.await(() -> events.size() == 2);
        assertEquals("[error Not Found, complete]", events.toString());

        events.clear();
        HttpHelper.postFormString("http://127.0.0.1:1/", null, record(events));
        ServerData.await(() -> events.size() == 2);
        assertEquals("complete", events.get(1));
        assertEquals(true, events.get(0).startsWith("error "));
    }
}
