package files;

import java.io.File;

import strings.StringExtensions;

abstract class FileExtensions extends FileExtensionsBase {
   public static String stripExtension(File file) {
      // getName drops the parent path, so dots in directory names never count.
      String name = file.getName();
      return StringExtensions.substringAfterLast(name, '.', "");
   }
}
