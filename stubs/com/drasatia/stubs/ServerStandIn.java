package com.drasatia.stubs;

import android.content.Context;

import com.drasatia.mylinx.data.MylinxApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the app's web server, the one the api_* settings (MylinxApi) point at: the dealer
 * lookup (GET, answers {"DealerCode": ...} for an e-mail its dealer list knows, 404 for another)
 * and the data upload (POST of a JSON body, kept as one file per upload in the folder it is given;
 * 400 for a body that isn't JSON, 500 when it cannot keep it). A request without the API header
 * value it accepts is refused with 401. It listens on 127.0.0.1 at the port of api_server_url.
 * The dealer list is a JSON object of e-mail to dealer code (stubs/dealers.json).
 */
public class ServerStandIn {

    private final HttpServer mServer;
    private final String mHeaderKey;
    private final String mHeaderValue;
    private final String mEmailParam;
    private final JSONObject mDealers;
    private final File mUploadDir;
    private final AtomicInteger mUploadCount = new AtomicInteger();

    /** Starts the stand-in on the app's own settings. */
    public static ServerStandIn start(Context context, File dealerList, File uploadDir) throws IOException, JSONException {
        return new ServerStandIn(context, MylinxApi.getHeaderValue(context), dealerList, uploadDir);
    }

    /** Starts the stand-in on the app's settings, accepting only the given API header value. */
    public ServerStandIn(Context context, String headerValue, File dealerList, File uploadDir) throws IOException, JSONException {
        URI upload = URI.create(MylinxApi.getDataUploadURL(context));
        URI dealer = URI.create(String.format(MylinxApi.getDealerURL(context), ""));
        mHeaderKey = MylinxApi.getHeaderKey(context);
        mHeaderValue = headerValue;
        mEmailParam = dealer.getRawQuery();
        mDealers = new JSONObject(new String(Files.readAllBytes(dealerList.toPath()), StandardCharsets.UTF_8));
        mUploadDir = uploadDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", upload.getPort()), 0);
        mServer.createContext(upload.getPath(), this::upload);
        mServer.createContext(dealer.getPath(), this::lookUpDealer);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private boolean refused(HttpExchange exchange) throws IOException {
        if (mHeaderValue.equals(exchange.getRequestHeaders().getFirst(mHeaderKey))) {
            return false;
        }
        answer(exchange, 401, "wrong API header");
        return true;
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, "body is not JSON: " + e.getMessage());
            return;
        }
        String name = "upload-" + System.currentTimeMillis() + "-" + mUploadCount.incrementAndGet() + ".json";
        try {
            Files.write(new File(mUploadDir, name).toPath(), body, StandardOpenOption.CREATE_NEW);
        } catch (IOException e) {
            answer(exchange, 500, "cannot keep the upload: " + e);
            return;
        }
        answer(exchange, 200, new JSONObject().toString());
    }

    private void lookUpDealer(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        String email = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith(mEmailParam)) {
                email = URLDecoder.decode(part.substring(mEmailParam.length()), "UTF-8");
            }
        }
        String code = email == null ? null : mDealers.optString(email, null);
        if (code == null) {
            answer(exchange, 404, "unknown dealer");
            return;
        }
        try {
            answer(exchange, 200, new JSONObject().put("DealerCode", code).toString());
        } catch (JSONException e) {
            answer(exchange, 500, e.toString());
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
