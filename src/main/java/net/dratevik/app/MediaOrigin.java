/*
 * Classifies media URLs by host and path. host() returns the lowercased host only for https URLs
 * with no user info and no explicit port, otherwise an empty string, so every check below fails
 * for other URLs.
 */
package net.dratevik.app;

import java.net.URI;
import java.util.Locale;

final class MediaOrigin {
 private static String host(String value) {
  try {
   URI uri = URI.create(value);
   return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null && uri.getPort() == -1 && uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
  } catch (Exception ignored) {
   return "";
  }
 }

 static boolean extractProxy(String value) {
  try {
   URI uri = URI.create(value);
   String query = uri.getRawQuery();
   // Needs the fixed host, no fragment, and a query that is either absent or exactly "type=audio".
   // The path is one of two prefixes followed by a 1 to 24000 character id of letters, digits, '_'
   // or '-'.
   return host(value).equals("app.example") && uri.getRawFragment() == null && (query == null || query.equals("type=audio")) && uri.getPath().matches("/(api/ai/media-download/file|media-file)/[A-Za-z0-9_-]{1,24000}");
  } catch (Exception ignored) {
   return false;
  }
 }

 static boolean domestic(String value) {
  String host = host(value);
  return host.equals("storage.app.example") || host.equals("media-bucket.example");
 }

 static boolean sunoSource(String value) {
  try {
   URI uri = URI.create(value);
   String host = host(value);
   // This host needs /audio/ plus hex digits or dashes ending in .mp3. The other two hosts need a
   // UUID-shaped .mp3 file name, and none of them may carry a query or fragment.
   if (host.equals("getapib.org")) return uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getPath().matches("/audio/[a-fA-F0-9-]{1,160}\\.mp3");
   return (host.equals("cdn1.suno.ai") || host.equals("cdn2.suno.ai")) && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getPath().matches("/[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}\\.mp3");
  } catch (Exception ignored) {
   return false;
  }
 }

 static boolean mirrorSource(String value) {
  if (sunoSource(value)) return true;
  String host = host(value);
  // Besides the hosts sunoSource accepts, one fixed domain and any of its subdomains count as
  // mirrors, with no path check.
  return host.equals("aiclonevoicefree.com") || host.endsWith(".aiclonevoicefree.com");
 }
}
