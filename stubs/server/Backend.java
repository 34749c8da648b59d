// STAND-IN for https://api.cardserver.example, the app's backend (see shared/notes/server-api.md).
// The real backend can't be had, so this JDK-only HTTPS server keeps everything in memory and does
// the real work the app relies on: accounts and bearer tokens, the per-account snapshot with
// revisions (a stale expectedRevision is refused, a repeated requestId is not applied twice),
// merging two people with undo, live cards between accounts, card photos, voice recordings,
// relationship memory, assistant cards and chat answered from the account's own records, and a
// plain stand-in for the Google sign-in integration. The AI parts (reading card photos,
// transcribing audio, structuring dictated text) are plain stand-ins in StandIns.java.
// Usage: java -cp classes stub.Backend <server.p12> <password> [host] [port]
package stub;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Backend {
    // ---- state ----
    static final class Account {
        String id, email;
        byte[] salt, hash;
        int revision;
        Map<String, Object> data = emptyData();
        final Set<String> requestIds = new LinkedHashSet<>();
        boolean sharing;
        String linkToken = token();
        final List<Map<String, Object>> cardVersions = new ArrayList<>(List.of(card(null)));
        final Map<String, Map<String, Object>> follows = new LinkedHashMap<>(); // peerId -> {personId, version, card}
        final List<Map<String, Object>> liveHistory = new ArrayList<>();
        final Map<String, byte[]> photos = new HashMap<>();
        final List<Map<String, Object>> merges = new ArrayList<>();
        final Map<String, Object> settings = Json.obj("homeBriefingEnabled", true, "backgroundMode", "auto", "focusTopic", "",
                "reconnectEnabled", true, "reconnectDays", 30L, "favoritePersonIds", new ArrayList<>(), "hiddenKinds", new ArrayList<>());
        final Map<String, Instant> snoozed = new HashMap<>();
        final Map<String, Map<String, Object>> drafts = new HashMap<>();
        String briefingAt = "";
        int briefingRevision = -1;
        LocalDate briefingDay;
        final Map<String, Object> google = Json.obj("connected", false, "providers", new ArrayList<>(), "autoEnabled", false, "aiConsent", false);
        final List<Map<String, Object>> googleJobs = new ArrayList<>();
        final LinkedHashMap<String, Map<String, Object>> recordings = new LinkedHashMap<>();
        final LinkedHashMap<String, Map<String, Object>> items = new LinkedHashMap<>();
        final LinkedHashMap<String, Map<String, Object>> projects = new LinkedHashMap<>();
        final List<Map<String, Object>> dismissed = new ArrayList<>();
        int seq;
        int cardVersion() { return cardVersions.size(); }
    }

    static final Map<String, Account> byEmail = new HashMap<>(), byId = new HashMap<>(), byToken = new HashMap<>();
    static final String[] CARD_FIELDS = {"name", "organization", "role", "phone", "email"};
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- small helpers (used by the other files too) ----
    static String str(Object m, String k) {
        Object v = m instanceof Map ? ((Map<?, ?>) m).get(k) : null;
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }
    static int num(Object m, String k, int def) {
        Object v = m instanceof Map ? ((Map<?, ?>) m).get(k) : null;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(String.valueOf(v).trim()); } catch (Exception e) { return def; }
    }
    static boolean bool(Object m, String k) { return m instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) m).get(k)); }
    @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Map<String, Object> data, String k) {
        if (!(data.get(k) instanceof List)) data.put(k, new ArrayList<>());
        return (List<Map<String, Object>>) data.get(k);
    }
    static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object x : list(o)) if (x != null) out.add(x.toString());
        return out;
    }
    static Map<String, Object> find(List<Map<String, Object>> rows, String k, String v) {
        for (Map<String, Object> r : rows) if (v.equals(str(r, k))) return r;
        return null;
    }
    static Map<String, Object> person(Account a, String id) { return find(rows(a.data, "people"), "id", id); }
    static String newId() { return UUID.randomUUID().toString(); }
    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
    static LocalDate today() { return LocalDate.now(); }
    static Https.Fail fail(int status, String detail) { return new Https.Fail(status, detail); }
    static String token() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b); // 43 URL-safe characters
    }
    static String sha256(byte[] bytes) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format("%02x", b));
            return s.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    static Map<String, Object> card(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : CARD_FIELDS) out.put(f, str(c, f));
        return out;
    }
    static Map<String, Object> emptyData() {
        return Json.obj("initialized", false, "demo", false, "card", card(null), "people", new ArrayList<>(), "notes", new ArrayList<>(),
                "tasks", new ArrayList<>(), "relations", new ArrayList<>(), "updates", new ArrayList<>(), "memberships", new ArrayList<>());
    }

    // ---- snapshot ----
    static Map<String, Object> snapshot(Account a) { return Json.obj("revision", a.revision, "data", a.data); }

    /** Replaces the account's data, bumps the revision and records a new live-card version when the card changed. */
    static Map<String, Object> commit(Account a, Map<String, Object> data) {
        a.data = data;
        a.revision++;
        Map<String, Object> c = card(map(data.get("card")));
        if (!c.equals(a.cardVersions.get(a.cardVersions.size() - 1))) a.cardVersions.add(c);
        return snapshot(a);
    }

    static void checkRevision(Account a, Map<String, Object> body) {
        if (body.containsKey("expectedRevision") && num(body, "expectedRevision", -1) != a.revision)
            throw fail(409, "다른 기기에서 먼저 저장된 변경이 있어요. 새로고침한 뒤 다시 시도해 주세요. (서버 v" + a.revision + ", 요청 v" + str(body, "expectedRevision") + ")");
    }

    /** True when this requestId was already applied (the caller then returns the current snapshot). */
    static boolean repeated(Account a, Map<String, Object> body) {
        String id = str(body, "requestId");
        return !id.isBlank() && a.requestIds.contains(id);
    }
    static void remember(Account a, Map<String, Object> body) {
        String id = str(body, "requestId");
        if (id.isBlank()) return;
        a.requestIds.add(id);
        if (a.requestIds.size() > 2000) a.requestIds.remove(a.requestIds.iterator().next());
    }

    static final String[][] REQUIRED = {{"people", "id", "name"}, {"notes", "id", "personId", "text", "date", "source"},
            {"tasks", "id", "personId", "title", "due"}, {"relations", "id", "from", "to", "type", "evidence", "date"},
            {"updates", "id", "personId", "summary", "date"}, {"memberships", "personId", "organization", "sourceId", "recordedAt"}};

    static Map<String, Object> validData(Object raw) {
        Map<String, Object> d = map(raw);
        if (d == null) throw fail(400, "기록 데이터(data)가 없어요.");
        for (String[] spec : REQUIRED) {
            Object l = d.get(spec[0]);
            if (l == null) continue;
            if (!(l instanceof List)) throw fail(400, "기록 형식이 올바르지 않아요: " + spec[0]);
            List<Object> items = list(l);
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> row = map(items.get(i));
                for (int k = 1; k < spec.length; k++)
                    if (row == null || !(row.get(spec[k]) instanceof String))
                        throw fail(400, "기록 형식이 올바르지 않아요: " + spec[0] + "[" + i + "]." + spec[k]);
                if (spec[0].equals("relations") && !Set.of("KNOWS", "INTRODUCED", "MENTORS").contains(str(row, "type")))
                    throw fail(400, "알 수 없는 관계 종류예요: " + str(row, "type"));
            }
        }
        if (d.get("card") != null && map(d.get("card")) == null) throw fail(400, "기록 형식이 올바르지 않아요: card");
        return d;
    }

    /** PUT /v1/sync and the data part of /v1/live-cards/connect. */
    static Map<String, Object> save(Account a, Map<String, Object> body) {
        if (repeated(a, body)) return snapshot(a);
        checkRevision(a, body);
        Map<String, Object> data = validData(body.get("data"));
        Map<String, Object> snap = commit(a, data);
        remember(a, body);
        return snap;
    }

    // ---- auth ----
    static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    static Map<String, Object> auth(Map<String, Object> body, boolean register) {
        String email = str(body, "email").trim().toLowerCase(Locale.ROOT), password = str(body, "password");
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw fail(400, "이메일 주소를 확인해 주세요.");
        Account a = byEmail.get(email);
        if (register) {
            if (password.length() < 10) throw fail(400, "비밀번호는 10자 이상으로 입력해 주세요.");
            if (a != null) throw fail(409, "이미 가입된 이메일이에요. 로그인해 주세요.");
            a = new Account();
            a.id = "u_" + newId().replace("-", "").substring(0, 20);
            a.email = email;
            a.salt = new byte[16];
            RANDOM.nextBytes(a.salt);
            a.hash = hash(password, a.salt);
            byEmail.put(email, a);
            byId.put(a.id, a);
        } else if (a == null || !MessageDigest.isEqual(a.hash, hash(password, a.salt))) {
            throw fail(401, "이메일 또는 비밀번호가 올바르지 않아요.");
        }
        String t = token();
        byToken.put(t, a);
        return Json.obj("token", t, "userId", a.id, "email", a.email);
    }

    // ---- identity merge ----
    static final List<String> PROFILE_FIELDS = List.of("name", "organization", "role", "phone", "email", "socialUrl", "context");

    /** Returns {data, counts...} for merging source into target on a copy of the account's data. */
    static Map<String, Object> merged(Account a, Map<String, Object> body) {
        String sourceId = str(body, "sourceId"), targetId = str(body, "targetId");
        if (sourceId.equals(targetId)) throw fail(400, "서로 다른 두 인물을 골라 주세요.");
        Map<String, Object> d = Json.copy(a.data);
        List<Map<String, Object>> people = rows(d, "people");
        Map<String, Object> source = find(people, "id", sourceId), target = find(people, "id", targetId);
        if (source == null || target == null) throw fail(404, "병합할 인물을 찾지 못했어요. 새로고침해 주세요.");
        Map<String, Object> moved = new LinkedHashMap<>();
        for (String[] k : new String[][]{{"notes", "notes"}, {"tasks", "tasks"}, {"updates", "updates"}, {"memberships", "memberships"}}) {
            int n = 0;
            for (Map<String, Object> r : rows(d, k[0])) if (sourceId.equals(str(r, "personId"))) { r.put("personId", targetId); n++; }
            moved.put(k[1], n);
        }
        int self = 0, dup = 0;
        Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
        for (Map<String, Object> r : rows(d, "relations")) {
            boolean touched = false;
            if (sourceId.equals(str(r, "from"))) { r.put("from", targetId); touched = true; }
            if (sourceId.equals(str(r, "to"))) { r.put("to", targetId); touched = true; }
            String from = str(r, "from"), to = str(r, "to"), type = str(r, "type");
            if (from.equals(to)) { if (touched) self++; continue; }
            String key = type + "|" + (type.equals("KNOWS") && from.compareTo(to) > 0 ? to + "|" + from : from + "|" + to);
            Map<String, Object> kept = seen.get(key);
            if (kept == null) { seen.put(key, r); continue; }
            dup++;
            String ev = str(r, "evidence");
            if (!ev.isBlank() && !str(kept, "evidence").contains(ev)) kept.put("evidence", (str(kept, "evidence") + " / " + ev).replaceAll("^ / ", ""));
        }
        d.put("relations", new ArrayList<>(seen.values()));
        for (String f : strings(body.get("sourceFields")))
            if (PROFILE_FIELDS.contains(f) && !str(source, f).isBlank()) target.put(f, source.get(f));
        for (String f : List.of("topics", "businessCardPhotoIds", "contactSourceKeys")) {
            LinkedHashSet<String> all = new LinkedHashSet<>(strings(target.get(f)));
            all.addAll(strings(source.get(f)));
            target.put(f, new ArrayList<>(all));
        }
        String sc = str(source, "context"), tc = str(target, "context");
        if (!sc.isBlank() && !tc.contains(sc)) target.put("context", tc.isBlank() ? sc : tc + "\n" + sc);
        people.remove(source);
        return Json.obj("data", d, "moved", moved, "duplicateRelationsCombined", dup, "selfRelationsRemoved", self,
                "sourceName", str(source, "name"), "targetName", str(target, "name"), "person", target);
    }

    static Map<String, Object> mergeHistoryEntry(Account a, Map<String, Object> m) {
        boolean undone = bool(m, "undone");
        return Json.obj("id", m.get("id"), "", m.get("id"), "sourceId", m.get("sourceId"), "targetId", m.get("targetId"),
                "sourceName", m.get("sourceName"), "targetName", m.get("targetName"), "createdAt", m.get("createdAt"),
                "undone", undone, "canUndo", !undone && num(m, "resultRevision", -1) == a.revision);
    }

    static Map<String, Object> merge(Account a, Map<String, Object> body) {
        if (repeated(a, body)) return snapshot(a);
        checkRevision(a, body);
        Map<String, Object> r = merged(a, body);
        String sourceId = str(body, "sourceId"), targetId = str(body, "targetId");
        Map<String, Object> m = Json.obj("id", "m_" + newId().substring(0, 8), "sourceId", sourceId, "targetId", targetId,
                "sourceName", r.get("sourceName"), "targetName", r.get("targetName"), "createdAt", now(), "undone", false,
                "before", a.data, "movedFollows", new ArrayList<>(), "movedItems", new ArrayList<>());
        // State kept beside the snapshot follows the merged person too, and is moved back on undo.
        a.follows.forEach((peer, f) -> { if (sourceId.equals(str(f, "personId"))) { f.put("personId", targetId); list(m.get("movedFollows")).add(peer); } });
        a.items.forEach((id, it) -> { if (sourceId.equals(str(it, "personId"))) { it.put("personId", targetId); list(m.get("movedItems")).add(id); } });
        Map<String, Object> snap = commit(a, map(r.get("data")));
        m.put("resultRevision", a.revision);
        a.merges.add(0, m);
        remember(a, body);
        return snap;
    }

    static Map<String, Object> undo(Account a, String mergeId, Map<String, Object> body) {
        if (repeated(a, body)) return snapshot(a);
        Map<String, Object> m = find(a.merges, "id", mergeId);
        if (m == null) throw fail(404, "병합 기록을 찾지 못했어요.");
        if (bool(m, "undone")) throw fail(409, "이미 되돌린 병합이에요.");
        if (num(m, "resultRevision", -1) != a.revision)
            throw fail(409, "병합 뒤에 다른 변경이 저장되어 되돌릴 수 없어요.");
        checkRevision(a, body);
        String sourceId = str(m, "sourceId");
        for (String peer : strings(m.get("movedFollows"))) if (a.follows.containsKey(peer)) a.follows.get(peer).put("personId", sourceId);
        for (String id : strings(m.get("movedItems"))) if (a.items.containsKey(id)) a.items.get(id).put("personId", sourceId);
        m.put("undone", true);
        m.put("undoneAt", now());
        Map<String, Object> snap = commit(a, map(m.get("before")));
        remember(a, body);
        return snap;
    }

    // ---- live cards ----
    static Account owner(Account a, String token) {
        for (Account o : byId.values())
            if (o.linkToken.equals(token)) {
                if (o == a) throw fail(400, "내 연결 명함이에요. 다른 사람의 연결 명함 주소를 입력해 주세요.");
                if (!o.sharing) break;
                return o;
            }
        throw fail(404, "공유 중인 연결 명함을 찾지 못했어요. 주소를 확인해 주세요.");
    }

    static Map<String, Object> liveState(Account a) {
        List<Object> links = new ArrayList<>();
        a.follows.forEach((peerId, f) -> {
            Account peer = byId.get(peerId);
            links.add(Json.obj("peerId", peerId, "personId", f.get("personId"), "mutual", peer != null && peer.follows.containsKey(a.id),
                    "sharing", peer != null && peer.sharing, "version", f.get("version")));
        });
        List<Object> history = new ArrayList<>(a.liveHistory);
        Collections.reverse(history);
        return Json.obj("sharing", a.sharing, "url", a.sharing ? "https://card-host.example/card/" + a.linkToken : "",
                "token", a.sharing ? a.linkToken : "", "version", a.cardVersion(), "links", links, "history", history);
    }

    /** Applies peers' card changes to the linked people (mutual links whose peer shares), keeping local edits. */
    static Map<String, Object> liveRefresh(Account a) {
        Map<String, Object> d = Json.copy(a.data);
        boolean changed = false;
        for (Map.Entry<String, Map<String, Object>> e : a.follows.entrySet()) {
            Account peer = byId.get(e.getKey());
            Map<String, Object> f = e.getValue();
            if (peer == null || !peer.sharing || !peer.follows.containsKey(a.id) || peer.cardVersion() <= num(f, "version", 0)) continue;
            Map<String, Object> before = card(map(f.get("card"))), after = card(peer.cardVersions.get(peer.cardVersion() - 1));
            Map<String, Object> p = find(rows(d, "people"), "id", str(f, "personId"));
            List<Object> applied = new ArrayList<>(), conflicts = new ArrayList<>();
            for (String k : CARD_FIELDS) {
                String old = str(before, k), neu = str(after, k), cur = str(p, k);
                if (old.equals(neu) || neu.isBlank() || cur.equals(neu)) continue; // removed values are not deleted automatically
                if (p != null && (cur.equals(old) || cur.isBlank())) { p.put(k, neu); applied.add(k); }
                else conflicts.add(k);
            }
            f.put("version", peer.cardVersion());
            f.put("card", after);
            if (applied.isEmpty() && conflicts.isEmpty()) continue;
            changed |= !applied.isEmpty();
            a.liveHistory.add(Json.obj("personId", f.get("personId"), "peerId", peer.id, "version", peer.cardVersion(), "createdAt", now(),
                    "before", before, "after", after, "outcome", Json.obj("applied", applied, "conflicts", conflicts)));
        }
        if (changed) commit(a, d);
        return liveState(a);
    }

    static void follow(Account a, Map<String, Object> body) {
        Account o = owner(a, str(body, "token"));
        String personId = str(body, "personId");
        if (person(a, personId) == null) throw fail(400, "연결할 인물을 찾지 못했어요. 먼저 인물을 저장해 주세요.");
        int v = Math.max(1, Math.min(num(body, "version", o.cardVersion()), o.cardVersion()));
        a.follows.put(o.id, Json.obj("personId", personId, "version", v, "card", card(o.cardVersions.get(v - 1)), "since", now()));
    }

    static Map<String, Object> resolve(Account a, Map<String, Object> body) {
        String t = str(body, "token");
        Account o = owner(a, t);
        Map<String, Object> c = card(o.cardVersions.get(o.cardVersion() - 1));
        Map<String, Object> f = a.follows.get(o.id);
        String selected = f != null && person(a, str(f, "personId")) != null ? str(f, "personId") : "";
        return Json.obj("card", c, "version", o.cardVersion(), "fields", c, "liveToken", t, "liveVersion", o.cardVersion(),
                "selectedPersonId", selected, "rawText", "SAI X 계정에서 공유한 연결 명함",
                "warnings", List.of("저장하면 연결을 요청합니다. 서로 저장한 후 명함 변경이 자동 반영됩니다."));
    }

    // ---- Google (sign-in service: plain stand-in) ----
    static Map<String, Object> googleState(Account a) {
        boolean connected = bool(a.google, "connected");
        List<Object> jobs = new ArrayList<>(a.googleJobs);
        Collections.reverse(jobs);
        Map<String, Object> latest = jobs.isEmpty() ? null : map(map(jobs.get(0)).get("result"));
        return Json.obj("configured", true, "connected", connected, "status", connected ? "connected" : "disconnected",
                "providers", a.google.get("providers"), "autoEnabled", bool(a.google, "autoEnabled"),
                "accountEmail", connected ? a.email : "", "jobs", jobs, "records", latest == null ? List.of() : latest.get("records"),
                "note", "Google 연동 대체 서버: 실제 Google 계정에는 접속하지 않아요.");
    }

    /**
     * Reads no Gmail or Calendar data, unlike Google's Gmail API, which returns messages from the
     * linked mailbox. Each record comes instead from the account's own notes dated within the last
     * `days` (clamped to 1–365, default 7). A note is matched to a person by that person's email.
     * A note whose person has no email counts as skipped, and one whose email is shared by two or
     * more people counts as ambiguous.
     */
    static Map<String, Object> googleRun(Account a, Map<String, Object> body) {
        if (!bool(a.google, "connected")) throw fail(409, "먼저 Google 계정을 연결해 주세요.");
        int days = Math.max(1, Math.min(num(body, "days", 7), 365));
        LocalDate from = today().minusDays(days);
        int scanned = 0, recorded = 0, skipped = 0;
        List<Object> records = new ArrayList<>();
        Map<String, Integer> emails = new HashMap<>();
        for (Map<String, Object> p : rows(a.data, "people"))
            if (!str(p, "email").isBlank()) emails.merge(str(p, "email").toLowerCase(Locale.ROOT), 1, Integer::sum);
        int ambiguous = 0;
        for (Map<String, Object> n : rows(a.data, "notes")) {
            LocalDate date = Assistant.date(str(n, "date"));
            if (date == null || date.isBefore(from)) continue;
            scanned++;
            Map<String, Object> p = person(a, str(n, "personId"));
            String email = str(p, "email").toLowerCase(Locale.ROOT);
            if (email.isBlank()) { skipped++; continue; }
            if (emails.getOrDefault(email, 0) > 1) { ambiguous++; continue; }
            recorded++;
            String text = str(n, "text");
            records.add(Json.obj("title", text.length() > 60 ? text.substring(0, 60) + "…" : text, "date", str(n, "date"), "personId", str(n, "personId"),
                    "sourceUrl", "https://mail.google.com/mail/u/0/#search/" + java.net.URLEncoder.encode(email, StandardCharsets.UTF_8)));
        }
        Map<String, Object> job = Json.obj("id", "g_" + newId().substring(0, 8), "status", "done", "createdAt", now(), "finishedAt", now(),
                "finished", true, "days", days, "error", "", "result", Json.obj("finished", true, "scanned", scanned, "recorded", recorded,
                        "skipped", skipped, "ambiguous", ambiguous, "hasMore", false, "records", records));
        a.googleJobs.add(job);
        return job;
    }

    // ---- card photos ----
    static byte[] decode64(Map<String, Object> body) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(str(body, "imageBase64"));
            if (b.length == 0) throw fail(400, "사진(imageBase64)이 비어 있어요.");
            if (b.length > 15_000_000) throw fail(413, "사진이 너무 커요. 15MB 이하로 보내 주세요.");
            return b;
        } catch (IllegalArgumentException e) { throw fail(400, "사진(imageBase64)을 읽지 못했어요."); }
    }
    static byte[] photo(Account a, String id) {
        byte[] b = a.photos.get(id);
        if (b == null) throw fail(404, "명함 사진을 찾지 못했어요.");
        return b;
    }

    // ---- HTTP ----
    record Raw(byte[] bytes, String type) {}
    interface H { Object run(Account a, Map<String, Object> body, String[] p, HttpExchange ex) throws Exception; }
    static final List<Object[]> ROUTES = new ArrayList<>();
    static void on(String method, String path, H h) {
        ROUTES.add(new Object[]{method, Pattern.compile(path.replace("{}", "([^/]+)")), h});
    }

    static void routes() {
        on("POST", "/v1/auth/register", (a, b, p, ex) -> auth(b, true));
        on("POST", "/v1/auth/login", (a, b, p, ex) -> auth(b, false));
        on("POST", "/v1/auth/logout", (a, b, p, ex) -> { byToken.remove(bearer(ex)); return Json.obj("ok", true); });
        on("GET", "/v1/sync", (a, b, p, ex) -> snapshot(a));
        on("PUT", "/v1/sync", (a, b, p, ex) -> save(a, b));
        // identity
        on("POST", "/v1/identity/merge-preview", (a, b, p, ex) -> {
            checkRevision(a, b);
            Map<String, Object> r = merged(a, b);
            r.remove("data");
            r.put("revision", a.revision);
            return r;
        });
        on("POST", "/v1/identity/merge", (a, b, p, ex) -> merge(a, b));
        on("POST", "/v1/identity/merges/{}/undo", (a, b, p, ex) -> undo(a, p[0], b));
        on("GET", "/v1/identity/merges", (a, b, p, ex) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : a.merges) out.add(mergeHistoryEntry(a, m));
            return Json.obj("merges", out);
        });
        // live cards
        on("POST", "/v1/live-cards/refresh", (a, b, p, ex) -> liveRefresh(a));
        on("GET", "/v1/live-cards", (a, b, p, ex) -> liveState(a));
        on("PUT", "/v1/live-cards/sharing", (a, b, p, ex) -> {
            boolean on = bool(b, "enabled");
            if (on && str(map(a.data.get("card")), "name").isBlank()) throw fail(400, "내 명함에 이름을 먼저 입력해 주세요.");
            a.sharing = on;
            return liveState(a);
        });
        on("POST", "/v1/live-cards/resolve", (a, b, p, ex) -> resolve(a, b));
        on("POST", "/v1/live-cards/connections", (a, b, p, ex) -> { follow(a, b); return liveState(a); });
        on("DELETE", "/v1/live-cards/connections/{}", (a, b, p, ex) -> {
            if (a.follows.remove(p[0]) == null) throw fail(404, "연결된 명함을 찾지 못했어요.");
            return liveState(a);
        });
        on("POST", "/v1/live-cards/connect", (a, b, p, ex) -> {
            if (repeated(a, b)) return snapshot(a);
            owner(a, str(b, "token"));
            checkRevision(a, b);
            Map<String, Object> data = validData(b.get("data"));
            Map<String, Object> old = a.data;
            a.data = data; // the person must exist for the connection; restored below if it doesn't
            try { follow(a, b); } finally { a.data = old; }
            Map<String, Object> snap = commit(a, data);
            remember(a, b);
            return snap;
        });
        // card photos
        on("POST", "/v1/card-photos", (a, b, p, ex) -> {
            byte[] img = decode64(b);
            String id = sha256(img);
            a.photos.put(id, img);
            return Json.obj("photoId", id, "size", img.length);
        });
        on("GET", "/v1/card-photos/{}", (a, b, p, ex) -> Json.obj("photoId", p[0], "imageBase64", Base64.getEncoder().encodeToString(photo(a, p[0])),
                "contentType", StandIns.imageType(photo(a, p[0]))));
        on("GET", "/v1/cards/photos/{}", (a, b, p, ex) -> new Raw(photo(a, p[0]), StandIns.imageType(photo(a, p[0]))));
        H prepare = (a, b, p, ex) -> StandIns.prepareCard(decode64(b), bool(b, "autoCrop"), b.get("corners"));
        on("POST", "/v1/cards/photos", prepare);
        on("POST", "/v1/cards/prepare", prepare);
        on("POST", "/v1/cards/extract", (a, b, p, ex) -> StandIns.extract(decode64(b)));
        // voice
        on("POST", "/v1/voice/prepare", (a, b, p, ex) -> StandIns.structure(a, b));
        on("POST", "/v1/voice/recordings/{}/transcribe", Memory::transcribe);
        on("GET", "/v1/voice/recordings", (a, b, p, ex) -> Memory.recordings(a, Https.query(ex.getRequestURI().getRawQuery())));
        on("GET", "/v1/voice/recordings/{}", (a, b, p, ex) -> Memory.recording(a, p[0]));
        on("GET", "/v1/voice/recordings/recordings/{}", (a, b, p, ex) -> Memory.recording(a, p[0]));
        on("POST", "/v1/voice/recordings/{}/prepare", (a, b, p, ex) -> Memory.prepareRecording(a, p[0], b));
        on("POST", "/v1/voice/recordings/{}/confirm", (a, b, p, ex) -> Memory.confirmRecording(a, p[0], b));
        on("DELETE", "/v1/voice/recordings/{}", (a, b, p, ex) -> { Memory.recordingRow(a, p[0]); a.recordings.remove(p[0]); return Json.obj("ok", true); });
        // relationship memory
        on("GET", "/v1/memory/projects", (a, b, p, ex) -> Memory.projects(a, Https.query(ex.getRequestURI().getRawQuery()).getOrDefault("q", "")));
        on("GET", "/v1/memory/projects/{}", (a, b, p, ex) -> Memory.projectOut(Memory.project(a, p[0])));
        on("GET", "/v1/memory/projects/{}/history", (a, b, p, ex) -> Json.obj("history", Memory.project(a, p[0]).get("history")));
        on("PUT", "/v1/memory/projects/{}", (a, b, p, ex) -> Memory.updateProject(a, p[0], b));
        on("GET", "/v1/memory/items", (a, b, p, ex) -> Memory.items(a, Https.query(ex.getRequestURI().getRawQuery())));
        on("GET", "/v1/memory/items/{}", (a, b, p, ex) -> Memory.itemReply(a, Memory.item(a, p[0])));
        on("GET", "/v1/memory/items/{}/history", (a, b, p, ex) -> Json.obj("history", Memory.item(a, p[0]).get("history")));
        on("PUT", "/v1/memory/items/{}", (a, b, p, ex) -> Memory.updateItem(a, p[0], b));
        on("PATCH", "/v1/memory/items/{}", (a, b, p, ex) -> Memory.updateItem(a, p[0], b));
        on("POST", "/v1/memory/items/{}/expire", (a, b, p, ex) -> Memory.setStatus(a, p[0], b, "expired", "기한이 지나 제외했어요."));
        on("DELETE", "/v1/memory/items/{}", (a, b, p, ex) -> Memory.setStatus(a, p[0], b, "deleted", "관계 기억에서 제외했어요."));
        on("POST", "/v1/memory/prepare", (a, b, p, ex) -> Memory.prepare(a, b));
        on("POST", "/v1/memory/confirm", (a, b, p, ex) -> Memory.confirm(a, b));
        on("POST", "/v1/memory/dismiss", (a, b, p, ex) -> {
            a.dismissed.add(Json.obj("sourceType", str(b, "sourceType"), "sourceId", str(b, "sourceId"), "at", now()));
            return Json.obj("snapshot", snapshot(a));
        });
        // assistant
        on("GET", "/v1/assistant/cards", (a, b, p, ex) -> Assistant.feed(a));
        on("POST", "/v1/assistant/briefing/refresh", (a, b, p, ex) -> {
            a.briefingAt = now();
            a.briefingRevision = a.revision;
            a.briefingDay = today();
            return Json.obj("briefing", Assistant.briefing(a), "status", "ready");
        });
        H draft = (a, b, p, ex) -> Assistant.draft(a, p[0], str(b, "mode"));
        on("POST", "/v1/assistant/cards/{}/draft", draft);
        on("POST", "/v1/assistant/cards/{}/prepare", draft);
        on("POST", "/v1/assistant/drafts/{}/confirm", (a, b, p, ex) -> Assistant.confirmDraft(a, p[0], b));
        on("POST", "/v1/assistant/cards/{}/snooze", (a, b, p, ex) -> {
            int hours = Math.max(1, Math.min(num(b, "hours", 24), 24 * 30));
            a.snoozed.put(java.net.URLDecoder.decode(p[0], StandardCharsets.UTF_8), Instant.now().plus(Duration.ofHours(hours)));
            return Assistant.feed(a);
        });
        on("GET", "/v1/assistant/preferences", (a, b, p, ex) -> a.settings);
        on("PUT", "/v1/assistant/preferences", (a, b, p, ex) -> {
            int days = num(b, "reconnectDays", num(a.settings, "reconnectDays", 30));
            a.settings.putAll(b);
            a.settings.put("reconnectDays", Math.max(1, Math.min(days, 365)));
            return Json.obj("settings", a.settings, "ok", true);
        });
        on("POST", "/v1/chat", (a, b, p, ex) -> Assistant.chat(a, b));
        // google
        on("GET", "/v1/integrations/google", (a, b, p, ex) -> googleState(a));
        on("POST", "/v1/integrations/google/connect", (a, b, p, ex) -> {
            List<String> providers = new ArrayList<>(strings(b.get("providers")));
            providers.retainAll(List.of("gmail", "calendar"));
            if (providers.isEmpty()) throw fail(400, "연결할 Google 서비스를 골라 주세요.");
            if (!bool(b, "aiConsent")) throw fail(400, "기록 정리에 동의해야 연결할 수 있어요.");
            String state = token();
            // Stand-in: no real consent screen; the connection counts as completed right away.
            a.google.putAll(Json.obj("connected", true, "providers", providers, "aiConsent", true, "state", state));
            String scope = String.join(" ", providers.stream().map(x -> x.equals("gmail") ? "https://www.googleapis.com/auth/gmail.readonly"
                    : "https://www.googleapis.com/auth/calendar.readonly").toList());
            // The consent address carries a fixed client_id. No route here handles its redirect or
            // exchanges a code for tokens, so opening it changes nothing. The account is already
            // marked connected above.
            return Json.obj("url", "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=stand-in.apps.googleusercontent.com"
                    + "&redirect_uri=" + java.net.URLEncoder.encode("saix://integrations/google", StandardCharsets.UTF_8)
                    + "&scope=" + java.net.URLEncoder.encode(scope, StandardCharsets.UTF_8) + "&access_type=offline&state=" + state, "state", state);
        });
        on("POST", "/v1/integrations/google/run", (a, b, p, ex) -> Json.obj("job", googleRun(a, b), "state", googleState(a)));
        on("PUT", "/v1/integrations/google/preferences", (a, b, p, ex) -> { a.google.put("autoEnabled", bool(b, "autoEnabled")); return googleState(a); });
        on("DELETE", "/v1/integrations/google", (a, b, p, ex) -> {
            a.google.putAll(Json.obj("connected", false, "providers", new ArrayList<>(), "autoEnabled", false, "aiConsent", false));
            a.googleJobs.clear();
            return googleState(a);
        });
    }

    static String bearer(HttpExchange ex) {
        String auth = Optional.ofNullable(ex.getRequestHeaders().getFirst("Authorization")).orElse("");
        return auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Object[] hit = null;
            Matcher m = null;
            boolean pathKnown = false;
            for (Object[] r : ROUTES) {
                Matcher mm = ((Pattern) r[1]).matcher(path);
                if (!mm.matches()) continue;
                pathKnown = true;
                if (r[0].equals(method)) { hit = r; m = mm; break; }
            }
            if (hit == null) throw fail(pathKnown ? 405 : 404, (pathKnown ? "지원하지 않는 요청 방식이에요: " : "없는 주소예요: ") + method + " " + path);
            boolean binary = path.endsWith("/transcribe");
            byte[] raw = Https.readBody(ex, binary ? 24_000_000 : 40_000_000);
            Map<String, Object> body = new LinkedHashMap<>();
            if (!binary && raw.length > 0) {
                try { body = map(Json.parse(new String(raw, StandardCharsets.UTF_8))); }
                catch (RuntimeException e) { throw fail(400, "요청 본문(JSON)을 읽지 못했어요."); }
                if (body == null) throw fail(400, "요청 본문은 JSON 객체여야 해요.");
            }
            if (binary) body.put("_raw", raw);
            String[] params = new String[m.groupCount()];
            for (int i = 0; i < params.length; i++) params[i] = m.group(i + 1);
            Object result;
            synchronized (Backend.class) {
                Account a = null;
                if (!path.startsWith("/v1/auth/register") && !path.startsWith("/v1/auth/login")) {
                    if (bearer(ex).isEmpty()) throw fail(401, "로그인이 필요해요.");
                    a = byToken.get(bearer(ex));
                    if (a == null) throw fail(401, "로그인이 만료됐어요. 다시 로그인해 주세요.");
                }
                result = ((H) hit[2]).run(a, body, params, ex);
                out = result instanceof Raw ? ((Raw) result).bytes() : Json.write(result).getBytes(StandardCharsets.UTF_8);
            }
            if (result instanceof Raw) type = ((Raw) result).type();
        } catch (Https.Fail f) {
            status = f.status;
            out = Json.write(Json.obj("detail", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Json.write(Json.obj("detail", "서버에서 요청을 처리하지 못했어요: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(Instant.now() + " " + method + " " + path + " -> " + status);
        Https.sendBytes(ex, status, out, type);
    }

    public static void main(String[] args) throws Exception {
        routes();
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        Https.start(host, port, args[0], args[1], Backend::handle);
    }
}
