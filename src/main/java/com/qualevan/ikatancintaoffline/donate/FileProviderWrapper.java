package com.qualevan.ikatancintaoffline.donate;

import android.support.v4.content.FileProvider;

/**
 * Provider to allow file URI access
 */
public class FileProviderWrapper extends FileProvider {

}
