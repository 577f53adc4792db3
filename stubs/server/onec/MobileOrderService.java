/*
 * Stand-in for the 1C "MobileOrderService" SOAP web service (the real 1C server can't be had here),
 * used by the Android app's tests. It speaks the same protocol: SOAP envelopes POSTed with HTTP Basic
 * auth to <root>SmallBusiness/ws/MobileOrderService.1cws, answered with a return code and an Answer
 * text. All state (orders, tokens, statistics, photos, received requests) is kept in memory.
 */
package onec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class MobileOrderService {
    public static final String PATH = "/SmallBusiness/ws/MobileOrderService.1cws";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] ORDER_ATTRS = {"orderID", "number", "numberWeb", "name", "date", "dateToDo",
            "timeToFinish", "status", "sum", "commission", "address", "phone", "phoneComment", "latitude",
            "longitude", "group", "comment", "image"};
    private static final int OK = 0, UNKNOWN = 1, TAKEN = 2, BAD = 3;

    private record Child(String tag, Map<String, String> attrs) {}

    private record Reply(int code, String text) {}

    private static final Reply BAD_DATA = new Reply(BAD, "Bad data");

    private static class Order {
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Child> children = new ArrayList<>();
        String device;      // null = free offer
        String deliveredTo; // device it was last delivered to since its last change
    }

    private final String user;
    private final String password;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<String>> stats = new HashMap<>();
    private final Map<String, String> userStatuses = new HashMap<>();
    private final Map<String, Map<String, byte[]>> photos = new HashMap<>();
    private final Map<String, List<String>> requests = new HashMap<>();
    private String userName = "";
    private String userAddress = "";
    private HttpServer server;
    private ExecutorService executor;

    public MobileOrderService(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRoot() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- loading and inspection ----

    public synchronized void loadOrders(String xml) {
        load(new InputSource(new StringReader(xml)));
    }

    public void loadOrdersFile(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of(path));
        synchronized (this) {
            load(new InputSource(new ByteArrayInputStream(bytes)));
        }
    }

    public synchronized void setUser(String name, String address) {
        userName = name == null ? "" : name;
        userAddress = address == null ? "" : address;
    }

    public synchronized String getOrderDevice(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.device;
    }

    public synchronized String getOrderStatus(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.attrs.get("status");
    }

    public synchronized String getToken(String deviceId) {
        return tokens.get(deviceId);
    }

    public synchronized List<String> getStats(String deviceId) {
        return new ArrayList<>(stats.getOrDefault(deviceId, List.of()));
    }

    public synchronized String getUserStatus(String deviceId) {
        return userStatuses.get(deviceId);
    }

    public synchronized Map<String, byte[]> getPhotos(String orderId) {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        photos.getOrDefault(orderId, Map.of()).forEach((k, v) -> copy.put(k, v.clone()));
        return copy;
    }

    public synchronized List<String> getRequests(String method) {
        return new ArrayList<>(requests.getOrDefault(method, List.of()));
    }

    private void load(InputSource source) {
        Element root = parse(source).getDocumentElement();
        List<Element> list = "order".equals(root.getNodeName()) ? List.of(root) : children(root, "order");
        for (Element e : list) {
            Order o = new Order();
            o.attrs.putAll(attrs(e));
            String device = o.attrs.remove("device");
            o.device = device == null || device.isEmpty() ? null : device;
            o.attrs.putIfAbsent("status", "0");
            String id = o.attrs.get("orderID");
            if (id == null || id.isEmpty()) {
                throw new IllegalArgumentException("order without orderID");
            }
            for (Element c : children(e, null)) {
                o.children.add(new Child(c.getNodeName(), attrs(c)));
            }
            orders.put(id, o); // a new object: never delivered, so it counts as changed
        }
    }

    // ---- HTTP / SOAP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!PATH.equals(ex.getRequestURI().getPath()) || !"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(PATH.equals(ex.getRequestURI().getPath()) ? 405 : 404, -1);
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"1C\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            Element method = methodElement(ex.getRequestBody().readAllBytes());
            if (method == null) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            String name = method.getLocalName();
            String ns = method.getNamespaceURI() == null ? "urn:MobileOrderService" : method.getNamespaceURI();
            String device = childText(method, "DeviceID");
            String data = childText(method, "Data");
            Reply r = call(name, device, data);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"" + SOAP_NS
                    + "\" xmlns:m=\"" + esc(ns) + "\"><soap:Body>\n<m:" + name + "Response><m:return>" + r.code()
                    + "</m:return><m:Answer>" + esc(r.text()) + "</m:Answer></m:" + name
                    + "Response></soap:Body></soap:Envelope>";
            byte[] out = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The first element child of the envelope's Body, or null when the envelope is missing or unreadable. */
    private static Element methodElement(byte[] body) {
        Element env;
        try {
            env = parse(new InputSource(new ByteArrayInputStream(body))).getDocumentElement();
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!"Envelope".equals(env.getLocalName())) {
            return null;
        }
        for (Element b : children(env, null)) {
            if ("Body".equals(b.getLocalName())) {
                List<Element> c = children(b, null);
                return c.isEmpty() ? null : c.get(0);
            }
        }
        return null;
    }

    private synchronized Reply call(String method, String device, String data) {
        requests.computeIfAbsent(method, k -> new ArrayList<>()).add(data);
        try {
            return dispatch(method, device, data);
        } catch (RuntimeException e) {
            return new Reply(BAD, "Bad data: " + e.getMessage());
        }
    }

    private Reply dispatch(String method, String device, String data) {
        switch (method) {
            case "GetOrders": {
                List<Order> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (device.equals(o.device) && !device.equals(o.deliveredTo)) {
                        o.deliveredTo = device;
                        list.add(o);
                    }
                }
                return new Reply(OK, ordersXml(list));
            }
            case "AcceptOrder", "SetStatusOnWay", "SetStatusArrived", "SetStart", "SetFinish",
                    "SetReclamation", "SetRefused", "SetStatus", "GetOrderDetails": {
                int hash = data.indexOf('#');
                if (hash < 0) {
                    return BAD_DATA;
                }
                int at = data.indexOf('@', hash + 1);
                String id = data.substring(0, hash).trim();
                int status;
                try {
                    status = Integer.parseInt(data.substring(hash + 1, at < 0 ? data.length() : at).trim());
                } catch (NumberFormatException e) {
                    return BAD_DATA;
                }
                Order o = orders.get(id);
                if (o == null) {
                    return new Reply(UNKNOWN, "Order not found: " + id);
                }
                if (method.equals("GetOrderDetails")) {
                    StringBuilder sb = new StringBuilder();
                    writeOrder(sb, o, true);
                    return new Reply(OK, sb.toString());
                }
                if (o.device != null && !o.device.equals(device)) {
                    return new Reply(TAKEN, "Order is taken by another device");
                }
                if (method.equals("AcceptOrder")) {
                    o.device = device;
                    o.attrs.put("status", "0");
                    o.deliveredTo = device;
                    return new Reply(OK, ordersXml(List.of(o)));
                }
                if (!(method.equals("SetStatus") && status == 9)) {
                    o.attrs.put("status", String.valueOf(status));
                    if (method.equals("SetRefused")) {
                        o.device = null;
                    }
                }
                return new Reply(OK, status == 9 ? ordersXml(List.of(o)) : "");
            }
            case "UpdateGCM": {
                Element root = parse(new InputSource(new StringReader(data.trim()))).getDocumentElement();
                List<Element> token = children(root, "GCMToken");
                if (token.isEmpty()) {
                    return BAD_DATA;
                }
                tokens.put(device, token.get(0).getTextContent().trim());
                return new Reply(OK, "");
            }
            case "WriteStat": {
                List<String> lines = new ArrayList<>();
                for (String line : data.split("\n")) {
                    line = line.strip();
                    if (line.isEmpty()) {
                        continue;
                    }
                    String[] f = (line.endsWith(";") ? line.substring(0, line.length() - 1) : line).split(";", -1);
                    if (f.length < 4) {
                        return BAD_DATA;
                    }
                    lines.add(line);
                }
                stats.computeIfAbsent(device, k -> new ArrayList<>()).addAll(lines);
                return new Reply(OK, "");
            }
            case "SetUserStatus": {
                String s = data.trim();
                if (!s.equals("0") && !s.equals("1")) {
                    return BAD_DATA;
                }
                userStatuses.put(device, s);
                return new Reply(OK, "");
            }
            case "GetUserInfo":
                return new Reply(OK, "<user name=\"" + esc(userName) + "\" address=\"" + esc(userAddress) + "\"/>");
            case "UploadPhoto", "DeletePhoto": {
                Element p = parse(new InputSource(new StringReader(data.trim()))).getDocumentElement();
                String orderId = p.getAttribute("orderID");
                String name = p.getAttribute("name");
                if (!"photo".equals(p.getNodeName()) || orderId.isEmpty() || name.isEmpty()) {
                    return BAD_DATA;
                }
                if (method.equals("DeletePhoto")) {
                    Map<String, byte[]> m = photos.get(orderId);
                    if (m != null) {
                        m.remove(name);
                    }
                    return new Reply(OK, "");
                }
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(p.getTextContent().replaceAll("\\s", ""));
                } catch (IllegalArgumentException e) {
                    return BAD_DATA;
                }
                photos.computeIfAbsent(orderId, k -> new LinkedHashMap<>()).put(name, bytes);
                return new Reply(OK, "");
            }
            default:
                return new Reply(BAD, "Unknown method: " + method);
        }
    }

    // ---- XML helpers ----

    private static String ordersXml(List<Order> list) {
        if (list.isEmpty()) {
            return "<orders/>";
        }
        StringBuilder sb = new StringBuilder("<orders>");
        for (Order o : list) {
            writeOrder(sb, o, false);
        }
        return sb.append("</orders>").toString();
    }

    private static void writeOrder(StringBuilder sb, Order o, boolean details) {
        sb.append("<order");
        for (String a : ORDER_ATTRS) {
            attr(sb, a, o.attrs.getOrDefault(a, ""));
        }
        o.attrs.forEach((k, v) -> {
            if (!List.of(ORDER_ATTRS).contains(k)) {
                attr(sb, k, v);
            }
        });
        sb.append(">");
        for (Child c : o.children) {
            String[] names = switch (c.tag()) {
                case "row" -> details ? new String[]{"text", "count", "price"}
                        : new String[]{"text", "number", "count", "price"};
                case "addrow" -> new String[]{"text", "price"};
                case "photo", "audio" -> new String[]{"link"};
                default -> null;
            };
            if (names != null) {
                sb.append('<').append(c.tag());
                for (String n : names) {
                    attr(sb, n, c.attrs().getOrDefault(n, ""));
                }
                sb.append("/>");
            }
        }
        sb.append("</order>");
    }

    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                case '\n' -> sb.append("&#10;");
                case '\r' -> sb.append("&#13;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Document parse(InputSource source) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // throws on fatal errors without printing them
            return b.parse(source);
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable XML: " + e.getMessage(), e);
        }
    }

    /** Element children of parent, all of them or those with the given local name. */
    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) {
                list.add(e);
            }
        }
        return list;
    }

    private static Map<String, String> attrs(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); i++) {
            map.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
        }
        return map;
    }

    private static String childText(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
