package com.chinaums.pppay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.chinaums.pppay.net.NetResponseCallback;
import com.chinaums.pppay.net.action.GetPaySessionAction;
import com.chinaums.pppay.net.action.GetSnAndPasswordStatusAction;
import com.chinaums.pppay.net.base.BaseRequest;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
    private final BackendStub stub = new BackendStub();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The port returned by start(0) goes into the backend URL property before any request is
        // sent, so requests made in the tests reach this server.
        useBackend(stub.start(0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
        // Both properties are cleared so the next test inherits neither this backend nor the short
        // read timeout set in silentServerGivesTimeout.
        System.clearProperty(EnvironmentConfig.BACKEND_URL_PROPERTY);
        System.clearProperty(EnvironmentConfig.READ_TIMEOUT_PROPERTY);
    }

    @Test
    public void successIsParsed() throws Exception {
        GetPaySessionAction.Request request = new GetPaySessionAction.Request();
        request.msgType = "71000690";
        request.mobile = "13800000001";
        // true selects the sendRequest overload without the boolean flag; the other tests go
        // through the overload that is passed false.
        Recorder r = send(request, GetPaySessionAction.Response.class, true);
        assertEquals("success", r.outcome);
        GetPaySessionAction.Response session = (GetPaySessionAction.Response) r.response;
        assertEquals("100000000001", session.usrsysid);
        // paySn is checked only for its shape: exactly 19 digits.
        assertTrue(session.paySn.matches("\\d{19}"));
        assertEquals("中国工商银行", session.paymentMediaDetail.get(0).bankName);
        assertEquals("1", session.pluginConfig.settingBtn);
    }

    @Test
    public void unknownTokenGivesTheBackendsError() throws Exception {
        // The token "unknown" makes the backend answer with its own code and message, which
        // onError must pass through unchanged.
        Recorder r = send(statusRequest(), GetSnAndPasswordStatusAction.Response.class, false);
        assertEquals("error", r.outcome);
        assertEquals("1001", r.errCode);
        assertEquals("支付令牌无效", r.errInfo);
    }

    @Test
    public void stoppedServerGivesConnectionError() throws Exception {
        // Stopping first leaves nothing listening on the port, so the send fails at connect and
        // reports NetManager.ERR_CONNECT with no response object.
        stub.stop();
        Recorder r = send(statusRequest(), GetSnAndPasswordStatusAction.Response.class, false);
        assertEquals("error", r.outcome);
        assertEquals(NetManager.ERR_CONNECT, r.errCode);
        assertNull(r.response);
    }

    @Test
    public void silentServerGivesTimeout() throws Exception {
        // The backlog is 1 on loopback and accept is never called, so the client's connect can
        // complete while no reply ever arrives; only the read timeout can end the call.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            useBackend(silent.getLocalPort());
            // A small read timeout keeps the wait short, so onTimeout fires inside send's polling
            // window.
            System.setProperty(EnvironmentConfig.READ_TIMEOUT_PROPERTY, "300");
            assertEquals("timeout", send(statusRequest(), GetSnAndPasswordStatusAction.Response.class, false).outcome);
        } finally {
            // Closed in finally so the port is released even when the assertion fails.
            silent.close();
        }
    }

    private static void useBackend(int port) {
        System.setProperty(EnvironmentConfig.BACKEND_URL_PROPERTY, "http://127.0.0.1:" + port + BackendStub.PATH);
    }

    private static GetSnAndPasswordStatusAction.Request statusRequest() {
        GetSnAndPasswordStatusAction.Request request = new GetSnAndPasswordStatusAction.Request();
        request.msgType = "79901653";
        request.token = "unknown";
        return request;
    }

    private Recorder send(BaseRequest request, Class<? extends BaseResponse> type, boolean loading)
            throws InterruptedException {
        Recorder r = new Recorder();
        if (loading) {
            NetManager.sendRequest(activity, request, NetManager.TIMEOUT.SLOW, type, r);
        } else {
            NetManager.sendRequest(activity, request, NetManager.TIMEOUT.SLOW, type, false, r);
        }
        // Polls up to 500 times, each time sleeping 20 ms and then running the tasks posted to the
        // main looper, so callbacks delivered on the main thread get to run. The wait is bounded
        // at about 10 s; after that, outcome stays null and the caller's assertions fail.
        for (int i = 0; r.outcome == null && i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r;
    }

    /**
     * Holds the data of the callback that ran; onTimeout sets only outcome, leaving errCode,
     * errInfo and response null.
     */
    private static class Recorder extends NetResponseCallback {
        String outcome;
        String errCode;
        String errInfo;
        BaseResponse response;

        @Override
        public void onSuccess(Context context, BaseResponse response) {
            outcome = "success";
            this.response = response;
        }

        @Override
        public void onError(Context context, String errCode, String errInfo, BaseResponse response) {
            outcome = "error";
            this.errCode = errCode;
            this.errInfo = errInfo;
            this.response = response;
        }

        @Override
        public void onTimeout(Context context) {
            outcome = "timeout";
        }
    }
}
