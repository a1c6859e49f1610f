package com.melmetor.app.ui.charts;

import androidx.compose.ui.graphics.drawscope.DrawScope;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Draw callback that keeps three lists and two long values fixed at construction.
 */
public final class ChartsKt$$ExternalSyntheticLambda13 implements Function1 {
    public final List f$0;
    public final List f$1;
    public final List f$2;
    public final long f$3;
    public final long f$4;

    public ChartsKt$$ExternalSyntheticLambda13(List list, List list2, List list3, long value, long value2) {
        this.f$0 = list;
        this.f$1 = list2;
        this.f$2 = list3;
        this.f$3 = value;
        this.f$4 = value2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object drawScope) {
        // Passes them unchanged, with the DrawScope, to a ChartsKt function; a non-DrawScope
        // argument throws ClassCastException.
        return ChartsKt.$r8$lambda$vhjVPInYVmDc_Vl9jLaov0ymHMU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (DrawScope) drawScope);
    }
}
