package io.garrania.pdfiumandroid.api;

public final class R {
    private R() {}
}
