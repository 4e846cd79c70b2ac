package bank.standin;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * Loan applications from loans.xml: the settings document (doc A of the notes), one data
 * document per product type (doc B), and the JSON submit of model.LoanApplication.
 */
final class Loans {
    private static final String[] LANGS = {"lt", "en"};
    private static final Pattern NUMBER = Pattern.compile("\\s*(\\d+)\\s*(eur|m\\.)?\\s*", Pattern.CASE_INSENSITIVE);

    private final Element root;
    private final String lastUpdate = Data.stamp(LocalDateTime.now().withNano(0));
    private final List<Map<String, Object>> received = new ArrayList<>();

    Loans(Path dataDir) {
        root = Data.load(dataDir, "loans.xml");
    }

    void register(BankStandIn.Router r) {
        r.add("GET", "/api/applications/settings", q -> q.xml(200, settings()));
        r.add("GET", "/dnb-mobapp-app/applications", q -> q.xml(200, settings()));
        for (Element p : Data.kids(root, "product")) {
            r.add("GET", "/api/applications/" + p.getAttribute("type"), q -> q.xml(200, data(p)));
        }
        r.add("POST", "/api/applications/submit", this::submit);
        r.add("GET", "/api/applications/submitted", q -> {
            synchronized (received) {
                q.json(200, new ArrayList<>(received));
            }
        });
    }

    /** &lt;Value lang="lt"&gt;..&lt;/Value&gt;&lt;Value lang="en"&gt;..&lt;/Value&gt; from attributes prefix+"Lt"/"En" (or "lt"/"en"). */
    private static String values(Element e, String prefix) {
        StringBuilder b = new StringBuilder();
        for (String lang : LANGS) {
            String name = prefix.isEmpty() ? lang : prefix + Character.toUpperCase(lang.charAt(0)) + lang.substring(1);
            b.append("<Value lang=\"").append(lang).append("\">").append(Data.esc(e.getAttribute(name))).append("</Value>");
        }
        return b.toString();
    }

    private static int[] nums(String s) {
        return s.isBlank() ? null : Arrays.stream(s.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    // ---- doc A

    String settings() {
        StringBuilder b = new StringBuilder("<ApplicationSettings>\n  <InfoBlock><Heading>")
                .append(values(Data.kid(root, "heading"), "")).append("</Heading><Text>")
                .append(values(Data.kid(root, "info"), "")).append("</Text></InfoBlock>\n  <Applications>\n");
        for (Element p : Data.kids(root, "product")) {
            String tag = p.getAttribute("element");
            b.append("    <").append(tag).append("><Name>").append(values(p, "")).append("</Name><LastUpdate>")
                    .append(lastUpdate).append("</LastUpdate><Token>").append(Data.esc(p.getAttribute("token")))
                    .append("</Token></").append(tag).append(">\n");
        }
        return b.append("  </Applications>\n</ApplicationSettings>\n").toString();
    }

    // ---- doc B

    String data(Element product) {
        String type = product.getAttribute("type");
        StringBuilder b = new StringBuilder("<ApplicationData>\n  <Fields>\n");
        for (Element f : Data.kids(root, "field")) {
            String name = f.getAttribute("name");
            if (f.hasAttribute("types") && !(" " + f.getAttribute("types") + " ").contains(" " + type + " ")) continue;
            String data = "";
            switch (name) {
                case "LoanType":
                    data = select(f, Data.kids(root, "loanType"));
                    break;
                case "Amount":
                    data = range(nums(product.getAttribute("amount")));
                    break;
                case "TimeFrameInput":
                    if (!product.hasAttribute("term")) continue;
                    data = range(nums(product.getAttribute("term")));
                    break;
                case "FamilyIncome":
                    data = "<Data><Min>" + Integer.parseInt(product.getAttribute("minIncome")) + "</Min></Data>";
                    break;
                default:
                    if (!Data.kids(f, "option").isEmpty()) data = select(f, Data.kids(f, "option"));
            }
            b.append("    <").append(name).append('>').append(data).append("<Labels><AppPage>").append(values(f, ""))
                    .append("</AppPage><PreviewPage>").append(values(f, f.hasAttribute("previewLt") ? "preview" : ""))
                    .append("</PreviewPage></Labels>");
            if (f.hasAttribute("placeholderLt")) b.append("<Placeholder>").append(values(f, "placeholder")).append("</Placeholder>");
            if (name.equals("Confirmation")) {
                b.append("<Text>");
                for (Element h : Data.kids(f, "html")) {
                    b.append("<Value lang=\"").append(h.getAttribute("lang")).append("\">").append(Data.esc(h.getTextContent().trim())).append("</Value>");
                }
                String agree = values(f, "agree");
                b.append("</Text><Agreement><AppPage>").append(agree).append("</AppPage><PreviewPage>").append(agree).append("</PreviewPage></Agreement>");
            }
            b.append("</").append(name).append(">\n");
        }
        b.append("  </Fields>\n  <Messages>\n");
        for (Element m : Data.kids(root, "message")) {
            b.append("    <Message number=\"").append(m.getAttribute("number")).append("\">").append(values(m, "")).append("</Message>\n");
        }
        b.append("  </Messages>\n  <Settings>\n    <Ratio>").append(Data.a(product, "ratio", Data.a(root, "ratio", "0.4")))
                .append("</Ratio>\n    <LoanTypesSettings>\n");
        for (Element t : Data.kids(root, "loanType")) {
            int[] a = nums(t.getAttribute("amount")), m = nums(t.getAttribute("term"));
            String k = t.getAttribute("key");
            b.append("      <").append(k).append("><MinAmount>").append(a[0]).append("</MinAmount><MaxAmount>").append(a[1])
                    .append("</MaxAmount><AmountStep>").append(a[2]).append("</AmountStep><AmountDefault>").append(a[3])
                    .append("</AmountDefault><MinTerm>").append(m[0]).append("</MinTerm><MaxTerm>").append(m[1])
                    .append("</MaxTerm><TermStep>").append(m[2]).append("</TermStep><TermDefault>").append(m[3])
                    .append("</TermDefault></").append(k).append(">\n");
        }
        return b.append("    </LoanTypesSettings>\n  </Settings>\n</ApplicationData>\n").toString();
    }

    /** min max step default */
    private static String range(int[] r) {
        return "<Data><DefaultValue>" + r[3] + "</DefaultValue><Min>" + r[0] + "</Min><Max>" + r[1] + "</Max><Step>" + r[2] + "</Step></Data>";
    }

    /** With a hint: texts select (DefaultSelect = the hint); else a numbered select with a default index. */
    private static String select(Element f, List<Element> options) {
        StringBuilder b = new StringBuilder("<Data><DefaultSelect>");
        b.append(f.hasAttribute("hintLt") ? values(f, "hint") : Data.a(f, "default", "0")).append("</DefaultSelect><Select>");
        for (int i = 0; i < options.size(); i++) {
            b.append("<Option number=\"").append(i).append("\">").append(values(options.get(i), "")).append("</Option>");
        }
        return b.append("</Select></Data>").toString();
    }

    // ---- submit

    private static Integer number(String s) {
        Matcher m = NUMBER.matcher(s);
        return m.matches() ? Integer.valueOf(m.group(1)) : null;
    }

    private static boolean isOption(List<Element> options, String text) {
        for (Element o : options) for (String lang : LANGS) if (o.getAttribute(lang).equals(text)) return true;
        return false;
    }

    private Element field(String name) {
        for (Element f : Data.kids(root, "field")) if (f.getAttribute("name").equals(name)) return f;
        return null;
    }

    private void submit(Req q) throws IOException {
        if (!(q.json instanceof Map)) {
            q.json(400, Map.of("status", false, "message", "The body must be a JSON object (model.LoanApplication)."));
            return;
        }
        String lang = q.p("language").equals("lt") ? "lt" : "en";
        List<String> wrong = new ArrayList<>();
        Element product = null;
        for (Element p : Data.kids(root, "product")) if (p.getAttribute("machine").equals(q.p("applicationMachineName"))) product = p;
        if (product == null) {
            wrong.add("applicationMachineName");
        } else {
            if (!product.getAttribute("token").equals(q.p("token"))) wrong.add("token");
            int[] amount = nums(product.getAttribute("amount"));
            Integer a = number(q.p("amount"));
            if (a == null || a < amount[0] || a > amount[1]) wrong.add("amount");
            if (product.hasAttribute("term")) {
                int[] term = nums(product.getAttribute("term"));
                Integer t = number(q.p("timeFrame"));
                if (t == null || t < term[0] || t > term[1]) wrong.add("timeFrame");
            }
            if (product.getAttribute("type").equals("20") && !isOption(Data.kids(root, "loanType"), q.p("loanType"))) wrong.add("loanType");
            Integer income = number(q.p("familyIncome")), debts = number(q.p("familyLiabilities"));
            double ratio = Double.parseDouble(Data.a(product, "ratio", Data.a(root, "ratio", "0.4")));
            if (income == null || income < Integer.parseInt(product.getAttribute("minIncome"))) wrong.add("familyIncome");
            if (debts == null || (income != null && income * ratio < debts)) wrong.add("familyLiabilities");
        }
        if (!isOption(Data.kids(field("Education"), "option"), q.p("education"))) wrong.add("education");
        if (!q.p("confirmation").equals("true")) wrong.add("confirmation");
        String method = q.p("communicationMethod");
        boolean email = q.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        boolean phone = q.p("phoneNumber").matches("\\+?[0-9 ]{6,}");
        if (method.equals("email") ? !email : method.equals("phone number") ? !phone : !(email || phone)) {
            wrong.add(method.equals("phone number") ? "phoneNumber" : "email");
        }
        Element answer = null;
        Map<String, Object> reply = new LinkedHashMap<>();
        if (wrong.isEmpty()) {
            synchronized (received) {
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("id", received.size() + 1);
                app.put("received", Data.stamp(LocalDateTime.now().withNano(0)));
                app.put("application", q.json);
                received.add(app);
                for (Element e : Data.kids(root, "answer")) if (e.getAttribute("key").equals("submitted")) answer = e;
                reply.put("status", true);
                reply.put("message", answer.getAttribute(lang).replace("{id}", String.valueOf(received.size())));
            }
        } else {
            for (Element e : Data.kids(root, "answer")) if (e.getAttribute("key").equals("rejected")) answer = e;
            reply.put("status", false);
            reply.put("message", answer.getAttribute(lang).replace("{fields}", String.join(", ", wrong)));
        }
        q.json(200, reply);
    }
}
