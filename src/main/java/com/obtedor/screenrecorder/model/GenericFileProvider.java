package com.obtedor.screenrecorder.model;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority <package>.srprovider, paths in @xml/provider_paths), which
 * hands content Uris of recordings and screenshots to other apps.
 */
public class GenericFileProvider extends FileProvider {
}
