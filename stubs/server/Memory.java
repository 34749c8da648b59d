// Part of the backend stand-in (see Backend.java): voice recordings and relationship memory
// (items and projects with versions and history). State lives in the Account, in memory.
package stub;

import static stub.Backend.*;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;

final class Memory {
    static final Map<String, String> KIND_LABELS = Map.of("issue", "이슈", "decision", "결정", "commitment", "약속");
    static final Map<String, Map<String, String>> STATUSES = Map.of(
            "issue", Map.of("open", "진행 중", "resolved", "해결됨", "cancelled", "취소됨"),
            "decision", Map.of("confirmed", "확인한 결정", "superseded", "대체됨", "cancelled", "취소됨"),
            "commitment", Map.of("open", "진행 중", "completed", "완료됨", "cancelled", "취소됨"));
    static final Map<String, String> PROJECT_STATUSES = Map.of("active", "진행 중", "paused", "보류", "completed", "완료");

    // ---- voice recordings ----
    static Map<String, Object> recordingRow(Account a, String id) {
        Map<String, Object> r = a.recordings.get(id);
        if (r == null) throw fail(404, "음성 기록을 찾지 못했어요.");
        return r;
    }
    static Map<String, Object> recordingOut(Map<String, Object> r) {
        Map<String, Object> o = new LinkedHashMap<>(r);
        o.remove("seq");
        o.remove("spoken");
        Map<String, Object> prep = map(r.get("preparation"));
        if (prep != null) {
            Map<String, Object> f = map(prep.get("fields"));
            for (String k : List.of("personId", "text", "task", "due")) o.putIfAbsent(k, str(f, k));
            o.put("warnings", String.join("\n", strings(prep.get("warnings"))));
        }
        o.put("person", str(o, "personId"));
        return o;
    }
    static Map<String, Object> withRecording(Map<String, Object> r) {
        Map<String, Object> o = recordingOut(r);
        o.put("recording", recordingOut(r));
        return o;
    }
    static Map<String, Object> recording(Account a, String id) { return withRecording(recordingRow(a, id)); }

    static Object transcribe(Account a, Map<String, Object> b, String[] p, HttpExchange ex) {
        String id = p[0];
        if (!id.matches("[A-Za-z0-9_-]{1,100}")) throw fail(400, "녹음 id를 확인해 주세요.");
        byte[] audio = (byte[]) b.get("_raw");
        if (audio.length < 32) throw fail(400, "녹음 파일을 확인해 주세요. 녹음이 너무 짧아요.");
        String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("audio/mp4");
        if (type.startsWith("application/json") || type.startsWith("text/")) throw fail(415, "녹음 파일(audio/mp4)을 보내 주세요.");
        String header = ex.getRequestHeaders().getFirst("X-Ieum-Duration-Ms");
        String q = Https.query(ex.getRequestURI().getRawQuery()).get("durationMs");
        long duration;
        try { duration = Long.parseLong(header != null ? header.trim() : q != null ? q.trim() : "0"); }
        catch (NumberFormatException e) { throw fail(400, "녹음 길이(durationMs)를 확인해 주세요."); }
        if (duration < 0 || duration > 4 * 3600_000L) throw fail(400, "녹음 길이(durationMs)를 확인해 주세요.");
        Map<String, Object> old = a.recordings.get(id);
        if (old != null && str(old, "status").equals("saved")) return withRecording(old); // already confirmed: kept as is
        String spoken = StandIns.readable(audio);
        String transcript = StandIns.transcript(audio, duration, spoken);
        Map<String, Object> r = Json.obj("id", id, "seq", ++a.seq, "createdAt", old != null ? old.get("createdAt") : now(), "status", "transcribed",
                "durationMs", duration, "size", audio.length, "mediaType", type, "sha256", sha256(audio), "transcript", transcript,
                "preview", preview(spoken.isEmpty() ? transcript : spoken), "spoken", spoken);
        a.recordings.remove(id);
        a.recordings.put(id, r);
        return withRecording(r);
    }
    static String preview(String s) { return s.length() > 120 ? s.substring(0, 120) + "…" : s; }

    static Map<String, Object> recordings(Account a, Map<String, String> q) {
        int before = q.containsKey("before") && !q.get("before").isBlank() ? Integer.parseInt(q.get("before").replaceAll("\\D", "0")) : Integer.MAX_VALUE;
        List<Map<String, Object>> all = new ArrayList<>(a.recordings.values());
        all.sort((x, y) -> num(y, "seq", 0) - num(x, "seq", 0));
        List<Object> page = new ArrayList<>();
        String next = "";
        for (Map<String, Object> r : all) {
            if (num(r, "seq", 0) >= before) continue;
            if (page.size() == 10) { next = String.valueOf(num(map(page.get(9)), "seq", 0)); break; }
            page.add(Json.obj("id", r.get("id"), "seq", r.get("seq"), "createdAt", r.get("createdAt"), "status", r.get("status"),
                    "preview", r.get("preview"), "durationMs", r.get("durationMs")));
        }
        return Json.obj("recordings", page, "nextCursor", next);
    }

    static Map<String, Object> prepareRecording(Account a, String id, Map<String, Object> b) {
        Map<String, Object> r = recordingRow(a, id);
        if (str(r, "status").equals("saved")) return withRecording(r);
        LocalDate ref = Optional.ofNullable(Assistant.date(str(b, "referenceDate"))).orElse(today());
        String spoken = str(r, "spoken");
        String text = spoken.isEmpty() ? str(r, "transcript") : spoken;
        Map<String, Object> all = StandIns.fields(a, text, ref);
        Map<String, Object> fields = Json.obj("personId", str(all, "personId"), "text", text, "task", str(all, "task"), "due", str(all, "task").isEmpty() ? "" : str(all, "due"));
        List<Object> warnings = new ArrayList<>(List.of("AI 정리 대체 서버: 전사문에서 규칙으로 뽑은 초안이에요. 확인해 주세요."));
        if (str(fields, "personId").isEmpty()) warnings.add("대화 상대를 찾지 못했어요. 인맥을 선택해 주세요.");
        Map<String, Object> draft = draft(spoken, ref, false);
        r.put("preparation", Json.obj("fields", fields, "refinedText", text, "memoryDraft", draft, "warnings", warnings, "referenceDate", ref.toString()));
        r.put("status", "prepared");
        return withRecording(r);
    }

    static Map<String, Object> confirmRecording(Account a, String id, Map<String, Object> b) {
        Map<String, Object> r = recordingRow(a, id);
        if (str(r, "status").equals("saved")) return Json.obj("snapshot", snapshot(a), "recording", recordingOut(r));
        checkRevision(a, b);
        String pid = b.containsKey("personId") ? str(b, "personId") : str(b, "person");
        Map<String, Object> p = person(a, pid);
        if (p == null) for (Map<String, Object> x : rows(a.data, "people")) if (str(x, "name").equals(pid.trim()) && !pid.isBlank()) p = x;
        if (p == null) throw fail(400, "연결할 인맥을 선택해 주세요.");
        String text = str(b, "text").trim(), task = str(b, "task").trim(), due = str(b, "due").trim();
        if (text.isEmpty()) throw fail(400, "기록 내용을 입력해 주세요.");
        if (!task.isEmpty() && Assistant.date(due) == null) throw fail(400, "기한을 YYYY-MM-DD로 입력해 주세요.");
        Map<String, Object> d = Json.copy(a.data);
        String noteId = newId(), personId = str(p, "id");
        rows(d, "notes").add(Json.obj("id", noteId, "personId", personId, "text", text, "date", today().toString(), "source", "음성 기록", "voiceRecordingId", id));
        if (!task.isEmpty()) rows(d, "tasks").add(Json.obj("id", newId(), "personId", personId, "title", task, "due", due, "completed", false, "noteId", noteId));
        Map<String, Object> memory = map(b.get("memory"));
        if (memory != null && !list(memory.get("items")).isEmpty()) createItems(a, d, noteId, str(r, "transcript"), personId, memory);
        Map<String, Object> snap = commit(a, d);
        r.putAll(Json.obj("status", "saved", "personId", personId, "text", text, "task", task, "due", due, "noteId", noteId, "preview", preview(text), "savedAt", now()));
        return Json.obj("snapshot", snap, "recording", recordingOut(r));
    }

    // ---- memory drafts ----
    static Map<String, Object> draft(String text, LocalDate ref, boolean selected) {
        List<Object> items = new ArrayList<>();
        for (String s : StandIns.sentences(text)) {
            String kind = StandIns.kind(s);
            items.add(Json.obj("clientId", newId(), "kind", kind, "text", s, "quote", s,
                    "due", kind.equals("commitment") ? StandIns.date(s, ref) : "", "selected", selected));
        }
        return Json.obj("projectId", "", "projectTitle", "", "items", items);
    }

    static Map<String, Object> note(Account a, String id) {
        Map<String, Object> n = find(rows(a.data, "notes"), "id", id);
        if (n == null) throw fail(404, "기록을 찾지 못했어요. 새로고침해 주세요.");
        return n;
    }

    static Map<String, Object> prepare(Account a, Map<String, Object> b) {
        Map<String, Object> n = note(a, b.containsKey("sourceNoteId") ? str(b, "sourceNoteId") : str(b, "noteId"));
        LocalDate ref = Optional.ofNullable(Assistant.date(str(b, "referenceDate"))).orElse(today());
        String text = str(n, "text");
        Map<String, Object> p = person(a, str(n, "personId"));
        Map<String, Object> draft = draft(text, ref, true);
        for (Map<String, Object> pr : a.projects.values())
            if (text.contains(str(pr, "title"))) { draft.put("projectId", pr.get("id")); draft.put("projectTitle", pr.get("title")); break; }
        String label = str(p, "name") + (str(p, "organization").isEmpty() ? "" : " · " + str(p, "organization"));
        return Json.obj("sourceNoteId", n.get("id"), "sourceId", n.get("id"), "sourceType", "note", "sourceFingerprint", fingerprint(text),
                "requestId", newId(), "personId", str(n, "personId"), "personLabel", label, "sourceText", text, "memoryDraft", draft,
                "warnings", List.of("관계 기억 대체 서버: 기록을 문장 단위로 나눈 후보예요. 확인한 뒤 저장해 주세요."));
    }
    static String fingerprint(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    static Map<String, Object> confirm(Account a, Map<String, Object> b) {
        if (repeated(a, b)) return Json.obj("snapshot", snapshot(a), "items", List.of());
        checkRevision(a, b);
        Map<String, Object> n = note(a, str(b, "sourceNoteId"));
        if (b.containsKey("sourceFingerprint") && !str(b, "sourceFingerprint").equals(fingerprint(str(n, "text"))))
            throw fail(409, "원문 기록이 바뀌었어요. 다시 구성해 주세요.");
        Map<String, Object> memory = map(b.get("memory")) != null ? map(b.get("memory")) : b;
        Map<String, Object> d = Json.copy(a.data);
        List<Object> created = createItems(a, d, str(n, "id"), str(n, "text"), str(n, "personId"), memory);
        Map<String, Object> snap = commit(a, d);
        remember(a, b);
        return Json.obj("snapshot", snap, "items", created);
    }

    /** Creates memory items (and a project for a new title); selected commitments with a due date become tasks in d. */
    static List<Object> createItems(Account a, Map<String, Object> d, String noteId, String sourceText, String personId, Map<String, Object> memory) {
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (Object o : list(memory.get("items"))) {
            Map<String, Object> it = map(o);
            if (it != null && (!it.containsKey("selected") || bool(it, "selected"))) chosen.add(it);
        }
        if (chosen.isEmpty()) throw fail(400, "저장할 항목을 하나 이상 골라 주세요.");
        for (Map<String, Object> it : chosen) {
            String kind = str(it, "kind"), quote = str(it, "quote"), due = str(it, "due");
            if (!KIND_LABELS.containsKey(kind)) throw fail(400, "알 수 없는 기억 종류예요: " + kind);
            if (str(it, "text").isBlank()) throw fail(400, "기억 내용을 입력해 주세요.");
            if (quote.length() < 4 || !sourceText.contains(quote)) throw fail(400, "근거 문장이 원문에 없어요: " + quote);
            if (!due.isBlank() && (!kind.equals("commitment") || Assistant.date(due) == null)) throw fail(400, "기한은 약속에만 YYYY-MM-DD로 적어 주세요.");
        }
        String projectId = str(memory, "projectId"), title = str(memory, "projectTitle").trim();
        Map<String, Object> project = null;
        if (!projectId.isBlank()) project = project(a, projectId);
        else if (!title.isEmpty()) {
            for (Map<String, Object> pr : a.projects.values()) if (str(pr, "title").equalsIgnoreCase(title)) project = pr;
            if (project == null) {
                project = Json.obj("id", "mp_" + newId().substring(0, 8), "title", title, "status", "active", "description", "", "version", 1,
                        "sourceFingerprint", fingerprint(title), "createdAt", now(), "updatedAt", now(), "history", new ArrayList<>());
                list(project.get("history")).add(Json.obj("createdAt", now(), "reason", "기록에서 새 프로젝트로 저장", "before", Map.of(), "after", projectView(project), "version", 1));
                a.projects.put(str(project, "id"), project);
            }
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> it : chosen) {
            String kind = str(it, "kind"), text = str(it, "text").trim(), due = str(it, "due");
            Map<String, Object> item = Json.obj("id", "mi_" + newId().substring(0, 12), "seq", ++a.seq, "kind", kind, "text", text,
                    "quote", str(it, "quote"), "due", due, "status", kind.equals("decision") ? "confirmed" : "open", "reason", "",
                    "version", 1, "personId", personId, "projectId", project == null ? "" : str(project, "id"), "sourceNoteId", noteId,
                    "sourceText", sourceText, "sourceFingerprint", fingerprint(sourceText), "createdAt", now(), "updatedAtUtc", now(),
                    "eventDate", today().toString(), "evidence", str(it, "quote"), "taskId", "",
                    "participants", new ArrayList<>(List.of(Json.obj("personId", personId, "relationship", Json.obj("mode", "known", "userRelation", "")))),
                    "history", new ArrayList<>());
            if (kind.equals("commitment") && !due.isBlank()) {
                String taskId = newId();
                rows(d, "tasks").add(Json.obj("id", taskId, "personId", personId, "title", text, "due", due, "completed", false, "noteId", noteId));
                item.put("taskId", taskId);
            }
            list(item.get("history")).add(Json.obj("createdAt", now(), "reason", "기록에서 확인해 저장", "before", Map.of(), "after", itemView(item), "version", 1));
            a.items.put(str(item, "id"), item);
            out.add(itemOut(a, item));
        }
        return out;
    }

    // ---- items ----
    static Map<String, Object> item(Account a, String id) {
        Map<String, Object> it = a.items.get(id);
        if (it == null || str(it, "status").equals("deleted")) throw fail(404, "관계 기억 항목을 찾지 못했어요.");
        return it;
    }
    static Map<String, Object> itemView(Map<String, Object> it) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : List.of("kind", "status", "text", "quote", "due", "reason", "personId", "projectId", "eventDate", "evidence")) v.put(k, str(it, k));
        return v;
    }
    static Map<String, Object> itemOut(Account a, Map<String, Object> it) {
        Map<String, Object> o = new LinkedHashMap<>(it);
        o.remove("history");
        String kind = str(it, "kind"), text = str(it, "text");
        Map<String, Object> pr = a.projects.get(str(it, "projectId"));
        o.putAll(Json.obj("kindLabel", KIND_LABELS.getOrDefault(kind, kind),
                "statusLabel", STATUSES.getOrDefault(kind, Map.of()).getOrDefault(str(it, "status"), str(it, "status").equals("expired") ? "만료됨" : str(it, "status")),
                "title", text.length() > 40 ? text.substring(0, 40) + "…" : text, "description", text,
                "sourceVerified", str(it, "sourceText").contains(str(it, "quote")), "projectTitle", pr == null ? "" : str(pr, "title"),
                "personName", str(person(a, str(it, "personId")), "name")));
        return o;
    }
    static Map<String, Object> itemReply(Account a, Map<String, Object> it) {
        Map<String, Object> o = itemOut(a, it);
        o.put("item", itemOut(a, it));
        o.put("run", Json.obj("input", itemOut(a, it)));
        return o;
    }

    static Map<String, Object> items(Account a, Map<String, String> q) {
        String personId = q.getOrDefault("personId", ""), projectId = q.getOrDefault("projectId", "");
        int before = q.containsKey("before") && !q.get("before").isBlank() ? Integer.parseInt(q.get("before").replaceAll("\\D", "0")) : Integer.MAX_VALUE;
        List<Map<String, Object>> all = new ArrayList<>(a.items.values());
        all.sort((x, y) -> num(y, "seq", 0) - num(x, "seq", 0));
        List<Object> page = new ArrayList<>();
        String next = "";
        for (Map<String, Object> it : all) {
            if (Set.of("deleted", "expired").contains(str(it, "status")) || num(it, "seq", 0) >= before) continue;
            boolean involved = str(it, "personId").equals(personId)
                    || list(it.get("participants")).stream().anyMatch(x -> str(x, "personId").equals(personId));
            if (!personId.isEmpty() && !involved) continue;
            if (!projectId.isEmpty() && !str(it, "projectId").equals(projectId)) continue;
            if (page.size() == 20) { next = String.valueOf(num(map(page.get(19)), "seq", 0)); break; }
            page.add(itemOut(a, it));
        }
        return Json.obj("items", page, "nextCursor", next);
    }

    static void checkVersion(Map<String, Object> row, Map<String, Object> b) {
        if (b.containsKey("expectedVersion") && b.get("expectedVersion") != null && num(b, "expectedVersion", -1) != num(row, "version", 0))
            throw fail(409, "다른 곳에서 먼저 수정됐어요. 새로고침한 뒤 다시 시도해 주세요. (현재 v" + num(row, "version", 0) + ")");
    }

    /** PUT /items/{id}: {expectedVersion, text, quote, due, status, reason}, or {kind, id, patch{text, sourceQuote, reviewReason, status, due}}, or participants/sourceDate edits. */
    static Map<String, Object> updateItem(Account a, String id, Map<String, Object> b) {
        Map<String, Object> it = item(a, id);
        Map<String, Object> p = map(b.get("patch")) != null ? map(b.get("patch")) : b;
        checkVersion(it, b);
        checkVersion(it, p);
        if (!str(b, "expectedUpdatedAtUtc").isBlank() && !str(b, "expectedUpdatedAtUtc").equals(str(it, "updatedAtUtc")))
            throw fail(409, "다른 곳에서 먼저 수정됐어요. 새로고침한 뒤 다시 시도해 주세요.");
        if (str(p, "status").equals("deleted")) return setStatus(a, id, Json.obj(), "deleted", str(p, "reason"));
        String kind = str(it, "kind");
        Map<String, Object> before = itemView(it);
        if (p.containsKey("text")) { if (str(p, "text").isBlank()) throw fail(400, "내용을 입력해 주세요."); it.put("text", str(p, "text").trim()); }
        String quote = p.containsKey("quote") ? str(p, "quote") : p.containsKey("sourceQuote") ? str(p, "sourceQuote") : null;
        if (quote != null) {
            if (quote.length() < 2 || !str(it, "sourceText").contains(quote)) throw fail(400, "근거 문장이 원문에 없어요.");
            it.put("quote", quote);
        }
        if (p.containsKey("due")) {
            String due = str(p, "due");
            if (!due.isBlank() && (!kind.equals("commitment") || Assistant.date(due) == null)) throw fail(400, "기한은 약속에만 YYYY-MM-DD로 적어 주세요.");
            it.put("due", due);
        }
        if (p.containsKey("status")) {
            if (!STATUSES.getOrDefault(kind, Map.of()).containsKey(str(p, "status"))) throw fail(400, "이 항목에 쓸 수 없는 상태예요: " + str(p, "status"));
            it.put("status", str(p, "status"));
        }
        String reason = p.containsKey("reason") ? str(p, "reason") : str(p, "reviewReason");
        if (p.get("participants") instanceof List) it.put("participants", p.get("participants"));
        if (map(p.get("sourceDate")) != null) it.put("eventDate", str(map(p.get("sourceDate")), "phrase"));
        if (!str(p, "relationshipEvidence").isBlank()) it.put("evidence", str(p, "relationshipEvidence"));
        it.put("reason", reason.isBlank() ? "수정" : reason.trim());
        bump(it, before, itemView(it), str(it, "reason"));
        Map<String, Object> snap = syncTask(a, it);
        return Json.obj("snapshot", snap, "item", itemOut(a, it));
    }
    static void bump(Map<String, Object> row, Map<String, Object> before, Map<String, Object> after, String reason) {
        row.put("version", num(row, "version", 0) + 1);
        row.put(row.containsKey("updatedAtUtc") ? "updatedAtUtc" : "updatedAt", now());
        list(row.get("history")).add(Json.obj("createdAt", now(), "reason", reason, "before", before, "after", after, "version", row.get("version")));
    }
    /** Keeps the task made from a commitment in step with the item (title, due, completion). */
    static Map<String, Object> syncTask(Account a, Map<String, Object> it) {
        Map<String, Object> task = find(rows(a.data, "tasks"), "id", str(it, "taskId"));
        if (task == null) return snapshot(a);
        Map<String, Object> d = Json.copy(a.data);
        Map<String, Object> t = find(rows(d, "tasks"), "id", str(it, "taskId"));
        t.put("title", str(it, "text"));
        if (!str(it, "due").isBlank()) t.put("due", str(it, "due"));
        t.put("completed", str(it, "status").equals("completed"));
        return t.equals(task) ? snapshot(a) : commit(a, d);
    }

    static Map<String, Object> setStatus(Account a, String id, Map<String, Object> b, String status, String reason) {
        if (repeated(a, b)) return Json.obj("snapshot", snapshot(a));
        Map<String, Object> it = item(a, id);
        checkVersion(it, b);
        Map<String, Object> before = itemView(it);
        it.put("status", status);
        bump(it, before, itemView(it), reason.isBlank() ? "제외" : reason);
        remember(a, b);
        return Json.obj("snapshot", snapshot(a), "item", itemOut(a, it));
    }

    // ---- projects ----
    static Map<String, Object> project(Account a, String id) {
        Map<String, Object> p = a.projects.get(id);
        if (p == null) throw fail(404, "프로젝트를 찾지 못했어요.");
        return p;
    }
    static Map<String, Object> projectView(Map<String, Object> p) {
        return Json.obj("title", str(p, "title"), "status", str(p, "status"), "description", str(p, "description"));
    }
    static Map<String, Object> projectOut(Map<String, Object> p) {
        Map<String, Object> o = new LinkedHashMap<>(p);
        o.remove("history");
        o.put("statusLabel", PROJECT_STATUSES.getOrDefault(str(p, "status"), str(p, "status")));
        return o;
    }
    static Map<String, Object> projects(Account a, String q) {
        List<Object> out = new ArrayList<>();
        String needle = q.trim().toLowerCase(Locale.ROOT);
        for (Map<String, Object> p : a.projects.values())
            if ((str(p, "title") + " " + str(p, "description")).toLowerCase(Locale.ROOT).contains(needle)) {
                Map<String, Object> o = projectOut(p);
                o.put("itemCount", a.items.values().stream().filter(i -> str(i, "projectId").equals(str(p, "id")) && !str(i, "status").equals("deleted")).count());
                out.add(o);
            }
        return Json.obj("projects", out);
    }
    static Map<String, Object> updateProject(Account a, String id, Map<String, Object> b) {
        Map<String, Object> p = project(a, id);
        checkVersion(p, b);
        String title = b.containsKey("title") ? str(b, "title").trim() : str(p, "title");
        String status = b.containsKey("status") ? str(b, "status") : str(p, "status");
        if (title.isEmpty()) throw fail(400, "프로젝트 이름을 입력해 주세요.");
        if (!PROJECT_STATUSES.containsKey(status)) throw fail(400, "알 수 없는 프로젝트 상태예요: " + status);
        Map<String, Object> before = projectView(p);
        p.put("title", title);
        p.put("status", status);
        if (b.containsKey("description")) p.put("description", str(b, "description"));
        bump(p, before, projectView(p), str(b, "reason").isBlank() ? "수정" : str(b, "reason").trim());
        return Json.obj("snapshot", snapshot(a), "project", projectOut(p));
    }
}
