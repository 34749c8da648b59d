// Part of the backend stand-in (see Backend.java): assistant cards, the home briefing, drafts and
// chat, all derived from the account's own records. Where the real service would use an AI model,
// the text is composed from the records by plain rules (the replies say so).
package stub;

import static stub.Backend.*;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

final class Assistant {
    static final List<String> ORDER = List.of("meeting", "promise", "change", "recap", "network", "reconnect");
    static final Map<String, String> FIELD_LABELS = Map.of("name", "이름", "organization", "소속", "role", "직책", "phone", "전화", "email", "이메일");

    static LocalDate date(String s) {
        try { return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s); } catch (Exception e) { return null; }
    }
    static String dueLabel(LocalDate due) {
        long d = ChronoUnit.DAYS.between(today(), due);
        return d == 0 ? "오늘" : d == 1 ? "내일" : d > 0 ? "D-" + d : (-d) + "일 지남";
    }
    static Map<String, Object> ev(String label, String personId, String detail) {
        return Json.obj("label", label, "personId", personId, "detail", detail, "sourceUrl", "", "checkedAt", now());
    }
    static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) + "…" : s; }
    static List<Map<String, Object>> notesOf(Account a, String personId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : rows(a.data, "notes")) if (str(n, "personId").equals(personId)) out.add(n);
        out.sort((x, y) -> str(y, "date").compareTo(str(x, "date")));
        return out;
    }
    static List<Map<String, Object>> openTasks(Account a, String personId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : rows(a.data, "tasks"))
            if (!bool(t, "completed") && (personId == null || str(t, "personId").equals(personId))) out.add(t);
        out.sort(Comparator.comparing(t -> str(t, "due")));
        return out;
    }

    static Map<String, Object> card(String id, String kind, Map<String, Object> p, String title, String subtitle, String reason, String action, List<Object> evidence) {
        return Json.obj("id", id, "kind", kind, "personId", str(p, "id"), "title", title, "subtitle", subtitle, "reason", reason,
                "action", action, "status", "suggested", "background", "sea", "evidence", evidence, "sourceUrl", "", "lastCheckedAt", now(), "taskId", "");
    }

    /** Every card the records call for, before hiding, snoozing and the limit. */
    static List<Map<String, Object>> allCards(Account a) {
        List<Map<String, Object>> cards = new ArrayList<>();
        LocalDate today = today();
        for (Map<String, Object> t : openTasks(a, null)) {
            LocalDate due = date(str(t, "due"));
            Map<String, Object> p = person(a, str(t, "personId"));
            if (due == null || p == null || due.isAfter(today.plusDays(7))) continue;
            boolean meeting = str(t, "title").matches(".*(미팅|만남|회의|점심|저녁|식사|커피|방문|약속 장소).*") && !due.isBefore(today);
            List<Object> evidence = new ArrayList<>(List.of(ev("할 일 · " + str(t, "due"), str(p, "id"), str(t, "title"))));
            Map<String, Object> src = find(rows(a.data, "notes"), "id", str(t, "noteId"));
            if (src != null) evidence.add(ev("기록 · " + str(src, "date"), str(p, "id"), cut(str(src, "text"), 200)));
            Map<String, Object> c = card("task-" + str(t, "id"), meeting ? "meeting" : "promise", p,
                    str(p, "name") + (meeting ? "님과의 만남 준비" : "님과의 약속"), str(t, "title") + " · " + dueLabel(due),
                    due.isBefore(today) ? "기한(" + str(t, "due") + ")이 지난 할 일이에요." : "기한이 " + str(t, "due") + "인 할 일이에요.",
                    meeting ? "만남 준비하기" : "약속 챙기기", evidence);
            c.put("taskId", str(t, "id"));
            c.put("due", str(t, "due"));
            cards.add(c);
        }
        for (Map<String, Object> h : a.liveHistory) {
            Map<String, Object> p = person(a, str(h, "personId"));
            Instant at = Instant.parse(str(h, "createdAt"));
            if (p == null || at.isBefore(Instant.now().minus(Duration.ofDays(7)))) continue;
            List<String> labels = new ArrayList<>();
            for (String f : strings(map(h.get("outcome")).get("applied"))) labels.add(FIELD_LABELS.getOrDefault(f, f));
            List<String> conflicts = strings(map(h.get("outcome")).get("conflicts"));
            Map<String, Object> after = map(h.get("after"));
            cards.add(card("change-" + str(p, "id") + "-v" + str(h, "version"), "change", p, str(p, "name") + "님의 명함이 바뀌었어요",
                    (labels.isEmpty() ? "반영한 항목 없음" : String.join("·", labels) + " 반영") + (conflicts.isEmpty() ? "" : " · 확인 필요 " + conflicts.size() + "건"),
                    "연결 명함이 v" + str(h, "version") + "로 바뀌었어요: " + (str(after, "organization") + " " + str(after, "role")).trim(), "축하 메시지 보내기",
                    new ArrayList<>(List.of(ev("연결 명함 v" + str(h, "version"), str(p, "id"), str(after, "name") + " · " + str(after, "organization") + " · " + str(after, "role"))))));
        }
        for (Map<String, Object> n : rows(a.data, "notes")) {
            LocalDate d = date(str(n, "date"));
            Map<String, Object> p = person(a, str(n, "personId"));
            if (d == null || p == null || d.isBefore(today.minusDays(1)) || d.isAfter(today)) continue;
            boolean followed = rows(a.data, "tasks").stream().anyMatch(t -> str(t, "noteId").equals(str(n, "id")));
            if (followed) continue;
            cards.add(card("recap-" + str(n, "id"), "recap", p, str(p, "name") + "님과의 이야기 정리", cut(str(n, "text"), 60),
                    "최근(" + str(n, "date") + ") 남긴 기록에 이어갈 일이 아직 없어요.", "이야기 정리하기",
                    new ArrayList<>(List.of(ev("기록 · " + str(n, "date"), str(p, "id"), cut(str(n, "text"), 200))))));
        }
        String topic = str(a.settings, "focusTopic").trim();
        if (!topic.isEmpty())
            for (Map<String, Object> p : rows(a.data, "people")) {
                String hay = String.join(" ", strings(p.get("topics"))) + " " + str(p, "context") + " " + str(p, "organization") + " " + str(p, "role");
                if (!hay.toLowerCase(Locale.ROOT).contains(topic.toLowerCase(Locale.ROOT))) continue;
                cards.add(card("network-" + str(p, "id"), "network", p, topic + " 관심 인맥 · " + str(p, "name"),
                        (str(p, "organization") + " " + str(p, "role")).trim(), "관심 주제 '" + topic + "'와 관련된 기록이 있는 분이에요.", "이야기 나누기",
                        new ArrayList<>(List.of(ev("인물 정보", str(p, "id"), cut(hay.trim(), 200))))));
            }
        if (!Boolean.FALSE.equals(a.settings.get("reconnectEnabled"))) {
            int days = num(a.settings, "reconnectDays", 30);
            List<String> favorites = strings(a.settings.get("favoritePersonIds")); // reconnect suggests only the chosen important people
            for (Map<String, Object> p : rows(a.data, "people")) {
                if (!favorites.contains(str(p, "id"))) continue;
                List<Map<String, Object>> notes = notesOf(a, str(p, "id"));
                LocalDate last = notes.isEmpty() ? null : date(str(notes.get(0), "date"));
                if (last != null && last.isAfter(today.minusDays(days))) continue;
                cards.add(card("reconnect-" + str(p, "id"), "reconnect", p, str(p, "name") + "님께 안부를 전해 보세요",
                        last == null ? "아직 남긴 이야기가 없어요" : "마지막 이야기 · " + last,
                        last == null ? "기록된 이야기가 없는 인맥이에요." : days + "일 넘게 새 기록이 없어요.", "안부 메시지 쓰기",
                        notes.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(ev("기록 · " + str(notes.get(0), "date"), str(p, "id"), cut(str(notes.get(0), "text"), 200))))));
            }
        }
        return cards;
    }

    static Map<String, Object> feed(Account a) {
        Set<String> hidden = new HashSet<>(strings(a.settings.get("hiddenKinds")));
        List<String> favorites = strings(a.settings.get("favoritePersonIds"));
        String mode = str(a.settings, "backgroundMode");
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> c : allCards(a)) {
            Instant until = a.snoozed.get(str(c, "id"));
            if (hidden.contains(str(c, "kind")) || (until != null && until.isAfter(Instant.now()))) continue;
            c.put("background", mode.equals("sea") || mode.equals("slate") ? mode : Set.of("meeting", "promise").contains(str(c, "kind")) ? "sea" : "slate");
            cards.add(c);
        }
        cards.sort(Comparator.<Map<String, Object>>comparingInt(c -> favorites.contains(str(c, "personId")) ? 0 : 1)
                .thenComparingInt(c -> ORDER.indexOf(str(c, "kind"))).thenComparing(c -> str(c, "due")));
        int limit = num(a.settings, "cardLimit", 0);
        if (limit > 0 && cards.size() > limit) cards = new ArrayList<>(cards.subList(0, limit));
        return Json.obj("cards", cards, "settings", a.settings, "generatedAt", now(), "briefing", briefing(a));
    }

    /**
     * The briefing is built only from open tasks and open commitment items due today or tomorrow,
     * plus overdue ones shown under today. Calendar events are never read. The calendar connection
     * changes only the scheduleVerified flag and the notice text. needsRefresh and status are
     * reported, but nothing in this method refreshes the briefing or updates briefingDay,
     * briefingRevision or briefingAt.
     */
    static Map<String, Object> briefing(Account a) {
        boolean enabled = !Boolean.FALSE.equals(a.settings.get("homeBriefingEnabled"));
        boolean fresh = today().equals(a.briefingDay) && a.briefingRevision == a.revision;
        boolean calendar = bool(a.google, "connected") && strings(a.google.get("providers")).contains("calendar");
        List<Object> days = new ArrayList<>(), evidence = new ArrayList<>();
        int[] counts = new int[3];
        for (int i = 0; i < 2; i++) {
            LocalDate day = today().plusDays(i);
            List<Object> events = new ArrayList<>(), commitments = new ArrayList<>();
            for (Map<String, Object> t : openTasks(a, null)) {
                LocalDate due = date(str(t, "due"));
                Map<String, Object> p = person(a, str(t, "personId"));
                if (due == null || p == null) continue;
                if (due.equals(day)) {
                    List<Map<String, Object>> notes = notesOf(a, str(p, "id"));
                    events.add(Json.obj("id", str(t, "id"), "timeLabel", "하루 종일", "title", str(t, "title"), "personIds", List.of(str(p, "id")),
                            "people", List.of(str(p, "name")), "identityNotice", "", "sourceUrl", "", "taskId", str(t, "id"),
                            "issues", notes.isEmpty() ? List.of() : List.of(Json.obj("label", "지난 이야기 · " + str(notes.get(0), "date"), "text", cut(str(notes.get(0), "text"), 120)))));
                    evidence.add(ev("할 일 · " + str(t, "due"), str(p, "id"), str(p, "name") + " · " + str(t, "title")));
                } else if (i == 0 && due.isBefore(day)) {
                    commitments.add(Json.obj("personId", str(p, "id"), "personName", str(p, "name"), "title", str(t, "title") + " (" + dueLabel(due) + ")", "due", str(t, "due"), "taskId", str(t, "id")));
                    counts[2]++;
                }
            }
            for (Map<String, Object> it : a.items.values()) {
                LocalDate due = date(str(it, "due"));
                if (!str(it, "kind").equals("commitment") || !str(it, "status").equals("open") || due == null || !str(it, "taskId").isEmpty()) continue;
                if (due.equals(day) || (i == 0 && due.isBefore(day)))
                    commitments.add(Json.obj("personId", str(it, "personId"), "personName", str(person(a, str(it, "personId")), "name"),
                            "title", str(it, "text"), "due", str(it, "due"), "itemId", str(it, "id")));
            }
            counts[i] = events.size();
            String summary = events.isEmpty() && commitments.isEmpty() ? "기한이 된 할 일과 약속이 없어요."
                    : "할 일 " + events.size() + "건 · 챙길 약속 " + commitments.size() + "건";
            days.add(Json.obj("label", i == 0 ? "오늘" : "내일", "date", day.toString(), "summary", summary, "scheduleVerified", calendar,
                    "events", events, "commitments", commitments));
        }
        String analysis = "오늘 할 일 " + counts[0] + "건, 내일 " + counts[1] + "건이 있어요." + (counts[2] > 0 ? " 기한이 지난 할 일 " + counts[2] + "건도 챙겨 주세요." : "");
        return Json.obj("needsRefresh", enabled && !fresh, "status", !enabled ? "off" : fresh ? "ready" : "stale", "analysis", analysis,
                "asOf", today().toString(), "updatedAt", a.briefingAt, "defaultDayIndex", counts[0] == 0 && counts[1] > 0 ? 1 : 0,
                "notice", "브리핑 대체 서버: 기록된 할 일과 약속만으로 만든 요약이에요." + (calendar ? "" : " 캘린더 일정은 포함하지 않았어요."),
                "days", enabled ? days : List.of(), "evidence", evidence);
    }

    /**
     * Draft text comes from a per-kind template filled with the person's fields and the first 60
     * characters of their latest note, not from a model. Any mode other than "message" produces
     * the record summary. A blank mode is stored as "briefing", and the card is looked up among
     * freshly computed cards, so hidden or snoozed cards can still be drafted.
     */
    static Map<String, Object> draft(Account a, String rawId, String mode) {
        String cardId = java.net.URLDecoder.decode(rawId, java.nio.charset.StandardCharsets.UTF_8);
        Map<String, Object> c = find(allCards(a), "id", cardId);
        if (c == null) throw fail(404, "카드를 찾지 못했어요. 새로고침해 주세요.");
        Map<String, Object> p = person(a, str(c, "personId"));
        String name = str(p, "name"), kind = str(c, "kind");
        List<Map<String, Object>> notes = notesOf(a, str(p, "id"));
        String last = notes.isEmpty() ? "" : cut(str(notes.get(0), "text"), 60);
        StringBuilder t = new StringBuilder();
        if (mode.equals("message")) {
            t.append("안녕하세요 ").append(name).append("님, ");
            switch (kind) {
                case "promise", "meeting" -> t.append("말씀드렸던 '").append(str(c, "subtitle").replaceAll(" · [^·]+$", "")).append("' 건으로 연락드려요. 기한(")
                        .append(str(c, "due")).append(")에 맞춰 준비하고 있어요. 혹시 더 필요하신 게 있으면 알려 주세요.");
                case "change" -> t.append("새 명함 소식 봤어요. ").append((str(p, "organization") + " " + str(p, "role")).trim()).append("(으)로 새롭게 시작하신 것 축하드려요!");
                case "recap" -> t.append("오늘 이야기 나눠 주셔서 감사했어요. 말씀하신 '").append(last).append("' 내용 잘 기억해 둘게요.");
                case "network" -> t.append(str(a.settings, "focusTopic")).append(" 이야기를 나눠 보고 싶어서 연락드려요. 편하실 때 차 한잔 어떠세요?");
                default -> t.append("오랜만에 연락드려요. ").append(last.isEmpty() ? "" : "지난번 '" + last + "' 이야기 이후로 ").append("어떻게 지내셨는지 궁금했어요. 시간 괜찮으실 때 한번 뵈어요.");
            }
        } else {
            t.append(name).append(" · ").append((str(p, "organization") + " " + str(p, "role")).trim()).append("\n");
            t.append("카드: ").append(str(c, "title")).append(" (").append(str(c, "reason")).append(")\n");
            for (Map<String, Object> n : notes.subList(0, Math.min(2, notes.size()))) t.append("최근 기록 ").append(str(n, "date")).append(": ").append(cut(str(n, "text"), 80)).append("\n");
            for (Map<String, Object> tk : openTasks(a, str(p, "id"))) t.append("남은 할 일: ").append(str(tk, "title")).append(" (").append(str(tk, "due")).append(")\n");
            if (!strings(p.get("topics")).isEmpty()) t.append("관심사: ").append(String.join(", ", strings(p.get("topics")))).append("\n");
            t.append("준비 제안: ").append(last.isEmpty() ? "근황을 먼저 물어보세요." : "지난 이야기에 이어서 근황을 물어보세요.");
        }
        Map<String, Object> d = Json.obj("id", "d_" + newId().substring(0, 12), "cardId", cardId, "personId", str(p, "id"), "mode", mode.isBlank() ? "briefing" : mode,
                "text", t.toString().trim(), "evidence", c.get("evidence"), "status", "draft", "createdAt", now(),
                "note", "초안 대체 서버: 기록으로 만든 문장이에요.");
        a.drafts.put(str(d, "id"), d);
        return d;
    }

    static Map<String, Object> confirmDraft(Account a, String id, Map<String, Object> b) {
        Map<String, Object> d = a.drafts.get(id);
        if (d == null) throw fail(404, "초안을 찾지 못했어요. 다시 만들어 주세요.");
        if (str(d, "status").equals("saved")) return Json.obj("snapshot", snapshot(a), "draft", d);
        String text = (b.containsKey("text") ? str(b, "text") : str(d, "text")).trim();
        if (text.isEmpty()) throw fail(400, "저장할 내용을 입력해 주세요.");
        if (person(a, str(d, "personId")) == null) throw fail(404, "인물을 찾지 못했어요.");
        Map<String, Object> data = Json.copy(a.data);
        String noteId = newId();
        rows(data, "notes").add(Json.obj("id", noteId, "personId", str(d, "personId"), "text", text, "date", today().toString(), "source", "에이전트 초안"));
        Map<String, Object> snap = commit(a, data);
        d.putAll(Json.obj("status", "saved", "text", text, "noteId", noteId));
        return Json.obj("snapshot", snap, "draft", d);
    }

    /** POST /v1/chat: answered from the account's own records. */
    static Map<String, Object> chat(Account a, Map<String, Object> b) {
        String q = str(b, "question").trim();
        if (q.isEmpty()) throw fail(400, "질문을 입력해 주세요.");
        // Setting provider "openai" or the nvidia flag does not change how the answer is found. It
        // only adds the substitute-answer line at the top and reports provider "openai". Otherwise
        // the provider is reported as "records".
        boolean ai = str(b, "provider").equals("openai") || bool(b, "nvidia");
        List<Map<String, Object>> people = StandIns.mentioned(a, q);
        Map<String, Object> scoped = person(a, str(b, "personId"));
        if (scoped != null) { // the chosen person is the one their name means
            people.removeIf(p -> str(p, "name").equals(str(scoped, "name")));
            people.add(0, scoped);
        }
        Map<String, List<Map<String, Object>>> byName = new LinkedHashMap<>();
        for (Map<String, Object> p : rows(a.data, "people")) byName.computeIfAbsent(str(p, "name"), k -> new ArrayList<>()).add(p);
        List<Object> candidates = new ArrayList<>();
        for (Map<String, Object> p : people) if (p != scoped && byName.get(str(p, "name")).size() > 1) candidates.addAll(byName.get(str(p, "name")));
        if (people.isEmpty() && person(a, str(b, "personId")) != null) people.add(person(a, str(b, "personId")));
        if (people.isEmpty()) { // a follow-up question: the person the conversation was about
            List<Object> history = new ArrayList<>(list(b.get("history")));
            Collections.reverse(history);
            for (Object h : history) {
                List<Map<String, Object>> m = StandIns.mentioned(a, str(h, "content") + str(h, "text"));
                if (!m.isEmpty()) { people.add(m.get(0)); break; }
            }
        }
        if (people.isEmpty())
            for (Map<String, Object> p : rows(a.data, "people"))
                if (str(p, "organization").length() >= 2 && q.contains(str(p, "organization"))) people.add(p);
        if (people.isEmpty()) // a question about an interest: the people whose topics it names
            for (Map<String, Object> p : rows(a.data, "people"))
                if (strings(p.get("topics")).stream().anyMatch(t -> t.length() >= 2 && q.contains(t))) people.add(p);
        StringBuilder t = new StringBuilder();
        List<Object> evidence = new ArrayList<>();
        // Whether the question is about tasks is decided by a fixed keyword regex, not by
        // understanding the question. The task list is used only when no person was matched, and
        // it shows at most five entries.
        boolean asksTasks = q.matches("(?s).*(할 일|할일|약속|해야|기한|마감|일정|업무).*");
        if (people.isEmpty() && asksTasks) {
            List<Map<String, Object>> tasks = openTasks(a, null);
            t.append(tasks.isEmpty() ? "기록된 남은 할 일이 없어요." : "남은 할 일 " + tasks.size() + "건이에요.");
            for (Map<String, Object> tk : tasks.subList(0, Math.min(5, tasks.size()))) {
                String name = str(person(a, str(tk, "personId")), "name");
                t.append("\n- ").append(name).append(": ").append(str(tk, "title")).append(" (").append(str(tk, "due")).append(")");
                evidence.add(ev("할 일 · " + str(tk, "due"), str(tk, "personId"), name + " · " + str(tk, "title")));
            }
        } else if (people.isEmpty()) {
            t.append("기록에서 질문과 관련된 인물을 찾지 못했어요. 인물 이름을 넣어 다시 물어봐 주세요. (인맥 ")
                    .append(rows(a.data, "people").size()).append("명, 기록 ").append(rows(a.data, "notes").size()).append("건을 확인했어요.)");
        } else {
            for (Map<String, Object> p : people.subList(0, Math.min(3, people.size()))) {
                String id = str(p, "id"), who = (str(p, "organization") + " " + str(p, "role")).trim();
                if (t.length() > 0) t.append("\n\n");
                t.append(str(p, "name")).append("님은 ").append(who.isEmpty() ? "소속이 기록되지 않은 분" : who).append("이에요.");
                evidence.add(ev(str(p, "name"), id, who.isEmpty() ? "인물 정보" : who));
                String contact = (str(p, "phone") + " " + str(p, "email")).trim();
                if (!contact.isEmpty()) t.append(" 연락처: ").append(contact).append(".");
                List<Map<String, Object>> tasks = openTasks(a, id);
                if (tasks.isEmpty()) t.append(" 남은 할 일은 없어요.");
                for (Map<String, Object> tk : tasks) {
                    t.append(" 남은 할 일: ").append(str(tk, "title")).append(" (").append(str(tk, "due")).append(").");
                    evidence.add(ev("할 일 · " + str(tk, "due"), id, str(tk, "title")));
                }
                List<Map<String, Object>> notes = notesOf(a, id);
                if (notes.isEmpty()) t.append(" 남긴 기록은 아직 없어요.");
                for (Map<String, Object> n : notes.subList(0, Math.min(2, notes.size()))) {
                    t.append(" 최근 기록(").append(str(n, "date")).append("): ").append(cut(str(n, "text"), 100));
                    evidence.add(ev("기록 · " + str(n, "date"), id, cut(str(n, "text"), 300)));
                }
            }
            if (!candidates.isEmpty()) t.append("\n\n같은 이름의 인물이 여러 명 있어요. 어느 분인지 골라 주세요.");
        }
        String text = (ai ? "(AI 답변 대체 서버: 실제 AI 대신 내 기록에서 찾은 내용으로 답해요.)\n" : "") + t;
        return Json.obj("text", text, "evidence", evidence, "candidates", candidates, "sourceRevision", a.revision,
                "provider", ai ? "openai" : "records");
    }
}
