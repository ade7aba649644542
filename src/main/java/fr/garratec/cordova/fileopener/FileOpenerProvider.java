/*
 * Declares an empty FileProvider subclass that inherits all of FileProvider's behavior unchanged.
 */
package fr.garratec.cordova.fileopener;

import android.support.v4.content.FileProvider;

public class FileOpenerProvider extends FileProvider {}
