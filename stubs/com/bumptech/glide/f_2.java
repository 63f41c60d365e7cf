/*
 * Stand-in for an obfuscated Glide builder class that no served package holds. It keeps only what
 * GlideConfiguration sets: the decode format, field g.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
