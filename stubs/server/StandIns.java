// PLAIN STAND-INS for the backend's AI services, which no package here provides:
//  - reading a business-card photo (/v1/cards/extract): instead of OCR, the text the image file
//    itself carries is read (PNG tEXt/iTXt/zTXt chunks, JPEG comments, or plain "key: value" lines
//    in the bytes), or else the text of a QR code printed on the card (read with zxing, e.g. a
//    vCard); with no readable text the fields come back empty with a warning;
//  - audio transcription (/v1/voice/recordings/{id}/transcribe): the "transcript" states the
//    recording's length and size, plus any readable UTF-8 text found in the audio bytes;
//  - structuring dictated text (/v1/voice/prepare, recording prepare, memory prepare): simple rules
//    (names, titles, phone/e-mail/URL patterns, "…하기로"/"보내기" tasks, dates) over the input text.
// Every answer is computed from the request's input; nothing is a canned reply.
// Also here: the card-photo crop (/v1/cards/photos, /v1/cards/prepare): corners given by the user
// are applied with a perspective warp; auto-crop finds the card as the region that differs from
// the photo's border colour.
package stub;

import static stub.Backend.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

/**
 * Builds field maps from free text, audio bytes and business-card photos using regular expressions
 * and byte scans, with no mutable state beyond the KEYS table that the static block fills once.
 * For dictated text, structure() trims the body, rejects empty input with a 400, and passes it to
 * fields(), which combines name(), organization(), task(), date() and first() over the shared
 * patterns with the account's people found by mentioned(). For card photos, extract() turns each
 * embedded text pair into a field by its KEYS label or keeps it as a loose line, falling back to
 * qr() and then to raw-byte lines; fields still empty are then filled by pattern from the loose
 * lines. prepareCard() crops with user corners via warp() or with the detect() box, and encode()
 * writes the input's embedded text back into the new image so a later extract() can still read it.
 */
final class StandIns {
    static final String SURNAMES = "김이박최정강조윤장임한오서신권황안송류유전홍고문양손배백허남심노하곽성차주우구민진나지엄채원천방공현함변염여추도소석선설마길연위표명기반왕금옥육인맹제모탁국어은편용예경봉사부";
    static final Set<String> STOP = Set.of("오늘", "내일", "모레", "이번", "다음", "지난", "어제", "우리", "정말", "이야기", "주말", "회의", "미팅",
            "제안서", "안녕", "감사", "이제", "지금", "조만간", "정도", "이후", "나중", "기록", "연락", "소개", "전화", "문자", "메일", "한번", "부탁");
    static final String TITLES = "대표이사|부사장|본부장|책임연구원|선임연구원|수석연구원|연구원|대표|사장|전무|상무|이사|실장|팀장|부장|차장|과장|대리|주임|사원|매니저|교수|디자이너|개발자|엔지니어|변호사|회계사|기자|작가|CEO|CTO|CFO|COO|PM";
    static final Pattern ROLE = Pattern.compile("(" + TITLES + ")");
    static final Pattern ORG = Pattern.compile("((?:주식회사|\\(주\\))\\s*[가-힣A-Za-z0-9&]+|[가-힣A-Za-z0-9&]+(?:전자|그룹|은행|증권|보험|대학교|대학|병원|재단|연구소|회사|컴퍼니|랩스|스튜디오|코리아|테크|소프트|건설|물산|상사|통신|제약|바이오|미디어|파트너스|벤처스|캐피탈))");
    static final Pattern ORG_VERB = Pattern.compile("([가-힣A-Za-z0-9&]{2,})(?:에서\\s*(?:일|근무)|\\s*소속|에\\s*다니|(?:으로|로)\\s*(?:이직|옮|입사))");
    static final Pattern PHONE = Pattern.compile("(\\+?82[- ]?1\\d|0\\d{1,2})[- .]?\\d{3,4}[- .]?\\d{4}");
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    static final Pattern URL = Pattern.compile("https?://[^\\s,]+");
    static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    static final Pattern TASK = Pattern.compile("하기로|보내기|보내드리|드리기로|주기로|전달하기|연락하기|약속");

    // ---- text rules ----
    static String clean(String token) {
        String t = token.replaceAll("[^가-힣]", "");
        // One-letter particles only come off longer tokens, so names like 김지은 stay whole.
        for (String s : new String[]{"에게서", "한테서", "이에요", "입니다", "이라고", "께서", "에게", "한테", "이랑", "하고", "이고", "이며", "라고", "예요",
                "님과", "님께", "님은", "님이", "님의", "씨와", "님", "씨", "은", "는", "이", "가", "을", "를", "과", "와", "의", "도", "랑", "께"})
            if (t.endsWith(s) && t.length() - s.length() >= 2 && (s.length() > 1 || s.equals("님") || s.equals("씨") || t.length() >= 4))
                return t.substring(0, t.length() - s.length());
        return t;
    }
    static boolean nameLike(String t) {
        return t.matches("[가-힣]{2,4}") && SURNAMES.indexOf(t.charAt(0)) >= 0 && !STOP.contains(t) && !ROLE.matcher(t).find() && !ORG.matcher(t).matches();
    }
    /** First Korean-name-like token: "이름은 X", a token before a title or 님/씨, else the first plausible one. */
    static String name(String text) {
        Matcher m = Pattern.compile("(?:이름|성함|성명)\\s*(?:은|는|:|：)?\\s*([가-힣]{2,6})").matcher(text);
        if (m.find() && nameLike(clean(m.group(1)))) return clean(m.group(1));
        String[] tokens = text.split("[\\s,.;:!?·()\\[\\]\"'/]+");
        for (int i = 0; i < tokens.length; i++) {
            String t = clean(tokens[i]);
            boolean marked = tokens[i].matches("[가-힣]{2,4}(님|씨).*") || (i + 1 < tokens.length && ROLE.matcher(tokens[i + 1]).lookingAt());
            if (marked && nameLike(t)) return t;
        }
        for (String tok : tokens) if (nameLike(clean(tok))) return clean(tok);
        return "";
    }
    static String first(Pattern p, String text, int group) {
        Matcher m = p.matcher(text);
        return m.find() ? m.group(group).trim() : "";
    }
    static String organization(String text) {
        String o = first(ORG, text, 1);
        return o.isEmpty() ? first(ORG_VERB, text, 1) : o;
    }
    /** People of the account named in the text, in order of appearance (full name, or given name of 2+ letters). */
    static List<Map<String, Object>> mentioned(Account a, String text) {
        TreeMap<Integer, Map<String, Object>> hits = new TreeMap<>();
        for (Map<String, Object> p : rows(a.data, "people")) {
            String n = str(p, "name").trim();
            if (n.isEmpty()) continue;
            int at = text.indexOf(n);
            if (at < 0 && n.matches("[가-힣]{3,4}")) at = text.indexOf(n.substring(1));
            if (at >= 0) hits.putIfAbsent(at, p);
        }
        return new ArrayList<>(hits.values());
    }
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("[^.!?。\\n]+[.!?。]*").matcher(text);
        while (m.find()) if (m.group().trim().length() >= 4) out.add(m.group().trim());
        return out;
    }
    static String kind(String sentence) {
        if (sentence.matches(".*(결정|합의|확정|정했|정하기로).*")) return "decision";
        if (TASK.matcher(sentence).find() || sentence.contains("까지")) return "commitment";
        return "issue";
    }
    /** An ISO date in the text, else one from words like 오늘/내일/모레/다음 주/N일 후/M월 D일, relative to ref. */
    static String date(String text, LocalDate ref) {
        Matcher m = ISO.matcher(text);
        if (m.find()) try { return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).toString(); } catch (Exception ignored) { }
        m = Pattern.compile("(\\d{1,2})월\\s*(\\d{1,2})일").matcher(text);
        if (m.find()) try {
            LocalDate d = LocalDate.of(ref.getYear(), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            return (d.isBefore(ref) ? d.plusYears(1) : d).toString();
        } catch (Exception ignored) { }
        m = Pattern.compile("(\\d{1,3})일\\s*(?:후|뒤)").matcher(text);
        if (m.find()) return ref.plusDays(Integer.parseInt(m.group(1))).toString();
        if (text.contains("모레")) return ref.plusDays(2).toString();
        if (text.contains("내일")) return ref.plusDays(1).toString();
        if (text.matches("(?s).*다음\\s*주.*")) return ref.plusDays(7).toString();
        if (text.contains("오늘")) return ref.toString();
        return "";
    }
    static String task(String text) {
        for (String s : sentences(text))
            if (TASK.matcher(s).find())
                return s.replaceAll("[.!?。]+$", "").replaceAll("(로|으로)?\\s*(약속)?(했다|했어요|했습니다|했음|함|하였다)$", "").trim();
        return "";
    }

    /** POST /v1/voice/prepare: both bodies {source, rawText, label} and {text, kind, label, referenceDate}. */
    static Map<String, Object> structure(Account a, Map<String, Object> b) {
        String text = (b.containsKey("rawText") ? str(b, "rawText") : str(b, "text")).trim();
        String kind = b.containsKey("source") ? str(b, "source") : str(b, "kind");
        if (text.isEmpty()) throw fail(400, "정리할 내용이 비어 있어요. 다시 말해 주세요.");
        LocalDate ref = Assistant.date(str(b, "referenceDate")) != null ? Assistant.date(str(b, "referenceDate")) : today();
        Map<String, Object> f = fields(a, text, ref);
        if (kind.equals("person") || kind.equals("card")) { // a new person: only a name said in the text, not a known person
            f.remove("personId");
        }
        List<Object> warnings = new ArrayList<>(List.of("AI 정리 대체 서버: 말한 문장에서 규칙으로 뽑은 값이에요. 확인해 주세요."));
        Map<String, Object> out = new LinkedHashMap<>(f);
        out.putAll(Json.obj("fields", f, "kind", kind, "label", str(b, "label"), "rawText", text, "warnings", warnings));
        return out;
    }

    static Map<String, Object> fields(Account a, String text, LocalDate ref) {
        Map<String, Object> f = new LinkedHashMap<>();
        List<Map<String, Object>> people = mentioned(a, text);
        String name = name(text), role = first(ROLE, text, 1), org = organization(text), url = first(URL, text, 0);
        String t = task(text), due = date(text, ref);
        put(f, "value", text);
        put(f, "text", text);
        put(f, "name", name.isEmpty() && !people.isEmpty() ? str(people.get(0), "name") : name);
        put(f, "organization", org);
        put(f, "role", role);
        put(f, "phone", first(PHONE, text, 0));
        put(f, "email", first(EMAIL, text, 0));
        put(f, "socialUrl", url);
        put(f, "sourceUrl", url);
        put(f, "context", text);
        Matcher topics = Pattern.compile("관심(?:사|분야)?(?:는|은|:)?\\s*([^.\\n]+)").matcher(text);
        if (topics.find()) put(f, "topics", topics.group(1).replaceAll("(이에요|입니다|예요|이다|에 관심.*)$", "").replaceAll("\\s*(와|과|,|및)\\s*", ",").trim());
        if (!people.isEmpty()) put(f, "personId", str(people.get(0), "id"));
        if (people.size() >= 2) { put(f, "fromId", str(people.get(0), "id")); put(f, "toId", str(people.get(1), "id")); }
        put(f, "type", text.contains("소개") ? "INTRODUCED" : text.matches("(?s).*(멘토|가르쳐|조언).*") ? "MENTORS" : people.size() >= 2 ? "KNOWS" : "");
        put(f, "evidence", people.size() >= 2 ? text : "");
        put(f, "summary", text);
        put(f, "proposedOrganization", org);
        put(f, "task", t);
        put(f, "due", due);
        return f;
    }
    static void put(Map<String, Object> m, String k, String v) { if (v != null && !v.isBlank()) m.put(k, v.trim()); }

    // ---- transcription ----
    /** Readable UTF-8 runs in binary data (Hangul, or spaced words), joined by spaces. */
    static String readable(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (String run : s.split("[^가-힣ㄱ-ㅎ0-9A-Za-z .,!?~'\"()\\-:%/@]+")) {
            String r = run.trim().replaceFirst("^[^가-힣\\s]{1,3}(?=[가-힣])", "");
            boolean hangul = r.matches("(?s).*[가-힣]{3}.*") || r.split("[가-힣]{2,}", -1).length > 2; // random bytes rarely make 3 syllables in a row
            boolean words = r.length() >= 12 && r.split(" ").length >= 3 && r.replaceAll("[^A-Za-z]", "").length() * 10 >= r.length() * 7;
            if (hangul || words) out.append(out.length() > 0 ? " " : "").append(r);
        }
        return out.toString();
    }
    static String transcript(byte[] audio, long durationMs, String spoken) {
        long sec = Math.round(durationMs / 1000.0);
        String length = durationMs > 0 ? (sec / 60 > 0 ? sec / 60 + "분 " : "") + sec % 60 + "초" : "알 수 없는 길이";
        String head = "[전사 대체 서버] " + length + ", " + String.format("%,d", audio.length) + "바이트 녹음입니다.";
        return spoken.isEmpty() ? head + " 녹음에서 읽을 수 있는 글자는 없었어요." : head + "\n" + spoken;
    }

    // ---- card photos ----
    static String imageType(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Text carried by the image file: (keyword, text) pairs from PNG text chunks and JPEG comments. */
    static List<String[]> embedded(byte[] b) {
        List<String[]> out = new ArrayList<>();
        try {
            if (imageType(b).equals("image/png")) {
                for (int i = 8; i + 8 <= b.length; ) {
                    int len = ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                    String type = new String(b, i + 4, 4, StandardCharsets.ISO_8859_1);
                    if (len < 0 || i + 12 + len > b.length) break;
                    byte[] d = Arrays.copyOfRange(b, i + 8, i + 8 + len);
                    int z = 0;
                    while (z < d.length && d[z] != 0) z++;
                    String key = new String(d, 0, z, StandardCharsets.ISO_8859_1);
                    if (type.equals("tEXt") && z < d.length) out.add(new String[]{key, new String(d, z + 1, d.length - z - 1, StandardCharsets.UTF_8)});
                    if (type.equals("zTXt") && z + 2 <= d.length) out.add(new String[]{key, inflate(Arrays.copyOfRange(d, z + 2, d.length))});
                    if (type.equals("iTXt") && z + 3 <= d.length) {
                        int p = z + 3, q;
                        for (int n = 0; n < 2; n++) { while (p < d.length && d[p] != 0) p++; p++; }
                        byte[] t = Arrays.copyOfRange(d, Math.min(p, d.length), d.length);
                        out.add(new String[]{key, d[z + 1] == 1 ? inflate(t) : new String(t, StandardCharsets.UTF_8)});
                    }
                    if (type.equals("IEND")) break;
                    i += 12 + len;
                }
            } else if (imageType(b).equals("image/jpeg")) {
                for (int i = 2; i + 4 <= b.length && (b[i] & 0xff) == 0xFF; ) {
                    int marker = b[i + 1] & 0xff, len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                    if (marker == 0xDA || len < 2 || i + 2 + len > b.length) break;
                    if (marker == 0xFE) out.add(new String[]{"Comment", new String(b, i + 4, len - 2, StandardCharsets.UTF_8)});
                    i += 2 + len;
                }
            }
        } catch (RuntimeException ignored) { }
        return out;
    }
    static String inflate(byte[] z) {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(z))) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        catch (IOException e) { return ""; }
    }

    static final Map<String, String> KEYS = new LinkedHashMap<>();
    static {
        for (String k : "name 이름 성명 fullname fn".split(" ")) KEYS.put(k, "name");
        for (String k : "organization org company 회사 소속 회사명".split(" ")) KEYS.put(k, "organization");
        for (String k : "role title position 직책 직함 직위".split(" ")) KEYS.put(k, "role");
        for (String k : "phone tel mobile 전화 휴대폰 연락처 전화번호".split(" ")) KEYS.put(k, "phone");
        for (String k : "email e-mail mail 이메일 메일".split(" ")) KEYS.put(k, "email");
        for (String k : "context memo note 메모".split(" ")) KEYS.put(k, "context");
        for (String k : "topics 관심사 관심".split(" ")) KEYS.put(k, "topics");
        for (String k : "socialurl url website sns 웹사이트 홈페이지".split(" ")) KEYS.put(k, "socialUrl");
    }

    /** POST /v1/cards/extract. */
    static Map<String, Object> extract(byte[] img) {
        Map<String, Object> f = new LinkedHashMap<>();
        for (String k : new String[]{"name", "organization", "role", "phone", "email", "context", "topics", "socialUrl"}) f.put(k, "");
        List<String> lines = new ArrayList<>();
        for (String[] kv : embedded(img)) {
            String field = KEYS.get(kv[0].trim().toLowerCase(Locale.ROOT));
            if (field != null && !kv[1].isBlank()) f.put(field, kv[1].trim());
            else for (String l : kv[1].split("\\R")) if (!l.isBlank()) lines.add(l.trim());
        }
        boolean image = !imageType(img).startsWith("application");
        if (image && lines.isEmpty()) for (String l : qr(img).split("\\R")) if (!l.isBlank()) lines.add(l.trim());
        if (!image || lines.isEmpty()) // a non-image upload, or key: value lines sitting in the raw bytes
            for (String l : new String(img, StandardCharsets.UTF_8).split("\\R")) {
                Matcher m = Pattern.compile("^\\s*([A-Za-z가-힣-]{2,12})\\s*[:：]\\s*(\\S.{0,200})$").matcher(l);
                if (m.find() && KEYS.containsKey(m.group(1).toLowerCase(Locale.ROOT))) lines.add(l.trim());
                else if (!image && !readable(l.getBytes(StandardCharsets.UTF_8)).isBlank()) lines.add(readable(l.getBytes(StandardCharsets.UTF_8)));
            }
        List<String> loose = new ArrayList<>();
        for (String l : lines) {
            Matcher m = Pattern.compile("^([A-Za-z가-힣-]{2,12})\\s*[:：]\\s*(.+)$").matcher(l);
            String field = m.find() ? KEYS.get(m.group(1).toLowerCase(Locale.ROOT)) : null;
            if (field != null) { if (str(f, field).isEmpty()) f.put(field, m.group(2).trim()); }
            else loose.add(l);
        }
        // Unlabelled lines: pick fields by their shape, as a card reader would.
        String all = String.join("\n", loose);
        if (str(f, "email").isEmpty()) f.put("email", first(EMAIL, all, 0));
        if (str(f, "phone").isEmpty()) f.put("phone", first(PHONE, all, 0));
        if (str(f, "socialUrl").isEmpty()) f.put("socialUrl", first(URL, all, 0));
        if (str(f, "role").isEmpty()) f.put("role", first(ROLE, all, 1));
        if (str(f, "organization").isEmpty()) f.put("organization", organization(all));
        for (String l : loose) if (str(f, "name").isEmpty() && nameLike(l.replaceAll("\\s", ""))) f.put("name", l.replaceAll("\\s", ""));
        if (str(f, "name").isEmpty()) f.put("name", name(all));
        boolean any = f.values().stream().anyMatch(v -> !v.toString().isEmpty());
        List<Object> warnings = new ArrayList<>();
        warnings.add(any ? "명함 인식 대체 서버: 사진 파일에 담긴 글자로 채웠어요. 내용을 확인해 주세요."
                : "명함 인식 대체 서버: 사진에서 읽을 수 있는 글자를 찾지 못했어요. 직접 입력해 주세요.");
        if (any && str(f, "name").isEmpty()) warnings.add("이름을 찾지 못했어요.");
        return Json.obj("fields", f, "rawText", String.join("\n", lines), "warnings", warnings, "requestId", newId());
    }

    /** Text of a QR code in the photo's pixels, or "" when there is none. */
    static String qr(byte[] b) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
            int w = img.getWidth(), h = img.getHeight();
            com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source)),
                    Map.of(com.google.zxing.DecodeHintType.TRY_HARDER, true)).getText();
        } catch (Exception e) { return ""; }
    }

    /** POST /v1/cards/photos and /v1/cards/prepare: crop by the given corners or by auto-detection. */
    static Map<String, Object> prepareCard(byte[] bytes, boolean autoCrop, Object cornersRaw) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw fail(400, "사진을 읽지 못했어요. JPEG나 PNG 사진을 보내 주세요.");
        int w = img.getWidth(), h = img.getHeight();
        double[][] c = corners(cornersRaw);
        List<Object> warnings = new ArrayList<>();
        boolean applied = false;
        BufferedImage out = img;
        if (c != null) {
            out = warp(img, c);
            applied = true;
        } else if (autoCrop) {
            int[] box = detect(img);
            if (box != null) {
                c = new double[][]{{(double) box[0] / w, (double) box[1] / h}, {(double) box[2] / w, (double) box[1] / h},
                        {(double) box[2] / w, (double) box[3] / h}, {(double) box[0] / w, (double) box[3] / h}};
                out = img.getSubimage(box[0], box[1], box[2] - box[0], box[3] - box[1]);
                applied = true;
            } else warnings.add("명함 경계를 찾지 못했어요. 네 모서리를 직접 맞춰 주세요.");
        }
        if (c == null) c = new double[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        byte[] result = applied ? encode(out, bytes) : bytes;
        List<Object> corners = new ArrayList<>();
        for (double[] p : c) corners.add(List.of(Math.round(p[0] * 1e4) / 1e4, Math.round(p[1] * 1e4) / 1e4));
        return Json.obj("imageBase64", Base64.getEncoder().encodeToString(result), "cropApplied", applied, "corners", corners,
                "needsReview", !applied, "warnings", warnings, "width", out.getWidth(), "height", out.getHeight());
    }
    static double[][] corners(Object raw) {
        List<Object> l = list(raw);
        if (l.size() != 4) return null;
        double[][] c = new double[4][2];
        for (int i = 0; i < 4; i++) {
            List<Object> p = list(l.get(i));
            if (p.size() != 2 || !(p.get(0) instanceof Number) || !(p.get(1) instanceof Number)) throw fail(400, "모서리 좌표(corners)를 확인해 주세요.");
            c[i][0] = ((Number) p.get(0)).doubleValue();
            c[i][1] = ((Number) p.get(1)).doubleValue();
            if (c[i][0] < 0 || c[i][0] > 1 || c[i][1] < 0 || c[i][1] > 1) throw fail(400, "모서리 좌표는 0과 1 사이여야 해요.");
        }
        return c;
    }
    /** Bounding box of pixels that differ from the border colour, or null when it's (nearly) the whole photo or nothing. */
    static int[] detect(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight(), step = Math.max(1, Math.max(w, h) / 400);
        long[] sum = new long[3];
        int n = 0;
        for (int x = 0; x < w; x += step) for (int y : new int[]{0, h - 1}) { add(sum, img.getRGB(x, y)); n++; }
        for (int y = 0; y < h; y += step) for (int x : new int[]{0, w - 1}) { add(sum, img.getRGB(x, y)); n++; }
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) {
                int rgb = img.getRGB(x, y);
                int d = Math.abs(((rgb >> 16) & 255) - (int) (sum[0] / n)) + Math.abs(((rgb >> 8) & 255) - (int) (sum[1] / n)) + Math.abs((rgb & 255) - (int) (sum[2] / n));
                if (d < 60) continue;
                count++;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
        double total = (double) ((w + step - 1) / step) * ((h + step - 1) / step);
        if (count < total * 0.01) return null;
        maxX = Math.min(w, maxX + step); maxY = Math.min(h, maxY + step);
        double area = (double) (maxX - minX) * (maxY - minY) / ((double) w * h);
        return area > 0.92 || area < 0.05 ? null : new int[]{minX, minY, maxX, maxY};
    }
    static void add(long[] s, int rgb) { s[0] += (rgb >> 16) & 255; s[1] += (rgb >> 8) & 255; s[2] += rgb & 255; }
    /** Perspective warp of the quad (TL, TR, BR, BL in 0..1) to an upright rectangle. */
    static BufferedImage warp(BufferedImage img, double[][] c) {
        int w = img.getWidth(), h = img.getHeight();
        double x0 = c[0][0] * w, y0 = c[0][1] * h, x1 = c[1][0] * w, y1 = c[1][1] * h, x2 = c[2][0] * w, y2 = c[2][1] * h, x3 = c[3][0] * w, y3 = c[3][1] * h;
        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3, dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        double det = dx1 * dy2 - dx2 * dy1, g = 0, k = 0;
        if (Math.abs(det) > 1e-9) { g = (dx3 * dy2 - dx2 * dy3) / det; k = (dx1 * dy3 - dx3 * dy1) / det; }
        double a = x1 - x0 + g * x1, b = x3 - x0 + k * x3, d = y1 - y0 + g * y1, e = y3 - y0 + k * y3;
        int ow = (int) Math.max(2, Math.min(2000, Math.max(Math.hypot(x1 - x0, y1 - y0), Math.hypot(x2 - x3, y2 - y3))));
        int oh = (int) Math.max(2, Math.min(2000, Math.max(Math.hypot(x3 - x0, y3 - y0), Math.hypot(x2 - x1, y2 - y1))));
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < oh; y++)
            for (int x = 0; x < ow; x++) {
                double u = (x + 0.5) / ow, v = (y + 0.5) / oh, q = g * u + k * v + 1;
                int sx = (int) ((a * u + b * v + x0) / q), sy = (int) ((d * u + e * v + y0) / q);
                out.setRGB(x, y, img.getRGB(Math.max(0, Math.min(w - 1, sx)), Math.max(0, Math.min(h - 1, sy))));
            }
        return out;
    }
    /** Encodes in the input's format and carries its embedded text over (so extraction still sees it). */
    static byte[] encode(BufferedImage img, byte[] original) throws IOException {
        boolean png = imageType(original).equals("image/png");
        BufferedImage rgb = img;
        if (!png && img.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(img, 0, 0, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, png ? "png" : "jpg", out);
        byte[] b = out.toByteArray();
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        for (String[] kv : embedded(original)) {
            byte[] data = (kv[0] + "\0" + kv[1]).getBytes(StandardCharsets.UTF_8);
            if (png) {
                byte[] chunk = new byte[12 + data.length];
                java.nio.ByteBuffer.wrap(chunk).putInt(data.length).put("tEXt".getBytes(StandardCharsets.ISO_8859_1)).put(data);
                CRC32 crc = new CRC32();
                crc.update(chunk, 4, 4 + data.length);
                java.nio.ByteBuffer.wrap(chunk, 8 + data.length, 4).putInt((int) crc.getValue());
                extra.writeBytes(chunk);
            } else {
                byte[] text = kv[1].getBytes(StandardCharsets.UTF_8);
                int len = Math.min(text.length, 65533);
                extra.write(0xFF); extra.write(0xFE); extra.write((len + 2) >> 8); extra.write((len + 2) & 255);
                extra.write(text, 0, len);
            }
        }
        if (extra.size() == 0) return b;
        int at = png ? 33 : 2; // after the PNG IHDR chunk / after the JPEG SOI marker
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(b, 0, at);
        joined.writeBytes(extra.toByteArray());
        joined.write(b, at, b.length - at);
        return joined.toByteArray();
    }
}
