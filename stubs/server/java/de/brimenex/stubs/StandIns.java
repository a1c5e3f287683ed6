// Starts the stand-ins for the servers this machine cannot reach (ContentServer for the
// publisher's content server and P4P platform, C1Server for the C1 sign-in service) on loopback
// and points the app at them through the one setting it reads: the Java system property
// "brimenex.server" (P4PConsts.SERVER_PROPERTY). Consts builds every address from it, C1 included
// (C1_URL = <server>/c1/api/, C1_SSO_LOGIN_URL = <server>/c1/sso/login), so the C1 stand-in is
// also answered on the content server's port under /c1/. The C1 stand-in is started with a client
// key and secret made for this start; the app's settings "brimenex.c1.clientKey" and
// "brimenex.c1.clientSecret" are set to them. Must run before the app's Consts / P4PConsts are
// created (they read the properties once).
package de.brimenex.stubs;

import java.io.File;
import java.io.IOException;

public final class StandIns implements AutoCloseable {

    /** The system property the app reads its server address from. */
    public static final String SERVER_PROPERTY = "brimenex.server";
    /** The settings the app reads the C1 client key and secret from. */
    public static final String[] C1_CLIENT_PROPERTIES = {"brimenex.c1.clientKey", "brimenex.c1.clientSecret"};

    public final ContentServer content;
    public final C1Server c1;
    private final String previous;

    private StandIns(ContentServer content, C1Server c1, String previous) {
        this.content = content;
        this.c1 = c1;
        this.previous = previous;
    }

    /**
     * Starts both servers on loopback for the content folder and sets brimenex.server. The content
     * server takes the port brimenex.server already names, if it is set (the app may have read
     * the setting before the test began), else a free one.
     */
    public static StandIns start(File contentDir) throws IOException {
        String set = System.getProperty(SERVER_PROPERTY);
        int port = set == null ? 0 : java.net.URI.create(set).getPort();
        ContentServer content = ContentServer.start(contentDir, Math.max(port, 0));
        C1Server c1;
        String[] pair = {java.util.UUID.randomUUID().toString(), java.util.UUID.randomUUID().toString()};
        try {
            c1 = C1Server.start(0, pair[0], pair[1]);
        } catch (IOException e) {
            content.stop();
            throw e;
        }
        content.mount(C1Server.PREFIX, c1.handler());
        for (int i = 0; i < 2; i++)
            System.setProperty(C1_CLIENT_PROPERTIES[i], pair[i]);
        String previous = System.getProperty(SERVER_PROPERTY);
        System.setProperty(SERVER_PROPERTY, content.baseUrl());
        return new StandIns(content, c1, previous);
    }

    /** The sample content shipped in stubs/content, found from the working directory upwards. */
    public static File sampleContentDir() {
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File c = new File(dir, "stubs/content");
            if (new File(c, "groups.json").isFile())
                return c;
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/content not found above " + new File("").getAbsolutePath());
    }

    /** The value brimenex.server is set to: the content server's base URL. */
    public String serverUrl() {
        return content.baseUrl();
    }

    /** C1_URL as Consts builds it from brimenex.server. */
    public String c1ApiUrl() {
        return serverUrl() + C1Server.PREFIX + "api/";
    }

    public void stop() {
        content.stop();
        c1.stop();
        for (String p : C1_CLIENT_PROPERTIES)
            System.clearProperty(p);
        if (previous == null)
            System.clearProperty(SERVER_PROPERTY);
        else
            System.setProperty(SERVER_PROPERTY, previous);
    }

    @Override
    public void close() {
        stop();
    }

    /** Runs the stand-ins by hand: java de.brimenex.stubs.StandIns [contentDir]; stops on Ctrl-C. */
    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : sampleContentDir();
        StandIns s = start(dir);
        System.out.println("content folder   " + dir.getAbsolutePath());
        System.out.println(SERVER_PROPERTY + "  " + s.serverUrl());
        System.out.println("main JSON        " + s.content.mainJsonUrl());
        System.out.println("C1 API           " + s.c1ApiUrl());
        System.out.println("C1 login page    " + s.serverUrl() + C1Server.PREFIX + "sso/login");
        System.out.println("C1 client key    " + System.getProperty(C1_CLIENT_PROPERTIES[0]) + "  secret " + System.getProperty(C1_CLIENT_PROPERTIES[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
