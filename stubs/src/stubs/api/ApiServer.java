/*
 * Stand-in for the merchant API, for trying and testing the program where the real server can't be
 * had. It is not the server: it answers every "/client/..." call that VL2ApiConnection makes (and
 * the product images under "/static/img/") from a small data file and the state it records in
 * memory, with the project's own response classes, so the JSON has the shape the client maps.
 *
 * Run as its own process:
 *   java stubs.api.ApiServer <port> <data-file>
 * <port> 0 takes a free one; it prints "API stand-in listening on port N". <data-file> is for
 * instance stubs/api-data.json. A test can call ApiServer.start(port, dataFile) instead.
 *
 * The SUBE network behind the "sube/..." calls is not rebuilt: each answers hex blocks made from
 * its input, except two amounts, 4 bytes in cents, low byte first, at the start of a block: the
 * credit to load (sube/tsc) and the credit of each pending news item (sube/news).
 */
package stubs.api;

import ar.com.qualavan.api.ApiReturnCode;
import ar.com.qualavan.api.responses.AuthenticateApiResponse;
import ar.com.qualavan.api.responses.BalancesApiResponse;
import ar.com.qualavan.api.responses.CashboxStatusApiResponse;
import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.FirstStepField;
import ar.com.qualavan.api.responses.FirstStepFieldParameter;
import ar.com.qualavan.api.responses.MerchantInfoApiResponse;
import ar.com.qualavan.api.responses.MovementHabilitationsApiResponse;
import ar.com.qualavan.api.responses.ProductInformationApiResponse;
import ar.com.qualavan.api.responses.ProductsApiResponse;
import ar.com.qualavan.api.responses.PromotionsApiResponse;
import ar.com.qualavan.api.responses.SubeNewsResponse;
import ar.com.qualavan.api.responses.SubeSimpleResponse;
import ar.com.qualavan.api.responses.SubeTATCResponse;
import ar.com.qualavan.api.responses.SubeTCTCResponse;
import ar.com.qualavan.api.responses.SubeTDIFResponse;
import ar.com.qualavan.api.responses.SubeTILGResponse;
import ar.com.qualavan.api.responses.TicketApiResponse;
import ar.com.qualavan.api.responses.TicketsApiResponse;
import ar.com.qualavan.api.responses.TxeInformationApiResponse;
import ar.com.qualavan.util.CustomUtils;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ApiServer implements HttpHandler {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final String APPROVED = "Aprobada";
    private static final String REVERSED = "Anulada";
    /** Pending news items per sube/news answer; more is flagged when others remain. */
    private static final int NEWS_PER_ANSWER = 2;

    /** The data file's content. */
    static class Data {
        List<User> users;
        Merchant merchant;
        List<AuthenticateApiResponse.ParameterApiResponse> parameters;
        List<Product> products;
        List<TicketsApiResponse.TicketsApiResponseItem> consults;
        List<Account> accounts;
        List<MovementHabilitationsApiResponse.MovementHabilitationResponse> habilitations;
        List<PromotionsApiResponse.PromotionApiResponse> promotions;
        BigDecimal subeLgCredit;
        Map<String, List<BigDecimal>> subePendingCredits;
    }

    static class User {
        String username;
        String password;
    }

    static class Merchant {
        Long id;
        String name;
        String cuit;
        String reseller;
    }

    static class Product {
        Long id;
        String name;
        Long categoryId;
        String categoryName;
        Long protocolId;
        List<FirstStepField> fields;
    }

    static class Account {
        String name;
        BigDecimal balance;
        List<Long> products;
    }

    static class Txe {
        long id;
        Product product;
        Map<String, String> fields;
        BigDecimal amount;
        String dateTime;
        String state;
        String description;
    }

    static class News {
        int id;
        String card;
        BigDecimal amount;
    }

    static class SubeTurn {
        String state;
        String opened;
        String closed;
        List<String> blocks = new ArrayList<>();
        List<String> credits = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Txe> txes = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final Map<Long, SubeTurn> subeTurns = new LinkedHashMap<>();
    private Integer cashboxNumber;
    private boolean cashboxOpen;
    private Integer turnNumber;
    private boolean turnOpen;
    private int contexts;

    ApiServer(Data data) {
        this.data = data;
        for (Map.Entry<String, List<BigDecimal>> card : data.subePendingCredits.entrySet()) {
            for (BigDecimal amount : card.getValue()) {
                News item = new News();
                item.id = news.size() + 1;
                item.card = card.getKey().toUpperCase();
                item.amount = amount;
                news.add(item);
            }
        }
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        Data data = new Gson().fromJson(Files.readString(dataFile), Data.class);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ApiServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("API stand-in listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        if (path.matches("/static/img/product-\\d+\\.png") && product(path.replaceAll("\\D", "")) != null) {
            type = "image/png";
            body = blankPng();
        } else {
            ClientApiResponse answer = path.startsWith("/client/") ? answer(path.substring(8), params) : null;
            if (answer == null) {
                status = 404;
                answer = new ClientApiResponse(ApiReturnCode.E_004, "Recurso inexistente.", null);
            }
            body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string or urlencoded form; the first value of a repeated name is kept. */
    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int i = pair.indexOf('=');
            String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(name, value);
        }
    }

    private ClientApiResponse answer(String call, Map<String, String> p) {
        if (call.equals("version")) return new ClientApiResponse(ApiReturnCode.OK, "1.0", null);
        if (call.equals("authenticate")) return authenticate(p);
        String token = p.get("token");
        if (token == null || !tokens.containsKey(token)) {
            return new ClientApiResponse(ApiReturnCode.E_001, "Sesión inválida o vencida. Ingrese nuevamente.", null);
        }
        String[] part = call.split("/");
        switch (call) {
            case "information": {
                MerchantInfoApiResponse r = new MerchantInfoApiResponse(token);
                r.setId(data.merchant.id);
                r.setName(data.merchant.name);
                r.setCuit(data.merchant.cuit);
                r.setReseller(data.merchant.reseller);
                return r;
            }
            case "products": {
                ProductsApiResponse r = new ProductsApiResponse(token);
                for (Product product : data.products) {
                    ProductsApiResponse.ProductApiResponse item = new ProductsApiResponse.ProductApiResponse();
                    item.setId(product.id);
                    item.setName(product.name);
                    item.setCategoryId(product.categoryId);
                    item.setCategoryName(product.categoryName);
                    item.setProtocolId(product.protocolId);
                    r.getProducts().add(item);
                }
                return r;
            }
            case "tickets": {
                TicketsApiResponse r = new TicketsApiResponse(token);
                r.setTickets(data.consults);
                return r;
            }
            case "balances": {
                BalancesApiResponse r = new BalancesApiResponse(token);
                for (Account account : data.accounts) {
                    BigDecimal balance = account.balance;
                    for (Txe txe : txes) {
                        if (txe.state.equals(APPROVED) && account.products.contains(txe.product.id)) {
                            balance = balance.subtract(txe.amount);
                        }
                    }
                    r.getBalances().add(new BalancesApiResponse.BalanceApiResponse(account.name, balance));
                }
                return r;
            }
            case "balance/habilitations": {
                MovementHabilitationsApiResponse r = new MovementHabilitationsApiResponse(token);
                r.setHabilitations(data.habilitations);
                return r;
            }
            case "promotions": {
                PromotionsApiResponse r = new PromotionsApiResponse(token);
                r.setPromotions(data.promotions);
                return r;
            }
            case "cashbox/status": {
                CashboxStatusApiResponse r = new CashboxStatusApiResponse(token);
                r.setCashboxNumber(cashboxNumber);
                r.setCashboxClosed(!cashboxOpen);
                r.setTurnNumber(turnNumber);
                r.setTurnClosed(!turnOpen);
                return r;
            }
            case "cashbox/open":
                if (cashboxOpen) return error(token, ApiReturnCode.E_005, "La caja ya está abierta.");
                cashboxOpen = true;
                cashboxNumber = cashboxNumber == null ? 1 : cashboxNumber + 1;
                return new ClientApiResponse(ApiReturnCode.OK, cashboxNumber.toString(), token);
            case "cashbox/close":
                if (!cashboxOpen) return error(token, ApiReturnCode.E_005, "La caja no está abierta.");
                if (turnOpen) return error(token, ApiReturnCode.E_005, "Debe cerrar el turno antes de cerrar la caja.");
                cashboxOpen = false;
                return new ClientApiResponse(ApiReturnCode.OK, "", token);
            case "turn/open":
                if (!cashboxOpen) return error(token, ApiReturnCode.E_005, "No se puede abrir un turno con la caja cerrada.");
                if (turnOpen) return error(token, ApiReturnCode.E_005, "El turno ya está abierto.");
                turnOpen = true;
                turnNumber = turnNumber == null ? 1 : turnNumber + 1;
                return new ClientApiResponse(ApiReturnCode.OK, turnNumber.toString(), token);
            case "turn/close":
                if (!turnOpen) return error(token, ApiReturnCode.E_005, "El turno no está abierto.");
                turnOpen = false;
                return new ClientApiResponse(ApiReturnCode.OK, "", token);
            case "txe/validate":
                return txe(token, p, false);
            case "txe":
                return txe(token, p, true);
            case "txe/0/reverse":
                return reverse(token, p.get("detail"));
        }
        if (part.length == 3 && part[0].equals("product") && part[2].equals("information")) {
            Product product = product(part[1]);
            if (product == null) return error(token, ApiReturnCode.E_004, "Producto inexistente.");
            ProductInformationApiResponse r = new ProductInformationApiResponse(token);
            r.setProtocolId(product.protocolId);
            r.setFirstStepFields(product.fields);
            return r;
        }
        if (part.length == 3 && part[0].equals("txe") && part[2].equals("information")) {
            Txe txe = null;
            for (Txe t : txes) {
                if (Long.toString(t.id).equals(part[1])) txe = t;
            }
            if (txe == null) return error(token, ApiReturnCode.E_004, "Transacción inexistente.");
            TxeInformationApiResponse r = new TxeInformationApiResponse(token);
            r.setId(txe.id);
            r.setState(txe.state);
            r.setAmount(CustomUtils.format(txe.amount));
            r.setDateTime(txe.dateTime);
            r.setCustomDescription(txe.description);
            return r;
        }
        if (part.length == 2 && part[0].equals("ticket")) {
            return ticket(token, part[1], p);
        }
        if (part.length == 2 && part[0].equals("sube")) {
            return sube(token, part[1], p);
        }
        return null;
    }

    private ClientApiResponse authenticate(Map<String, String> p) {
        for (User user : data.users) {
            if (user.username.equals(p.get("username")) && user.password.equals(p.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user.username);
                AuthenticateApiResponse r = new AuthenticateApiResponse(token);
                r.setParameters(data.parameters);
                return r;
            }
        }
        return new AuthenticateApiResponse(ApiReturnCode.E_002, "Usuario o contraseña incorrectos.", null);
    }

    private static ClientApiResponse error(String token, ApiReturnCode code, String message) {
        return new ClientApiResponse(code, message, token);
    }

    private Product product(String id) {
        for (Product product : data.products) {
            if (product.id.toString().equals(id)) return product;
        }
        return null;
    }

    /** Checks the fields of the product named by idProduct and, when record is set, records it. */
    private ClientApiResponse txe(String token, Map<String, String> p, boolean record) {
        Product product = product(p.get("idProduct"));
        if (product == null) return error(token, ApiReturnCode.E_004, "Producto inexistente.");
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> described = new ArrayList<>();
        for (FirstStepField field : product.fields) {
            String value = p.get(field.getCode());
            if (value == null || value.isEmpty()) {
                if (field.isWritable()) return error(token, ApiReturnCode.E_003, "Falta el campo " + field.getName() + ".");
                continue;
            }
            fields.put(field.getCode(), value);
            for (FirstStepFieldParameter option : field.getParameters()) {
                if (option.getValue().equals(value)) value = option.getName();
            }
            if (!field.getCode().equals("amount")) described.add(field.getName() + ": " + value);
        }
        BigDecimal amount = BigDecimal.ZERO;
        if (fields.containsKey("amount")) {
            try {
                amount = new BigDecimal(fields.get("amount"));
            } catch (NumberFormatException e) {
                amount = BigDecimal.ZERO;
            }
            if (amount.signum() <= 0) return error(token, ApiReturnCode.E_003, "El importe debe ser un número positivo.");
        }
        if (!record) return new ClientApiResponse(ApiReturnCode.OK, "Transacción válida.", token);

        Txe txe = new Txe();
        txe.id = txes.size() + 1;
        txe.product = product;
        txe.fields = fields;
        txe.amount = amount;
        txe.dateTime = LocalDateTime.now().format(DATE_TIME);
        txe.state = APPROVED;
        txe.description = product.name + " - " + String.join(", ", described);
        txes.add(txe);
        return new ClientApiResponse(ApiReturnCode.OK, "Transacción " + txe.id + " registrada.", token);
    }

    /** Reverses the last approved transaction of the card named in detail. */
    private ClientApiResponse reverse(String token, String card) {
        for (int i = txes.size() - 1; i >= 0; i--) {
            Txe txe = txes.get(i);
            if (txe.state.equals(APPROVED) && txe.fields.containsKey("card") && txe.fields.get("card").equals(card)) {
                txe.state = REVERSED;
                return new ClientApiResponse(ApiReturnCode.OK, "Transacción " + txe.id + " anulada.", token);
            }
        }
        return error(token, ApiReturnCode.E_004, "No hay una carga para anular de la tarjeta " + card + ".");
    }

    /** The recorded transactions that match every field of the consult, with their total. */
    private ClientApiResponse ticket(String token, String code, Map<String, String> p) {
        TicketsApiResponse.TicketsApiResponseItem consult = null;
        for (TicketsApiResponse.TicketsApiResponseItem item : data.consults) {
            if (item.getCode().equals(code)) consult = item;
        }
        if (consult == null) return error(token, ApiReturnCode.E_004, "Consulta inexistente.");
        for (FirstStepField field : consult.getFields()) {
            String value = p.get(field.getCode());
            if (value == null || value.isEmpty()) return error(token, ApiReturnCode.E_003, "Falta el campo " + field.getName() + ".");
        }
        List<String> lines = new ArrayList<>();
        lines.add(consult.getName());
        lines.add(!cashboxOpen ? "Caja cerrada" : "Caja Nº " + cashboxNumber + (turnOpen ? " - Turno Nº " + turnNumber : " - Sin turno abierto"));
        BigDecimal total = BigDecimal.ZERO;
        int approved = 0;
        for (Txe txe : txes) {
            boolean matches = true;
            for (FirstStepField field : consult.getFields()) {
                String value = field.getCode().equals("idProduct") ? txe.product.id.toString() : txe.fields.get(field.getCode());
                matches = matches && p.get(field.getCode()).equals(value);
            }
            if (!matches) continue;
            lines.add(String.format("Nº %d  %s  %s  $ %s  %s", txe.id, txe.dateTime, txe.product.name, CustomUtils.format(txe.amount), txe.state));
            if (txe.state.equals(APPROVED)) {
                total = total.add(txe.amount);
                approved++;
            }
        }
        if (lines.size() == 2) lines.add("Sin transacciones.");
        lines.add("Transacciones aprobadas: " + approved + " - Total: $ " + CustomUtils.format(total));
        TicketApiResponse r = new TicketApiResponse(token);
        r.setLines(lines);
        return r;
    }

    private ClientApiResponse sube(String token, String call, Map<String, String> p) {
        String datalg = p.get("datalg");
        if (datalg == null || !datalg.matches("([0-9A-Fa-f]{2})*")) return error(token, ApiReturnCode.E_003, "datalg inválido.");
        Long sesion = p.containsKey("sesion") ? Long.valueOf(p.get("sesion")) : null;
        SubeSimpleResponse simple = new SubeSimpleResponse(token);
        switch (call) {
            case "trt":
                simple.setDatalg(hex("trt" + datalg, 32));
                return simple;
            case "tilg": {
                contexts++;
                SubeTILGResponse r = new SubeTILGResponse(token);
                r.setDatalg(hex("tilg" + contexts + datalg, 32));
                r.setIdContext(String.format("%08X", contexts));
                return r;
            }
            case "tdif": {
                // Three tables: number, version, length (2 bytes, low first), content.
                SubeTDIFResponse r = new SubeTDIFResponse(token);
                List<String> tables = new ArrayList<>();
                int[] sizes = {300, 120, 40};
                for (int i = 0; i < sizes.length; i++) {
                    tables.add(String.format("%02X%02X", i + 1, contexts & 0xFF) + le(sizes[i], 2) + hex("tdif" + i + contexts, sizes[i] - 4));
                }
                r.setDatalgs(tables);
                return r;
            }
            case "tatc": {
                SubeTurn turn = new SubeTurn();
                turn.state = "abierto";
                turn.opened = p.get("fechaHora");
                subeTurns.put(sesion, turn);
                SubeSimpleResponse r = new SubeTATCResponse(token);
                r.setMessage("Turno SUBE " + sesion + " abierto.");
                r.setDatalg(hex("tatc" + sesion + datalg, 32));
                return r;
            }
            case "tatcr":
                if (!subeTurns.containsKey(sesion)) return error(token, ApiReturnCode.E_004, "Turno SUBE inexistente.");
                subeTurns.get(sesion).state = "apertura anulada";
                return simple;
            case "tctc": {
                if (sesion == null) {
                    for (Map.Entry<Long, SubeTurn> turn : subeTurns.entrySet()) {
                        if (turn.getValue().state.equals("abierto")) sesion = turn.getKey();
                    }
                }
                SubeTurn turn = subeTurns.computeIfAbsent(sesion, s -> new SubeTurn());
                turn.state = "cerrado";
                turn.closed = p.get("fechaHora");
                SubeSimpleResponse r = new SubeTCTCResponse(token);
                r.setMessage("Turno SUBE " + sesion + " cerrado.");
                r.setDatalg(hex("tctc" + sesion + datalg, 32));
                return r;
            }
            case "tctcr":
                if (!subeTurns.containsKey(sesion)) return error(token, ApiReturnCode.E_004, "Turno SUBE inexistente.");
                subeTurns.get(sesion).state = "abierto";
                subeTurns.get(sesion).closed = null;
                return simple;
            case "tsc": {
                long cents = data.subeLgCredit.movePointRight(2).longValue();
                subeTurns.computeIfAbsent(sesion, s -> new SubeTurn()).credits.add("pedida " + data.subeLgCredit);
                simple.setDatalg(le(cents, 4) + hex("tsc" + sesion + datalg, 28));
                return simple;
            }
            case "tscc":
                for (SubeTurn turn : subeTurns.values()) {
                    turn.credits.replaceAll(credit -> credit.replace("pedida", "confirmada"));
                }
                return simple;
            case "tdt":
                subeTurns.computeIfAbsent(sesion, s -> new SubeTurn()).blocks.add(p.get("numeroBloque") + ":" + datalg);
                simple.setMessage("Bloque " + p.get("numeroBloque") + " recibido.");
                return simple;
            case "news":
                return news(token, datalg);
            case "newsr": {
                // Red id, POS id, card id, count, then each item's id and CAR (low byte first).
                String card = datalg.substring(16, 30);
                int count = Integer.parseInt(datalg.substring(30, 32), 16);
                int applied = 0;
                for (int i = 0; i < count; i++) {
                    int at = 32 + i * 12;
                    int id = Integer.parseInt(datalg.substring(at, at + 8), 16);
                    if (datalg.substring(at + 8, at + 12).equals("0090")) {
                        applied++;
                        news.removeIf(item -> item.id == id && item.card.equals(card));
                    }
                }
                simple.setMessage(applied + " novedades aplicadas.");
                return simple;
            }
        }
        return null;
    }

    /**
     * The card's pending credits in the layout SubeNewsResponse.build reads: CAR 0x9000 (low byte
     * first), length, "more" flag, count, then per item its id (4 bytes), cryptogram (17 bytes:
     * amount in cents, 4 bytes low first, then 13 bytes) and type (1 byte).
     */
    private ClientApiResponse news(String token, String datalg) {
        if (datalg.length() < 30) return error(token, ApiReturnCode.E_003, "datalg inválido.");
        String card = datalg.substring(16, 30).toUpperCase();
        List<News> pending = new ArrayList<>();
        for (News item : news) {
            if (item.card.equals(card)) pending.add(item);
        }
        int count = Math.min(pending.size(), NEWS_PER_ANSWER);
        StringBuilder items = new StringBuilder();
        for (News item : pending.subList(0, count)) {
            items.append(String.format("%08X", item.id));
            items.append(le(item.amount.movePointRight(2).longValue(), 4)).append(hex("news" + item.id + card, 13));
            items.append("01");
        }
        SubeNewsResponse r = new SubeNewsResponse(token);
        r.setDatalg("0090" + (count == 0 ? "00" : String.format("%02X%02X%02X", 2 + count * 22, pending.size() > count ? 1 : 0, count) + items));
        r.build();
        return r;
    }

    /** Little-endian hex of value in the given number of bytes. */
    private static String le(long value, int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02X", (value >> (8 * i)) & 0xFF));
        }
        return hex.toString();
    }

    /** bytes bytes of hex made from seed (SHA-256 of seed and a counter). */
    private static String hex(String seed, int bytes) {
        StringBuilder hex = new StringBuilder();
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int i = 0; hex.length() < bytes * 2; i++) {
                for (byte b : sha.digest((seed + i).getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02X", b));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return hex.substring(0, bytes * 2);
    }

    /** A transparent placeholder. */
    private static byte[] blankPng() throws IOException {
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
