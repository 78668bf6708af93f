package com.vellania.minecraft.cam;

import com.vellania.minecraft.HttpSender;
import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.LinkConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The two requests this mod makes of a VellaNia endpoint, and their wording. */
public final class CamLink {

  private CamLink() {}

  public record Linked(String token, String message) {}

  /** /gvcam link <endpoint> <CODE>: the endpoint and the code, both; null otherwise. */
  public static String[] parseLinkArgs(String typed) {
    if (typed == null) return null;
    // Surrounding space is dropped, and any run of whitespace splits. An empty line gives one
    // empty part, so it returns null, as does a third word.
    String[] p = typed.trim().split("\\s+");
    return p.length == 2 ? p : null;
  }

  /** The endpoint as LinkConfig cleans it up. */
  public static String cleanEndpoint(String typed) {
    return new LinkConfig(typed, "x", 10).endpoint();
  }

  /** Why the address will not be accepted, or null when it will. */
  public static String endpointProblem(String endpoint) {
    LinkConfig cfg = new LinkConfig(endpoint, "x", 10);
    String problem = cfg.problem();
    // Paths such as /client/v1/pair are appended to the endpoint, so a query or fragment in it
    // would swallow them.
    if (problem == null && (cfg.endpoint().contains("?") || cfg.endpoint().contains("#"))) {
      problem = "it must not have a ? or # part";
    }
    return problem;
  }

  /** Trade the link code for a token. Never throws. */
  public static Linked redeem(
      HttpSender http, String endpoint, String code, String uuid, String name) {
    // Only the cleaned endpoint of cfg is used, and only after the check below passes.
    LinkConfig cfg = new LinkConfig(endpoint, "x", 10);
    String problem = endpointProblem(endpoint);
    if (problem != null) {
      return new Linked(null, "That address is not usable: " + problem + ".");
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("code", code);
    body.put("uuid", uuid);
    body.put("name", name);
    // Network and parse failures both become a message, which keeps the never-throws promise.
    try {
      HttpSender.Response r =
          http.post(
              cfg.endpoint() + "/client/v1/pair",
              "",
              Json.write(body).getBytes(StandardCharsets.UTF_8));
      Map<?, ?> out = asMap(r.body());
      // Success needs status 200 and a non-empty token. Anything else fails, with the server's own
      // error text when it sent one.
      if (r.status() == 200 && out.get("token") instanceof String t && !t.isEmpty()) {
        return new Linked(t, "Linked.");
      }
      String why =
          out.get("error") instanceof String s ? s : "VellaNia answered HTTP " + r.status();
      return new Linked(null, why);
    } catch (IOException | RuntimeException e) {
      return new Linked(null, "Could not reach VellaNia (" + e.getClass().getSimpleName() + ").");
    }
  }

  /** The full shot URL; everything variable travels in the query. */
  public static String shotUrl(String endpoint, String view, CamView v) {
    return endpoint
        + "/client/v1/shot?view="
        + enc(view)
        + "&dim="
        + enc(v.dim())
        + "&x="
        + n(v.x())
        + "&y="
        + n(v.y())
        + "&z="
        + n(v.z())
        + "&yaw="
        + n(v.yaw())
        + "&pitch="
        + n(v.pitch());
  }

  private static String n(double d) {
    // Locale.ROOT keeps '.' as the decimal mark in any player locale; -64.5 becomes "-64.50".
    return String.format(Locale.ROOT, "%.2f", d);
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * Send one picture. Returns null on success, otherwise a sentence fit for
   * the chat line the player sees. Never throws.
   */
  public static String upload(HttpSender http, CamConfig cfg, String view, CamView v, byte[] jpeg) {
    String endpoint = cfg.endpoint();
    // The stored endpoint is checked before any request is made.
    if (endpointProblem(endpoint) != null) {
      return "The linked address is not usable ("
          + endpointProblem(endpoint)
          + "). Link again with /gvcam link.";
    }
    try {
      HttpSender.Response r = http.put(shotUrl(endpoint, view, v), cfg.token(), "image/jpeg", jpeg);
      // 401 and 429 get fixed wording; other statuses use the server's error text.
      if (r.status() == 200) return null;
      if (r.status() == 401) {
        return "VellaNia no longer accepts this link. Link again with /gvcam link.";
      }
      if (r.status() == 429) {
        return "VellaNia asked the mod to slow down; it will try again at the next round.";
      }
      Map<?, ?> out = asMap(r.body());
      return out.get("error") instanceof String s ? s : "VellaNia answered HTTP " + r.status();
    } catch (IOException | RuntimeException e) {
      return "Could not reach VellaNia (" + e.getClass().getSimpleName() + ").";
    }
  }

  private static Map<?, ?> asMap(String body) {
    try {
      // An unparsable or non-object body gives an empty map, so callers can look up keys without
      // null checks.
      return JsonParser.parse(body) instanceof Map<?, ?> m ? m : Map.of();
    } catch (IllegalArgumentException e) {
      return Map.of();
    }
  }
}
