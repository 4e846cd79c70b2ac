package bank.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.w3c.dom.Element;

/**
 * The documents of www.bank.example, built from currencies.xml, network.xml, news.xml,
 * social.xml and banners.xml: the updates document, currency info and rates, the ATM/branch feed,
 * RSS news, promo banners, the social feed, and PNG pictures in solid colours.
 *
 * <p>Social feed (for the app's FacebookNewsParser; the stand-in defines it):
 * <pre>
 * GET /social/{lang}.xml
 * &lt;posts lang="lt"&gt;
 *   &lt;post id="9001" date="2024.05.01" time="10:20:30"
 *         link="https://www.bank.example/social/post/9001"
 *         photoPage="https://www.bank.example/social/photo/9001.xml"&gt;
 *     &lt;text&gt;Post text&lt;/text&gt;
 *   &lt;/post&gt;
 * &lt;/posts&gt;
 * GET /social/photo/{id}.xml  (the URL the app fetches per post, read by parseImageUrl)
 * &lt;photo id="9001" url="https://www.bank.example/img/social/9001.png"/&gt;  (url="" when the post has none)
 * </pre>
 * date/time are the post's local publication time as the news table keeps them (yyyy.MM.dd, HH:mm:ss).
 */
final class Documents {
    static final String WWW = "https://www.bank.example";
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final Map<String, int[]> BANNER_STYLES = Map.of(
            "mobapp-extra-small", new int[] {320, 100}, "mobapp-small", new int[] {480, 150},
            "mobapp-medium", new int[] {720, 225}, "mobapp-large", new int[] {1080, 338});

    private final LocalDateTime start = LocalDateTime.now().withNano(0);
    private final Element currencies, network, news, social, banners;
    private final TreeSet<String> langs = new TreeSet<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    Documents(Path dataDir) {
        currencies = Data.load(dataDir, "currencies.xml");
        network = Data.load(dataDir, "network.xml");
        news = Data.load(dataDir, "news.xml");
        social = Data.load(dataDir, "social.xml");
        banners = Data.load(dataDir, "banners.xml");
        for (Element root : new Element[] {news, social, banners}) {
            for (Element e : Data.kids(root, null)) langs.add(e.getAttribute("lang"));
        }
    }

    void register(BankStandIn.Router r) {
        r.add("GET", "/xml/updates.xml", q -> q.xml(200, updates()));
        r.add("GET", "/xml/maps_version.xml", q -> q.xml(200, updates()));
        r.add("GET", "/xml/currency_info.xml", q -> q.xml(200, currencyInfo()));
        r.add("GET", "/xml/currency_rates.xml", q -> q.xml(200, currencyRates()));
        r.add("GET", "/xml/maps_data.xml", q -> q.xml(200, mapsData()));
        for (String lang : langs) {
            r.add("GET", "/rss/" + lang + ".xml", q -> q.xml(200, rss(lang, false)));
            r.add("GET", "/rss/archive/" + lang + ".xml", q -> q.xml(200, rss(lang, true)));
            r.add("GET", "/xml/banners_" + lang + ".xml", q -> q.xml(200, promo(lang)));
            r.add("GET", "/social/" + lang + ".xml", q -> q.xml(200, socialFeed(lang)));
        }
        r.prefix("GET", "/social/photo/", this::photoPage);
        r.prefix("GET", "/social/post/", q -> page(q, social, "post", "/social/post/"));
        r.prefix("GET", "/news/", q -> page(q, news, "item", "/news/"));
        r.prefix("GET", "/img/", this::image);
    }

    private String stamp(Element e) {
        return Data.stamp(start.minusHours(Long.parseLong(Data.a(e, "ageHours", "0"))));
    }

    // ---- updates, currencies

    /** Every dated item is "now" (the start), so a client that checked before this start refetches. */
    String updates() {
        return "<updates>\n  <update name=\"currency_rates_info\">" + Data.stamp(start) + "</update>\n"
                + "  <update name=\"bank_network\">" + Data.stamp(start) + "</update>\n</updates>\n";
    }

    private Map<String, BigDecimal> officialRates() {
        Map<String, BigDecimal> m = new LinkedHashMap<>();
        for (Element c : Data.kids(currencies, "currency")) m.put(c.getAttribute("code"), new BigDecimal(c.getAttribute("official")));
        return m;
    }

    String currencyInfo() {
        StringBuilder b = new StringBuilder("<currency_info>\n  <updated>" + Data.stamp(start) + "</updated>\n");
        for (Element c : Data.kids(currencies, "currency")) {
            info(b, c.getAttribute("code"), c.getAttribute("lt"), c.getAttribute("en"), Data.a(c, "unit", "1"), Data.a(c, "active", "1"));
        }
        for (Element p : Data.kids(currencies, "pair")) {
            String code = p.getAttribute("from") + "/" + p.getAttribute("to");
            info(b, code, code, code, "1", Data.a(p, "active", "1"));
        }
        return b.append("</currency_info>\n").toString();
    }

    private static void info(StringBuilder b, String code, String lt, String en, String unit, String active) {
        b.append("  <currency><code>").append(Data.esc(code)).append("</code><title lang=\"lt\">").append(Data.esc(lt))
                .append("</title><title lang=\"en\">").append(Data.esc(en)).append("</title><unit>").append(unit)
                .append("</unit><is_active>").append(active).append("</is_active></currency>\n");
    }

    String currencyRates() {
        Map<String, BigDecimal> official = officialRates();
        String base = currencies.getAttribute("base");
        BigDecimal cash = new BigDecimal(Data.a(currencies, "cashSpread", "0"));
        BigDecimal transfer = new BigDecimal(Data.a(currencies, "transferSpread", "0"));
        StringBuilder b = new StringBuilder("<currency_rates>\n  <updated>" + Data.stamp(start) + "</updated>\n");
        for (Map.Entry<String, BigDecimal> e : official.entrySet()) {
            rates(b, e.getKey(), e.getKey().equals(base) ? null : e.getValue(), cash, transfer);
        }
        for (Element p : Data.kids(currencies, "pair")) {
            BigDecimal cross = official.get(p.getAttribute("from")).divide(official.get(p.getAttribute("to")), MathContext.DECIMAL64);
            rates(b, p.getAttribute("from") + "/" + p.getAttribute("to"), cross, cash, transfer);
        }
        return b.append("</currency_rates>\n").toString();
    }

    /** official == null: the base currency, whose rates are all exactly "1". */
    private static void rates(StringBuilder b, String code, BigDecimal official, BigDecimal cash, BigDecimal transfer) {
        b.append("  <currency><code>").append(Data.esc(code)).append("</code>");
        String[][] cols = {{"cash_sell", "-", "c"}, {"cash_buy", "+", "c"}, {"transfer_sell", "-", "t"}, {"transfer_buy", "+", "t"}};
        for (String[] col : cols) {
            String v = "1";
            if (official != null) {
                BigDecimal spread = (col[2].equals("c") ? cash : transfer).movePointLeft(2);
                v = num(official.multiply(col[1].equals("+") ? BigDecimal.ONE.add(spread) : BigDecimal.ONE.subtract(spread)));
            }
            b.append('<').append(col[0]).append('>').append(v).append("</").append(col[0]).append('>');
        }
        b.append("<official>").append(official == null ? "1" : num(official)).append("</official></currency>\n");
    }

    private static String num(BigDecimal v) {
        return v.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ---- maps feed

    String mapsData() {
        StringBuilder b = new StringBuilder("<NETWORK updated=\"" + Data.stamp(start) + "\">\n  <BANKKONTOR>\n");
        for (Element e : Data.kids(network, "branch")) {
            point(b, e, new String[][] {{"x1", "id"}, {"x2", "name"}, {"x3", "city"}, {"x4", "postCode"},
                    {"x5", "address"}, {"x6", "phone"}, {"x11", "type"}});
        }
        b.append("  </BANKKONTOR>\n  <MINIBANK>\n");
        for (Element e : Data.kids(network, "atm")) {
            point(b, e, new String[][] {{"x1", "id"}, {"x2", "name"}, {"x3", "city"}, {"x5", "address"}, {"x11", "type"}});
        }
        return b.append("  </MINIBANK>\n</NETWORK>\n").toString();
    }

    private static void point(StringBuilder b, Element e, String[][] attrs) {
        b.append("    <F>");
        for (String[] a : attrs) {
            b.append("<A idref-to-at=\"").append(a[0]).append("\" value=\"").append(Data.esc(e.getAttribute(a[1]))).append("\"/>");
        }
        String[] days = e.getAttribute("hours").trim().split("\\s+");
        for (int i = 0; i < 7; i++) {
            String d = i < days.length ? days[i] : "closed";
            String from = "-1", to = "-1";
            if (d.equals("24h")) {
                from = "0";
                to = "2400";
            } else if (!d.equals("closed")) {
                int dash = d.indexOf('-', 1);
                from = d.substring(0, dash);
                to = d.substring(dash + 1);
            }
            b.append("<DAY weekday=\"").append(i + 1).append("\" work_hours_from=\"").append(from)
                    .append("\" work_hours_to=\"").append(to).append("\"/>");
        }
        b.append("<P x=\"").append(e.getAttribute("lat")).append("\" y=\"").append(e.getAttribute("lng")).append("\"/></F>\n");
    }

    // ---- news, banners, social

    private String pubDate(Element e) {
        return RFC822.format(start.minusHours(Long.parseLong(Data.a(e, "ageHours", "0"))).atZone(ZoneId.systemDefault()));
    }

    String rss(String lang, boolean archive) {
        StringBuilder b = new StringBuilder("<rss version=\"2.0\"><channel><title>News (" + lang + ")</title><link>" + WWW
                + "/</link><description>Bank news</description><language>" + lang + "</language>\n");
        for (Element e : Data.kids(news, "item")) {
            if (!lang.equals(e.getAttribute("lang")) || (!archive && "yes".equals(e.getAttribute("archive")))) continue;
            String id = e.getAttribute("id");
            String body = Data.text(e, "body");
            if (e.hasAttribute("color")) body += "<p><img src=\"" + WWW + "/img/news/" + id + ".png\" /></p>";
            b.append("<item><title>").append(Data.esc(Data.text(e, "title"))).append("</title><link>").append(WWW).append("/news/")
                    .append(id).append("</link><description>").append(Data.cdata(body)).append("</description><pubDate>")
                    .append(pubDate(e)).append("</pubDate><guid isPermaLink=\"false\">").append(id).append("</guid></item>\n");
        }
        return b.append("</channel></rss>\n").toString();
    }

    String promo(String lang) {
        StringBuilder b = new StringBuilder("<promo>\n");
        for (Element e : Data.kids(banners, "banner")) {
            if (!lang.equals(e.getAttribute("lang"))) continue;
            String id = e.getAttribute("id");
            b.append("  <banner id=\"").append(Data.esc(id)).append("\" title=\"").append(Data.esc(Data.text(e, "title")))
                    .append("\" type=\"").append(Data.a(e, "type", "external")).append("\" date_created=\"").append(stamp(e))
                    .append("\" date_updated=\"").append(Data.stamp(start)).append("\" desc=\"").append(Data.esc(Data.text(e, "desc")))
                    .append("\" link=\"").append(Data.esc(e.getAttribute("link"))).append('"');
            if (e.hasAttribute("color")) b.append(" img=\"").append(WWW).append("/img/banners/%style%/").append(Data.esc(id)).append(".png\"");
            b.append(" hide_title=\"").append(Data.a(e, "hideTitle", "0")).append("\"/>\n");
        }
        return b.append("</promo>\n").toString();
    }

    String socialFeed(String lang) {
        StringBuilder b = new StringBuilder("<posts lang=\"" + lang + "\">\n");
        for (Element e : Data.kids(social, "post")) {
            if (!lang.equals(e.getAttribute("lang"))) continue;
            String id = Data.esc(e.getAttribute("id"));
            String[] when = stamp(e).split(" ");
            b.append("  <post id=\"").append(id).append("\" date=\"").append(when[0].replace('-', '.')).append("\" time=\"")
                    .append(when[1]).append("\" link=\"").append(WWW).append("/social/post/").append(id).append("\" photoPage=\"")
                    .append(WWW).append("/social/photo/").append(id).append(".xml\">\n    <text>")
                    .append(Data.esc(Data.text(e, "text"))).append("</text>\n  </post>\n");
        }
        return b.append("</posts>\n").toString();
    }

    private static Element find(Element root, String tag, String id) {
        for (Element e : Data.kids(root, tag)) if (e.getAttribute("id").equals(id)) return e;
        return null;
    }

    private void photoPage(Req q) throws IOException {
        String id = q.path.substring("/social/photo/".length()).replaceFirst("\\.xml$", "");
        Element e = find(social, "post", id);
        if (e == null) {
            q.text(404, "no post " + id);
            return;
        }
        String url = e.hasAttribute("color") ? WWW + "/img/social/" + id + ".png" : "";
        q.xml(200, "<photo id=\"" + Data.esc(id) + "\" url=\"" + url + "\"/>\n");
    }

    /** The page a news item's or post's link opens. */
    private void page(Req q, Element root, String tag, String prefix) throws IOException {
        Element e = find(root, tag, q.path.substring(prefix.length()));
        if (e == null) {
            q.text(404, "not found: " + q.path);
            return;
        }
        String title = tag.equals("item") ? Data.text(e, "title") : "Post " + e.getAttribute("id");
        String body = tag.equals("item") ? Data.text(e, "body") : "<p>" + Data.esc(Data.text(e, "text")) + "</p>";
        q.html(200, title, "<p><small>" + stamp(e) + "</small></p>\n" + body);
    }

    // ---- pictures: /img/news/{id}.png, /img/social/{id}.png, /img/banners/{style}/{id}.png

    private void image(Req q) throws IOException {
        String[] parts = q.path.substring("/img/".length()).split("/");
        String id = parts[parts.length - 1].replaceFirst("\\.png$", "");
        Element e = null;
        int[] size = {600, 315};
        if (parts.length == 2 && parts[0].equals("news")) e = find(news, "item", id);
        else if (parts.length == 2 && parts[0].equals("social")) e = find(social, "post", id);
        else if (parts.length == 3 && parts[0].equals("banners") && BANNER_STYLES.containsKey(parts[1])) {
            e = find(banners, "banner", id);
            size = BANNER_STYLES.get(parts[1]);
        }
        if (e == null || !e.hasAttribute("color")) {
            q.text(404, "no picture at " + q.path);
            return;
        }
        Color color = Color.decode(e.getAttribute("color"));
        int[] wh = size;
        q.send(200, "image/png", images.computeIfAbsent(q.path, k -> png(wh[0], wh[1], color)));
    }

    static byte[] png(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }
}
