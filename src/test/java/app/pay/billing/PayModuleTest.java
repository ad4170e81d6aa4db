/*
 * Robolectric tests that drive the whole purchase path. XQBControlActivity starts the flow, the
 * BillingClient stub answers at once in-process, and a local MockWebServer plays the pay server,
 * whose replies decide the activity's result. The presenter singleton, the stub's store and the
 * config classes are all static, so setUp resets them before each test and points PayOrderManager
 * at the mock server.
 */
package app.pay.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ay.sdk.app.SPApp;
import com.ay.sdk.pay.view.XQBControlActivity;

import java.io.File;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.api.PayApi;
import app.sdk.core.config.ProductConfig;
import app.sdk.core.config.RoleConfig;
import app.sdk.core.util.FileStore;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class PayModuleTest {
    public MockWebServer server;
    /**
     * Folder of saved unverified orders, one file per order id. Tests plant files here and check
     * that o1 stays after a failed verification and is gone after a verified one.
     */
    public String missOrder;

    @Before
    public void setUp() throws Exception {
        // Cleared so the next getInstance binds a new presenter to this test's activity instead of
        // reusing one left by an earlier test.
        BillingPresenter.sInstance = null;
        // The stub's store is static, so it goes back to no owned items, a cancel on every flow,
        // product details supported and no flow launched.
        BillingClient.owned.clear();
        BillingClient.pays = false;
        BillingClient.featureCode = BillingClient.BillingResponseCode.OK;
        BillingClient.lastFlow = null;
        ProductConfig.productId = null;
        ProductConfig.orderId = null;
        RoleConfig.passport = "p1";
        RoleConfig.serverCode = "s1";
        RoleConfig.roleId = "r1";
        server = new MockWebServer();
        server.start();
        // Read by every PayOrderManager made afterwards, so pay requests land on the mock server
        // under /api/.
        PayOrderManager.baseUrl = server.url("/api/").toString();
        SPApp app = SPApp.getApplicationInstance();
        missOrder = app.getFilesDir() + "/ADBZEN/" + app.getPackageName() + "/missOrder";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    public XQBControlActivity start(String productCode) {
        Intent intent = new Intent(SPApp.getApplicationInstance(), XQBControlActivity.class)
                .putExtra("productCode", productCode)
                .putExtra("tokenParams", "tp1")
                .putExtra("orderId", "o1");
        // setup() creates and resumes the activity. Because the stub calls back on the same
        // thread, the store flow and any pay request have already started when it returns.
        return Robolectric.buildActivity(XQBControlActivity.class, intent).setup().get();
    }

    /** The pay server answers on OkHttp's threads; the result then waits on the main looper. */
    public static void awaitFinish(Activity activity) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper so that the
        // finish which onPayResult posts with runOnUiThread actually runs.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    public static void awaitLog(String tag) throws InterruptedException {
        // Same 5 s bound but without idling the main looper, and it never fails on timeout; the
        // caller's own assertion does.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    public static String form(RecordedRequest request) throws Exception {
        // The body is URL-encoded form data, and decoding lets nested JSON such as
        // "productId":"gem_60" match with contains. readUtf8 drains the body, so call this once
        // per request.
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    @Test
    public void startLaunchesProductFlowAndTellsUserCanceled() {
        start("gem_60");
        assertEquals("gem_60", BillingClient.lastFlow.productDetailsParamsList.get(0).productDetails.productId);
        assertEquals("o1", BillingClient.lastFlow.obfuscatedAccountId);
        // pays is false, so the stub reports USER_CANCELED; that reaches the user as a toast, and
        // nothing goes to the pay server.
        assertEquals("user canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void skuPathWhenFeatureNotSupported() {
        BillingClient.featureCode = BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
        start("gem_60");
        assertEquals("gem_60", BillingClient.lastFlow.skuDetails.getSku());
        assertEquals("o1", BillingClient.lastFlow.obfuscatedAccountId);
    }

    @Test
    public void emptySkuListShowsFailure() {
        BillingClient.featureCode = BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
        // The stub returns no SKU details for an empty id, so no flow is launched and the user
        // sees Failure.
        start("");
        assertNull(BillingClient.lastFlow);
        assertEquals("Failure", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseIsConsumedVerifiedAndReported() throws Exception {
        BillingClient.pays = true;
        // The paid flow sends one feedback request, and code "1" with lpoint 60 makes it succeed.
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"lpoint\":\"60\"}"));
        XQBControlActivity activity = start("gem_60");
        // The stub purchase has already been consumed by the time setup() returns.
        assertTrue(BillingClient.owned.isEmpty());
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/iapGc/v2/googlePayFeedBack.do", request.getPath());
        String form = form(request);
        // Role fields come from RoleConfig, orderID and tokenParams come from the intent, and the
        // product id sits inside the purchase JSON.
        assertTrue(form, form.contains("roleid=r1") && form.contains("serverCode=s1") && form.contains("passport=p1"));
        assertTrue(form, form.contains("orderID=o1") && form.contains("tokenParams=tp1") && form.contains("\"productId\":\"gem_60\""));
        awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("purchaseEvent lpoint : 60", ShadowLog.getLogsForTag("Event").get(0).msg);
        assertFalse(new File(missOrder, "o1").exists());
    }

    @Test
    public void failedVerificationKeepsOrderAndReportsMessage() throws Exception {
        BillingClient.pays = true;
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"msg\":\"sign error\"}"));
        // Three failures run in one test. A server code other than 1 passes its msg on, an HTTP
        // 500 passes MockWebServer's reason phrase, and a shut-down server gives a connection
        // error.
        assertPayFailed("sign error");
        server.enqueue(new MockResponse().setResponseCode(500));
        assertPayFailed("Server Error");
        server.shutdown();
        assertPayFailed(null);
    }

    public void assertPayFailed(String message) throws Exception {
        BillingPresenter.sInstance = null;
        XQBControlActivity activity = start("gem_60");
        awaitFinish(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        String msg = shadowOf(activity).getResultIntent().getStringExtra("msg");
        // A null message stands for the connection failure, whose OkHttp text begins with "Failed
        // to connect".
        assertTrue(msg, message == null ? msg.startsWith("Failed to connect") : message.equals(msg));
        // delete() is true only if o1 existed, so this both checks that the order was kept and
        // clears it for the next round.
        assertTrue(new File(missOrder, "o1").delete());
    }

    @Test
    public void storeErrorsShownAsMessagesOnlyToLiveHost() {
        XQBControlActivity activity = start("gem_60");
        BillingPresenter presenter = BillingPresenter.getInstance(activity);
        // ITEM_ALREADY_OWNED shows fixed text and ERROR shows its debug text. An unknown code such
        // as 12 shows the code-and-debug form.
        assertShown(presenter, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "", "item already owned");
        assertShown(presenter, BillingClient.BillingResponseCode.ERROR, "store down", "store down");
        assertShown(presenter, 12, "x", "responseCode : 12   x");
        int shown = ShadowToast.shownToastCount();
        // Once the activity is finishing, and again once the host is cleared, a store error must
        // add no toast.
        activity.finish();
        presenter.mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, "late"), null);
        presenter.mHost = null;
        presenter.mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, "late"), null);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    public static void assertShown(BillingPresenter presenter, int code, String debugMessage, String message) {
        presenter.mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code, debugMessage), null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedOrderResentWithStoredFieldsAndCounted() throws Exception {
        // A saved order with its own role values and no count; the resend must carry these stored
        // fields, not the ones in RoleConfig.
        FileStore.writeFile(missOrder, "old1", "{\"passport\":\"p0\",\"siteCode\":\"ADBZENANDROID\",\"gameCode\":\"ADBZEN\",\"serverCode\":\"s0\","
                + "\"packageName\":\"com.zaldelia.android\",\"os\":\"android\",\"roleid\":\"r0\",\"language\":\"English\",\"purchaseData\":\"{}\","
                + "\"dataSignature\":\"sig0\",\"tokenParams\":\"tp0\",\"orderID\":\"old1\"}");
        // Code 0 leaves the order saved, so its file can be read back after the first send.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"msg\":\"later\"}"));
        start("gem_60");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/iapGc/v2/googlePayFeedBack.do", request.getPath());
        String form = form(request);
        assertTrue(form, form.contains("passport=p0") && form.contains("roleid=r0") && form.contains("orderID=old1"));
        assertTrue(form, form.contains("dataSignature=sig0") && form.contains("tokenParams=tp0") && !form.contains("count"));
        // The count lives only in the file: one load wrote 1, and the form above never carries it.
        assertEquals("1", FileStore.getJsonValue(FileStore.readFile(missOrder, "old1"), "count"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"lpoint\":\"7\"}"));
        // A manager with a null view can still resend saved orders. This time code 1 removes the
        // file on the callback thread, which is why the loop below polls.
        new PayOrderManager(null).retryMissOrders();
        assertTrue(form(server.takeRequest(5, TimeUnit.SECONDS)).contains("orderID=old1"));
        for (int i = 0; i < 500 && new File(missOrder, "old1").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(new File(missOrder, "old1").exists());
    }

    @Test
    public void fifthLoadDropsSavedOrder() throws Exception {
        // Each load raises the stored count from 1 to 4, and the fifth load returns null and
        // deletes the file. A saved order is therefore handed out at most four times.
        FileStore.writeFile(missOrder, "old1", "{\"orderID\":\"old1\"}");
        PayOrderManager manager = new PayOrderManager(null);
        for (int i = 1; i <= 4; i++) {
            assertEquals(String.valueOf(i), manager.loadMissOrder("old1").get("count"));
        }
        assertNull(manager.loadMissOrder("old1"));
        assertFalse(new File(missOrder, "old1").exists());
    }

    @Test
    public void ownedPurchaseRestoredAndPendingLeftAlone() throws Exception {
        // State 1 is restored and consumed, while state 2 stays owned and is never sent.
        BillingClient.owned.add(new Purchase("{\"productId\":\"gem_60\",\"purchaseToken\":\"t1\"}", 1));
        BillingClient.owned.add(new Purchase("{\"productId\":\"gem_60\",\"purchaseToken\":\"t2\"}", 2));
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"lpoint\":\"5\"}"));
        start("gem_60");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // Restored purchases go to setReceipt, not to googlePayFeedBack.
        assertEquals("/api/iapGc/v2/setReceipt.do", request.getPath());
        String form = form(request);
        assertTrue(form, form.contains("\"purchaseToken\":\"t1\"") && form.contains("roleid=r1"));
        assertEquals(1, BillingClient.owned.size());
        assertEquals("t2", BillingClient.owned.get(0).getPurchaseToken());
        awaitLog("Event");
        assertEquals("purchaseEvent lpoint : 5", ShadowLog.getLogsForTag("Event").get(0).msg);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void runWhenConnectedConnectsOnceThenRunsAtOnce() {
        BillingPresenter presenter = BillingPresenter.getInstance(start("gem_60"));
        // Dropping the client forces runWhenConnected to build and connect a new one.
        presenter.mBillingClient = null;
        final int[] runs = {0};
        Runnable task = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        presenter.runWhenConnected(task);
        BillingClient client = presenter.mBillingClient;
        assertTrue(client.isReady());
        // The client is now ready, so the second call runs the task at once on the same client,
        // giving two runs.
        presenter.runWhenConnected(task);
        assertSame(client, presenter.mBillingClient);
        assertEquals(2, runs[0]);
        // A failed setup drops the task and toasts code 3, BILLING_UNAVAILABLE, with its debug
        // text.
        new ConnectionListener(presenter, task).onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "no store"));
        assertEquals(2, runs[0]);
        assertEquals("responseCode : 3   no store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payApiBuildsEachRequest() {
        // No converter and no network: request() only builds each call, which is enough to check
        // paths and methods.
        PayApi api = new Retrofit.Builder().baseUrl(PayOrderManager.baseUrl).build().create(PayApi.class);
        Map<String, String> map = Collections.singletonMap("passport", "p1");
        String[] paths = {api.checkIsp(map).request().url().encodedPath(), api.changeGooglePlay(map).request().url().encodedPath(),
                api.sendFeedback(map).request().url().encodedPath(), api.setReceipt(map).request().url().encodedPath(),
                api.initPayToGame(map).request().url().encodedPath(), api.getProductId(map).request().url().encodedPath(),
                api.indexAll(map).request().url().encodedPath()};
        String[] expected = {"odc/chekIsp.do", "gpcc/v2/googleplay_change.do", "iapGc/v2/googlePayFeedBack.do", "iapGc/v2/setReceipt.do",
                "iapGc/v2/initPayToGameGooglePay.do", "iapGc/v2/getProductID.do", "switchSDK/index_all.do"};
        for (int i = 0; i < paths.length; i++) {
            assertEquals("/api/" + expected[i], paths[i]);
        }
        assertEquals("POST", api.setReceipt(map).request().method());
        assertEquals("GET", api.fetchUrl("http://127.0.0.1/notice.json").request().method());
    }
}
