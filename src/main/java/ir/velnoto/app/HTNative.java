package ir.velnoto.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** The page's bridge (window.HTNative): each call goes straight into the native parts. */
public class HTNative {
  final MainActivity a;
  HTNative(MainActivity a) { this.a = a; }
  Context ctx() { return a.getApplicationContext(); }

  @JavascriptInterface public String enqueue(String url, String sub, String filename, String title) { return FastDl.enqueue(a, url, sub, filename, title); }
  @JavascriptInterface public String list() { return FastDl.list(); }
  @JavascriptInterface public void cancel(String id) { FastDl.cancel(a, id); }
  @JavascriptInterface public void resume(String id) { FastDl.resume(a, id); }
  @JavascriptInterface public void remove(String id) { FastDl.remove(a, id); }

  @JavascriptInterface public void playDl(String id) {
    JSONObject o = FastDl.openInfo(a, id);
    String uri = o.optString("uri");
    if (uri.length() == 0) uri = "content://" + FileSrv.AUTH + o.optString("file");
    a.startActivity(new Intent(a, PlayerActivity.class).putExtra("url", uri)
        .putExtra("title", o.optString("title")).putExtra("local", true));
  }

  @JavascriptInterface public void play(String json) throws Exception {
    JSONObject o = new JSONObject(json);
    a.startActivity(new Intent(a, PlayerActivity.class)
        .putExtra("url", o.optString("url")).putExtra("title", o.optString("title"))
        .putExtra("sub", o.optString("sub")).putExtra("key", o.optString("key"))
        .putExtra("q", o.optString("q")).putExtra("next", o.optString("next", null))
        .putExtra("pos", o.optLong("pos")).putExtra("movieId", o.optInt("movieId"))
        .putExtra("seasonId", o.optInt("seasonId")).putExtra("epIndex", o.optInt("epIndex"))
        .putExtra("quals", o.optString("quals", null)));
  }

  @JavascriptInterface public void setApi(String base, String key) { EpCheck.sp(a).edit().putString("api_base", base).putString("api_key", key).apply(); }
  @JavascriptInterface public void kvSet(String k, String v) { EpCheck.sp(a).edit().putString("kv_" + k, v).apply(); }
  @JavascriptInterface public void setNotify(boolean on) { EpCheck.sp(a).edit().putBoolean("notify_on", on).apply(); }
  @JavascriptInterface public void setConns(int n) { EpCheck.sp(a).edit().putInt("dl_conns", n).apply(); }
  @JavascriptInterface public int checkNew() { return EpCheck.check(ctx(), false); }
  @JavascriptInterface public void checkSoon() { EpCheck.armNow(ctx()); }
  @JavascriptInterface public String newMap() { return EpCheck.newMapJson(ctx()); }
  @JavascriptInterface public void markSeen(String ids) { EpCheck.markSeen(ctx(), ids); }

  @JavascriptInterface public String get(String url) { return NetHelp.get(url); }
  @JavascriptInterface public String post(String url, String body, String headers) { return NetHelp.post(url, body, headers); }
  @JavascriptInterface public String probe(String host) { return NetHelp.probe(host); }
}
