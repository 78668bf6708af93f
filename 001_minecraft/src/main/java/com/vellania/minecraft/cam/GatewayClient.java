package com.vellania.minecraft.cam;

import com.vellania.minecraft.HttpSender;
import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.LinkOffer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Requests to the VellaNia gateway on this computer: pairing, linking, pictures and messages. */
public final class GatewayClient {

  /** The gateway listens on this address on the same machine. */
  public static final String BASE = "http://127.0.0.1:8089";

  /** The app id sent with the pairing request. */
  public static final String APP_ID = "minecraft.gamevoxcam";

  private GatewayClient() {}

  /** Whether a gateway is there to ask, right now. */
  public static boolean available(HttpSender http) {
    try {
      HttpSender.Response r = http.get(BASE + "/v1/hello", "", 3);
      // Only a 200 whose body has vellania_gateway equal to 1 counts. Any other answer on the port
      // is treated as no gateway.
      return r.status() == 200
          && asMap(r.body()).get("vellania_gateway") instanceof Number n
          && n.intValue() == 1;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  public record Started(String pairId, String message) {}

  /** The scopes asked for when proximity voice is wanted. */
  public static final List<String> VOICE_SCOPES = List.of("images", "position");

  /** The largest icon accepted, in bytes. */
  static final int MAX_ICON_BYTES = 64 * 1024;

  public static Map<String, Object> pairRequest(String serverAddress) {
    return pairRequest(serverAddress, false);
  }

  public static Map<String, Object> pairRequest(String serverAddress, boolean voice) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("id", APP_ID);
    body.put("name", "VellaNia GameLink (Minecraft)");
    body.put(
        "description",
        voice
            ? "Proximity voice: passes where you and nearby players are in Minecraft to VellaNia, so voices come from their direction. Also takes screenshots of places you saved"
            : "Takes screenshots of places you saved and shows them in VellaNia");
    body.put("game", "minecraft");
    body.put("server", serverAddress);
    // Voice adds the position scope to images.
    body.put("scopes", voice ? VOICE_SCOPES : List.of("images"));
    return body;
  }

  /** Ask the gateway for a pairing; returns at once with the id to poll. Never throws. */
  public static Started startPairing(HttpSender http, String serverAddress) {
    return startPairing(http, serverAddress, false);
  }

  public static Started startPairing(HttpSender http, String serverAddress, boolean voice) {
    Map<String, Object> body = pairRequest(serverAddress, voice);
    try {
      HttpSender.Response r =
          http.post(
              BASE + "/v1/pair", "", Json.write(body).getBytes(StandardCharsets.UTF_8));
      Map<?, ?> out = asMap(r.body());
      // Only a 202 with a pair_id starts a pairing, and that id is what poll takes.
      if (r.status() == 202 && out.get("pair_id") instanceof String id) {
        return new Started(id, "Asked.");
      }
      return new Started(null, why(out, r.status()));
    } catch (IOException | RuntimeException e) {
      return new Started(
          null,
          "Could not reach the VellaNia app on this computer ("
              + e.getClass().getSimpleName()
              + ").");
    }
  }

  /** Where one pairing stands, with the token once the gateway gives one. */
  public record Poll(String status, String token, String message) {}

  /** Ask the gateway how a pairing stands. Never throws. */
  public static Poll poll(HttpSender http, String pairId) {
    try {
      HttpSender.Response r =
          http.get(
              BASE + "/v1/pair/" + URLEncoder.encode(pairId, StandardCharsets.UTF_8), "", 5);
      Map<?, ?> out = asMap(r.body());
      if (r.status() != 200) {
        return new Poll("error", null, why(out, r.status()));
      }
      // A missing status reads as "error", and an empty token counts as no token.
      String status = out.get("status") instanceof String s ? s : "error";
      String token = out.get("token") instanceof String t && !t.isEmpty() ? t : null;
      return new Poll(status, token, "");
    } catch (IOException | RuntimeException e) {
      return new Poll("error", null, "Could not reach the VellaNia app on this computer.");
    }
  }

  public record LinkStarted(String linkId, int status, String message) {}

  /**
   * Ask the gateway to link this player to a server. The server address is
   * only sent when there is one; the pairing request only when given.
   * Never throws.
   */
  public static LinkStarted startLink(
      HttpSender http,
      String token,
      String guild,
      String nonce,
      String serverName,
      String serverAddress,
      String playerUuid,
      String playerName,
      boolean force,
      Map<String, Object> pair) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("game", "minecraft");
    // An empty address is left out of the body rather than sent as "".
    if (serverAddress != null && !serverAddress.isEmpty()) {
      body.put("server", serverAddress);
    }
    body.put("server_name", serverName == null ? "" : serverName);
    body.put("guild", guild);
    body.put("nonce", nonce);
    body.put("player", playerUuid);
    body.put("name", playerName);
    body.put("force", force);
    if (pair != null) {
      body.put("pair", pair);
    }
    try {
      // A null token is sent as an empty string.
      HttpSender.Response r =
          http.post(
              BASE + "/v1/link",
              token == null ? "" : token,
              Json.write(body).getBytes(StandardCharsets.UTF_8));
      Map<?, ?> out = asMap(r.body());
      if (r.status() == 202 && out.get("link_id") instanceof String id) {
        return new LinkStarted(id, r.status(), "");
      }
      return new LinkStarted(null, r.status(), why(out, r.status()));
    } catch (IOException | RuntimeException e) {
      // Status 0 marks that the gateway was not reached at all.
      return new LinkStarted(
          null, 0, "Could not reach the VellaNia app on this computer.");
    }
  }

  /** Where one link request stands, with the token once the gateway gives one. */
  public record LinkPoll(
      String status, boolean prompted, String displayName, String token, String message) {}

  /** Ask the gateway how a link request stands. Never throws. */
  public static LinkPoll pollLink(HttpSender http, String linkId) {
    try {
      HttpSender.Response r =
          http.get(
              BASE
                  + "/v1/link/"
                  + URLEncoder.encode(linkId, StandardCharsets.UTF_8),
              "",
              5);
      Map<?, ?> out = asMap(r.body());
      if (r.status() != 200) {
        return new LinkPoll("error", false, "", null, why(out, r.status()));
      }
      // prompted is true only for a JSON true. The error text is passed through even on status
      // 200.
      return new LinkPoll(
          out.get("status") instanceof String s ? s : "error",
          Boolean.TRUE.equals(out.get("prompted")),
          out.get("display_name") instanceof String d ? d : "",
          out.get("token") instanceof String t && !t.isEmpty() ? t : null,
          out.get("error") instanceof String e ? e : "");
    } catch (IOException | RuntimeException e) {
      return new LinkPoll(
          "error", false, "", null, "Could not reach the VellaNia app on this computer.");
    }
  }

  /**
   * A server's name and icon as the gateway reports them. The status is one
   * of ok, unpaired, not_member, unsupported and unavailable; the icon is null
   * when there is none.
   */
  public record ServerInfo(String status, String name, byte[] iconPng) {
    public boolean ok() {
      return "ok".equals(status);
    }
  }

  /** Ask the gateway, as the player, for the name and icon of the server with this guild id. Never throws. */
  public static ServerInfo serverInfo(HttpSender http, String token, String guild) {
    // Neither early return makes a request.
    if (token == null || token.isEmpty()) {
      return new ServerInfo("unpaired", "", null); // nothing to ask with
    }
    // The guild is matched against LinkOffer.GUILD before it goes into the query; anything else
    // counts as not a member.
    if (guild == null || !LinkOffer.GUILD.matcher(guild).matches()) {
      return new ServerInfo("not_member", "", null);
    }
    try {
      HttpSender.Response r =
          http.get(
              BASE + "/v1/server?guild=" + enc(guild),
              token,
              25);
      Map<?, ?> out = asMap(r.body());
      // code matters only for a 404, where it tells not_member apart from unsupported.
      String code = out.get("code") instanceof String c ? c : "";
      switch (r.status()) {
        case 200 -> {
          // The name is cleaned before the emptiness test, so a name made only of control
          // characters counts as unavailable.
          String name = out.get("name") instanceof String n ? cleanName(n) : "";
          // A name with nothing readable left is no name
          if (name.isEmpty()) return new ServerInfo("unavailable", "", null);
          // A missing or bad icon still gives ok, with a null icon.
          return new ServerInfo(
              "ok",
              name,
              out.get("icon_png") instanceof String b ? png(b) : null);
        }
        case 401 -> {
          return new ServerInfo("unpaired", "", null);
        }
        case 404 -> {
          return new ServerInfo(
              "not_member".equals(code) ? "not_member" : "unsupported", "", null);
        }
        default -> {
          return new ServerInfo("unavailable", "", null);
        }
      }
    } catch (IOException | RuntimeException e) {
      return new ServerInfo("unavailable", "", null);
    }
  }

  /**
   * The name without control or format characters (such as bidi overrides),
   * capped at 64 code points and stripped.
   */
  static String cleanName(String n) {
    StringBuilder b = new StringBuilder();
    // Filtering comes before the limit, so the 64 counts kept code points. Stripping comes after,
    // so the result can be shorter than 64.
    n.codePoints()
        .filter(c -> !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT)
        .limit(64)
        .forEach(b::appendCodePoint);
    return b.toString().strip();
  }

  /** The icon bytes, when they are a PNG of acceptable size; null for anything else. */
  private static byte[] png(String b64) {
    // 64 KiB encodes to 87384 Base64 characters, so a longer string cannot decode within
    // MAX_ICON_BYTES and is refused before decoding.
    if (b64.length() > 87385) return null; // too long to decode within the size cap
    byte[] raw;
    try {
      raw = Base64.getDecoder().decode(b64);
    } catch (IllegalArgumentException e) {
      return null;
    }
    byte[] sig = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    // Bytes too short to hold the signature, or over the cap, are refused before the byte compare.
    if (raw.length < sig.length || raw.length > MAX_ICON_BYTES) return null;
    for (int i = 0; i < sig.length; i++) if (raw[i] != sig[i]) return null;
    return raw;
  }

  /** The picture URL; the view, position and player all travel in the query. */
  public static String imageUrl(
      String view, CamView v, String playerUuid, String playerName) {
    // Uses the same two-decimal, root-locale format as CamLink.shotUrl, with the player's uuid and
    // name added.
    return BASE
        + "/v1/image?view="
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
        + n(v.pitch())
        + "&player="
        + enc(playerUuid)
        + "&name="
        + enc(playerName);
  }

  /**
   * Send one picture to the gateway. Returns null on success, otherwise a
   * sentence fit for the chat line the player reads. Never throws.
   */
  public static String upload(
      HttpSender http,
      String token,
      String view,
      CamView v,
      String playerUuid,
      String playerName,
      byte[] jpeg) {
    try {
      HttpSender.Response r =
          http.put(
              imageUrl(view, v, playerUuid, playerName), token, "image/jpeg", jpeg);
      if (r.status() == 200) return null;
      Map<?, ?> out = asMap(r.body());
      // The statuses the player can act on get fixed wording; the rest use the gateway's error
      // text.
      return switch (r.status()) {
        case 401 -> "VellaNia no longer allows this game. Type /gvcam connect to allow it again.";
        case 404 -> "VellaNia has no Minecraft app on a server for this one. Install it in VellaNia first.";
        case 429 -> "Sending too fast; it will try again at the next round.";
        default -> why(out, r.status());
      };
    } catch (IOException | RuntimeException e) {
      return "Could not reach the VellaNia app on this computer ("
          + e.getClass().getSimpleName()
          + ").";
    }
  }

  /**
   * The scopes the gateway grants this token. Null means none at all (no
   * token, or no longer allowed); any other failure is thrown.
   */
  public static List<String> scopes(HttpSender http, String token) throws IOException {
    // Unlike the other calls this one throws, so callers can tell "not allowed" (null) from "could
    // not ask" (exception).
    if (token == null || token.isEmpty()) return null;
    HttpSender.Response r = http.get(BASE + "/v1/me", token, 5);
    // Both 401 and 403 mean no scopes at all.
    if (r.status() == 401 || r.status() == 403) return null;
    if (r.status() != 200) throw new IOException("VellaNia answered HTTP " + r.status());
    List<String> out = new ArrayList<>();
    // A 200 with no app object or no scope list gives an empty list, not null. Non-string entries
    // are skipped.
    if (asMap(r.body()).get("app") instanceof Map<?, ?> app
        && app.get("scopes") instanceof List<?> l) {
      for (Object o : l) if (o instanceof String sc) out.add(sc);
    }
    return out;
  }

  /** The answer to one batch handed to POST /v1/messages. */
  public record Sent(int status, String code, int retryAfter) {
    public boolean ok() {
      return status == 200;
    }
  }

  /**
   * Hand one batch to the gateway. Never throws. Status 0 means the gateway
   * could not be reached; retryAfter is the Retry-After header in seconds,
   * capped at 300, or 0.
   */
  public static Sent postMessages(HttpSender http, String token, String body) {
    try {
      HttpSender.Response r =
          http.post(BASE + "/v1/messages", token, body.getBytes(StandardCharsets.UTF_8));
      // A missing or blank header gives 0 and "120" gives 120. "900" is capped to 300, "-5" gives
      // 0, and a date form fails to parse and gives 0.
      int retry =
          r.retryAfter() == null || r.retryAfter().isBlank()
              ? 0
              : Math.max(0, Math.min(300, parseRetry(r.retryAfter().trim())));
      // The body is read for a code only when the status is not 200.
      String code =
          r.status() == 200 ? "" : asMap(r.body()).get("code") instanceof String c ? c : "";
      return new Sent(r.status(), code, retry);
    } catch (IOException | RuntimeException e) {
      // Status 0 with "unreachable" sets this apart from any HTTP answer.
      return new Sent(0, "unreachable", 0);
    }
  }

  /** A Retry-After header as a number of seconds; 0 when it is not a number. */
  private static int parseRetry(String raw) {
    try {
      return Integer.parseInt(raw);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String why(Map<?, ?> out, int status) {
    // The gateway's own error text is preferred over the bare status.
    return out.get("error") instanceof String s ? s : "VellaNia answered HTTP " + status;
  }

  private static String n(double d) {
    return String.format(Locale.ROOT, "%.2f", d);
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static Map<?, ?> asMap(String body) {
    try {
      return JsonParser.parse(body) instanceof Map<?, ?> m ? m : Map.of();
    } catch (IllegalArgumentException e) {
      return Map.of();
    }
  }
}
