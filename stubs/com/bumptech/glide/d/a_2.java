/*
 * Stand-in for an obfuscated Glide module interface that no served package holds: the call a
 * GlideModule gets to change the builder before Glide is made.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {
    void a(f_2 builder);
}
