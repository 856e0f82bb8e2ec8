/*
 * Stand-in for the PDF viewer's PDFView (android-pdf-viewer). The real library is not served by
 * Maven Central and renders through a native PDFium library. This plain view reads the file it is
 * given, checks that it is a PDF, counts its pages and shows that count instead of the pages. As
 * with the real view, a load error goes to the log ("load pdf error") when no error listener is
 * set, and the view stays empty.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private final TextView mPagesView;
    private int mPageCount;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        mPagesView = new TextView(context);
        mPagesView.setGravity(Gravity.CENTER);
        addView(mPagesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return mPageCount;
    }

    /** Pages are the /Type /Page objects; where object streams hide them, the page tree's /Count. */
    private static int countPages(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("File not in PDF format or corrupted.");
        }
        int pages = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); ) {
            pages++;
        }
        for (Matcher m = COUNT.matcher(text); pages == 0 && m.find(); ) {
            pages = Math.max(pages, Integer.parseInt(m.group(1)));
        }
        if (pages == 0) {
            throw new IOException("File not in PDF format or corrupted.");
        }
        return pages;
    }

    public class Configurator {
        private final File mFile;

        private Configurator(File file) {
            mFile = file;
        }

        /** Nothing is rendered here, so there are no annotations to draw either. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public void load() {
            mPageCount = 0;
            mPagesView.setText("");
            try {
                mPageCount = countPages(mFile);
                mPagesView.setText(mPageCount == 1 ? "1 page" : mPageCount + " pages");
            } catch (IOException e) {
                Log.e("PDFView", "load pdf error", e);
            }
        }
    }
}
