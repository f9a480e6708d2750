package com.valvomex.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.valvomex.app.models.BaseResponse;
import com.valvomex.app.models.CloudContract;
import com.valvomex.app.models.ConfigItem;
import com.valvomex.app.models.ContractSettings;
import com.valvomex.app.models.ContractsResponse;
import com.valvomex.app.models.SupportMessage;
import com.valvomex.app.models.WithdrawalItem;
import com.valvomex.app.models.WithdrawalsResponse;

import io.reactivex.processors.PublishProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.BCrypt;

public class ServerApi {
    /**
     * Base every path constant is appended to; it is computed once when the class loads, so all
     * later requests use that value.
     */
    public static final String API_SERVER = Hosts.map("https://rest.valvomex.com");
    private static final String CAPTHCA_URL = "https://www.google.com/recaptcha/api/siteverify";
    public static final String SERVER = "http://web.example";

    /**
     * A full URL rather than a path, so it is passed to getJSONNew, which does not prefix
     * API_SERVER and sends no token.
     */
    private static final String P_CC_API_STATUS = Hosts.map("https://valvomex.com/ccapi/1.0/status");

    /**
     * getWithdrawCoins pushes the server's "message" text here on 400 and 502 replies, because its
     * own return value only carries "ok" or "". A PublishProcessor delivers only to subscribers
     * attached at the moment of emission, so messages sent earlier are not replayed.
     */
    public static PublishProcessor<String> badGatewayProcessor = PublishProcessor.create();

    private static String tReal = "<T_REAL_HASH>";
    private static String tWrong = "<T_WRONG_HASH>";

    private static final String P_LOGIN = "/api/2.2/auth/login";
    /**
     * loginOrRegister picks this path when isLogin is true and P_REGISTER otherwise.
     */
    private static final String P_LOGIN_NEW = "/api/2.5/auth/login";
    private static final String P_REGISTER = "/api/2.5/auth/register";
    /**
     * P_GET_TASK and P_SUBMIT_TASK serve getSignatureTask and submitSignature, a separate exchange
     * from the P_TASK request made by getTask(String).
     */
    private static final String P_GET_TASK = "/api/2.5/sign/task";
    private static final String P_SUBMIT_TASK = "/api/2.5/sign/submit";


    public static final String P_TASK = "/api/2.4/task";
    public static final String P_BALANCE = "/api/2.3/user/balance";
    /**
     * The trailing slash lets getWithdrawalHistory append a currency code; the bare path is
     * requested when no code is given.
     */
    public static final String P_HISTORY = "/api/2.2/user/withdrawals/";
    public static final String P_STATS = "/api/2.2/user/mining/stats";
    public static final String P_WITHDRAW_CONFIG = "/api/2.2/pool/config";
    public static final String P_WITHDRAW = "/api/2.2/user/withdraw";
    public static final String P_POOL = "/api/2.5/pool/mobile-config";
    public static final String P_AFFILIATE = "/api/2.4/userlinks";
    public static final String P_PROFIT = "/api/2.4/affiliate/profit";
    public static final String P_REPEAT = "/api/2.4/user/withdraw/repeatWithdrawConfirmationEmail";
    public static final String P_CANCEL_WITHDRAW = "/api/2.4/user/withdraw/cancelWithdraw";
    public static final String P_SUPPORT = "/api/2.4/support/request";
    public static final String P_CONTRACTS = "/api/2.4/cm/contracts";
    /**
     * Ends in a slash because getContractSettings appends the currency code directly.
     */
    public static final String P_CONTRACT_SETTINGS = "/api/2.4/cm/settings/";
    public static final String P_CONTRACT_CC = "/api/2.4/cm/enabled";
    /**
     * Has no trailing slash; deleteContr adds "/" and the contract id itself.
     */
    public static final String P_CONTRACT_DELETE = "/api/2.4/cm/delete";
    public static final String P_CONTRACT_BUY = "/api/2.4/cm/contract";
    /**
     * getPaynAddr appends the currency code after this slash.
     */
    public static final String P_PAYN_ADDR = "/api/2.4/user/payin_addr/";
    public static final String P_PUSH_TOKEN = "/api/2.4/push_token";
    private static final String GET_USER_CONTRACTS = "/api/2.4/user_contracts_stats";
    private static final String P_CC_API_PRICES = "/api/2.4/cc_prices";


    /**
     * Authenticated requests send the credential in a header named "token" with a "Bearer "
     * prefix, not in the Authorization header.
     */
    private static final String H_TOKEN = "token";
    private static final String BEARER = "Bearer ";

    /**
     * Returns the first key of the affiliate reply object, or "" when the request fails, returns a
     * non-200 code or the object has no keys.
     */
    public static String getAffiliate(String token) {
        try {
            return parserAffiliateResponse(ServerApi.getJson(P_AFFILIATE, token));
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Posts {"email": login} to P_GET_TASK. An empty JSONObject means failure of any kind,
     * including a non-200 reply, so callers must check for the fields they need.
     */
    public static JSONObject getSignatureTask(String login) {
        try {
            return ServerApi.getTask(P_GET_TASK, login);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Sends the solved task back. Returns an empty JSONObject on any failure, which callers cannot
     * tell apart from a reply without fields.
     */
    public static JSONObject submitSignature(String task, int diff, int nonce) {
        try {
            return ServerApi.submitTask(P_SUBMIT_TASK, task, diff, nonce);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * The second argument is what goes into the "token" header, while the first is sent in the
     * body as the push token; returns true only on HTTP 200.
     */
    public static boolean sendPushToken(String token, String email) {
        try {
            return sendPushTToServer(token, email);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike most wrappers, this one drops the exception without printing it and returns an empty
     * object.
     */
    public static JSONObject getRewards() {
        try {
            return getJSONNew(P_CC_API_STATUS);
        }
        catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONObject getUserContracts(String token) {
        try {
            return getJson(GET_USER_CONTRACTS, token);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }


    /**
     * Returns null, not an empty object, when the request fails, so callers must null-check the
     * result.
     */
    public static JSONObject getCCPrices() {
        try {
            return getJson(P_CC_API_PRICES);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts {"task","nonce","diff"} to API_SERVER + path with no token header. A non-200 code
     * becomes an IOException carrying the code, while a failed body write yields an empty
     * JSONObject instead.
     */
    public static JSONObject submitTask(String path, String task, int difficulty, int nonce) throws IOException, NoAuthException {
        HttpURLConnection con = null;

        try {
            URL url = new URL(API_SERVER + path);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("User-Agent", userAgent());
            try {
                con.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            // Both flags are set before any I/O; setDoOutput(true) is what allows getOutputStream
            // to be used for the body.
            con.setDoInput(true); // true indicates the server returns response
            con.setDoOutput(true);

            JSONObject body = new JSONObject();
            body.put("task", task);
            body.put("nonce", nonce);
            body.put("diff", difficulty);
            // The body is encoded once so that the byte count given to fixed-length mode matches
            // exactly what is written; the platform default charset is UTF-8 on Android.
            byte[] outputBytes = body.toString().getBytes();

            // Fixed-length mode must be set before connecting; writing a different number of bytes
            // than declared makes the request fail.
            con.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream os = null;
            try {
                os = con.getOutputStream();
                os.write(outputBytes);
            } catch (IOException e) {
                e.printStackTrace();
                return new JSONObject();
            }

            // getResponseCode completes the request and reads the status. Only 200 is treated as
            // success, and error bodies are ignored in this method.
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readJson(con.getInputStream());
            } else {
                // For example, a 401 reply becomes IOException("code: 401"), which the public
                // wrapper swallows.
                throw new IOException(String.format("code: %d", responseCode));
            }

        } catch (JSONException e) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * currency and type are concatenated into the query without escaping, so they must already be
     * URL-safe codes such as "BTC" and "USD". Returns an empty object on any failure.
     */
    public static JSONObject getCoinPrices(String currency, String type) {
        JSONObject response = new JSONObject();
        try {
            String url = Hosts.map("https://min-api.cryptocompare.com/data/histohour?fsym="+ currency +"&tsym="+ type +"&limit=60&aggregate=3&e=CCCAGG");
            response = getJSONNew(url);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Identical to getCoinPrices except that it requests the histoday series instead of histohour.
     */
    public static JSONObject getCoinPricesMonth(String currency, String type){
        JSONObject response = new JSONObject();
        try {
            String url = Hosts.map("https://min-api.cryptocompare.com/data/histoday?fsym="+ currency +"&tsym="+ type +"&limit=60&aggregate=3&e=CCCAGG");
            response = getJSONNew(url);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }


    /**
     * A failed request yields a fresh ContractSettings. A partly valid reply fills only the fields
     * before the first missing one (see parseContractSettings).
     */
    public static ContractSettings getContractSettings(String token, String currency) {
        try {
            return parseContractSettings(getJson(P_CONTRACT_SETTINGS + currency, token));
        } catch (Exception e) {
            return new ContractSettings();
        }
    }

    /**
     * Any failure, including a non-array reply, gives an empty list.
     */
    public static List<String> getEnabledContractCC(String token) {
        try {
            return parseEnabledContractCC(getJsonArray(P_CONTRACT_CC, token));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The Pair's first value is success, and its second is the server's message on a 400 reply,
     * otherwise "". Exceptions that buy does not catch itself become (false, "").
     */
    public static Pair<Boolean, String> buyContract(String token, String hashrate, String currency) {
        try {
            return buy(token, hashrate, currency);
        } catch (Exception e) {
            return new Pair<>(false, "");
        }
    }

    /**
     * Fetches the contracts array; any failure yields an empty ContractsResponse.
     */
    public static ContractsResponse getAllContacts(String token) {
        try {
            return parseContracts(getJsonArray(P_CONTRACTS, token));
        } catch (Exception e) {
            e.printStackTrace();
            return new ContractsResponse();
        }
    }


    /**
     * Returns the reply's "address" string. A missing field throws JSONException inside the try
     * and gives "", the same as a network failure.
     */
    public static String getPaynAddr(String currency, String token) {
        try {
            JSONObject json = getJson(P_PAYN_ADDR + currency, token);
            return json.getString("address");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Takes an absolute URL and sends a GET, the default method since neither setRequestMethod nor
     * doOutput is used, with no token header. A non-200 code throws IOException("code: N").
     */
    private static JSONObject getJSONNew(String url) throws IOException {
        HttpURLConnection con = null;


        try {
            URL requestUrl = new URL(url);
            con = (HttpURLConnection) requestUrl.openConnection();
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("User-Agent", userAgent());


            con.setDoInput(true); // true indicates the server returns response

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readJson(con.getInputStream());
            } else {
                throw new IOException(String.format("code: %d", responseCode));
            }

        } catch (JSONException e) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }


    /**
     * Requests the pool config object and turns each coin entry into a ConfigItem; failure yields
     * an empty list.
     */
    public static List<ConfigItem> getCoinsConfig(String token) {
        try {
            return parseConfigResponse(getJson(P_WITHDRAW_CONFIG, token));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }


    /**
     * Returns "ok" only on HTTP 200 and "" otherwise. For 400 and 502 replies, the server text is
     * sent through badGatewayProcessor rather than returned.
     */
    public static String withdrawCoin(JSONObject object) {
        try {
            return getWithdrawCoins(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * sendSupportMsgToServer already catches its own exceptions, so this catch only covers errors
     * that escape it; either way the status reads "error".
     */
    public static BaseResponse sendSupportMessage(SupportMessage message) {
        BaseResponse baseResponse = null;
        try {
            baseResponse = sendSupportMsgToServer(message);
        } catch (Exception e) {
            e.printStackTrace();
            baseResponse = new BaseResponse("error");
        }

        return baseResponse;
    }

    /**
     * True only for HTTP 200; every failure, including a null token, gives false without logging.
     */
    public static boolean deleteContract(String token, String id) {
        try {
            return deleteContr(token, id);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Reads the credential from DBHelper.getTokenEnc() rather than taking it as a parameter,
     * unlike the other authenticated calls, and posts the caller's JSONObject unchanged.
     */
    private static String getWithdrawCoins(JSONObject jsonObject) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + P_WITHDRAW);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty(H_TOKEN, BEARER + DBHelper.getTokenEnc());
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return "";
                }
                con.setDoInput(true); // true indicates the server returns response
                con.setDoOutput(true);
                byte[] outputBytes = jsonObject.toString().getBytes();

                con.setFixedLengthStreamingMode(outputBytes.length);
                OutputStream os = null;
                try {
                    os = con.getOutputStream();
                    os.write(outputBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }

                int responseCode = con.getResponseCode();
                // 200 maps to "ok". The 400 and 502 branches try to emit the reply's "message" and
                // then return "", and any other code returns "" silently.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        return "ok";
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        try {
                            // Here only IOException is caught; a non-JSON body or a missing
                            // "message" throws JSONException, which reaches the outer catch
                            // (Exception) and also ends in "".
                            JSONObject json = readJson(con.getErrorStream());

                            badGatewayProcessor.onNext(json.get("message").toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return "";
                    case HttpURLConnection.HTTP_BAD_GATEWAY: {
                        // This readJson call sits outside the inner try, so its failures reach the
                        // outer catches; the inner try guards only the lookup of "message".
                        JSONObject json = readJson(con.getErrorStream());
                        try {
                            badGatewayProcessor.onNext(json.get("message").toString());
                        } catch (Exception e) {
                        }
                        return "";
                    }
                    default:
                        return "";
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return "";
    }

    /**
     * Serializes SupportMessage with Gson's default field mapping and posts it without a token.
     * The returned BaseResponse always has status "ok" or "error".
     */
    private static BaseResponse sendSupportMsgToServer(SupportMessage message) {
        HttpURLConnection con = null;
        BaseResponse baseResponse = new BaseResponse();

        try {
            URL url = new URL(API_SERVER + P_SUPPORT);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    baseResponse.setStatus("error");
                    return baseResponse;
                }
                con.setDoInput(true); // true indicates the server returns response
                con.setDoOutput(true);

                Gson gson = new Gson();
                // Gson output is encoded once so the fixed length matches the written bytes.
                byte[] outputBytes = gson.toJson(message).getBytes();

                con.setFixedLengthStreamingMode(outputBytes.length);
                OutputStream os = null;
                try {
                    os = con.getOutputStream();
                    os.write(outputBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    baseResponse.setStatus("error");
                    return baseResponse;
                }

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    baseResponse.setStatus("error");
                    return baseResponse;
                }

                // Only 200 counts as success; 400 and every other code set the same "error"
                // status.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    baseResponse.setStatus("ok");
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    baseResponse.setStatus("error");
                } else {
                    baseResponse.setStatus("error");
                }

            } catch (IOException e) {
                e.printStackTrace();
                baseResponse.setStatus("error");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            baseResponse.setStatus("error");
        } catch (Exception e) {
            baseResponse.setStatus("error");
            e.printStackTrace();

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return baseResponse;
    }

    /**
     * token must be non-null: a null makes isEmpty throw, which buyContract's catch turns into
     * (false, ""). An empty token returns immediately without a request.
     */
    private static Pair<Boolean, String> buy(String token, String hashrate, String currency) {
        if (token.isEmpty()) {
            return new Pair<>(false, "");
        }
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + P_CONTRACT_BUY);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty(H_TOKEN, BEARER + token);
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return new Pair<>(false, "");
                }
                con.setDoInput(true); // true indicates the server returns response
                con.setDoOutput(true);
                JSONObject object = new JSONObject();
                // hashrate is parsed here, so "12.5" is sent as the number 12.5. A non-numeric
                // string throws NumberFormatException, which the outer catch (Exception) turns
                // into (false, "").
                object.put("hr",  Double.valueOf(hashrate));
                object.put("cc", currency);
                // "source" is always sent as the constant 1.
                object.put("source", 1);
                byte[] outputBytes = object.toString().getBytes();

                con.setFixedLengthStreamingMode(outputBytes.length);
                OutputStream os = null;
                try {
                    os = con.getOutputStream();
                    os.write(outputBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new Pair<>(false, "");
                }

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    return new Pair<>(false, "");
                }

                // 200 gives (true, ""). Only a 400 reply carries a message back; other codes give
                // (false, "").
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return new Pair<>(true, "");
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    String result = "";
                    // This reads the error body inline, the same way readJson does. If the
                    // connection has no error stream, getErrorStream returns null and the
                    // resulting exception lands in the outer catch, giving (false, "").
                    InputStream es = con.getErrorStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int length;
                    while ((length = es.read(buf)) > -1) {
                        baos.write(buf, 0, length);
                    }
                    JSONObject jsonObject = null;
                    try {
                        // If the body is not JSON or lacks "message", the exception is logged and
                        // result stays "", so the caller gets (false, "").
                        jsonObject = new JSONObject(baos.toString());
                        result = jsonObject.getString("message");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return new Pair<>(false, result);
                } else {
                    return new Pair<>(false, "");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(false, "");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new Pair<>(false, "");
        } catch (Exception e) {
            e.printStackTrace();
            return new Pair<>(false, "");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Sends a POST with no body to P_CONTRACT_DELETE/id. id is appended unescaped, so it must be
     * URL-safe. A null token reaches deleteContract's catch, and an empty token returns false
     * without a request.
     */
    private static boolean deleteContr(String token, String id) {
        if (token.isEmpty()) {
            return false;
        }
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + P_CONTRACT_DELETE + "/" + id);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty(H_TOKEN, BEARER + token);
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return false;
                }
                // doOutput is never enabled because no body is written; getResponseCode alone
                // sends the request.
                con.setDoInput(true); // true indicates the server returns response

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return false;
                } else {
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The login argument is what is sent as the bearer credential, while the push token travels in
     * the body. Either value being empty skips the request and returns false.
     */
    private static boolean sendPushTToServer(String token, String login) {
        if (token.isEmpty() || login.isEmpty()) {
            return false;
        }
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + P_PUSH_TOKEN);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty(H_TOKEN, BEARER + login);
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return false;
                }
                con.setDoInput(true); // true indicates the server returns response
                con.setDoOutput(true);
                // JSONObject.quote adds the surrounding quotes and escapes special characters, so
                // a token a"b is sent as {"token":"a\"b"}.
                byte[] outputBytes = ("{\"token\":" + JSONObject.quote(token) + "}").getBytes();

                con.setFixedLengthStreamingMode(outputBytes.length);
                OutputStream os = null;
                try {
                    os = con.getOutputStream();
                    os.write(outputBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return false;
                } else {
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * @param currencyCode pass null for all currencies
     */
    public static WithdrawalsResponse getWithdrawalHistory(@Nullable String currencyCode, @NonNull String token) {
        // With null the bare ".../withdrawals/" path lists every currency; with "btc" it becomes
        // ".../withdrawals/btc".
        String path = currencyCode == null ? P_HISTORY : P_HISTORY + currencyCode;
        try {
            // Non-200 replies and parse failures both end in an empty WithdrawalsResponse.
            return parseWithdrawalHistoryResponse(getJsonArray(path, token));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new WithdrawalsResponse();
    }

    public static boolean cancelWithdraw(String hash, String token) {
        try {
            return sendCancelWithdraw(hash, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean resendWithdraw(String hash, String token) {
        try {
            return sendResendWithdraw(hash, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a GET with the hash in the query string, unescaped, so hash must be URL-safe. Empty or
     * null arguments yield false, the null case through resendWithdraw's catch.
     */
    private static boolean sendResendWithdraw(String hash, String token) {
        if (token.isEmpty() || hash.isEmpty()) {
            return false;
        }
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + P_REPEAT + "?hash=" + hash);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty(H_TOKEN, BEARER + token);
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return false;
                }
                con.setDoInput(true); // true indicates the server returns response

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return false;
                } else {
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Mirrors sendResendWithdraw but calls P_CANCEL_WITHDRAW; only HTTP 200 gives true.
     */
    private static boolean sendCancelWithdraw(String hash, String token) {
        if (token.isEmpty() || hash.isEmpty()) {
            return false;
        }
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + P_CANCEL_WITHDRAW + "?hash=" + hash);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.addRequestProperty(H_TOKEN, BEARER + token);
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return false;
                }
                con.setDoInput(true); // true indicates the server returns response

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return false;
                } else {
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The code is set here, not read from the reply: 200 whenever getJson returned, which it only
     * does on HTTP 200, and -1 on any failure. This lets callers tell a failure from an empty
     * profit list.
     */
    public static ProfitResponse getLinkProfit(String token) {
        try {
            return new ProfitResponse(parseProfitResponse(getJson(P_PROFIT, token)), 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ProfitResponse(new ArrayList<>(), -1);
    }

    /**
     * Result of getTask(String). The error constructor leaves ok false and task null, and the
     * success constructor sets errorText to nothing.
     */
    public static final class TaskRespResult {
        public boolean ok = false;
        public boolean totpReq = false;
        public Task task = null;
        public String errorText; //if not ok
        TaskRespResult(String err) {
            errorText = err;
        }
        TaskRespResult(boolean ok, boolean totpNeeded, Task task) {
            this.ok = ok;
            this.totpReq = totpNeeded;
            this.task = task;
        }
    }

    /**
     * count holds the reply's "count" in getTask and in the task branch of loginOrRegister, but
     * the "diff" value in loginOrRegister's needSign branch.
     */
    public static final class Task {
        public String data; //уникальные данные, которые подписываются
        public int count;

        public Task(int count, String data) {
            this.data = data;
            this.count = count;
        }
    }

    /**
     * Posts {"login": ...} to P_TASK and returns the outcome as a TaskRespResult instead of
     * throwing. An empty login returns an error result without any request, and a null login
     * throws NullPointerException to the caller.
     */
    public static TaskRespResult getTask(String login) {
        Log.d("Task","getTask");
        if (login.isEmpty()) {
            return new TaskRespResult("No e-mail address");
        }

        HttpURLConnection con = null;

        try {
            URL url = new URL(API_SERVER + P_TASK);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Accept-Encoding", "");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Connection", "close");
                con.setRequestProperty("User-Agent", userAgent());
                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return new TaskRespResult(processError(e));
                }
                con.setDoInput(true); // true indicates the server returns response
                con.setDoOutput(true);

                // JSONObject.quote escapes the login, so quotes or backslashes in it cannot break
                // the body.
                byte[] outputBytes = ("{\"login\":" + JSONObject.quote(login) + "}").getBytes();

                con.setFixedLengthStreamingMode(outputBytes.length);
                OutputStream os = null;
                try {
                    os = con.getOutputStream();
                    os.write(outputBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new TaskRespResult(processError(e));
                }

                int responseCode = 0;
                try {
                    responseCode = con.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    return new TaskRespResult(processError(e));
                }

                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK: {
                        Log.d("Task","HTTP_OK");
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = readJson(con.getInputStream());
                        } catch (IOException e) {
                            e.printStackTrace();
                            return new TaskRespResult(processError(e));
                        }

                        Log.d("Task","task received: " + jsonObject.toString());
                        // A missing "task", "count" or "_t" throws JSONException, which the outer
                        // catch turns into an error result through processError.
                        String data = jsonObject.getString("task");
                        int count = jsonObject.getInt("count");
                        // The "_t" field is an integer flag: exactly 1 means TOTP is required, and
                        // any other value means it is not.
                        boolean totpNeeded = 1 == jsonObject.getInt("_t");
                        return new TaskRespResult(true, totpNeeded, new Task(count, data));
                    }
                    case HttpURLConnection.HTTP_BAD_REQUEST: {
                        Log.e("Task","HTTP_BAD_REQUEST");
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = readJson(con.getErrorStream());
                        } catch (IOException e) {
                            e.printStackTrace();
                            return new TaskRespResult( processError(e));
                        }

                        // The 400 body must carry "message"; if it does not, the JSONException
                        // reaches the outer catch.
                        String result = jsonObject.getString("message");
                        return new TaskRespResult( result);
                    }

                    default:
                        Log.e("Task","Unknown code=" + String.valueOf(responseCode));
                        // For example, a 500 reply yields the text "Login process failed,
                        // code=500".
                        return new TaskRespResult(  "Login process failed, code=" + String.valueOf(responseCode));
                }

            } catch (IOException e) {
                e.printStackTrace();
                return new TaskRespResult( processError(e));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new TaskRespResult( "Login process failed");
        } catch (JSONException e) {
            e.printStackTrace();
            return new TaskRespResult( processError(e));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Result of loginOrRegister. isOk is true only when token is non-empty; the Task constructor
     * leaves both loginResult and token null, so isOk is false for it.
     */
    public static final class AuthResult {
        public String loginResult;
        public String token;
        public Task task = null;
        public boolean needReCaptcha = false;
        public boolean needGenerateRC = false;
        public String recapthcaId = "";
        public boolean needSign = false;
        public boolean needTotp = false;

        public AuthResult(Task task) {
            this.task = task;
        }
        /**
         * Rejects the case where both arguments are empty; for example, AuthResult("", "") throws
         * AssertionError.
         */
        public AuthResult(String loginResult, String token) {

            if(loginResult.isEmpty() && token.isEmpty())
                throw new AssertionError("Attempt to construct empty AuthResult");

            this.loginResult = loginResult;
            this.token = token;
        }

        public boolean isOk() {
            return token!=null && !token.isEmpty();
        }
    }

    /**
     * Builds the JSON body, posts it to the login or register path and maps each reply code to an
     * AuthResult. recaptchaResp must be non-null, and totp is dereferenced only when isLogin is
     * true.
     */
    public static AuthResult loginOrRegister(String mail, String password, String totp, boolean isLogin,
                                             @Nullable String task, @Nullable int nonce, String recaptchaResp, int diff) {
        String passwordHashed = "";
        try {
            // Hashing with a fixed salt constant is deterministic, so the same password always
            // produces the same hashed string. If hashing throws, passwordHashed stays "" and the
            // request still goes out with that value.
            passwordHashed = BCrypt.hashpw(password, "<BCRYPT_SALT>");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        HttpURLConnection con = null;

        JSONObject body = new JSONObject();
        try {
            // The email and password fields are the same in both branches; "totp" is added only
            // for a login that supplies a code.
            if(isLogin && !totp.isEmpty()) {
                body.put("email", mail);
                body.put("password", passwordHashed);
                body.put("totp", totp);
            }
            else {
                body.put("email", mail);
                body.put("password", passwordHashed);
            }

            // The proof-of-work fields are sent only when a non-empty task string is given, and
            // then nonce, task and diff go together.
            if(task != null && task.length() > 0) {
                body.put("nonce", nonce);
                body.put("task", task);
                body.put("diff", diff);
            }

            if(!recaptchaResp.isEmpty()) {
                body.put("recaptcha", recaptchaResp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] outputBytes = body.toString().getBytes();

        URL url = null;
        try {
            url = new URL(API_SERVER + (isLogin ? P_LOGIN_NEW : P_REGISTER));

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new AuthResult("[5] Login failed: invalid URL address", "");
        }

        Log.d("MIINE", url.getPath());

        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("User-Agent", userAgent());
            try {
                con.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }
            con.setDoInput(true); // true indicates the server returns response
            con.setDoOutput(true);


            con.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream os = null;
            try {
                os = con.getOutputStream();
                os.write(outputBytes);
            } catch (IOException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }

            int responseCode = 0;
            try {
                responseCode = con.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }

            Log.d("MIINE", "responsecode " + responseCode);

            // The three branches that read a body each start from an empty JSONObject, so the log
            // call in their IOException handler prints "{}" rather than a partial reply.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    Log.d("MIINE", "ok");
                    JSONObject reply = new JSONObject();
                    try {
                        reply = readJson(con.getInputStream());
                    } catch (IOException e) {
                        Log.d("MIINE", reply.toString());
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }

                    // "token" takes priority over "task". An empty token throws AssertionError,
                    // which is not caught here because only IOException and JSONException are
                    // handled, so it reaches the caller.
                    if (reply.has("token")) {
                        String token = reply.getString("token");
                        if (token.isEmpty()) {
                            throw new AssertionError("no token");
                        }
                        return new AuthResult("", token);
                    } else
                    if(reply.has("task")) {
                        String data = reply.getString("task");
                        int count = reply.getInt("count");
                        // A task reply yields an AuthResult with only task set, so isOk is false
                        // and the caller must solve the task and call again.
                        return new AuthResult(new Task(count, data));
                    }
                    else {
                        return new AuthResult("Operation failed", "");
                    }
                }
                case HttpURLConnection.HTTP_BAD_REQUEST: {
                    JSONObject reply = new JSONObject();
                    try {
                        reply = readJson(con.getErrorStream());
                    } catch (IOException e) {
                        Log.d("MIINE", reply.toString());
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }
                    Log.d("MIINE", "bad request " + reply.toString());

                    // "TotpRequired" becomes "Verification required", and both reCAPTCHA codes
                    // collapse into the single text "RecaptchaNeeded". A body without "error"
                    // throws JSONException, which the outer catch handles.
                    if(reply.getString("error").equals("TotpRequired"))
                        return new AuthResult("Verification required", "");
                    else if(reply.getString("error").equals("RecaptchaNeeded"))
                        return new AuthResult("RecaptchaNeeded", "");
                    else if(reply.getString("error").equals("RecaptchaError"))
                        return new AuthResult("RecaptchaNeeded", "");
                    return new AuthResult(reply.getString("message"), "");
                }
                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                    JSONObject reply = new JSONObject();
                    try {
                        reply = readJson(con.getErrorStream());
                    } catch (IOException e) {
                        Log.d("MIINE", reply.toString());
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }
                    try {
                        // The message falls back to "Login failed" when the reply has none; the
                        // empty catch is what allows that fallback.
                        String message = "Login failed";
                        try {
                            message = reply.getString("message");
                        }
                        catch (JSONException e) {
                        }
                        Log.d("MIINE", "HTTP_UNAUTHORIZED " + reply.toString());
                        AuthResult result = new AuthResult(message, "");
                        if (reply != null) {
                            // The flags are independent, so one 401 reply can set reCAPTCHA,
                            // signing and TOTP together; keys that are absent leave their defaults
                            // false or empty.
                            if (reply.has("needRecaptcha")) {
                                // gen tells whether a reCAPTCHA must be generated; needReCaptcha
                                // is true whenever needRecaptcha is present.
                                result.needGenerateRC = reply.getJSONObject("needRecaptcha").getInt("gen") != 0;
                                result.needReCaptcha = true;
                                result.recapthcaId = reply.getJSONObject("needRecaptcha").getString("id");
                            }
                            if(reply.has("needSign")) {
                                result.needSign = true;
                                JSONObject needSignJson = reply.getJSONObject("needSign");
                                String taskData = needSignJson.getString("task");
                                int taskDiff = needSignJson.getInt("diff");
                                // The needSign task stores "diff" in Task.count; for example,
                                // {"task":"abc","diff":4} gives data "abc" and count 4.
                                result.task = new Task(taskDiff, taskData);
                            }
                            if(reply.has("needTotp")) {
                                result.needTotp = true;
                            }
                        }
                        return result;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }
                }
                // Every code other than 200, 400 and 401 returns "Login failed" without reading
                // the body.
                default: {
                    return new AuthResult("Login failed", "");
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new AuthResult(processError(e), "");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Maps known server phrases to user-facing text by substring match, checked in this order, and
     * returns any other text unchanged. error must not be null: an exception without a message
     * passes its class name instead.
     */
    private static String processError(String error) {
        // The raw text is logged before mapping; for example, "Invalid: challenges found" is
        // returned as "Email and password didn't match".
        Log.e("ServerApi", error);
        String finalError = error;
        if (finalError.contains("challenges found")) {
            finalError = "Email and password didn't match";
        } else if (finalError.contains("LoginMaxCountExceeded")) {
            finalError = "You have exceeded the number of allowed login attempts. Please try again later.";
        } else if (finalError.contains("email is invalid"))
            finalError = "User email is invalid";
        return finalError;
    }

    private static String processError(Exception e) {
        // Falls back to toString() so the String overload never receives null; that form starts
        // with the exception's class name.
        return processError(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    /**
     * Buffers the whole stream in 4096-byte chunks until read returns -1, then parses it as one
     * object. An empty body or a JSON array throws JSONException. The stream is left open, and the
     * caller's disconnect releases it.
     */
    private static JSONObject readJson(InputStream is) throws IOException, JSONException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int length;
        while ((length = is.read(buf)) > -1) {
            baos.write(buf, 0, length);
        }
        // ByteArrayOutputStream.toString decodes with the platform default charset, which is UTF-8
        // on Android.
        return new JSONObject(baos.toString());
    }

    /**
     * Same buffering as readJson but expects a top-level array, so an object reply throws
     * JSONException.
     */
    private static JSONArray readJsonArray(InputStream is) throws IOException, JSONException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int length;
        while ((length = is.read(buf)) > -1) {
            baos.write(buf, 0, length);
        }
        return new JSONArray(baos.toString());
    }

    public static JSONObject getJson(String path) throws IOException, NoAuthException {
        // An empty token makes getJson skip the "token" header, so this sends an unauthenticated
        // GET.
        return getJson(path, "");
    }

    /**
     * Posts {"email": login}, unlike getTask(String), which sends "login". A failed body write
     * returns an empty object, while a non-200 code throws IOException("code: N").
     */
    public static JSONObject getTask(String path, String login) throws IOException, NoAuthException{
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + path);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("User-Agent", userAgent());
            try {
                con.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            con.setDoInput(true); // true indicates the server returns response
            con.setDoOutput(true);

            JSONObject body = new JSONObject();
            body.put("email", login);
            byte[] outputBytes = body.toString().getBytes();

            con.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream os = null;
            try {
                os = con.getOutputStream();
                os.write(outputBytes);
            } catch (IOException e) {
                e.printStackTrace();
                return new JSONObject();
            }

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readJson(con.getInputStream());
            } else {
                throw new IOException(String.format("code: %d", responseCode));
            }

        } catch (JSONException e) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * token must be non-null; an empty one sends no "token" header. This is a GET, and only HTTP
     * 200 returns parsed JSON.
     */
    public static JSONObject getJson(String path, String token) throws IOException, NoAuthException{
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + path);
            con = (HttpURLConnection) url.openConnection();
            if (!token.isEmpty()) {
                con.addRequestProperty(H_TOKEN, BEARER + token);
            }
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("Content-Type", "application/json");
            // "Connection: close" asks for a new connection per request, which disconnect then
            // closes.
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("User-Agent", userAgent());

            con.setDoInput(true); // true indicates the server returns response

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readJson(con.getInputStream());
            } else {
                throw new IOException(String.format("code: %d", responseCode));
            }

        } catch (JSONException e) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }


    /**
     * Same request as getJson but parses a top-level JSON array, so an object reply surfaces as
     * IOException("Can't parse server reply").
     */
    public static JSONArray getJsonArray(String path, String token) throws IOException, NoAuthException {
        HttpURLConnection con = null;
        try {
            URL url = new URL(API_SERVER + path);
            con = (HttpURLConnection) url.openConnection();
            if (!token.isEmpty()) {
                con.addRequestProperty(H_TOKEN, BEARER + token);
            }
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("User-Agent", userAgent());

            con.setDoInput(true); // true indicates the server returns response

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readJsonArray(con.getInputStream());
            } else {
                throw new IOException(String.format("code: %d", responseCode));
            }

        } catch (JSONException e) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static String parserAffiliateResponse(JSONObject json) {
        if (json == null) {
            return "";
        }
        try {
            // keys() is called twice, and each call gives a fresh iterator, so next() returns the
            // first key; an empty object yields "".
            return json.keys().hasNext() ? json.keys().next() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each element is re-serialized and mapped by Gson onto CloudContract, then appended to the
     * list returned by getData(). The first element that fails stops the loop, but elements
     * already added are kept.
     */
    public static ContractsResponse parseContracts(JSONArray array) {

        ContractsResponse response = new ContractsResponse();

        try {
            Gson gson = new Gson();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                response.getData().add(gson.fromJson(jsonObject.toString(), CloudContract.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * profit holds the already formatted decimal text built in parseProfitResponse, not a number.
     */
    public static class ProfitCurrency {
        public String name;
        public String profit;

        public ProfitCurrency(String name, String profit) {
            this.name = name;
            this.profit = profit;
        }
    }

    public static class ProfitResponse {

        public List<ProfitCurrency> data;
        public int code;

        public ProfitResponse(List<ProfitCurrency> data, int code) {
            this.data = data;
            this.code = code;
        }
    }

    /**
     * Each top-level key becomes an upper-cased currency name with its numeric value as profit.
     * Only the lower-case key "dsh" is scaled down by 10000; for example, 25 becomes 0.0025 and is
     * shown as "0.002500000000".
     */
    public static List<ProfitCurrency> parseProfitResponse(JSONObject json) {
        List<ProfitCurrency> profitCurrencies = new ArrayList<>();
        if (json == null) {
            return profitCurrencies;
        }

        try {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A non-numeric value throws and stops the loop, so later keys are dropped while
                // earlier entries are kept.
                double balance = json.getDouble(key);
                if (key.equals("dsh")) {
                    balance /= 10000.0;
                }
                // %.12f follows the default locale, which may use a decimal comma; replace turns
                // "0,002500000000" into "0.002500000000".
                profitCurrencies.add(new ProfitCurrency(key.toUpperCase(), String.format("%.12f", balance).replace(",", ".")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return profitCurrencies;
    }

    /**
     * Each element is mapped by Gson and setOpStatus is called on it before it is added. The first
     * failure stops the loop, and earlier items are kept in the response.
     */
    private static WithdrawalsResponse parseWithdrawalHistoryResponse(JSONArray array) {
        List<WithdrawalItem> items = new ArrayList<>();
        Gson gson = new Gson();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                WithdrawalItem item = gson.fromJson(jsonObject.toString(), WithdrawalItem.class);
                item.setOpStatus();
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new WithdrawalsResponse(items);
    }

    /**
     * The setters run in field order, and the first missing or mistyped field stops the rest; for
     * example, without "min" only cost and price are set, and the remaining fields keep
     * ContractSettings' defaults.
     */
    private static ContractSettings parseContractSettings(JSONObject jsonObject) {
        ContractSettings settings = new ContractSettings();

        try {
            settings.setCost(jsonObject.getDouble("cost"));
            settings.setPrice(jsonObject.getString("price"));
            settings.setMin(jsonObject.getLong("min"));
            settings.setMax(jsonObject.getLong("max"));
            settings.setDefaultUnits(jsonObject.getDouble("defaultUnits"));
            settings.setUnit(jsonObject.getInt("unit"));
            settings.setAtom(jsonObject.getDouble("atom"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Each top-level key is a coin whose value object Gson maps onto ConfigItem. Each key has its
     * own try, so one bad entry is skipped while the others are kept.
     */
    private static List<ConfigItem> parseConfigResponse(JSONObject jsonObject) {
        List<ConfigItem> configItems = new ArrayList<>();
        Gson gson = new Gson();
        ConfigItem item;
        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String name = iterator.next();
            try {
                item = gson.fromJson(jsonObject.getJSONObject(name).toString(), ConfigItem.class);
                // replace works on substrings, so "mro" becomes "xmr" and "duck" becomes "xdn",
                // and any key containing them is renamed too.
                name = name.replace("mro", "xmr");
                name = name.replace("duck", "xdn");
                item.setName(name);
                configItems.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return configItems;
    }

    /**
     * Copies the array's elements as strings in order; the first element that fails ends the copy
     * and keeps what was read.
     */
    private static List<String> parseEnabledContractCC(JSONArray jsonArray) {
        List<String> items = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Every request in this class sends this fixed User-Agent value.
     */
    private static String userAgent() {
        return "ValvoMex-mobile/2.5.1";
    }
}
