/*
 * 支付后台的替身（stand-in for the payment backend）。真正的支付后台在这里拿不到，这个类在本机回环地址上
 * 起一个小 HTTP 服务代替它：插件把请求 JSON（msgType 指明交易）POST 到 /pppay，应答 JSON 含 errCode、
 * errInfo 和应答字段；POS 扫码付款走 /pos/pay {paySn, amount}。状态只在内存里，启动时从 seed.json 读入，
 * 每个应答都由请求和状态算出。单线程处理（HttpServer 默认的分发线程），所以不加锁。
 */
package com.chinaums.pppay.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BackendStub {
    public static final int DEFAULT_PORT = 8990;
    public static final String PATH = "/pppay";
    public static final String POS_PATH = "/pos/pay";
    /** 令牌与交易码的有效期（秒） */
    static final String VALID_SECONDS = "240";

    private final Gson gson = new Gson();
    private final List<User> users;
    private final List<Coupon> coupons;
    private final Map<String, Session> sessionsByToken = new HashMap<>();
    private final Map<String, Session> sessionsBySn = new HashMap<>();
    private final Map<String, Order> ordersById = new HashMap<>();
    private final Random random = new Random();
    private final long codeBase = 1000000000000L * (1 + random.nextInt(90000));
    private long serial;
    private HttpServer server;

    public BackendStub() {
        Seed seed = gson.fromJson(new InputStreamReader(BackendStub.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), Seed.class);
        users = seed.users;
        coupons = seed.coupons;
    }

    /** 在回环地址的 port 上启动（0 取空闲端口），返回实际端口 */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new Endpoint(false));
        server.createContext(POS_PATH, new Endpoint(true));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new BackendStub().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in: http://127.0.0.1:" + port + PATH + " (POS: " + POS_PATH + ")");
    }

    /** 密码密文：hex(SHA-256(keyId + ":" + pin))，与密码键盘 NatvieHelper 交出的密文相同 */
    public static String pinCipher(String keyId, String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((keyId + ":" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Endpoint implements HttpHandler {
        private final boolean pos;

        Endpoint(boolean pos) {
            this.pos = pos;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] body = gson.toJson(pos ? posPay(request) : answer(request)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private Map<String, Object> answer(JsonObject req) {
        String msgType = str(req, "msgType");
        switch (msgType) {
            case "71000690": return openSession(req);
            case "11000396": return newCode(req);
            case "71000686": return newTokenAndCode(req);
            case "79901653": return payStatusAndCheck(req);
            case "11000189": return orderStatus(req);
            case "79902653": return uploadPassword(req);
            case "71000683": return cardList(req);
            case "71000680": return removeCard(req);
            case "71000645": return freePasswordAmount(req);
            case "71000646": return coupons(req);
            default: return error("9998", "不支持的交易类型：" + msgType);
        }
    }

    /** 开启支付会话：按手机号找用户，发令牌、交易码和订单 */
    private Map<String, Object> openSession(JsonObject req) {
        User user = null;
        for (User u : users) {
            if (u.mobile.equals(str(req, "mobile"))) {
                user = u;
            }
        }
        if (user == null) {
            return error("1002", "用户不存在");
        }
        Session s = newSession(user, user.cards.get(Integer.parseInt(user.defaultPayCard)));
        Map<String, Object> m = ok();
        m.put("usrsysid", user.usrsysid);
        m.put("accountNo", user.accountNo);
        m.put("mobile", user.mobile);
        m.put("realNameFlag", user.realNameFlag);
        m.put("isStateMachine", user.isStateMachine);
        m.put("pluginConfig", user.pluginConfig);
        m.put("paymentMediaDetail", user.cards);
        m.put("defaultPayCard", user.defaultPayCard);
        m.put("payToken", s.token);
        m.put("paySn", s.sn);
        m.put("payOrderId", s.order.orderId);
        m.put("payTokenInvalidTime", VALID_SECONDS);
        m.put("passwordLessAmt", user.freePwdAmt);
        return m;
    }

    /** 换交易码；订单已结束时回订单，POS 已在付款（"3"）时回 "0001" */
    private Map<String, Object> newCode(JsonObject req) {
        Session s = sessionsByToken.get(str(req, "token"));
        if (s == null) {
            return badToken();
        }
        Order o = s.order;
        Map<String, Object> m = ok();
        if ("1".equals(o.state) || "2".equals(o.state)) {
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("state", o.state);
            order.put("orderAmt", String.valueOf(o.amount));
            order.put("totalamt", String.valueOf(o.totalAmt));
            order.put("accBankName", o.card.bankName);
            order.put("orderId", o.orderId);
            m.put("order", order);
            m.put("respInfo", o.respInfo);
            return m;
        }
        if ("3".equals(o.state)) {
            return error("0001", "交易码已被使用");
        }
        issueCode(s);
        m.put("sn", s.sn);
        m.put("orderId", o.orderId);
        m.put("invalidTime", VALID_SECONDS);
        return m;
    }

    /** 换卡（及优惠券）后发新令牌和交易码，沿用用户当前会话的订单 */
    private Map<String, Object> newTokenAndCode(JsonObject req) {
        User user = userById(str(req, "customerId"));
        if (user == null) {
            return error("1002", "用户不存在");
        }
        Card card = cardOf(user, str(req, "bankCardNo"));
        if (card == null) {
            return error("1003", "银行卡不存在");
        }
        Session s = user.session;
        if (s == null) {
            s = newSession(user, card);
        } else {
            s.card = card;
            issueToken(s);
            issueCode(s);
        }
        s.ticket = str(req, "ticket");
        Map<String, Object> m = ok();
        m.put("token", s.token);
        m.put("paymentMediaDetail", user.cards);
        m.put("defaultPayCard", String.valueOf(user.cards.indexOf(card)));
        m.put("sn", s.sn);
        m.put("invalidTime", VALID_SECONDS);
        return m;
    }

    /** 轮询：订单状态，付款中时给出验证方式（"0" 密码，"1" 风控短信） */
    private Map<String, Object> payStatusAndCheck(JsonObject req) {
        Session s = sessionsByToken.get(str(req, "token"));
        if (s == null) {
            return badToken();
        }
        Order o = str(req, "orderId").isEmpty() ? s.order : ordersById.get(str(req, "orderId"));
        if (o == null) {
            return error("1004", "订单不存在");
        }
        Map<String, Object> m = ok();
        m.put("orderState", o.state);
        m.put("orderId", o.orderId);
        if (!"0".equals(o.state)) {
            m.put("amount", String.valueOf(o.amount));
            m.put("totalAmt", String.valueOf(o.totalAmt));
            m.put("issBankName", o.card.bankName);
        }
        if ("3".equals(o.state)) {
            m.put("checkType", o.checkType);
            if ("1".equals(o.checkType)) {
                m.put("cardPhone", o.card.cardPhone);
                m.put("bankCardNo", o.card.bankCardNo);
                m.put("dcType", o.card.cardType);
            }
        }
        return m;
    }

    private Map<String, Object> orderStatus(JsonObject req) {
        Order o = ordersById.get(str(req, "orderId"));
        if (o == null) {
            return error("1004", "订单不存在");
        }
        Map<String, Object> m = ok();
        m.put("orderState", o.state);
        return m;
    }

    /** 验密：密文对则等待密码的订单完成付款 */
    private Map<String, Object> uploadPassword(JsonObject req) {
        Session s = sessionsByToken.get(str(req, "token"));
        if (s == null) {
            return badToken();
        }
        if (!pinCipher(str(req, "keyId"), s.user.pin).equals(str(req, "acctCipher"))) {
            return wrongPin();
        }
        if ("3".equals(s.order.state) && "0".equals(s.order.checkType)) {
            complete(s.order);
        }
        return ok();
    }

    private Map<String, Object> cardList(JsonObject req) {
        User user = userById(str(req, "customerId"));
        if (user == null) {
            return error("1002", "用户不存在");
        }
        Map<String, Object> m = ok();
        m.put("paymentMediaDetail", user.cards);
        return m;
    }

    /** 删卡，须带正确的密码密文 */
    private Map<String, Object> removeCard(JsonObject req) {
        User user = userById(str(req, "customerId"));
        if (user == null) {
            return error("1002", "用户不存在");
        }
        if (!pinCipher(str(req, "keyId"), user.pin).equals(str(req, "acctCipher"))) {
            return wrongPin();
        }
        Card card = cardOf(user, str(req, "bankCardNo"));
        if (card == null) {
            return error("1003", "银行卡不存在");
        }
        int index = user.cards.indexOf(card);
        int defaultIndex = Integer.parseInt(user.defaultPayCard);
        user.cards.remove(index);
        user.defaultPayCard = String.valueOf(index < defaultIndex ? defaultIndex - 1 : index == defaultIndex ? 0 : defaultIndex);
        return ok();
    }

    private Map<String, Object> freePasswordAmount(JsonObject req) {
        User user = userById(str(req, "userCode"));
        if (user == null) {
            return error("1002", "用户不存在");
        }
        Map<String, Object> m = ok();
        m.put("freeMPin", user.freePwdAmt);
        return m;
    }

    /** 优惠券按状态（"0" 可用、"1" 已用、"2" 过期，"0|1|2" 形式）分页；请求不带用户，故只有一个券池 */
    private Map<String, Object> coupons(JsonObject req) {
        List<String> statuses = Arrays.asList(str(req, "status").split("\\|"));
        int pageSize = Integer.parseInt(str(req, "pageSize"));
        int from = (Integer.parseInt(str(req, "startPage")) - 1) * pageSize;
        String[] names = {"enable", "used", "expired"};
        Map<String, Object> m = ok();
        for (int i = 0; i < names.length; i++) {
            if (!statuses.contains(String.valueOf(i))) {
                continue;
            }
            List<Coupon> list = new ArrayList<>();
            for (Coupon c : coupons) {
                if (c.status.equals(String.valueOf(i))) {
                    list.add(c);
                }
            }
            m.put(names[i] + "Records", String.valueOf(list.size()));
            m.put(names[i] + "Coupons", list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size())));
        }
        return m;
    }

    /**
     * POS 扫码付款：交易码只能用一次。有风控标记的卡要求短信验证（"1"），实付超过免密金额要求密码（"0"），
     * 否则直接完成。
     */
    private Map<String, Object> posPay(JsonObject req) {
        Session s = sessionsBySn.remove(str(req, "paySn"));
        if (s == null) {
            return error("1005", "交易码无效");
        }
        Order o = s.order;
        o.card = s.card;
        o.totalAmt = Long.parseLong(str(req, "amount"));
        o.amount = o.totalAmt;
        for (Coupon c : coupons) {
            if (c.couponNo.equals(s.ticket) && "0".equals(c.status)) {
                o.amount = Math.max(0, o.totalAmt - Long.parseLong(c.couponValue));
                c.status = "1";
            }
        }
        if ("1".equals(o.card.riskCheck)) {
            o.state = "3";
            o.checkType = "1";
        } else if (o.amount > Long.parseLong(s.user.freePwdAmt)) {
            o.state = "3";
            o.checkType = "0";
        } else {
            complete(o);
        }
        Map<String, Object> m = ok();
        m.put("orderId", o.orderId);
        m.put("orderState", o.state);
        return m;
    }

    /** 扣款；账户支付余额不足时订单失败 */
    private void complete(Order o) {
        if ("9".equals(o.card.paymentMedium)) {
            long balance = Long.parseLong(o.card.accBalance);
            if (o.amount > balance) {
                o.state = "2";
                o.respInfo = "账户余额不足";
                return;
            }
            o.card.accBalance = String.valueOf(balance - o.amount);
        }
        o.state = "1";
    }

    private Session newSession(User user, Card card) {
        Session s = new Session();
        s.user = user;
        s.card = card;
        s.order = new Order();
        s.order.orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ++serial);
        ordersById.put(s.order.orderId, s.order);
        issueToken(s);
        issueCode(s);
        user.session = s;
        return s;
    }

    private void issueToken(Session s) {
        s.token = UUID.randomUUID().toString().replace("-", "");
        sessionsByToken.put(s.token, s);
    }

    /** 19 位数字交易码，唯一；旧码作废 */
    private void issueCode(Session s) {
        sessionsBySn.remove(s.sn);
        s.sn = String.format("28%017d", codeBase + ++serial);
        sessionsBySn.put(s.sn, s);
    }

    private User userById(String usrsysid) {
        for (User u : users) {
            if (u.usrsysid.equals(usrsysid)) {
                return u;
            }
        }
        return null;
    }

    private static Card cardOf(User user, String bankCardNo) {
        for (Card c : user.cards) {
            if (c.bankCardNo.equals(bankCardNo)) {
                return c;
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, Object> ok() {
        return error("0000", "成功");
    }

    private static Map<String, Object> badToken() {
        return error("1001", "支付令牌无效");
    }

    private static Map<String, Object> wrongPin() {
        return error("0001", "支付密码错误");
    }

    private static Map<String, Object> error(String errCode, String errInfo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errCode", errCode);
        m.put("errInfo", errInfo);
        return m;
    }

    static class Seed {
        List<User> users;
        List<Coupon> coupons;
    }

    static class User {
        String mobile, usrsysid, accountNo, pin, freePwdAmt, realNameFlag, isStateMachine, defaultPayCard;
        JsonObject pluginConfig;
        List<Card> cards;
        transient Session session;
    }

    /** 支付介质，字段同插件的 SeedItemInfo；riskCheck "1" 表示付款须风控验证，cardPhone 为预留手机号 */
    static class Card {
        String bankCardNo, bankName, bankCode, cardType, seed, expDate, obfuscatedId, paymentMedium,
                payChannel, requiredFactor, signFlag, accBalance, riskCheck, cardPhone;
    }

    static class Coupon {
        String couponNo, couponName, couponValue, status;
    }

    static class Session {
        User user;
        Card card;
        Order order;
        String token, sn, ticket;
    }

    /** state："0" 等待付款，"1" 成功，"2" 失败，"3" 付款中 */
    static class Order {
        String orderId, checkType, respInfo;
        String state = "0";
        long amount, totalAmt;
        Card card;
    }
}
