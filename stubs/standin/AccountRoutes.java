// Part of the stand-in for the app's backend server, for tests and local runs: sign-in, accounts,
// Me (user links, bug reports, feedback), version info, purchases, data indicators, recipe images.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import standin.State.Account;
import standin.State.Invite;

import static standin.BackendServer.*;

final class AccountRoutes {
    private final State state;

    AccountRoutes(BackendServer server) {
        this.state = server.state;
    }

    Reply handle(Call c) {
        JsonObject f = c.body;
        return switch (c.route) {
            case "GET " -> etagged(c, state.indicators(c.me()));
            case "POST Sessions" -> login(f);
            case "POST Accounts" -> str(f, "email") == null ? loggedIn(anonymous(), 201) : register(f);
            case "PATCH Accounts" -> upgrade(c, c.me(), f);
            case "POST Accounts/ForgotPassword" -> {
                // The reply does not tell whether the address is known; known ones are recorded.
                if (state.byEmail(str(f, "email")) != null) {
                    state.passwordResets.add(str(f, "email"));
                }
                yield done();
            }
            case "GET Accounts" -> {
                String email = c.q("email");
                String googleId = c.q("googleId");
                Account a = state.find(x -> email != null && email.equalsIgnoreCase(x.email) || googleId != null && googleId.equals(x.googleId));
                // An address with no account is not found: the app then offers to register it.
                if (a == null) {
                    throw Fail.notFound();
                }
                yield ok(obj("type", a.googleId != null && (a.password == null || googleId != null) ? "Google" : "Email"));
            }
            case "DELETE accounts" -> {
                state.deleteAccount(c.me());
                yield done().header("Set-Cookie", "session=; Path=/; Max-Age=0");
            }
            case "GET Me" -> {
                c.me();
                yield hashed(obj("isAdmin", false, "hasPremium", false));
            }
            case "POST Me/BugReport", "POST Me/Feedback" -> {
                // Accepted without a session too: feedback is sent after an account was deleted.
                JsonObject report = f.deepCopy();
                report.addProperty("accountId", c.meOrNull() == null ? 0 : c.meOrNull().id);
                (c.seg(1).equals("BugReport") ? state.bugReports : state.feedback).add(report);
                yield done();
            }
            case "GET Me/UserLinks" -> {
                Account me = c.me();
                JsonArray list = new JsonArray();
                state.links.stream().filter(l -> sees(me, l)).forEach(l -> list.add(linkJson(me, l)));
                yield hashed(obj("list", list));
            }
            case "GET Me/UserLinks/{}" -> ok(linkJson(c.me(), link(c.me(), c.seg(2))));
            case "POST Me/UserLinks" -> addLink(c.me(), f);
            case "DELETE Me/UserLinks" -> { // ?linkId=
                state.links.remove(link(c.me(), c.q("linkId")));
                yield done();
            }
            case "DELETE Me/UserLinks/{}" -> {
                check(state.links.removeIf(l -> l.id == c.id(2) && sees(c.me(), l)), 404, "NotFound");
                yield done();
            }
            case "GET AppVersionInfo/Android/{}" -> {
                JsonObject config = obj("maxItems", "" + State.MAX_ITEMS_PER_LIST, "maxItemlists", "" + State.MAX_ITEM_LISTS,
                        "maxActiveRecipes", "" + State.MAX_ACTIVE_RECIPES, "fullscreenAdFreqMins", "10",
                        "collapsibleBannerAdFreqMins", "5", "adFree", "false", "locationFeatureEnabled", "true");
                yield ok(obj("configuration", config, "isUpgradeNecessary", false));
            }
            case "POST Purchases/Android" -> {
                // This stand-in never validates a purchase: it records the attempt and refuses.
                state.refusedPurchases.add(f);
                yield Reply.json(400, obj("success", false, "error", "PurchaseNotValidated", "errorString", "The stand-in validates no purchase"));
            }
            // An uploaded recipe image; no session needed, as image loaders send no cookie.
            case "GET Images/{}/{}" -> new Reply(200, found(found(found(state.accounts.get(c.id(1))).recipes.get(c.id(2))).image), "image/jpeg");
            default -> throw Fail.notFound();
        };
    }

    // ---- sign-in ----

    private static Reply loginFailed(int status, String errorString) {
        return Reply.json(status, obj("success", false, "errorString", errorString));
    }

    private Reply loggedIn(Account a, int status) {
        JsonObject body = obj("success", true, "accessToken", a.accessToken, "ticket", UUID.randomUUID().toString(),
                "accountId", Integer.toString(a.id), "anonymousUid", a.anonymousUid);
        return Reply.json(status, body).header("Set-Cookie", "session=" + state.newSession(a) + "; Path=/");
    }

    private Account anonymous() {
        Account a = state.newAccount();
        a.anonymousUid = UUID.randomUUID().toString();
        return a;
    }

    private static boolean passwordOk(Account a, String password) {
        return a != null && a.password != null && a.password.equals(password);
    }

    /** POST Sessions: access token, anonymous uid (+ password), email + password or Google token (a new one creates an account: 201). */
    private Reply login(JsonObject f) {
        String token = str(f, "accessToken");
        String uid = str(f, "anonymousUid");
        String google = str(f, "gIdToken");
        Account a;
        if (token != null) {
            a = state.find(x -> x.accessToken.equals(token));
        } else if (uid != null) {
            a = state.find(x -> uid.equals(x.anonymousUid) && (x.password == null || x.password.equals(str(f, "password"))));
        } else if (str(f, "email") != null) {
            a = state.byEmail(str(f, "email"));
            a = passwordOk(a, str(f, "password")) ? a : null;
        } else if (google != null) {
            a = state.find(x -> google.equals(x.googleId));
            if (a == null) {
                a = state.newAccount();
                a.googleId = google;
                return loggedIn(a, 201);
            }
        } else {
            return loginFailed(400, "MissingCredentials");
        }
        return a == null ? loginFailed(404, "WrongUsernameOrPassword") : loggedIn(a, 200);
    }

    /** Checks an email registration: null when fine, else the failure (409 address taken, 404 password too short). */
    private Reply checkRegistration(String email, String password, Account self) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            return loginFailed(400, "InvalidEmail");
        }
        Account other = state.byEmail(email);
        if (other != null && other != self) {
            return loginFailed(409, "DuplicateEmail");
        }
        return password == null || password.length() < 6 ? loginFailed(404, "InvalidPassword") : null;
    }

    private Reply register(JsonObject f) {
        Reply failure = checkRegistration(str(f, "email"), str(f, "password"), null);
        if (failure != null) {
            return failure;
        }
        Account a = state.newAccount();
        a.email = str(f, "email");
        a.password = str(f, "password");
        return loggedIn(a, 201);
    }

    /** PATCH Accounts: adds a Google id or (create=true) an email to this account; create=false moves the session to that email account. */
    private Reply upgrade(Call c, Account me, JsonObject f) {
        String google = str(f, "gIdToken");
        if (google != null) {
            Account other = state.find(x -> google.equals(x.googleId));
            if (other != null && other != me) {
                return loginFailed(409, "GoogleAccountInUse");
            }
            me.googleId = google;
            return loggedIn(me, 200);
        }
        if (flag(f, "create")) {
            Reply failure = checkRegistration(str(f, "email"), str(f, "password"), me);
            if (failure != null) {
                return failure;
            }
            me.email = str(f, "email");
            me.password = str(f, "password");
            return loggedIn(me, 200);
        }
        Account other = state.byEmail(str(f, "email"));
        if (!passwordOk(other, str(f, "password"))) {
            return loginFailed(404, "WrongUsernameOrPassword");
        }
        state.sessions.remove(c.session);
        return loggedIn(other, 200);
    }

    // ---- user links ----

    private static boolean sees(Account me, Invite l) {
        return l.ownerId == me.id || State.targets(l, me);
    }

    private Invite link(Account me, String linkId) {
        return found(state.links.stream().filter(l -> l.linkId.equals(linkId) && sees(me, l)).findFirst().orElse(null));
    }

    /** The owner sees whom it invited (Initiated until accepted); the other side sees the owner (Requested). */
    private JsonObject linkJson(Account me, Invite l) {
        if (l.ownerId == me.id) {
            Account target = state.accounts.get(l.targetId);
            return obj("id", l.id, "linkId", l.linkId, "email", l.email, "fbId", l.fbId, "googleId", l.googleId,
                    "name", target != null ? target.name() : l.email, "status", l.confirmed ? "Confirmed" : "Initiated");
        }
        Account owner = state.accounts.get(l.ownerId);
        return obj("id", l.id, "linkId", l.linkId, "email", owner.email, "name", owner.name(), "status", l.confirmed ? "Confirmed" : "Requested");
    }

    /** POST Me/UserLinks: a new link id invites someone; another account sending an existing link id accepts it. */
    private Reply addLink(Account me, JsonObject f) {
        String linkId = str(f, "linkId");
        Invite existing = state.links.stream().filter(l -> l.linkId.equals(linkId)).findFirst().orElse(null);
        if (existing != null) {
            if (existing.ownerId != me.id) {
                existing.targetId = me.id;
                existing.confirmed = true;
            }
            return ok(linkJson(me, existing));
        }
        check(linkId != null, 400, "MissingLinkId");
        return created(linkJson(me, state.invite(me, 0, f, state.links)));
    }
}
