package com.dalrator.trafikterkep;

import android.net.ConnectivityManager;

import com.dalrator.trafikterkep.entity.Rating;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.HttpObjectServices;
import com.dalrator.trafikterkep.util.HttpObjectServices.HttpServiceException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** How failed service calls map to the configured messages. */
public class HttpErrorTest extends AppTestBase {

    private static void assertFails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(HttpServiceException.class, call).getMessage());
    }

    @Test
    public void failuresMapToMessages() {
        HttpObjectServices http = new HttpObjectServices("no network", "network error", "bad answer", null, app);
        String base = service.getBaseUrl();
        // 200, but not the list asked for
        assertFails("bad answer", () -> http.getObject(base + "/link.json", Rating[].class));
        // non-200 answers and a service that is down
        assertFails("network error", () -> http.getObject(base + "/api/none.php", Rating[].class));
        assertFails("network error", () -> http.postObject(base + "/api/none.php", new Rating()));
        assertFails("network error", () -> http.getObjectStream("http://localhost:1/api/tobas.php", Toba.class));
        // no network: no request is made
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFails("no network", () -> http.getObject(base + "/link.json", Rating[].class));
    }
}
