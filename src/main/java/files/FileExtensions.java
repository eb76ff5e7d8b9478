/*
 * Returns a file name without its last extension: "a.tar.gz" gives "a.tar", and a name with no dot
 * comes back whole.
 */
package files;

import java.io.File;

import kotlin.text.StringsKt;

abstract class FileExtensions extends FileExtensionsBase {
   public static String stripExtension(File file) {
      String name = file.getName();
      return StringsKt.substringBeforeLast(name, '.', name);
   }
}
