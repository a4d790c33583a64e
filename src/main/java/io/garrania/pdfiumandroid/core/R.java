package io.garrania.pdfiumandroid.core;

public final class R {
    private R() {}
}
