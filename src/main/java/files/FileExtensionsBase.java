package files;

/**
 * Base of the file helpers; FileExtensions adds the name helpers on top of it.
 */
abstract class FileExtensionsBase {
}
