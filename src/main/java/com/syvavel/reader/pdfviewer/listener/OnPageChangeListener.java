package com.syvavel.reader.pdfviewer.listener;

/** Told when the page PDFView shows changes; page counts from 0. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
