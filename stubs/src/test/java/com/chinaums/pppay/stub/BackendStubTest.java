package com.chinaums.pppay.stub;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 付款规则：免密金额以内 POS 付即成功，超过则等正确密码；错误密码回 "0001" */
public class BackendStubTest {
    private final BackendStub stub = new BackendStub();
    private int port;

    @Before
    public void setUp() throws IOException {
        port = stub.start(0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void posPaysWithinPasswordFreeAmount() throws IOException {
        JsonObject session = openSession();
        pos(session, "30000");
        JsonObject status = status(session);
        assertEquals("1", status.get("orderState").getAsString());
        assertEquals("30000", status.get("amount").getAsString());
    }

    @Test
    public void abovePasswordFreeAmountWaitsForRightPin() throws IOException {
        JsonObject session = openSession();
        pos(session, "30001");
        JsonObject status = status(session);
        assertEquals("3", status.get("orderState").getAsString());
        assertEquals("0", status.get("checkType").getAsString());

        assertEquals("0001", pin(session, "654321").get("errCode").getAsString());
        assertEquals("3", status(session).get("orderState").getAsString());
        assertEquals("0000", pin(session, "123456").get("errCode").getAsString());
        assertEquals("1", status(session).get("orderState").getAsString());
    }

    private JsonObject openSession() throws IOException {
        JsonObject req = new JsonObject();
        req.addProperty("msgType", "71000690");
        req.addProperty("mobile", "13800000001");
        return post(BackendStub.PATH, req);
    }

    private void pos(JsonObject session, String amount) throws IOException {
        JsonObject req = new JsonObject();
        req.addProperty("paySn", session.get("paySn").getAsString());
        req.addProperty("amount", amount);
        assertEquals("0000", post(BackendStub.POS_PATH, req).get("errCode").getAsString());
    }

    private JsonObject status(JsonObject session) throws IOException {
        JsonObject req = new JsonObject();
        req.addProperty("msgType", "79901653");
        req.addProperty("token", session.get("payToken").getAsString());
        req.addProperty("orderId", session.get("payOrderId").getAsString());
        return post(BackendStub.PATH, req);
    }

    private JsonObject pin(JsonObject session, String pin) throws IOException {
        JsonObject req = new JsonObject();
        req.addProperty("msgType", "79902653");
        req.addProperty("token", session.get("payToken").getAsString());
        req.addProperty("keyId", "k1");
        req.addProperty("acctCipher", BackendStub.pinCipher("k1", pin));
        return post(BackendStub.PATH, req);
    }

    private JsonObject post(String path, JsonObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        return JsonParser.parseReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
}
