package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import b.a.d;

/**
 * Built with a fixed size argument of 10 passed to d.
 */
public final class zak extends d<Object, Drawable> {
    public zak() {
        super(10);
    }
}
