/*
 * Part of the stand-in of the pool's servers (see StandInServer): log in, sign up, the push token
 * and the sign tasks, from users.json. A seed user's "password" is compared by hashing it with the
 * salt of the bcrypt hash the app sends (org.mindrot.BCrypt, as the app hashes); a user made by
 * sign-up keeps the hash it sent ("passwordHash"), compared as it is. A withdrawal's password is
 * hashed by the app with another salt, which that hash can't be checked against: for such a user
 * the log in with the right password just before it (the app's re-login) stands for it. Seed
 * fields drive the extra log-in steps: "recaptchaSiteKey" (a reCAPTCHA token for that key is
 * needed, each token good once), "signDiff" (a sign task issued here must come back with its
 * nonce and diff) and "totp" (the user's current verification code, also asked for at a
 * withdrawal); "verified" and "verifyEmailSent" are the dashboard profile's flags (a user made by
 * sign-up has been sent the verification e-mail).
 */
package com.valvomex.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvomex.standin.StandInServer.Request;
import com.valvomex.standin.StandInServer.Response;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class AuthRoutes {

    private static final String NO_MATCH = "Email and password didn't match";
    private static final int DEFAULT_DIFF = 2;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Sign tasks issued and not yet used: task -> {"email", "diff"}. */
    private static final Map<String, JsonObject> tasks = new HashMap<>();
    private static final Set<String> usedCaptchas = new HashSet<>();
    /** When each user last logged in with the right password: email -> ms. */
    private static final Map<String, Long> passwordLogins = new HashMap<>();
    private static final long RELOGIN_MS = 5 * 60 * 1000;

    static void register(StandInServer s) {
        s.onReset(() -> {
            tasks.clear();
            usedCaptchas.clear();
            passwordLogins.clear();
        });
        s.route("POST", "/api/2.5/auth/login", r -> login(s, r.json()));
        s.route("POST", "/api/2.5/auth/register", r -> signUp(s, r.json()));
        s.route("POST", "/api/2.4/push_token", r -> pushToken(s, r));
        // ServerApi.getSignatureTask: {"email"} -> {"task", "diff"}
        s.route("POST", "/api/2.5/sign/task", r -> {
            JsonObject user = s.userByEmail(str(r.json(), "email"));
            if (user == null) return Response.error(400, "Unknown e-mail address");
            JsonObject task = issueTask(user);
            JsonObject reply = new JsonObject();
            reply.addProperty("task", task.get("task").getAsString());
            reply.addProperty("diff", task.get("diff").getAsInt());
            return Response.ok(reply);
        });
        // ServerApi.getTask(login): {"login"} -> {"task", "count", "_t"}
        s.route("POST", "/api/2.4/task", r -> {
            JsonObject user = s.userByEmail(str(r.json(), "login"));
            if (user == null) return Response.error(400, "Unknown login");
            JsonObject task = issueTask(user);
            JsonObject reply = new JsonObject();
            reply.addProperty("task", task.get("task").getAsString());
            reply.addProperty("count", task.get("diff").getAsInt());
            reply.addProperty("_t", user.has("totp") ? 1 : 0);
            return Response.ok(reply);
        });
        // ServerApi.submitSignature / submitTask: {"task", "nonce", "diff"}
        s.route("POST", "/api/2.5/sign/submit", r -> {
            JsonObject body = r.json();
            JsonObject task = takeTask(body, null);
            if (task == null) return Response.error(400, "Unknown task");
            JsonObject reply = new JsonObject();
            reply.addProperty("ok", true);
            reply.addProperty("email", task.get("email").getAsString());
            return Response.ok(reply);
        });
        // For the tests: a user's entry as the stand-in holds it now.
        s.route("GET", "/standin/login/user", r -> {
            JsonObject user = s.userByEmail(r.query.get("email"));
            return user == null ? Response.error(404, "no such user") : Response.ok(user);
        });
    }

    private static Response login(StandInServer s, JsonObject body) {
        JsonObject user = s.userByEmail(str(body, "email"));
        if (user == null || !passwordMatches(user, str(body, "password"))) {
            return Response.error(401, NO_MATCH);
        }
        if (user.has("recaptchaSiteKey")) {
            String key = user.get("recaptchaSiteKey").getAsString();
            String captcha = str(body, "recaptcha");
            if (!captcha.startsWith("rc." + key + ".") || !usedCaptchas.add(captcha)) {
                JsonObject reply = message(captcha.isEmpty() ? "Please pass reCAPTCHA" : "reCAPTCHA failed");
                JsonObject need = new JsonObject();
                need.addProperty("gen", 1);
                need.addProperty("id", key);
                reply.add("needRecaptcha", need);
                return Response.json(401, reply);
            }
        }
        if (user.has("signDiff") && takeTask(body, user) == null) {
            JsonObject task = issueTask(user);
            JsonObject reply = message("Sign the task to log in");
            reply.add("needSign", task.deepCopy());
            reply.getAsJsonObject("needSign").remove("email");
            return Response.json(401, reply);
        }
        if (user.has("totp")) {
            String code = str(body, "totp");
            if (!code.equals(user.get("totp").getAsString())) {
                JsonObject reply = message(code.isEmpty() ? "Verification required" : "Wrong verification code");
                reply.addProperty("needTotp", true);
                return Response.json(401, reply);
            }
        }
        passwordLogins.put(user.get("email").getAsString(), System.currentTimeMillis());
        JsonObject reply = new JsonObject();
        reply.addProperty("token", user.get("token").getAsString());
        return Response.ok(reply);
    }

    private static Response signUp(StandInServer s, JsonObject body) {
        String email = str(body, "email").trim();
        String hash = str(body, "password");
        if (!EMAIL.matcher(email).matches()) return validation("User email is invalid");
        if (hash.isEmpty()) return validation("Password is required");
        if (s.userByEmail(email) != null) {
            JsonObject reply = message("User already exists");
            reply.addProperty("error", "UserExists");
            return Response.json(400, reply);
        }
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("passwordHash", hash);
        user.addProperty("verified", false);
        user.addProperty("verifyEmailSent", true);
        user.addProperty("token", "tok-" + randomHex(12));
        s.array("users").add(user);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", user.get("token").getAsString());
        return Response.ok(reply);
    }

    /** The app sends the login (or a session token) as the bearer and the push token in the body. */
    private static Response pushToken(StandInServer s, Request r) {
        JsonObject user = s.userByEmail(r.token());
        if (user == null) user = s.userByToken(r.token());
        if (user == null) return Response.error(401, "Unauthorized");
        String push = str(r.json(), "token");
        if (push.isEmpty()) return validation("token is required");
        user.addProperty("pushToken", push);
        return Response.ok(new JsonObject());
    }

    /** Log in's check of the password hash the app sends. */
    static boolean passwordMatches(JsonObject user, String sentHash) {
        if (sentHash.isEmpty()) return false;
        if (user.has("passwordHash")) return user.get("passwordHash").getAsString().equals(sentHash);
        try {
            return org.mindrot.BCrypt.hashpw(user.get("password").getAsString(), sentHash).equals(sentHash);
        } catch (RuntimeException e) {
            // not a bcrypt hash
            return false;
        }
    }

    /**
     * A withdrawal's check of the re-login password hash: as at log in, or, for a user made by
     * sign-up, a log in with the right password in the last five minutes, good for one withdrawal.
     */
    static boolean reLoginMatches(JsonObject user, String sentHash) {
        Long loggedIn = passwordLogins.remove(user.get("email").getAsString());
        if (passwordMatches(user, sentHash)) return true;
        return user.has("passwordHash") && !sentHash.isEmpty() && loggedIn != null
                && System.currentTimeMillis() - loggedIn < RELOGIN_MS;
    }

    private static JsonObject issueTask(JsonObject user) {
        JsonObject task = new JsonObject();
        task.addProperty("task", randomHex(16));
        task.addProperty("diff", user.has("signDiff") ? user.get("signDiff").getAsInt() : DEFAULT_DIFF);
        task.addProperty("email", user.get("email").getAsString());
        tasks.put(task.get("task").getAsString(), task);
        return task;
    }

    /**
     * The issued task the body sends back with a nonce and its diff (for the given user, when one
     * is given), removed so it is good once; null when there is none.
     */
    private static JsonObject takeTask(JsonObject body, JsonObject user) {
        JsonObject task = tasks.get(str(body, "task"));
        if (task == null || !body.has("nonce") || !body.has("diff")) return null;
        if (body.get("diff").getAsInt() != task.get("diff").getAsInt()) return null;
        if (user != null && !task.get("email").getAsString().equalsIgnoreCase(user.get("email").getAsString())) return null;
        tasks.remove(str(body, "task"));
        return task;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Response validation(String text) {
        JsonObject reply = message(text);
        reply.addProperty("error", "ValidationError");
        return Response.json(400, reply);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
