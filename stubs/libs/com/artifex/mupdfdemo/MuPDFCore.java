/*
 * Stand-in for MuPDF's Android viewer core (com.artifex.mupdfdemo.MuPDFCore), which no Maven
 * registry serves (it is native code). Android's own PdfRenderer does not run under Robolectric
 * (its pdfium calls have no shadow), so this stand-in renders nothing: it checks that the bytes
 * are a PDF and counts its pages, which MuPDFPageAdapter shows. Only the members the app calls.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final int pageCount;

    /** Opens a document from memory; throws, as MuPDF does, when the bytes are not a PDF. */
    public MuPDFCore(Context context, byte[] buffer) throws Exception {
        if (buffer == null || buffer.length < 5
                || !new String(buffer, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw new Exception("Cannot open buffer");
        }
        String text = new String(buffer, StandardCharsets.ISO_8859_1);
        Matcher count = PAGES_COUNT.matcher(text);
        if (count.find()) {
            pageCount = Integer.parseInt(count.group(1) != null ? count.group(1) : count.group(2));
        } else {
            int pages = 0;
            for (Matcher page = PAGE.matcher(text); page.find(); ) {
                pages++;
            }
            pageCount = pages;
        }
    }

    public int countPages() {
        return pageCount;
    }

    public void stopAlerts() {
    }

    public void onDestroy() {
    }
}
