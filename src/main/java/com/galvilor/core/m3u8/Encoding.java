/*
 * Maps each playlist encoding to the Charset M3u8Parser decodes with; UTF-8 is the only one
 * offered.
 */
package com.galvilor.core.m3u8;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text encodings of a playlist.
 */
public enum Encoding {
    UTF_8(StandardCharsets.UTF_8);

    final Charset charset;

    Encoding(Charset charset) {
        this.charset = charset;
    }
}
