// Stand-in for the publisher's content server and its P4P platform, which this machine cannot
// reach. Every answer is computed from a content folder (see stubs/content/README.md): the main
// JSON (companies_v2.json), the zipped pdf-places JSON of each country, covers and page
// thumbnails, issue / preview / page zips built on the fly, the feature services the app calls
// (global search, articles, topic monitor, news ticker RSS, audio lists), the info pages, and the
// platform calls (payments, trial, coupons, AppId, push registration, P4P-Life with its in-app
// messages). Purchases are recorded and answered unverified; the server grants nothing by itself:
// trials, coupons and restorable payments exist only when a test's own Java call on this object
// adds them. A redeemed coupon is listed as the device's payment, as the platform lists it.
package de.brimenex.stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ContentServer extends LoopbackServer {

    /** Path of the main JSON below the base URL (Consts.MAIN_JSON_PATH). */
    public static final String MAIN_JSON_PATH = "/pdf/companies_v2.json";

    private final File contentDir;

    // ------------------------------------------------------------ platform state (recorded only)
    private final List<Map<String, Object>> purchases = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, List<Map<String, Object>>> grantedPayments = new ConcurrentHashMap<>();
    private final Set<String> allowedTrials = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Map<String, Object>> coupons = new ConcurrentHashMap<>();
    private final Set<String> redeemedCoupons = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> appIdByUdid = new ConcurrentHashMap<>();
    private final Set<String> appIdResetPending = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger appIdCounter = new AtomicInteger();
    private final Map<String, String> pushTokenByUdid = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushStateByUdid = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> channelsByUdid = new ConcurrentHashMap<>();
    private final Map<String, Integer> inAppSwitchByUdid = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> confirmedMessagesByUdid = new ConcurrentHashMap<>();
    private final Map<Integer, Theme> themes = new ConcurrentHashMap<>();
    private final AtomicInteger themeIds = new AtomicInteger();
    private final AtomicInteger trackingEvents = new AtomicInteger();

    // ------------------------------------------------------------ caches of computed content
    private volatile Catalog catalog;
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private ContentServer(File contentDir, int port) throws IOException {
        super(port, "content-server");
        this.contentDir = contentDir.getCanonicalFile();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static ContentServer start(File contentDir, int port) throws IOException {
        if (!new File(contentDir, "groups.json").isFile())
            throw new IOException("not a content folder (groups.json missing): " + contentDir);
        ContentServer s = new ContentServer(contentDir, port);
        s.listen();
        return s;
    }

    public File contentDir() {
        return contentDir;
    }

    public String mainJsonUrl() {
        return baseUrl() + MAIN_JSON_PATH;
    }

    // ------------------------------------------------------------ test controls

    /** The purchases the app reported (paymentsBuyV2), each with its parameters and the device. */
    public List<Map<String, Object>> recordedPurchases() {
        synchronized (purchases) {
            return new ArrayList<>(purchases);
        }
    }

    /** Everything else the app reported: external subscription status, crash and tracking posts. */
    public List<Map<String, Object>> recordedReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** Lets the trial (paymentsProbeAbo) answer available for a group; productId null = any. */
    public void allowTrial(int groupId, String productId) {
        allowedTrials.add(groupId + ":" + (productId == null ? "*" : productId));
    }

    /** Adds a coupon code that answers valid once: days of access to a group (or one issue). */
    public void addCoupon(String code, int groupId, int days, int documentId) {
        coupons.put(code, Json.obj("pdfPlace", groupId, "days", days, "pdfDocument", documentId));
    }

    /**
     * Adds a payment the platform lists for the device (and every device of its AppId) on restore
     * and on AppId registration. date is yyyy-MM-dd.
     */
    public void grantPayment(String udid, String productId, int subscriptionPeriod, int groupId, int issueId,
                             String date, int days) {
        Map<String, Object> p = Json.obj(
                "product", Json.obj("productId", productId, "subscriptionPeriod", subscriptionPeriod),
                "groupID", groupId,
                "purchases", Collections.singletonList(Json.obj("date", date, "days", days,
                        "transactionId", "granted-" + productId + "-" + date)));
        if (issueId >= 0)
            p.put("issueID", issueId);
        grantedPayments.computeIfAbsent(udid, k -> Collections.synchronizedList(new ArrayList<>())).add(p);
    }

    /** The push channels a device subscribed to. */
    public Set<String> subscribedChannels(String udid) {
        Set<String> s = channelsByUdid.get(udid);
        return s == null ? Collections.<String>emptySet() : new TreeSet<>(s);
    }

    /** The AppId the platform gave a device, or null. */
    public String appIdOf(String udid) {
        return appIdByUdid.get(udid);
    }

    /** Document id of an issue: stable, from the group id, the date and the kind. */
    public static int documentId(int groupId, LocalDate date, boolean html) {
        long day = date.toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay();
        if (groupId < 1 || groupId > 21000 || day < 0 || day >= 50000)
            throw new IllegalArgumentException("group id 1..21000 and dates 2000..2136 only");
        return groupId * 100000 + (int) day * 2 + (html ? 1 : 0);
    }

    // ------------------------------------------------------------ routing

    private static final Pattern P_PLACES = Pattern.compile("/pdf/company/(\\d+)/([a-z]{2})/pubPdfPlaces\\.json(\\.zip)?");
    private static final Pattern P_COUNTRY_FEED = Pattern.compile("/pdf/company/(\\d+)/([a-z]{2})/(advertisements|categories|pdfCategories|avCategories)\\.json");
    private static final Pattern P_COVER = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-0-cover(-big)?\\.jpg");
    private static final Pattern P_THUMB = Pattern.compile("/pdf/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-(\\d+)-thumb-gs\\.jpg");
    private static final Pattern P_ZIP = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/(\\d+)(\\.zip\\.preview\\.zip|\\.zip|\\.(\\d+)\\.zip)");
    private static final Pattern P_AUDIO_LIST = Pattern.compile("/audio/download/list_v2/([^/]+)/(\\d+)");
    private static final Pattern P_AUDIO_FILE = Pattern.compile("/audio/file/(\\d+)/(\\d+)\\.wav");
    private static final Pattern P_NEWS = Pattern.compile("/news/([A-Za-z0-9_.-]+)\\.html");
    private static final Pattern P_INFO = Pattern.compile("/info/([A-Za-z0-9_.-]+\\.html)");
    private static final Pattern P_TRACKING_CFG = Pattern.compile("/p4plife/tracking/(.+)\\.config\\.json");
    private static final Pattern P_PAYMENTS_LIST = Pattern.compile("/p4p/payments/list/([^/]*)");
    private static final Pattern P_COUPON = Pattern.compile("/p4p/coupon/([^/]*)/([^/]*)");

    @Override
    protected void handle(Request r) throws Exception {
        String p = r.path;
        Catalog c = catalog();
        Matcher m;
        if (p.equals(MAIN_JSON_PATH)) {
            r.send(200, "application/json; charset=utf-8", Json.write(Collections.singletonList(mainJson(c, base(r))))
                    .getBytes(StandardCharsets.UTF_8), c.modified);
        } else if ((m = P_PLACES.matcher(p)).matches()) {
            byte[] json = Json.write(pdfPlaces(c)).getBytes(StandardCharsets.UTF_8);
            if (m.group(3) == null) {
                r.send(200, "application/json; charset=utf-8", json, c.modified);
            } else {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                entries.put("pubPdfPlaces.json", json);
                r.send(200, "application/zip", zip(entries), c.modified);
            }
        } else if ((m = P_COUNTRY_FEED.matcher(p)).matches()) {
            r.send(200, "application/json; charset=utf-8", optionalFile(m.group(3) + ".json", "[]"), c.modified);
        } else if (p.equals("/pdf/products.json") || p.equals("/pdf/bundles.json")) {
            r.send(200, "application/json; charset=utf-8", optionalFile(p.substring(5), "[]"), c.modified);
        } else if (p.equals("/pdf/rmicons.zip") || p.equals("/pdf/avtemplate.zip")) {
            File d = new File(contentDir, p.substring(5, p.length() - 4));
            if (d.isDirectory())
                r.send(200, "application/zip", zipFolder(d, null), lastModified(d));
        } else if (p.equals("/pdf/prices.csv")) {
            File f = new File(contentDir, "prices.csv");
            if (f.isFile())
                r.send(200, "text/csv; charset=utf-8", Files.readAllBytes(f.toPath()), f.lastModified());
        } else if ((m = P_COVER.matcher(p)).matches()) {
            Issue is = c.issue(Integer.parseInt(m.group(3)));
            if (is != null)
                cover(r, is, m.group(5) != null);
        } else if ((m = P_THUMB.matcher(p)).matches()) {
            Issue is = c.issue(Integer.parseInt(m.group(3)));
            if (is != null)
                r.send(200, "image/png", sketch(is, Integer.parseInt(m.group(5)), 150, 212, true), is.modified);
        } else if ((m = P_ZIP.matcher(p)).matches()) {
            Issue is = c.issue(Integer.parseInt(m.group(3)));
            if (is != null && Integer.parseInt(m.group(4)) == is.id) {
                byte[] z;
                if (m.group(5).equals(".zip"))
                    z = fullZip(is);
                else if (m.group(5).equals(".zip.preview.zip"))
                    z = previewZip(is);
                else
                    z = pageZip(is, Integer.parseInt(m.group(6)));
                if (z != null)
                    r.send(200, "application/zip", z, is.modified);
            }
        } else if ((m = P_INFO.matcher(p)).matches()) {
            File f = new File(new File(contentDir, "info"), m.group(1));
            if (f.isFile())
                r.send(200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()), f.lastModified());
        } else if (p.equals("/weekli/widget")) {
            weekliWidget(r, c, base(r));
        } else if (p.equals("/news/ticker.rss")) {
            r.send(200, "application/rss+xml; charset=utf-8", tickerRss(base(r)).getBytes(StandardCharsets.UTF_8));
        } else if ((m = P_NEWS.matcher(p)).matches()) {
            newsPage(r, m.group(1));
        } else if (p.equals("/feature/search")) {
            search(r, c);
        } else if (p.equals("/feature/articles")) {
            articles(r, c);
        } else if (p.equals("/feature/topicmonitor")) {
            topicMonitor(r, c);
        } else if ((m = P_AUDIO_LIST.matcher(p)).matches()) {
            Issue is = c.issue(Integer.parseInt(m.group(2)));
            if (is != null)
                r.json(audioItems(is, base(r), c));
            else
                r.json(Collections.emptyList());
        } else if ((m = P_AUDIO_FILE.matcher(p)).matches()) {
            audioFile(r, c, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } else if (p.startsWith("/p4p/")) {
            platform(r, c, p);
        } else if (p.equals("/push") || p.equals("/push/directpush/puchannel")) {
            push(r, c, p);
        } else if ((m = P_TRACKING_CFG.matcher(p)).matches()) {
            r.json(Json.obj("url", base(r) + "/p4plife/tracking/events", "maxEventsPerRequest", 20,
                    "minRequestIntervalSeconds", 30));
        } else if (p.equals("/p4plife/tracking/events")) {
            trackingEvents.incrementAndGet();
            record(reports, "tracking", r);
            r.json(Json.obj("status", "ok"));
        } else if (p.startsWith("/p4plife/api/")) {
            p4pLife(r, c, p.substring("/p4plife/api".length()));
        }
    }

    private static String base(Request r) {
        String host = r.header("Host");
        return host != null && !host.isEmpty() ? "http://" + host : "http://127.0.0.1";
    }

    private byte[] optionalFile(String name, String fallback) throws IOException {
        File f = new File(contentDir, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : fallback.getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------ the content folder

    static final class Group {
        int id;
        String name, fullName, shortName, folder;
        boolean eol;
        Map<String, Object> properties = new LinkedHashMap<>();
        List<Object> products = new ArrayList<>();
        Map<String, Object> issueProduct;
        final List<Issue> issues = new ArrayList<>();
    }

    static final class Issue {
        Group group;
        LocalDate date;
        boolean html;
        File source;
        int id;
        long modified;
        File cover, articles, audio, files;

        String dateKey() {
            return date.toString();
        }
    }

    static final class Catalog {
        String stamp;
        long modified;
        Map<String, Object> company = new LinkedHashMap<>();
        int companyId;
        String appId;
        List<String> countries = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();
        final Map<Integer, Issue> issues = new HashMap<>();

        Issue issue(int id) {
            return issues.get(id);
        }
    }

    private static final Pattern ISSUE_NAME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})(\\.pdf)?");

    /** The catalogue, read again whenever a file of the folder changes. */
    private Catalog catalog() throws IOException {
        String stamp = stamp(contentDir);
        Catalog c = catalog;
        if (c != null && c.stamp.equals(stamp))
            return c;
        synchronized (this) {
            if (catalog != null && catalog.stamp.equals(stamp))
                return catalog;
            c = readCatalog(stamp);
            catalog = c;
            cache.clear();
            return c;
        }
    }

    private static String stamp(File dir) {
        long[] acc = new long[3];
        walk(dir, acc);
        return acc[0] + ":" + acc[1] + ":" + acc[2];
    }

    private static void walk(File f, long[] acc) {
        File[] list = f.listFiles();
        if (list == null)
            return;
        for (File x : list) {
            acc[0]++;
            acc[1] = Math.max(acc[1], x.lastModified());
            if (x.isDirectory())
                walk(x, acc);
            else
                acc[2] += x.length();
        }
    }

    private static long lastModified(File f) {
        long[] acc = new long[3];
        walk(f, acc);
        return Math.max(f.lastModified(), acc[1]);
    }

    private Catalog readCatalog(String stamp) throws IOException {
        Catalog c = new Catalog();
        c.stamp = stamp;
        c.modified = Long.parseLong(stamp.split(":")[1]) / 1000 * 1000;
        File companyFile = new File(contentDir, "company.json");
        if (companyFile.isFile())
            c.company = Json.parseObject(read(companyFile));
        c.companyId = Json.num(c.company, "companyId", 1);
        c.appId = Json.str(c.company, "appId", "de.brimenex.android");
        List<Object> cc = Json.list(c.company.get("countries"));
        if (cc != null)
            for (Object o : cc)
                c.countries.add(String.valueOf(o).toLowerCase(Locale.ROOT));
        if (c.countries.isEmpty())
            c.countries.add("de");

        for (Object o : Json.parseArray(read(new File(contentDir, "groups.json")))) {
            Map<String, Object> g = Json.map(o);
            if (g == null)
                continue;
            Group group = new Group();
            group.id = Json.num(g, "id", -1);
            group.name = Json.str(g, "name", null);
            if (group.id < 1 || group.name == null)
                throw new IOException("groups.json: every group needs an id (1..21000) and a name");
            group.fullName = Json.str(g, "fullName", group.name);
            group.shortName = Json.str(g, "shortName", group.name.toUpperCase(Locale.ROOT));
            group.folder = Json.str(g, "folder", group.shortName.toLowerCase(Locale.ROOT));
            if (!group.folder.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*"))
                throw new IOException("groups.json: folder must be a plain name inside the content folder: " + group.folder);
            group.eol = Json.bool(g, "eol", false);
            if (Json.map(g.get("properties")) != null)
                group.properties = Json.map(g.get("properties"));
            if (Json.list(g.get("products")) != null)
                group.products = Json.list(g.get("products"));
            group.issueProduct = Json.map(g.get("issueProduct"));
            readIssues(group, c);
            c.groups.add(group);
        }
        return c;
    }

    private void readIssues(Group group, Catalog c) throws IOException {
        File dir = new File(contentDir, group.folder);
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            Matcher m = ISSUE_NAME.matcher(f.getName());
            if (!m.matches())
                continue;
            boolean pdf = m.group(2) != null;
            if (pdf ? !f.isFile() : !new File(f, "content.xml").isFile())
                continue;
            Issue is = new Issue();
            is.group = group;
            is.date = LocalDate.parse(m.group(1));
            is.html = !pdf;
            is.source = f;
            is.id = documentId(group.id, is.date, is.html);
            is.modified = lastModified(f) / 1000 * 1000;
            String prefix = m.group(1);
            for (String ext : new String[]{".cover.jpg", ".cover.jpeg", ".cover.png"}) {
                File cf = new File(dir, prefix + ext);
                if (cf.isFile())
                    is.cover = cf;
            }
            File af = new File(dir, prefix + ".articles.json");
            if (af.isFile())
                is.articles = af;
            File au = new File(dir, prefix + ".audio.json");
            if (au.isFile())
                is.audio = au;
            File extra = new File(dir, prefix + ".files");
            if (pdf && extra.isDirectory())
                is.files = extra;
            if (c.issues.put(is.id, is) != null)
                throw new IOException("two issues with the same id " + is.id);
            group.issues.add(is);
        }
        group.issues.sort(Comparator.comparing((Issue i) -> i.date).reversed());
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------ main JSON

    private static String ts(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static final String[][] INFO_PARAMS = {
            {"impressum.html", "ImpressumUrl"}, {"privacy.html", "PrivacyUrl"}, {"tutorial.html", "TutorialUrl"},
            {"faq.html", "FaqUrl"}, {"reklamation.html", "ReklamationUrl"}, {"card-compass.html", "CardCompassUrl"},
            {"card-deals.html", "CardDealsUrl"}, {"nocard.html", "NoCardUrlAndroid"}};

    private Map<String, Object> mainJson(Catalog c, String base) throws IOException {
        String cid = Integer.toString(c.companyId);
        String mod = ts(c.modified);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("appId", c.appId);
        j.put("companyId", c.companyId);
        j.put("companyName", Json.str(c.company, "companyName", c.appId));
        j.put("minVersion", "1.0.0");
        j.put("updateText", "Bitte aktualisieren Sie die App.");
        j.put("renderTimeout", 30);
        j.put("topTitleLimit", 8);

        Map<String, Object> perCountry = new LinkedHashMap<>();
        for (String cc : c.countries) {
            String p = base + "/pdf/company/" + cid + "/" + cc + "/";
            perCountry.put(cc, Collections.singletonList(Json.obj(
                    "pubPdfPlacesJSONZIP", p + "pubPdfPlaces.json.zip",
                    "pubPdfPlacesJSON", p + "pubPdfPlaces.json",
                    "advertisementsJSON", p + "advertisements.json",
                    "categoriesJSON", p + "categories.json",
                    "pdfCategoriesJSON", p + "pdfCategories.json",
                    "avCategoriesJSON", p + "avCategories.json")));
        }
        String first = base + "/pdf/company/" + cid + "/" + c.countries.get(0) + "/";
        j.put("countryPdfPlaceJSON", perCountry);
        j.put("pubPdfPlacesJSON", first + "pubPdfPlaces.json");
        j.put("pubPdfPlacesJSONZIP", first + "pubPdfPlaces.json.zip");
        j.put("pdfPlacesJSONUpdate", mod);
        j.put("advertisementsJSON", first + "advertisements.json");
        j.put("advertisementsJSONUpdate", mod);
        j.put("categoriesJSON", first + "categories.json");
        j.put("categoriesJSONUpdate", mod);
        j.put("pdfCategoriesJSON", first + "pdfCategories.json");
        j.put("pdfCategoriesJSONUpdate", mod);
        j.put("avCategoriesJSONUpdate", mod);
        j.put("productsJSON", base + "/pdf/products.json");
        j.put("productsJSONUpdate", mod);
        j.put("bundlesJSONUrl", base + "/pdf/bundles.json");
        j.put("bundlesJSONModified", mod);

        j.put("paymentsBuyV2", base + "/p4p/payments/buy");
        j.put("paymentsList", base + "/p4p/payments/list/%@");
        j.put("paymentsProbeAbo", base + "/p4p/payments/probeabo");
        j.put("couponCheck", base + "/p4p/coupon/%@/%@");
        j.put("getAppIdUrl", base + "/p4p/appid/get");
        j.put("registerDeviceUrl", base + "/p4p/appid/register");
        j.put("unregisterDeviceUrl", base + "/p4p/appid/unregister");
        j.put("setResetFlagUrl", base + "/p4p/appid/resetflag");
        j.put("resetAppIdUrl", base + "/p4p/appid/reset");
        j.put("crashreportURL", base + "/p4p/crashreport");
        j.put("externalAbo", base + "/p4p/externalabo");
        j.put("pushServerUrl", base + "/push");
        j.put("p4plifeApiUrl", base + "/p4plife/api");
        j.put("inAppMsg", new File(contentDir, "inappmsg.json").isFile());
        j.put("akamaiUrl", "");

        File info = new File(contentDir, "info");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("Articles", base + "/feature/articles");
        params.put("GlobalSearch", base + "/feature/search");
        params.put("TopicMonitor", base + "/feature/topicmonitor");
        params.put("RSSFeedUrl", base + "/news/ticker.rss");
        params.put("p4pAudio", base + "/audio/");
        params.put("secureDownload", "0");
        for (String[] ip : INFO_PARAMS) {
            File f = new File(info, ip[0]);
            if (f.isFile())
                params.put(ip[1], base + "/info/" + ip[0]);
        }
        Map<String, Object> extraParams = Json.map(c.company.get("parameters"));
        if (extraParams != null)
            for (Map.Entry<String, Object> e : extraParams.entrySet())
                params.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : Json.write(e.getValue()));
        j.put("parameters", params);

        File impressum = new File(info, "impressum.html");
        if (impressum.isFile()) {
            j.put("impressumUrl", base + "/info/impressum.html");
            j.put("impressumModified", ts(impressum.lastModified()));
        }
        File privacy = new File(info, "privacy.html");
        if (privacy.isFile()) {
            j.put("privacyUrl", base + "/info/privacy.html");
            j.put("privacyModified", ts(privacy.lastModified()));
        }
        File[] infoFiles = info.listFiles((d, n) -> n.endsWith(".html"));
        if (infoFiles != null && infoFiles.length > 0) {
            Arrays.sort(infoFiles);
            Map<String, Object> files = new LinkedHashMap<>();
            for (File f : infoFiles)
                files.put(f.getName(), Json.obj("url", base + "/info/" + f.getName(), "modified", ts(f.lastModified())));
            j.put("filesHTML", files);
        }
        File rm = new File(contentDir, "rmicons");
        if (rm.isDirectory()) {
            j.put("richmediaIconsZipUrl", base + "/pdf/rmicons.zip");
            j.put("richmediaIconsZipModified", ts(lastModified(rm)));
        }
        File av = new File(contentDir, "avtemplate");
        if (av.isDirectory()) {
            j.put("avTemplateZipAndroidUrl", base + "/pdf/avtemplate.zip");
            j.put("avTemplateZipModified", ts(lastModified(av)));
        }
        File prices = new File(contentDir, "prices.csv");
        if (prices.isFile()) {
            j.put("androidPricesCsvUrl", base + "/pdf/prices.csv");
            j.put("androidPricesCsvModified", ts(prices.lastModified()));
        }
        // anything else company.json holds goes into the company entry as it is, "{server}" made
        // this server's address
        for (Map.Entry<String, Object> e : c.company.entrySet())
            if (!e.getKey().equals("countries") && !e.getKey().equals("parameters"))
                j.put(e.getKey(), Json.parse(Json.write(e.getValue()).replace("{server}", base)));
        return j;
    }

    // ------------------------------------------------------------ pdf places

    private static final DateTimeFormatter RELEASE = DateTimeFormatter.ofPattern("dd/MM/yy");

    private List<Object> pdfPlaces(Catalog c) throws IOException {
        List<Object> groups = new ArrayList<>();
        for (Group g : c.groups) {
            Map<String, Object> gj = new LinkedHashMap<>();
            gj.put("id", g.id);
            gj.put("name", g.name);
            gj.put("fullName", g.fullName);
            gj.put("shortName", g.shortName);
            gj.put("eol", g.eol);
            gj.put("properties", g.properties);
            gj.put("products", g.products);
            List<Object> docs = new ArrayList<>();
            for (Issue is : g.issues)
                docs.add(document(is));
            gj.put("documents", docs);
            groups.add(gj);
        }
        return groups;
    }

    private Map<String, Object> document(Issue is) throws IOException {
        Group g = is.group;
        String update = ts(is.modified);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", is.id);
        d.put("groupId", g.id);
        d.put("name", g.name);
        d.put("issue", g.shortName + "-" + is.dateKey() + (is.html ? "-html" : ""));
        d.put("filetype", is.html ? "html" : "pdf");
        d.put("compression", "zip");
        d.put("issue_zip", is.id + ".zip");
        d.put("pdf_size", fullZip(is).length);
        d.put("pages", pageCount(is));
        boolean ppd = !is.html && pdf(is).file != null && Json.bool(g.properties, "pageByPageDownload", false);
        d.put("pageByPage", ppd ? 1 : 0);
        d.put("release_date_full", is.date.format(RELEASE));
        d.put("pdf_update", update);
        d.put("media_json_update", update);
        d.put("media_update", update);
        d.put("media_size", 0);
        d.put("hasMedia", is.files != null && new File(is.files, "media.json").isFile());
        d.put("akamai", 0);
        d.put("hidden", 0);
        d.put("is_local_issue", 0);
        if (g.issueProduct != null) {
            Map<String, Object> prod = new LinkedHashMap<>(g.issueProduct);
            String id = Json.str(prod, "productId", "");
            prod.put("productId", id.replace("{date}", is.date.format(DateTimeFormatter.ofPattern("yyyy_MM_dd")))
                    .replace("{id}", Integer.toString(is.id)));
            d.put("products", Collections.singletonList(prod));
        }
        return d;
    }

    // ------------------------------------------------------------ PDFs and HTML issues

    static final class PdfInfo {
        byte[] bytes;
        PdfFile file; // null when the stand-in cannot read the file's structure
        int pages;
    }

    private static final Pattern PAGE_OBJ = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private PdfInfo pdf(Issue is) throws IOException {
        String key = "pdf:" + is.id + ":" + is.modified;
        PdfInfo info = (PdfInfo) cache.get(key);
        if (info != null)
            return info;
        info = new PdfInfo();
        info.bytes = Files.readAllBytes(is.source.toPath());
        try {
            info.file = PdfFile.parse(info.bytes);
            info.pages = info.file.pageCount();
        } catch (Exception e) {
            Matcher m = PAGE_OBJ.matcher(new String(info.bytes, StandardCharsets.ISO_8859_1));
            while (m.find())
                info.pages++;
        }
        cache.put(key, info);
        return info;
    }

    private Document contentXml(Issue is) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new File(is.source, "content.xml"));
        } catch (Exception e) {
            throw new IOException("bad content.xml in " + is.source, e);
        }
    }

    private int pageCount(Issue is) throws IOException {
        if (!is.html)
            return pdf(is).pages;
        return contentXml(is).getDocumentElement().getElementsByTagName("page").getLength();
    }

    private int previewPages(Issue is) throws IOException {
        int n = Json.num(is.group.properties, "pagesreview", 0);
        int pages = pageCount(is);
        return n < 0 ? pages : Math.min(n, pages);
    }

    private byte[] fullZip(Issue is) throws IOException {
        String key = "zip:" + is.id + ":" + is.modified;
        byte[] z = (byte[]) cache.get(key);
        if (z != null)
            return z;
        if (is.html) {
            z = zipFolder(is.source, null);
        } else {
            PdfInfo info = pdf(is);
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put(is.id + ".pdf", info.bytes);
            wordIndex(info, entries, null);
            if (is.files != null)
                addFiles(is.files, "", entries);
            z = zip(entries);
        }
        cache.put(key, z);
        return z;
    }

    /** The first pages of the group's "pagesreview" (all for a negative value); null for none. */
    private byte[] previewZip(Issue is) throws IOException {
        if (Json.num(is.group.properties, "pagesreview", 0) == 0)
            return null;
        int n = previewPages(is);
        if (is.html)
            return htmlPreviewZip(is, n);
        PdfInfo info = pdf(is);
        if (info.file == null)
            return null;
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < n; i++)
            pages.add(i);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(is.id + ".pdf", info.file.subset(pages));
        wordIndex(info, entries, pages);
        return zip(entries);
    }

    /** Page n (1-based) of a PDF issue; the first page's zip also carries PagesMap.json. */
    private byte[] pageZip(Issue is, int n) throws IOException {
        if (is.html)
            return null;
        PdfInfo info = pdf(is);
        if (info.file == null || n < 1 || n > info.pages)
            return null;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (n == 1) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < info.pages; i++) {
                map.put(Integer.toString(i + 1), Json.obj("PageNumber", i + 1, "RealPageNumber", i + 1,
                        "DoublePage", false, "Box", "{0,0," + Math.round(info.file.pageWidth(i)) + ","
                                + Math.round(info.file.pageHeight(i)) + "}"));
            }
            entries.put("PagesMap.json", Json.write(map).getBytes(StandardCharsets.UTF_8));
            wordIndex(info, entries, null);
        }
        entries.put(is.id + "." + n + ".pdf", info.file.subset(Collections.singletonList(n - 1)));
        entries.put("Page_" + n + ".png", sketch(is, n - 1, 150, 212, false));
        return zip(entries);
    }

    /** wordindex/&lt;page&gt;.json for the given pages (all when null), as the PDF reader's search reads it. */
    private void wordIndex(PdfInfo info, Map<String, byte[]> entries, List<Integer> pages) {
        if (info.file == null)
            return;
        for (int i = 0; i < info.pages; i++) {
            if (pages != null && !pages.contains(i))
                continue;
            List<Object> words = new ArrayList<>();
            for (PdfFile.Word w : info.file.words(i))
                words.add(Json.obj("t", w.text, "x1", fmt(w.x1), "y1", fmt(w.y1), "x2", fmt(w.x2), "y2", fmt(w.y2)));
            if (words.isEmpty())
                continue;
            entries.put("wordindex/" + (i + 1) + ".json", Json.write(Json.obj("pageWidth", info.file.pageWidth(i),
                    "pageHeight", info.file.pageHeight(i), "words", words)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static final Pattern PAGE_ELEMENT = Pattern.compile("<page\\b[^>]*?(/>|>.*?</page\\s*>)", Pattern.DOTALL);

    /** content.xml cut to its first n pages, without the files only the later pages use. */
    private byte[] htmlPreviewZip(Issue is, int n) throws IOException {
        Document doc = contentXml(is);
        NodeList pages = doc.getDocumentElement().getElementsByTagName("page");
        Set<String> dropped = new HashSet<>();
        Set<String> kept = new HashSet<>();
        for (int i = 0; i < pages.getLength(); i++) {
            Element page = (Element) pages.item(i);
            Set<String> target = i < n ? kept : dropped;
            target.add(page.getAttribute("path"));
            NodeList arts = page.getElementsByTagName("article");
            for (int j = 0; j < arts.getLength(); j++)
                target.add(((Element) arts.item(j)).getAttribute("path"));
        }
        dropped.removeAll(kept);
        String xml = read(new File(is.source, "content.xml"));
        StringBuffer cut = new StringBuffer();
        Matcher m = PAGE_ELEMENT.matcher(xml);
        for (int i = 0; m.find(); i++)
            m.appendReplacement(cut, i < n ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(cut);
        Map<String, byte[]> extra = new LinkedHashMap<>();
        extra.put("content.xml", cut.toString().getBytes(StandardCharsets.UTF_8));
        return zipFolder(is.source, dropped, extra);
    }

    private byte[] zipFolder(File dir, Set<String> skip) throws IOException {
        return zipFolder(dir, skip, Collections.<String, byte[]>emptyMap());
    }

    private byte[] zipFolder(File dir, Set<String> skip, Map<String, byte[]> replace) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        addFiles(dir, "", entries);
        if (skip != null)
            entries.keySet().removeAll(skip);
        entries.putAll(replace);
        return zip(entries);
    }

    private static void addFiles(File dir, String prefix, Map<String, byte[]> entries) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory())
                addFiles(f, prefix + f.getName() + "/", entries);
            else
                entries.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(0L + 315532800000L); // fixed time, so equal content gives equal zips
                zos.putNextEntry(ze);
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    // ------------------------------------------------------------ covers and thumbnails

    private void cover(Request r, Issue is, boolean big) throws IOException {
        if (is.cover != null) {
            String type = is.cover.getName().endsWith(".png") ? "image/png" : "image/jpeg";
            r.send(200, type, Files.readAllBytes(is.cover.toPath()), is.cover.lastModified());
        } else {
            r.send(200, "image/png", big ? sketch(is, 0, 600, 848, false) : sketch(is, 0, 240, 339, false), is.modified);
        }
    }

    private byte[] sketch(Issue is, int pageIdx, int w, int h, boolean grey) throws IOException {
        String key = "sketch:" + is.id + ":" + is.modified + ":" + pageIdx + ":" + w + ":" + grey;
        byte[] png = (byte[]) cache.get(key);
        if (png != null)
            return png;
        List<Images.Box> boxes = new ArrayList<>();
        if (!is.html) {
            PdfInfo info = pdf(is);
            if (info.file != null && info.pages > 0) {
                int idx = Math.max(0, Math.min(info.pages - 1, pageIdx));
                double[] mb = info.file.mediaBox(idx);
                double pw = Math.max(1, mb[2] - mb[0]), ph = Math.max(1, mb[3] - mb[1]);
                double max = 0;
                List<PdfFile.Word> words = info.file.words(idx);
                for (PdfFile.Word wd : words)
                    max = Math.max(max, wd.size);
                for (PdfFile.Word wd : words) {
                    boxes.add(new Images.Box((wd.x1 - mb[0]) / pw, 1 - (wd.y2 - mb[1]) / ph,
                            (wd.x2 - mb[0]) / pw, 1 - (wd.y1 - mb[1]) / ph, wd.size >= max * 0.9, wd.text));
                }
            }
        }
        String title = is.group.name;
        String sub = is.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + (pageIdx > 0 ? " - " + (pageIdx + 1) : "");
        png = Images.page(w, h, Images.accentFor(is.group.id), title, sub, boxes, grey);
        cache.put(key, png);
        return png;
    }

    // ------------------------------------------------------------ articles

    static final class Article {
        String id;
        Issue issue;
        int page;
        String title = "", subtitle = "", body = "", resort = "";

        Map<String, Object> content() {
            return Json.obj("title", title, "subtitle", subtitle, "body", body, "resort", resort);
        }

        /** The article JSON item the app keeps (media_type article_json) with its content. */
        Map<String, Object> itemJson() {
            return Json.obj("media_type", "article_json", "articleId", id, "documentId", issue.id, "page", page,
                    "hauptzeile", title, "unterzeile", subtitle, "text", body, "rubrik", resort, "resort", resort,
                    "category", resort, "content", content());
        }

        boolean matches(String phrase) {
            String p = phrase.toLowerCase(Locale.GERMAN).trim();
            return !p.isEmpty() && (title + "\n" + subtitle + "\n" + body).toLowerCase(Locale.GERMAN).contains(p);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Article> articlesOf(Issue is) throws IOException {
        String key = "articles:" + is.id + ":" + is.modified + ":" + (is.articles == null ? 0 : is.articles.lastModified());
        List<Article> list = (List<Article>) cache.get(key);
        if (list != null)
            return list;
        list = new ArrayList<>();
        if (is.articles != null) {
            int n = 0;
            for (Object o : Json.parseArray(read(is.articles))) {
                Map<String, Object> m = Json.map(o);
                if (m == null)
                    continue;
                Article a = new Article();
                a.issue = is;
                a.id = is.id + "_" + Json.str(m, "id", Integer.toString(++n));
                a.page = Json.num(m, "page", 1);
                a.title = Json.str(m, "title", "");
                a.subtitle = Json.str(m, "subtitle", "");
                a.body = Json.str(m, "body", "");
                a.resort = Json.str(m, "resort", "");
                list.add(a);
            }
        } else if (is.html) {
            NodeList pages = contentXml(is).getDocumentElement().getElementsByTagName("page");
            for (int i = 0; i < pages.getLength(); i++) {
                NodeList arts = ((Element) pages.item(i)).getElementsByTagName("article");
                for (int j = 0; j < arts.getLength(); j++) {
                    Element e = (Element) arts.item(j);
                    Article a = new Article();
                    a.issue = is;
                    a.page = i + 1;
                    String id = e.getAttribute("id");
                    a.id = is.id + "_" + (id.isEmpty() ? (i + 1) + "-" + (j + 1) : id);
                    a.title = e.getAttribute("headline");
                    a.subtitle = e.getAttribute("kicker");
                    File f = new File(is.source, e.getAttribute("path"));
                    String text = f.isFile() ? plainText(read(f)) : "";
                    if (a.title.isEmpty()) {
                        int nl = text.indexOf('\n');
                        a.title = nl < 0 ? text : text.substring(0, nl);
                    }
                    a.body = text.startsWith(a.title) ? text.substring(a.title.length()).trim() : text;
                    list.add(a);
                }
            }
        } else {
            PdfInfo info = pdf(is);
            for (int i = 0; info.file != null && i < info.pages; i++) {
                List<String[]> lines = lines(info.file.words(i));
                if (lines.isEmpty())
                    continue;
                // the topmost line is the masthead; the largest line below it is the headline,
                // the line before it the kicker and everything after it the text
                int title = lines.size() > 1 ? 1 : 0;
                for (int j = title; j < lines.size(); j++)
                    if (Double.parseDouble(lines.get(j)[1]) > Double.parseDouble(lines.get(title)[1]))
                        title = j;
                Article a = new Article();
                a.issue = is;
                a.page = i + 1;
                a.id = is.id + "_p" + (i + 1);
                a.title = lines.get(title)[0];
                a.subtitle = title > 1 ? lines.get(title - 1)[0] : "";
                StringBuilder body = new StringBuilder();
                for (int j = title + 1; j < lines.size(); j++)
                    body.append(body.length() > 0 ? " " : "").append(lines.get(j)[0]);
                a.body = body.toString();
                list.add(a);
            }
        }
        cache.put(key, list);
        return list;
    }

    /** Words joined into lines (same baseline and size), in reading order: {text, size}. */
    private static List<String[]> lines(List<PdfFile.Word> words) {
        List<String[]> out = new ArrayList<>();
        PdfFile.Word prev = null;
        StringBuilder cur = new StringBuilder();
        for (PdfFile.Word w : words) {
            if (prev != null && (Math.abs(prev.y1 - w.y1) > 0.5 || Math.abs(prev.size - w.size) > 0.1)) {
                out.add(new String[]{cur.toString(), Double.toString(prev.size)});
                cur.setLength(0);
            }
            cur.append(cur.length() > 0 ? " " : "").append(w.text);
            prev = w;
        }
        if (prev != null)
            out.add(new String[]{cur.toString(), Double.toString(prev.size)});
        return out;
    }

    private static String plainText(String html) {
        String t = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?i)<\\s*(br|/p|/h[1-6]|/div|/li)\\s*/?>", "\n")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
        StringBuilder out = new StringBuilder();
        for (String line : t.split("\n")) {
            String l = line.replaceAll("[ \\t\\r]+", " ").trim();
            if (!l.isEmpty())
                out.append(out.length() > 0 ? "\n" : "").append(l);
        }
        return out.toString();
    }

    private List<Article> allArticles(Catalog c, Set<Integer> groupFilter) throws IOException {
        List<Issue> issues = new ArrayList<>(c.issues.values());
        issues.sort(Comparator.comparing((Issue i) -> i.date).reversed().thenComparing(i -> i.id));
        List<Article> all = new ArrayList<>();
        for (Issue is : issues)
            if (groupFilter == null || groupFilter.contains(is.group.id))
                all.addAll(articlesOf(is));
        return all;
    }

    /** GlobalSearch: POST application_id, phrase, limit[, pdf_place_id][, category]. */
    private void search(Request r, Catalog c) throws IOException {
        String phrase = r.param("phrase");
        if (phrase == null) {
            r.json(400, Json.obj("status", "error", "error", "phrase missing"));
            return;
        }
        int limit = 500;
        try {
            limit = Integer.parseInt(r.param("limit"));
        } catch (Exception ignore) {
        }
        Set<Integer> groups = null;
        String place = r.param("pdf_place_id");
        if (place != null && !place.isEmpty()) {
            groups = new HashSet<>();
            for (String s : place.split("[,;\\s]+"))
                if (s.matches("\\d+"))
                    groups.add(Integer.parseInt(s));
        }
        String category = r.param("category");
        List<Object> hits = new ArrayList<>();
        for (Article a : allArticles(c, groups)) {
            if (hits.size() >= limit)
                break;
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase(a.resort))
                continue;
            if (a.matches(phrase))
                hits.add(Json.obj("document_id", a.issue.id, "article_id", a.id, "page", a.page));
        }
        r.json(hits);
    }

    /** Articles: POST articles={"articles":[{"document":id,"article":id}]} answers their content. */
    private void articles(Request r, Catalog c) throws IOException {
        String param = r.param("articles");
        List<Object> out = new ArrayList<>();
        Map<String, Object> req = param == null ? null : Json.parseObject(param);
        List<Object> wanted = req == null ? null : Json.list(req.get("articles"));
        if (wanted != null) {
            for (Object o : wanted) {
                Map<String, Object> w = Json.map(o);
                Issue is = c.issue(Json.num(w, "document", -1));
                String aid = Json.str(w, "article", "");
                if (is == null)
                    continue;
                for (Article a : articlesOf(is))
                    if (a.id.equals(aid))
                        out.add(a.itemJson());
            }
        }
        r.json(out);
    }

    // ------------------------------------------------------------ topic monitor

    static final class Theme {
        int id;
        String appId, name, phrase;
        final Set<String> removedArticles = Collections.synchronizedSet(new HashSet<String>());
    }

    private void topicMonitor(Request r, Catalog c) throws IOException {
        String action = r.param("action");
        String appId = r.param("appid");
        if (action == null) {
            r.json(400, Json.obj("status", "ERROR", "errorMessage", "action missing"));
            return;
        }
        switch (action) {
            case "list": {
                List<Object> list = new ArrayList<>();
                List<Theme> mine = new ArrayList<>();
                for (Theme t : themes.values())
                    if (t.appId.equals(appId))
                        mine.add(t);
                mine.sort(Comparator.comparingInt(t -> t.id));
                for (Theme t : mine) {
                    List<Article> found = themeArticles(c, t, null);
                    long last = 0;
                    for (Article a : found)
                        last = Math.max(last, a.issue.date.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond());
                    Map<String, Object> tj = Json.obj("folderId", t.id, "name", t.name, "phrase", t.phrase, "count", found.size());
                    if (last > 0)
                        tj.put("lastModified", last);
                    list.add(tj);
                }
                r.json(list);
                return;
            }
            case "add": {
                String name = r.param("name"), phrase = r.param("phrase");
                if (appId == null || appId.isEmpty() || phrase == null || phrase.trim().isEmpty()) {
                    r.json(Json.obj("status", "ERROR", "errorMessage", "appid and phrase required"));
                    return;
                }
                for (Theme t : themes.values()) {
                    if (t.appId.equals(appId) && (t.phrase.equalsIgnoreCase(phrase.trim())
                            || (name != null && t.name.equalsIgnoreCase(name.trim())))) {
                        r.json(Json.obj("status", "ERROR", "errorMessage", "Theme already exists"));
                        return;
                    }
                }
                Theme t = new Theme();
                t.id = themeIds.incrementAndGet();
                t.appId = appId;
                t.phrase = phrase.trim();
                t.name = name == null || name.trim().isEmpty() ? t.phrase : name.trim();
                themes.put(t.id, t);
                r.json(Json.obj("status", "OK", "folderId", t.id));
                return;
            }
            case "get": {
                Theme t = theme(r);
                if (t == null) {
                    r.json(Collections.emptyList());
                    return;
                }
                Set<Integer> groups = null;
                String places = r.param("pdf_places_id");
                if (places != null && !places.isEmpty()) {
                    groups = new HashSet<>();
                    for (Object o : Json.parseArray(places))
                        if (o instanceof Number)
                            groups.add(((Number) o).intValue());
                }
                List<Object> out = new ArrayList<>();
                boolean onlyIds = "true".equalsIgnoreCase(r.param("onlyid"));
                for (Article a : themeArticles(c, t, groups))
                    out.add(onlyIds ? a.id : a.itemJson());
                r.json(out);
                return;
            }
            case "del": {
                Theme t = theme(r);
                if (t != null)
                    themes.remove(t.id);
                r.json(Json.obj("status", t != null ? "OK" : "ERROR"));
                return;
            }
            case "delitem": {
                Theme t = theme(r);
                String ids = r.param("docId");
                if (t != null && ids != null)
                    t.removedArticles.addAll(Arrays.asList(ids.split(",")));
                r.json(Json.obj("status", t != null ? "OK" : "ERROR"));
                return;
            }
            case "activate":
            case "deactivate":
                record(reports, "topicmonitor-" + action, r);
                r.json(Json.obj("status", "OK"));
                return;
            default:
                r.json(Json.obj("status", "ERROR", "errorMessage", "unknown action " + action));
        }
    }

    private Theme theme(Request r) {
        try {
            return themes.get(Integer.parseInt(r.param("folderId")));
        } catch (Exception e) {
            return null;
        }
    }

    private List<Article> themeArticles(Catalog c, Theme t, Set<Integer> groups) throws IOException {
        List<Article> out = new ArrayList<>();
        for (Article a : allArticles(c, groups))
            if (a.matches(t.phrase) && !t.removedArticles.contains(a.id))
                out.add(a);
        return out;
    }

    // ------------------------------------------------------------ news ticker

    private List<Map<String, Object>> tickerItems() throws IOException {
        File f = new File(contentDir, "ticker.json");
        List<Map<String, Object>> items = new ArrayList<>();
        if (!f.isFile())
            return items;
        for (Object o : Json.parseArray(read(f))) {
            Map<String, Object> m = Json.map(o);
            if (m != null && Json.str(m, "guid", null) != null)
                items.add(m);
        }
        return items;
    }

    private static long tickerTime(Map<String, Object> item) {
        Object t = item.get("time");
        if (t instanceof Number)
            return ((Number) t).longValue();
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN).parse(String.valueOf(t)).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private String tickerRss(String base) throws IOException {
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        sb.append("<title>").append(html(Json.str(catalog().company, "companyName", "News"))).append(" Ticker</title>");
        sb.append("<link>").append(html(base)).append("/news/ticker.rss</link>");
        List<Map<String, Object>> items = tickerItems();
        items.sort(Comparator.comparingLong(ContentServer::tickerTime).reversed());
        for (Map<String, Object> it : items) {
            String guid = Json.str(it, "guid", "");
            long t = tickerTime(it);
            sb.append("<item><guid>").append(html(guid)).append("</guid>");
            sb.append("<title>").append(html(Json.str(it, "title", ""))).append("</title>");
            sb.append("<description>").append(html(Json.str(it, "description", ""))).append("</description>");
            sb.append("<link>").append(html(base + "/news/" + guid + ".html")).append("</link>");
            sb.append("<location>").append(html(Json.str(it, "location", ""))).append("</location>");
            if (t > 0) {
                sb.append("<uxt>").append(t).append("</uxt>");
                sb.append("<pubDate>").append(rfc.format(new Date(t * 1000))).append("</pubDate>");
            }
            sb.append("</item>");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** The flyer widget the app's Prospekte screens load: the covers of the PRP groups' issues, newest first. */
    private void weekliWidget(Request r, Catalog c, String base) throws IOException {
        String height = r.param("height") == null ? "240px" : r.param("height");
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Prospekte</title></head><body>");
        for (Group g : c.groups) {
            if (!g.shortName.startsWith("PRP"))
                continue;
            for (Issue is : g.issues) {
                String cover = base + "/pdf/published/company/" + c.companyId + "/pdfplace/" + g.id + "/pages/" + is.id
                        + "/pdf-" + is.id + "-page-0-cover";
                sb.append("<a href=\"").append(html(cover)).append("-big.jpg\" style=\"display:inline-block;margin:8px\"><img src=\"")
                        .append(html(cover)).append(".jpg\" style=\"height:").append(html(height)).append("\"><br>")
                        .append(html(g.name)).append(", ").append(is.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("</a>");
            }
        }
        r.text(200, "text/html; charset=utf-8", sb.append("</body></html>").toString());
    }

    private void newsPage(Request r, String guid) throws IOException {
        for (Map<String, Object> it : tickerItems()) {
            if (guid.equals(Json.str(it, "guid", ""))) {
                StringBuilder body = new StringBuilder();
                for (String para : Json.str(it, "body", Json.str(it, "description", "")).split("\n\n"))
                    body.append("<p>").append(html(para)).append("</p>");
                r.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + html(Json.str(it, "title", ""))
                        + "</title></head><body><h1>" + html(Json.str(it, "title", "")) + "</h1><p><em>"
                        + html(Json.str(it, "location", "")) + "</em></p>" + body + "</body></html>");
                return;
            }
        }
    }

    // ------------------------------------------------------------ audio

    private List<Object> audioItems(Issue is, String base, Catalog c) throws IOException {
        List<Object> out = new ArrayList<>();
        if (is.audio == null)
            return out;
        // the HTML reader names an article by the folder of its path (e.g. "1" for 1/artikel1.html)
        Map<String, String> readerIds = new HashMap<>();
        NodeList htmlArticles = is.html ? contentXml(is).getDocumentElement().getElementsByTagName("article") : null;
        for (int i = 0; htmlArticles != null && i < htmlArticles.getLength(); i++) {
            String[] path = ((Element) htmlArticles.item(i)).getAttribute("path").split("/");
            if (path.length > 1)
                readerIds.put(((Element) htmlArticles.item(i)).getAttribute("id"), path[path.length - 2]);
        }
        int n = 0;
        for (Object o : Json.parseArray(read(is.audio))) {
            Map<String, Object> m = Json.map(o);
            n++;
            if (m == null)
                continue;
            List<Object> articleIds = new ArrayList<>();
            List<Object> given = Json.list(m.get("articleIds"));
            if (given != null)
                for (Object a : given)
                    articleIds.add(readerIds.containsKey(String.valueOf(a)) ? readerIds.get(String.valueOf(a))
                            : is.html ? is.id + "_" + a : String.valueOf(a)); // a PDF issue's ids as given
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", (int) ((is.id * 100L + n) % Integer.MAX_VALUE));
            item.put("uuid", uuid(is.id + "/" + n));
            item.put("url", base + "/audio/file/" + is.id + "/" + n + ".wav");
            item.put("title", Json.str(m, "title", ""));
            item.put("subtitle", Json.str(m, "subtitle", ""));
            item.put("teaser", Json.str(m, "teaser", ""));
            item.put("ressort", Json.str(m, "ressort", ""));
            item.put("duration", Json.num(m, "duration", 1));
            item.put("artworkUrl", base + "/pdf/published/company/" + c.companyId + "/pdfplace/" + is.group.id
                    + "/pages/" + is.id + "/pdf-" + is.id + "-page-0-cover.jpg");
            item.put("articleIds", articleIds);
            item.put("docId", is.id);
            item.put("documentId", is.id);
            item.put("docName", is.group.name);
            item.put("docDate", is.date.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
            out.add(item);
        }
        return out;
    }

    private void audioFile(Request r, Catalog c, int docId, int n) throws IOException {
        Issue is = c.issue(docId);
        if (is == null || is.audio == null)
            return;
        List<Object> items = Json.parseArray(read(is.audio));
        if (n < 1 || n > items.size())
            return;
        Map<String, Object> m = Json.map(items.get(n - 1));
        String file = Json.str(m, "file", null);
        File f = file == null ? null : new File(is.audio.getParentFile(), file);
        if (f != null && f.isFile() && f.getCanonicalPath().startsWith(contentDir.getPath()))
            r.send(200, "audio/mpeg", Files.readAllBytes(f.toPath()), f.lastModified());
        else
            r.send(200, "audio/wav", Images.silentWav(Json.num(m, "duration", 1)), is.modified);
    }

    private static String uuid(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h)
                sb.append(String.format("%02x", b));
            return sb.substring(0, 8) + "-" + sb.substring(8, 12) + "-" + sb.substring(12, 16) + "-"
                    + sb.substring(16, 20) + "-" + sb.substring(20, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------ P4P platform

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static Map<String, Object> record(List<Map<String, Object>> into, String kind, Request r) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("kind", kind);
        rec.put("time", System.currentTimeMillis());
        rec.putAll(r.query);
        rec.putAll(r.form);
        into.add(rec);
        return rec;
    }

    private void platform(Request r, Catalog c, String p) throws IOException {
        String udid = r.param("udid");
        Matcher m;
        if (p.equals("/p4p/payments/buy")) {
            Map<String, Object> rec = record(purchases, "paymentsBuy", r);
            rec.put("verified", false);
            String date = r.param("date");
            String start = date != null && date.matches("\\d{4}-\\d{1,2}-\\d{1,2}") ? date : LocalDate.now().toString();
            Map<String, Object> ans = Json.obj("status", "ok", "currentDate", now(), "startDate", start,
                    "days", parseInt(r.param("days"), 0), "verify", "no");
            if (r.param("transactionId") != null)
                ans.put("orderId", r.param("transactionId"));
            r.json(Collections.singletonList(ans));
        } else if ((m = P_PAYMENTS_LIST.matcher(p)).matches()) {
            String device = m.group(1).isEmpty() || m.group(1).equals("%@") ? udid : m.group(1);
            r.json(Collections.singletonList(Json.obj("status", "ok", "payments", paymentsOfDevice(device))));
        } else if (p.equals("/p4p/payments/probeabo")) {
            record(reports, "probeAbo", r);
            String group = r.param("pdf_place_id"), product = r.param("product_id");
            if (allowedTrials.contains(group + ":" + product) || allowedTrials.contains(group + ":*"))
                r.json(Collections.singletonList(Json.obj("status", "ok", "currentDate", now())));
            else
                r.json(Collections.singletonList(Json.obj("status", "notavailable")));
        } else if ((m = P_COUPON.matcher(p)).matches()) {
            record(reports, "coupon", r).put("code", m.group(2));
            String code = m.group(2);
            Map<String, Object> coupon = coupons.get(code);
            if (coupon == null) {
                r.json(Collections.singletonList(Json.obj("status", "invalid")));
            } else if (!redeemedCoupons.add(code)) {
                r.json(Collections.singletonList(Json.obj("status", "used")));
            } else {
                Map<String, Object> ans = Json.obj("status", "ok", "currentDate", now(),
                        "pdfPlace", coupon.get("pdfPlace"), "days", coupon.get("days"));
                int doc = ((Number) coupon.get("pdfDocument")).intValue();
                if (doc >= 0)
                    ans.put("pdfDocument", doc);
                // the device's payments list it from now on, under the coupon product of its code
                int days = ((Number) coupon.get("days")).intValue();
                grantPayment(m.group(1), "COUPON-" + code.toUpperCase(Locale.ROOT), days,
                        ((Number) coupon.get("pdfPlace")).intValue(), doc, LocalDate.now().toString(), days);
                r.json(Collections.singletonList(ans));
            }
        } else if (p.equals("/p4p/appid/get")) {
            appIdGet(r, udid);
        } else if (p.equals("/p4p/appid/register")) {
            String appId = r.query.get("appid");
            if (udid == null || appId == null) {
                r.json(Collections.singletonList(Json.obj("status", "error", "error", "udid and appid required")));
                return;
            }
            int devices = 0;
            boolean known = false;
            for (Map.Entry<String, String> e : appIdByUdid.entrySet()) {
                if (e.getValue().equalsIgnoreCase(appId)) {
                    known = true;
                    if (!e.getKey().equals(udid))
                        devices++;
                }
            }
            if (!known) {
                r.json(Collections.singletonList(Json.obj("status", "error", "error", "unknown appId")));
            } else if (devices >= Json.num(c.company, "maxDevicesPerAppId", 5)) {
                r.json(Collections.singletonList(Json.obj("status", "error", "error", "max devices!")));
            } else {
                appIdByUdid.put(udid, appId.toUpperCase(Locale.ROOT));
                r.json(Collections.singletonList(Json.obj("status", "ok", "payments", paymentsOfDevice(udid))));
            }
        } else if (p.equals("/p4p/appid/unregister")) {
            if (udid != null)
                appIdByUdid.remove(udid);
            r.json(Collections.singletonList(Json.obj("status", udid != null ? "ok" : "error")));
        } else if (p.equals("/p4p/appid/reset")) {
            String appId = udid == null ? null : appIdByUdid.get(udid);
            if (appId != null)
                for (Map.Entry<String, String> e : appIdByUdid.entrySet())
                    if (e.getValue().equals(appId))
                        appIdResetPending.add(e.getKey());
            r.json(Collections.singletonList(Json.obj("status", appId != null ? "ok" : "error")));
        } else if (p.equals("/p4p/appid/resetflag")) {
            if (udid != null)
                appIdResetPending.remove(udid);
            r.json(Collections.singletonList(Json.obj("status", udid != null ? "ok" : "error")));
        } else if (p.equals("/p4p/externalabo") || p.equals("/p4p/crashreport")) {
            record(reports, p.substring(5), r);
            r.json(Json.obj("status", "ok"));
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /** The payments a test granted to this device or to any device sharing its AppId. */
    private List<Object> paymentsOfDevice(String udid) {
        List<Object> out = new ArrayList<>();
        if (udid == null)
            return out;
        String appId = appIdByUdid.get(udid);
        Set<String> devices = new LinkedHashSet<>();
        devices.add(udid);
        if (appId != null)
            for (Map.Entry<String, String> e : appIdByUdid.entrySet())
                if (e.getValue().equals(appId))
                    devices.add(e.getKey());
        for (String d : devices) {
            List<Map<String, Object>> g = grantedPayments.get(d);
            if (g != null)
                synchronized (g) {
                    out.addAll(g);
                }
        }
        return out;
    }

    private String newAppId(String udid) {
        String s = uuid(udid + "#" + appIdCounter.incrementAndGet()).replace("-", "").toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 10; i++)
            sb.append(alphabet.charAt(Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16) % alphabet.length()));
        return sb.toString();
    }

    private void appIdGet(Request r, String udid) throws IOException {
        if (udid == null || udid.isEmpty()) {
            r.json(Collections.singletonList(Json.obj("status", "error", "error", "udid missing")));
            return;
        }
        String known = r.query.get("appid");
        boolean isNew = false, isReset = false;
        String appId;
        synchronized (appIdByUdid) {
            if (appIdResetPending.contains(udid)) {
                appId = newAppId(udid);
                appIdByUdid.put(udid, appId);
                isReset = true;
            } else {
                appId = appIdByUdid.get(udid);
                if (appId == null) {
                    // a device this server has not seen keeps the AppId it brings, else gets a new one
                    if (known != null && !known.isEmpty()) {
                        appId = known.toUpperCase(Locale.ROOT);
                    } else {
                        appId = newAppId(udid);
                        isNew = true;
                    }
                    appIdByUdid.put(udid, appId);
                } else if (known == null || known.isEmpty()) {
                    isNew = true;
                }
            }
        }
        r.json(Collections.singletonList(Json.obj("appId", appId, "new", isNew ? 1 : 0, "reset", isReset ? 1 : 0,
                "status", "ok", "currentDate", now())));
    }

    // ------------------------------------------------------------ push

    private void push(Request r, Catalog c, String p) throws IOException {
        String udid = r.param("udid");
        String key = udid == null ? "?" : udid;
        if (p.equals("/push")) {
            String op = r.param("opcode");
            if ("register".equals(op)) {
                String token = r.param("token");
                if (token == null || token.isEmpty()) {
                    r.json(Json.obj("errorCode", "ERROR", "error", "token missing"));
                    return;
                }
                pushTokenByUdid.put(key, token);
                r.json(Json.obj("errorCode", "OK"));
            } else if ("getpushstate".equals(op)) {
                r.json(Json.obj("errorCode", "OK", "state", Boolean.TRUE.equals(pushStateByUdid.get(key)) ? "true" : "false"));
            } else if ("setpushstateon".equals(op) || "setpushstateoff".equals(op)) {
                pushStateByUdid.put(key, "setpushstateon".equals(op));
                r.json(Json.obj("errorCode", "OK"));
            } else {
                r.json(Json.obj("errorCode", "ERROR", "error", "unknown opcode"));
            }
            return;
        }
        Set<String> subscribed = channelsByUdid.computeIfAbsent(key, k -> Collections.synchronizedSet(new TreeSet<String>()));
        if ("bulksubscribe".equals(r.param("opcode"))) {
            Set<String> valid = new HashSet<>();
            for (Map<String, Object> ch : channels(c))
                valid.add(String.valueOf(ch.get("id")));
            synchronized (subscribed) {
                subscribed.clear();
                String list = r.param("channel");
                if (list != null)
                    for (String ch : list.split(","))
                        if (valid.contains(ch.trim()))
                            subscribed.add(ch.trim());
            }
            r.json(Json.obj("errorCode", "OK"));
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ch : channels(c)) {
            ch.put("subscribed", subscribed.contains(String.valueOf(ch.get("id"))));
            out.add(Json.write(ch));
        }
        r.json(out);
    }

    private static List<Map<String, Object>> channels(Catalog c) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(Json.obj("id", "100", "name", "Neue Ausgabe"));
        list.add(Json.obj("id", "101", "name", "Nachrichten"));
        list.add(Json.obj("id", "102", "name", "Automatischer Download"));
        // one channel per group (the app subscribes the chosen region's), unless its id is taken
        for (Group g : c.groups)
            if (g.id < 100 || g.id > 102)
                list.add(Json.obj("id", Integer.toString(g.id), "name", g.name));
        return list;
    }

    // ------------------------------------------------------------ P4P-Life

    private void p4pLife(Request r, Catalog c, String p) throws IOException {
        String udid = r.param("udid");
        if (p.equals("/channels")) {
            String key = udid == null ? "?" : udid;
            if ("POST".equals(r.method) && r.param("channels") != null) {
                Map<String, Object> changes = Json.parseObject(r.param("channels"));
                if (changes.get("inapp") instanceof Number)
                    inAppSwitchByUdid.put(key, ((Number) changes.get("inapp")).intValue());
            }
            r.json(Json.obj("status", "ok", "application_id", c.appId,
                    "currentDate", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(new Date()),
                    "inapp", inAppSwitchByUdid.getOrDefault(key, 1)));
        } else if (p.equals("/msg/inappmsg/get")) {
            // the messages of inappmsg.json that this device has not confirmed
            Set<Integer> confirmed = confirmedMessagesByUdid.getOrDefault(String.valueOf(udid), Collections.<Integer>emptySet());
            List<Object> messages = new ArrayList<>();
            for (Object o : Json.parseArray(new String(optionalFile("inappmsg.json", "[]"), StandardCharsets.UTF_8)))
                if (Json.map(o) != null && !confirmed.contains(Json.num(Json.map(o), "id", -1)))
                    messages.add(o);
            r.json(Collections.singletonList(Json.obj("status", "ok", "messages", messages)));
        } else if (p.equals("/msg/inappmsg/confirm")) {
            record(reports, "inappmsg-confirm", r);
            confirmedMessagesByUdid.computeIfAbsent(String.valueOf(udid), k -> Collections.synchronizedSet(new HashSet<Integer>()))
                    .add(parseInt(r.param("msgId"), -1));
            r.json(Collections.singletonList(Json.obj("status", "ok")));
        }
    }
}
