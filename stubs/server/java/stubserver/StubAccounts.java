/*
 * Stand-in server, accounts: the e-mail accounts of AccountAuthConnection (register, create and activate, sign-in
 * through user_sessions/create, devices, e-mail and password changes, removal). Parameters are those that
 * GeneralWebApiParamCreater.createParams sends (DID, AID, AVER, USER_ID = the e-mail, PASSWORD, PIN2, NEW_EMAIL,
 * TARGET_DID, sendmail, auth_token); result codes are the x-mgv-response values that
 * AccountAuthConnection.convertErrorCode maps ("100" e-mail or password not matched, "001" registration not
 * complete, "121" too many devices, "405" bad parameter, "601" invalid activation link).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class StubAccounts {
    static final class Account {
        String email;
        String password;
        boolean activated;
        String activationToken;
        final StubServer.User user;
        /** DID → {model, created_at}. */
        final Map<String, String[]> devices = new LinkedHashMap<>();
        String sex;
        String birthday;
        String receiveEmail;

        Account(String email, String password, StubServer.User user) {
            this.email = email;
            this.password = password;
            this.user = user;
        }
    }

    private final StubServer server;
    private final int maxDevices;
    final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> byActivationToken = new ConcurrentHashMap<>();
    /** The last password-reset request per e-mail (what a mail would carry). */
    final Map<String, String> passwordResets = new ConcurrentHashMap<>();
    /** Address changes waiting for their mailed link: new e-mail → current e-mail. */
    final Map<String, String> emailResets = new ConcurrentHashMap<>();

    StubAccounts(StubServer server, int maxDevices) {
        this.server = server;
        this.maxDevices = maxDevices;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The account of USER_ID when PASSWORD matches, else null. */
    private Account verified(StubServer.Req req) {
        Account a = req.p("USER_ID") == null ? null : byEmail.get(req.p("USER_ID"));
        return a != null && a.password.equals(req.p("PASSWORD")) ? a : null;
    }

    /** Adds the device to the account; false when the account already has the most devices it may have. */
    private boolean addDevice(Account a, String did, String model) {
        synchronized (a) {
            if (!a.devices.containsKey(did) && a.devices.size() >= maxDevices) {
                return false;
            }
            a.devices.putIfAbsent(did, new String[] {model == null ? "unknown" : model, now()});
            return true;
        }
    }

    StubServer.Reply route(StubServer.Req req, String path) {
        if (path.startsWith("/activate/")) {
            return activate(path.substring("/activate/".length()));
        }
        switch (path) {
            case "/accounts/register":
                return register(req);
            case "/accounts/create":
                return create(req);
            case "/api4app/v2/accounts/my/soft_destroy":
                return softDestroy(req);
            case "/password_resets/create":
                return passwordReset(req);
            case "/v1/email_reset/create":
                return emailReset(req);
            case "/accounts/device_registered":
                return deviceRegistered(req);
            case "/accounts/list_devices":
                return listDevices(req);
            case "/accounts/unregister":
                return unregister(req);
            case "/accounts/update":
                return update(req);
            default:
                return null;
        }
    }

    /**
     * Registers an e-mail account that is active at once, with this device and its purchases. An e-mail already
     * taken signs the device in when the password matches ("000"), else "100".
     */
    private StubServer.Reply register(StubServer.Req req) {
        String email = req.p("USER_ID");
        String password = req.p("PASSWORD");
        String did = req.p("DID");
        if (did == null || password == null || password.isEmpty()) {
            return StubServer.Reply.code("400");
        }
        if (!validEmail(email)) {
            return StubServer.Reply.code("405");
        }
        synchronized (byEmail) {
            Account a = byEmail.get(email);
            if (a == null) {
                a = new Account(email, password, server.deviceUser(did));
                a.activated = true;
                byEmail.put(email, a);
            } else if (!a.password.equals(password)) {
                return StubServer.Reply.code("100");
            }
            a.sex = req.p("SEX");
            a.birthday = req.p("BIRTHDAY");
            a.receiveEmail = req.p("RECEIVE_EMAIL");
            return addDevice(a, did, req.p("MODEL")) ? StubServer.Reply.code("000") : StubServer.Reply.code("121");
        }
    }

    /**
     * Creates an account waiting for activation. With sendmail=true the link goes by mail (kept here; "001"); with
     * sendmail=false the body is the activation token, base64(RC4(DID + USER_ID, token)), as CreateExector
     * decrypts it. The registration screen sends no PASSWORD with sendmail=true: the mailed link's page sets it.
     */
    private StubServer.Reply create(StubServer.Req req) {
        String email = req.p("USER_ID");
        String password = req.p("PASSWORD");
        String did = req.p("DID");
        if (did == null || (password == null || password.isEmpty()) && !"true".equals(req.p("sendmail"))) {
            return StubServer.Reply.code("400");
        }
        if (!validEmail(email)) {
            return StubServer.Reply.code("405");
        }
        Account a;
        synchronized (byEmail) {
            if (byEmail.containsKey(email)) {
                return StubServer.Reply.code("100");
            }
            a = new Account(email, password == null ? "" : password, server.deviceUser(did));
            a.activationToken = UUID.randomUUID().toString().replace("-", "");
            byEmail.put(email, a);
            byActivationToken.put(a.activationToken, a);
            addDevice(a, did, req.p("MODEL"));
        }
        StubServer.Reply r = StubServer.Reply.code("000");
        if ("false".equals(req.p("sendmail"))) {
            byte[] sealed = StubBooks.rc4((did + email).getBytes(StandardCharsets.UTF_8),
                    a.activationToken.getBytes(StandardCharsets.UTF_8));
            r.type = "text/plain";
            r.body = Base64.getEncoder().encode(sealed);
        } else {
            // The link went by mail: registration is not complete until it is opened.
            r.code = "001";
            r.body = new byte[0];
        }
        return r;
    }

    /** activate/<token>: "000" once; an unknown or used token gives "601" with the {"default": message} body. */
    private StubServer.Reply activate(String token) {
        Account a = byActivationToken.remove(token);
        if (a == null) {
            StubServer.Reply r = StubServer.Reply.json(StubServer.wrapString("default",
                    "This activation link is not valid any more."));
            r.code = "601";
            return r;
        }
        a.activated = true;
        a.activationToken = null;
        return StubServer.Reply.code("000");
    }

    private StubServer.Reply softDestroy(StubServer.Req req) {
        Account a = verified(req);
        if (a == null) {
            return StubServer.Reply.code("100");
        }
        byEmail.remove(a.email);
        return StubServer.Reply.code("000");
    }

    /** Records a reset mail for a known e-mail; an unknown one gives "100". */
    private StubServer.Reply passwordReset(StubServer.Req req) {
        String email = req.p("USER_ID");
        if (!validEmail(email)) {
            return StubServer.Reply.code("405");
        }
        if (!byEmail.containsKey(email)) {
            return StubServer.Reply.code("100");
        }
        passwordResets.put(email, UUID.randomUUID().toString());
        return StubServer.Reply.code("000");
    }

    /**
     * Moves the account to NEW_EMAIL (password checked); a taken or malformed address gives "405". The app's
     * change-address screen sends only the device (DID): the account signed in on it gets a confirmation mail at
     * NEW_EMAIL (kept in emailResets), and the address moves when its link is opened.
     */
    private StubServer.Reply emailReset(StubServer.Req req) {
        Account a = verified(req);
        String newEmail = req.p("NEW_EMAIL");
        if (a == null && req.p("USER_ID") == null && req.p("DID") != null) {
            for (Account signedIn : byEmail.values()) {
                if (signedIn.devices.containsKey(req.p("DID"))) {
                    if (!validEmail(newEmail) || byEmail.containsKey(newEmail)) {
                        return StubServer.Reply.code("405");
                    }
                    emailResets.put(newEmail, signedIn.email);
                    return StubServer.Reply.code("000");
                }
            }
        }
        if (a == null) {
            return StubServer.Reply.code("100");
        }
        synchronized (byEmail) {
            if (!validEmail(newEmail) || byEmail.containsKey(newEmail)) {
                return StubServer.Reply.code("405");
            }
            byEmail.remove(a.email);
            a.email = newEmail;
            byEmail.put(newEmail, a);
        }
        return StubServer.Reply.code("000");
    }

    /** "000" when the DID belongs to an account, "001" when it does not. */
    private StubServer.Reply deviceRegistered(StubServer.Req req) {
        for (Account a : byEmail.values()) {
            if (a.devices.containsKey(req.p("DID"))) {
                return StubServer.Reply.code("000");
            }
        }
        return StubServer.Reply.code("001");
    }

    private StubServer.Reply listDevices(StubServer.Req req) {
        Account a = verified(req);
        if (a == null) {
            return StubServer.Reply.code("100");
        }
        JsonArray list = new JsonArray();
        synchronized (a) {
            for (Map.Entry<String, String[]> d : a.devices.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("device_id", d.getKey());
                o.addProperty("device_model", d.getValue()[0]);
                o.addProperty("created_at", d.getValue()[1]);
                list.add(o);
            }
        }
        return StubServer.Reply.json(list);
    }

    /**
     * Removes TARGET_DID from the account of USER_ID/PASSWORD, or, without them, from whichever account holds it
     * when auth_token is the hex SHA-1 of TARGET_DID (UNREGISTER_MANDATORILY).
     */
    private StubServer.Reply unregister(StubServer.Req req) {
        String target = req.p("TARGET_DID");
        if (target == null) {
            return StubServer.Reply.code("400");
        }
        if (req.p("USER_ID") != null) {
            Account a = verified(req);
            if (a == null) {
                return StubServer.Reply.code("100");
            }
            synchronized (a) {
                return a.devices.remove(target) != null ? StubServer.Reply.code("000") : StubServer.Reply.code("407");
            }
        }
        if (!StubBooks.hex(StubBooks.sha1(target.getBytes(StandardCharsets.UTF_8))).equalsIgnoreCase(req.p("auth_token"))) {
            return StubServer.Reply.code("400");
        }
        for (Account a : byEmail.values()) {
            synchronized (a) {
                if (a.devices.remove(target) != null) {
                    return StubServer.Reply.code("000");
                }
            }
        }
        return StubServer.Reply.code("407");
    }

    /** Changes the password (PIN2) and the profile fields of the account (password checked). */
    private StubServer.Reply update(StubServer.Req req) {
        Account a = verified(req);
        if (a == null) {
            return StubServer.Reply.code("100");
        }
        if (req.p("PIN2") != null) {
            if (req.p("PIN2").isEmpty()) {
                return StubServer.Reply.code("405");
            }
            a.password = req.p("PIN2");
        }
        if (req.p("SEX") != null) {
            a.sex = req.p("SEX");
        }
        if (req.p("BIRTHDAY") != null) {
            a.birthday = req.p("BIRTHDAY");
        }
        if (req.p("RECEIVE_EMAIL") != null) {
            a.receiveEmail = req.p("RECEIVE_EMAIL");
        }
        return StubServer.Reply.code("000");
    }

    /**
     * The user that a session of user_sessions/create gets for LOGIN_PASSWORD (the e-mail, as AuthConnect sends it)
     * and LOGIN_IV (the password): the account's user, or a reply with the error code.
     */
    Object signIn(String email, String password, String did, String model) {
        Account a = byEmail.get(email);
        if (a == null || !a.password.equals(password)) {
            return StubServer.Reply.code("100");
        }
        if (!a.activated) {
            return StubServer.Reply.code("001");
        }
        if (!addDevice(a, did, model)) {
            return StubServer.Reply.code("121");
        }
        return a.user;
    }
}
