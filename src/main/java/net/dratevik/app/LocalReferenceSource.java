/*
 * Turns a file: URI string into a canonical file and accepts it only if it sits directly inside
 * the clone-samples folder under the given directory, is a regular file, and is non-empty and no
 * larger than ReferenceAudioPolicy.MAX_BYTES. Failures raise IOException.
 */
package net.dratevik.app;

import java.io.File;
import java.io.IOException;
import java.net.URI;

final class LocalReferenceSource {
 static File checked(File directory, String value) throws IOException {
  try {
   URI uri = URI.create(value);
   if (!"file".equals(uri.getScheme())) throw new IOException("参考音频地址无效");
   File file = new File(uri).getCanonicalFile();
   if (!new File(directory, "clone-samples").getCanonicalFile().equals(file.getParentFile()) || !file.isFile() || file.length() <= 0 || file.length() > ReferenceAudioPolicy.MAX_BYTES) throw new IOException("参考音频已失效，请重新选择");
   return file;
  } catch (IllegalArgumentException error) {
   throw new IOException("参考音频地址无效");
  }
 }
}
