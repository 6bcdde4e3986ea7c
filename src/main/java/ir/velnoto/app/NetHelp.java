/*
 * Fetches HTTP(S) resources by resolving the host itself and dialing the chosen IP directly, so a
 * failed or unusable system DNS answer can be bypassed with a DNS-over-HTTPS lookup. req, get and
 * post resolve through the system resolver first and fall back to dohA, then hand the IP to
 * rawReq, which writes an HTTP/1.1 request over a plain or TLS socket and parses status, headers
 * and body by hand. probe runs the same stages one at a time (system DNS, DoH, TCP, TLS, one GET)
 * and records timings and errors, stopping at the first failing stage. Every public method catches
 * everything and reports through a JSON string.
 */
package ir.velnoto.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native networking helper.
 *
 * Resolves DNS itself (system resolver, then DNS-over-HTTPS to 1.1.1.1/8.8.8.8),
 * connects to the resolved IP with SNI = hostname, and runs HTTP/1.1 over the socket.
 *
 * All methods return a JSON String. Keys:
 * {status, body, err, ip, via, err1, err2} for req/post/get,
 * and {host, sysDns, doh, ip, tcp, tls, http, ...Ms, ...Err, httpLen, err} for probe.
 */
public class NetHelp {
    /**
     * Connect timeout in milliseconds; also the DoH read timeout and the read timeout probe passes
     * to tlsHandshake.
     */
    private static final int T_CONNECT = 6000;
    /**
     * Socket read timeout in milliseconds for rawReq, applied both before and after the TLS layer
     * is added.
     */
    private static final int T_READ = 15000;
    /**
     * User-Agent value sent on both DoH lookups and rawReq requests.
     */
    private static final String UA = "SampleShellApp/1.3.2 (Android)";
    /** DNS-over-HTTPS resolvers: the first is asked at /dns-query, the second at /resolve. */
    public static String[] DOH = { "1.1.1.1", "8.8.8.8" };

    /* ── Diagnostic probe ─────────────────────────────────────────────
     * Runs STEP BY STEP (DNS → TCP → TLS → HTTP) and stops at the first
     * failing step. Returns one JSON object with per-step results. */
    public static String probe(String hostIn) {
        final String host = cleanHost(hostIn);
        final JSONObject j = new JSONObject();
        try {
            j.put("host", host);

            // ── Step 1: DNS via the system resolver (InetAddress)
            long t0 = System.currentTimeMillis(), ms1;
            // err1 stays empty on success and is written only when no address came back.
            String ip1 = null, err1 = "";
            try {
                InetAddress[] all = InetAddress.getAllByName(host);
                // Only the first address is used, whether it is IPv4 or IPv6.
                if (all != null && all.length > 0) ip1 = all[0].getHostAddress();
            } catch (Throwable e) { err1 = shortErr(e); }
            ms1 = System.currentTimeMillis() - t0;
            j.put("sysDns", ip1 == null ? JSONObject.NULL : ip1);
            j.put("sysDnsMs", ms1);
            if (ip1 == null) j.put("sysDnsErr", err1);

            // ── Step 1b: DNS via DoH
            t0 = System.currentTimeMillis();
            String ip2 = null, err2 = "";
            // DoH runs even when the system resolver succeeded, so both answers can be compared in
            // the output.
            try { ip2 = dohA(host, 0); }
            catch (Throwable e) { err2 = shortErr(e); }
            // The second resolver is asked only if the first returned null or threw; err2 keeps
            // the first error, not the later one.
            if (ip2 == null) { try { ip2 = dohA(host, 1); } catch (Throwable e) { if (err2.length()==0) err2 = shortErr(e); } }
            ms1 = System.currentTimeMillis() - t0;
            j.put("doh", ip2 == null ? JSONObject.NULL : ip2);
            j.put("dohMs", ms1);
            if (ip2 == null) j.put("dohErr", err2);

            // The system answer wins when both exist; DoH is used only when the system resolver
            // failed.
            String ip = (ip1 != null) ? ip1 : ip2;
            j.put("ip", ip == null ? JSONObject.NULL : ip);
            if (ip == null) return j.toString(); // cannot resolve at all

            // ── Step 2: TCP connect to ip:443 (plain socket)
            t0 = System.currentTimeMillis();
            boolean tcpOk = false;
            // A bare connect with no TLS, used only to tell port reachability apart from handshake
            // failure.
            try { Socket s = new Socket(); s.connect(new InetSocketAddress(ip, 443), T_CONNECT); tcpOk = true; s.close(); }
            catch (Throwable e) { j.put("tcpErr", shortErr(e)); }
            j.put("tcp", tcpOk);
            j.put("tcpMs", System.currentTimeMillis() - t0);
            if (!tcpOk) return j.toString();

            // ── Step 3: full TLS handshake (SNI = host)
            t0 = System.currentTimeMillis();
            boolean tlsOk = false;
            // Success means the handshake completed and the certificate matched host.
            try { tlsHandshake(host, ip, T_CONNECT); tlsOk = true; }
            catch (Throwable e) { j.put("tlsErr", shortErr(e)); }
            j.put("tls", tlsOk);
            j.put("tlsMs", System.currentTimeMillis() - t0);
            if (!tlsOk) return j.toString();

            // ── Step 4: a real HTTP request (GET /wp-json/)
            t0 = System.currentTimeMillis();
            // rawGet does its own connect and handshake; a failure here returns a null status,
            // which is reported as http 0, and its error text is not recorded.
            String[] r = rawGet("https://" + host + "/wp-json/", ip, null);
            String statusStr = r[0];
            // A non-numeric status token makes parseInt throw, which lands in the outer catch as
            // "err".
            j.put("http", statusStr == null ? 0 : Integer.parseInt(statusStr));
            j.put("httpMs", System.currentTimeMillis() - t0);
            String body = r[1];
            j.put("httpLen", body == null ? 0 : body.length());
            return j.toString();
        } catch (Throwable e) {
            // The nested try keeps the method returning a string even if writing the error into
            // the JSON fails.
            try { j.put("err", shortErr(e)); } catch (Throwable z) {}
            return j.toString();
        }
    }

    /**
     * Plain GET with no body and no extra headers.
     */
    public static String get(String url) { return req(url, "GET", null, null); }

    /** POST with a JSON body. */
    public static String post(String url, String body, String headersJson) { return req(url, "POST", body, headersJson); }

    /**
     * Returns JSON with status 0 on any failure, so callers can check status > 0 instead of
     * catching. The ip and via keys report the address actually used for the final attempt.
     */
    public static String req(String url, String method, String body, String headersJson) {
        final JSONObject j = new JSONObject();
        try {
            if (url == null || url.length() < 8) { j.put("status", 0); j.put("err", "bad_url"); return j.toString(); }
            final String host = cleanHost(url);
            final String path = pathOf(url);
            final boolean tls = url.indexOf("https://") == 0;
            // Only the scheme picks the port; cleanHost strips any explicit port, so a URL with
            // ":8443" still dials 443.
            final int port = tls ? 443 : 80;
            String via = null; // "system" or "doh"

            // 1) System resolver
            String ip = null;
            // Resolver exceptions are swallowed; a null ip is what triggers the DoH fallback.
            try { InetAddress[] all = InetAddress.getAllByName(host); if (all != null && all.length > 0) { ip = all[0].getHostAddress(); via = "system"; } } catch (Throwable e) {}
            // 2) DoH fallback
            if (ip == null) {
                try { ip = dohA(host, 0); } catch (Throwable e) {}
                if (ip == null) { try { ip = dohA(host, 1); } catch (Throwable e) {} }
                // via is set to "doh" even if both DoH calls returned null; the dns error below
                // covers that case.
                via = "doh";
            }
            if (ip == null) { j.put("status", 0); j.put("err", "dns"); return j.toString(); }
            j.put("ip", ip); j.put("via", via == null ? "doh" : via);

            if (tls) {
                // First try via the resolved IP (SNI = host). If it fails and the IP came
                // from the system resolver, re-resolve via DoH and retry.
                String[] r1 = rawReq(host, ip, port, true, method, path, body, headersJson);
                String s1 = r1[0];
                // Success means a parsed status above zero; rawReq returns a null status whenever
                // it failed.
                if (s1 != null && Integer.parseInt(s1) > 0) {
                    j.put("status", Integer.parseInt(r1[0])); j.put("body", r1[1] == null ? "" : r1[1]); return j.toString();
                }
                j.put("err1", r1[2] == null ? "fail" : r1[2]);

                String dohIp = null;
                // Re-resolving is pointless when the first IP already came from DoH, so the retry
                // is skipped then.
                if (!"doh".equals(via)) {
                    try { dohIp = dohA(host, 0); } catch (Throwable e) {}
                    if (dohIp == null) { try { dohIp = dohA(host, 1); } catch (Throwable e) {} }
                }
                // The retry runs only if DoH gives a different address; the same IP would fail the
                // same way.
                if (dohIp != null && !dohIp.equals(ip)) {
                    String[] r2 = rawReq(host, dohIp, port, true, method, path, body, headersJson);
                    j.put("ip", dohIp); j.put("via", "doh");
                    String s2 = r2[0];
                    if (s2 != null && Integer.parseInt(s2) > 0) { j.put("status", Integer.parseInt(r2[0])); j.put("body", r2[1] == null ? "" : r2[1]); return j.toString(); }
                    j.put("err2", r2[2] == null ? "fail" : r2[2]);
                }
                // Both attempts failed or no retry was possible; err1 and, if the retry ran, err2
                // hold the reasons.
                j.put("status", 0); return j.toString();
            } else {
                // Plain HTTP gets a single attempt with no DoH retry; a failure shows up as status
                // 0 and an empty body.
                String[] r = rawReq(host, ip, port, false, method, path, body, headersJson);
                j.put("status", r[0] == null ? 0 : Integer.parseInt(r[0]));
                j.put("body", r[1] == null ? "" : r[1]);
                return j.toString();
            }
        } catch (Throwable e) {
            try { j.put("status", 0); j.put("err", shortErr(e)); } catch (Throwable z) {}
            return j.toString();
        }
    }

    /** DNS-over-HTTPS: resolve A record for `host` via Google/Cloudflare DoH. Returns IP or null. */
    private static String dohA(String host, int resolver) throws Exception {
        String u = "https://" + DOH[resolver] + (resolver == 1 ? "/resolve?" : "/dns-query?") +
                "name=" + URLEncoder.encode(host, "UTF-8") + "&type=A";
        HttpsURLConnection c = (HttpsURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(T_CONNECT); c.setReadTimeout(T_CONNECT);
        c.setRequestProperty("accept", "application/dns-json");
        c.setRequestProperty("user-agent", UA);
        // HttpsURLConnection throws on an HTTP error status, so a rejected query surfaces as an
        // exception, not as null.
        InputStream is = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096]; int n;
        while ((n = is.read(tmp)) > 0) bo.write(tmp, 0, n);
        is.close(); c.disconnect();
        JSONObject o = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
        JSONArray ans = o.optJSONArray("Answer");
        // A missing Answer array means the name has no records of the asked type.
        if (ans == null) return null;
        for (int i = 0; i < ans.length(); i++) {
            JSONObject a = ans.optJSONObject(i);
            // Non-A entries such as aliases are skipped, and the first A entry whose data looks
            // like an address wins.
            if (a != null && a.optInt("type", 0) == 1) { // A
                String ip = a.optString("data", "");
                if (ip.length() > 0 && looksLikeIp(ip)) return ip;
            }
        }
        return null;
    }

    /** Perform a full TLS handshake to ip:443 with SNI=host. Throws on failure. */
    private static void tlsHandshake(String host, String ip, int timeoutMs) throws Exception {
        Socket tcp = new Socket();
        tcp.connect(new InetSocketAddress(ip, 443), timeoutMs);
        SSLSocket ss = null;
        try {
            SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose=true lets closing ss also close the underlying tcp socket.
            ss = (SSLSocket) f.createSocket(tcp, host, 443, true);
            try { ss.setSoTimeout(timeoutMs); } catch (Throwable e) {}
            ss.startHandshake();
            // verify hostname
            SSLSession sess = ss.getSession();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // The socket dialed an IP, so the certificate is explicitly matched against host; a
            // certificate for another name fails with cert_mismatch.
            if (!hv.verify(host, sess)) throw new SSLException("cert_mismatch");
        } finally {
            // Closes ss when it was built, which also closes tcp; otherwise closes tcp directly,
            // so neither socket is left open.
            try { if (ss != null) ss.close(); else tcp.close(); } catch (Throwable e) {}
        }
    }

    /** Do an HTTPS GET and return [status, body, err]. Small helper for probe. */
    private static String[] rawGet(String urlGet, String ip, String headersJson) {
        // Host and path come from the URL, but the connection always goes to ip on port 443 with
        // TLS.
        return rawReq(cleanHost(urlGet), ip, 443, true, "GET", pathOf(urlGet), null, headersJson);
    }

    /** Core: HTTP/1.1 over a raw socket to ip, with Host=host (and SNI if tls). Returns [status,body,err]. */
    private static String[] rawReq(String host, String ip, int port, boolean tls,
                                   String method, String path, String body, String headersJson) {
        Socket s = null; SSLSocket ss = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(ip, port), T_CONNECT);
            // Applies to reads on the plain socket; the TLS branch sets the same timeout again on
            // the wrapping socket.
            s.setSoTimeout(T_READ);
            InputStream in; OutputStream out;
            if (tls) {
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // Passing host (not ip) makes host the SNI name; autoClose ties the two sockets'
                // lifetimes.
                ss = (SSLSocket) f.createSocket(s, host, port, true);
                ss.setSoTimeout(T_READ);
                ss.startHandshake();
                SSLSession sess = ss.getSession();
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                if (!hv.verify(host, sess)) throw new SSLException("cert_mismatch");
                in = ss.getInputStream(); out = ss.getOutputStream();
            } else { in = s.getInputStream(); out = s.getOutputStream(); }

            // Build request
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            // The port is appended only for non-default ports, so for example port 8080 gives
            // "Host: h:8080".
            sb.append("Host: ").append(host).append(port != 443 && port != 80 ? (":"+port) : "").append("\r\n");
            sb.append("User-Agent: ").append(UA).append("\r\n");
            sb.append("Accept: application/json, text/plain, */*\r\n");
            sb.append("Accept-Encoding: gzip\r\n");
            sb.append("Connection: close\r\n");
            byte[] bodyBytes = null;
            // Content-Length counts UTF-8 bytes, not characters, so non-ASCII text in the body is
            // sized correctly.
            if (body != null) { bodyBytes = body.getBytes("UTF-8"); sb.append("Content-Type: application/json; charset=utf-8\r\n"); sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n"); }
            // Custom headers
            if (headersJson != null && headersJson.length() > 2) {
                try {
                    JSONObject h = new JSONObject(headersJson);
                    Iterator<String> it = h.keys();
                    while (it.hasNext()) {
                        String k = it.next(); String v = h.optString(k,"");
                        // Headers this method controls itself cannot be overridden, which keeps
                        // the framing and the decoding below consistent.
                        if (k.equalsIgnoreCase("host") || k.equalsIgnoreCase("accept-encoding")
                            || k.equalsIgnoreCase("connection") || k.equalsIgnoreCase("content-length")) continue;
                        // line breaks would inject extra headers into the request
                        if (k.indexOf('\r') >= 0 || k.indexOf('\n') >= 0 || v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0) continue;
                        sb.append(k).append(": ").append(v).append("\r\n");
                    }
                } catch (Throwable e) {}
            }
            // The blank line ends the header block; without it the server would keep waiting for
            // more headers.
            sb.append("\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            if (bodyBytes != null) out.write(bodyBytes);
            out.flush();

            // Read response
            BufferedInputStream bin = new BufferedInputStream(in, 8192);
            String statusLine = readLine(bin);
            if (statusLine == null) throw new Exception("no_status");
            String[] statusParts = statusLine.split(" ");
            // "HTTP/1.1 404 Not Found" splits to give "404"; a status line with no space gives
            // "0".
            String status = statusParts.length > 1 ? statusParts[1] : "0";
            // headers
            int contentLength = -1; boolean chunked = false; boolean gzip = false;
            while (true) {
                String hl = readLine(bin);
                // A null or empty line ends the headers; readLine returns "" for the blank CRLF
                // separator.
                if (hl == null || hl.length() == 0) break;
                String low = hl.toLowerCase();
                // An unparsable length is ignored, leaving -1, so the body is then read until the
                // connection closes.
                if (low.startsWith("content-length:")) { try { contentLength = Integer.parseInt(hl.substring(hl.indexOf(':')+1).trim()); } catch (Throwable e) {} }
                else if (low.startsWith("transfer-encoding:") && low.indexOf("chunked") >= 0) chunked = true;
                else if (low.startsWith("content-encoding:") && low.indexOf("gzip") >= 0) gzip = true;
            }
            // read body
            byte[] bodyRaw;
            // Chunked framing takes precedence over Content-Length when both headers appear.
            if (chunked) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                while (true) {
                    String sizeLine = readLine(bin);
                    if (sizeLine == null) break;
                    String sz = sizeLine.trim();
                    if (sz.length()==0) continue;
                    // Chunk extensions after ';' are dropped, so "1a;x=y" parses as hex 1a = 26
                    // bytes.
                    int semi = sz.indexOf(';'); if (semi>0) sz = sz.substring(0,semi);
                    // A size line that is not hex ends the body with whatever chunks were already
                    // collected.
                    int ch; try { ch = Integer.parseInt(sz, 16); } catch (Throwable e) { break; }
                    // The zero-size chunk marks the end; one following line (trailer or blank) is
                    // consumed before stopping.
                    if (ch <= 0) { readLine(bin); break; }
                    byte[] buf = new byte[ch]; int got=0,ln;
                    while (got<ch && (ln=bin.read(buf,got,ch-got))>=0) got+=ln;
                    // Each chunk's data is followed by a CRLF that is read and discarded before
                    // the next size line.
                    bo.write(buf,0,got); readLine(bin); // chunk CRLF
                }
                bodyRaw = bo.toByteArray();
            } else if (contentLength >= 0) {
                // An exact-size read; a server that sends fewer bytes before closing leaves the
                // array partly filled.
                bodyRaw = new byte[contentLength]; int got=0,ln;
                while (got<contentLength && (ln=bin.read(bodyRaw,got,contentLength-got))>=0) got+=ln;
                // Trims the array to the bytes actually received, so unfilled zero bytes never
                // reach the decoded body.
                if (got < contentLength) bodyRaw = Arrays.copyOf(bodyRaw, got);
            } else {
                // With no length and no chunking, the body runs until end of stream, which
                // Connection: close guarantees.
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int ln;
                while ((ln=bin.read(buf))>0) bo.write(buf,0,ln);
                bodyRaw = bo.toByteArray();
            }
            // Decompression happens after de-chunking because gzip applies to the reassembled
            // body, not to single chunks.
            if (gzip) {
                try { GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bodyRaw));
                    ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int ln;
                    while ((ln=gz.read(buf))>0) bo.write(buf,0,ln); gz.close();
                    bodyRaw = bo.toByteArray(); } catch (Throwable e) { /* leave raw if gzip failed */ }
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String[]{ status, new String(bodyRaw, "UTF-8"), null };
        } catch (Throwable e) {
            // Any failure, including cert_mismatch and timeouts, becomes a null status plus a
            // short error text.
            return new String[]{ null, null, shortErr(e) };
        } finally {
            // Closing ss also closes s because of autoClose; s is closed directly only when no TLS
            // socket was made.
            try { if (ss != null) ss.close(); else if (s != null) s.close(); } catch (Throwable ignored) {}
        }
    }

    /** Read a CRLF-terminated line from a buffered stream (returns decoded string w/o CRLF). */
    private static String readLine(InputStream in) {
        try {
            // Reads one byte at a time, which is why callers wrap the stream in a
            // BufferedInputStream.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); int b; boolean gotLF=false;
            while ((b=in.read())>=0) {
                if (b==10) { gotLF=true; break; }
                // Every CR byte is dropped, not only the one before LF, so bare-LF lines also
                // parse.
                if (b==13) continue;
                bo.write(b);
            }
            // null only when the stream ended before any byte was read; an empty line before LF
            // returns "".
            if (!gotLF && b<0 && bo.size()==0) return null;
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable e) { return null; }
    }

    private static String cleanHost(String url) {
        String x = url == null ? "" : url.trim();
        if (x.indexOf("://") >= 0) x = x.substring(x.indexOf("://")+3);
        int q = x.indexOf('/'); if (q>=0) x = x.substring(0,q);
        q = x.indexOf(':'); if (q>=0) x = x.substring(0,q);
        return x;
    }
    private static String pathOf(String url) {
        String x = url; int i = x.indexOf("://"); if (i>=0) x = x.substring(i+3);
        int q = x.indexOf('/'); String path = q>=0? x.substring(q): "/";
        return path.length()==0? "/" : path;
    }
    private static boolean looksLikeIp(String s) { // very loose IPv4/IPv6 check
        int dots=0; for (int i=0;i<s.length();i++){char c=s.charAt(i); if (c=='.') dots++; else if (c!=':' && (c<'0'||c>'9') && (c<'a'||c>'f') && (c<'A'||c>'F')) return false;}
        return dots==3 || s.indexOf(':')>=0;
    }
    /**
     * Prefixes the exception's simple class name and cuts the message at 90 characters, e.g. a
     * 120-character message keeps its first 90.
     */
    private static String shortErr(Throwable e) {
        String m = e==null?"":String.valueOf(e.getMessage());
        String cls = e==null?"err":e.getClass().getSimpleName();
        if (m == null || m.length()==0) return cls;
        if (m.length()>90) return cls+": "+m.substring(0,90); return cls+": "+m;
    }
}
