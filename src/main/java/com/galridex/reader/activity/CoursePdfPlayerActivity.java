package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;

import java.io.File;
import java.io.IOException;

/**
 * A course PDF, page by page, from PATH (a download of the item or the downloaded course's
 * copy: a file path, or a content:// address in a folder picked for the course), with TITLE as
 * the title, opened with PASS where it is set. A PDF that cannot be opened here shows a message
 * instead of pages.
 */
public class CoursePdfPlayerActivity extends AppCompatActivity {

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private int page;
    private ImageView pageView;
    private TextView pageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_pdf_player);
        String title = getIntent().getStringExtra("TITLE");
        if (title != null) {
            setTitle(title);
        }
        pageView = (ImageView) findViewById(R.id.pdf_page_image);
        pageLabel = (TextView) findViewById(R.id.pdf_page_label);
        ((Button) findViewById(R.id.pdf_previous_page)).setOnClickListener(v -> showPage(page - 1));
        ((Button) findViewById(R.id.pdf_next_page)).setOnClickListener(v -> showPage(page + 1));
        String path = getIntent().getStringExtra("PATH");
        try {
            descriptor = path.startsWith("content://") ? getContentResolver().openFileDescriptor(Uri.parse(path), "r")
                    : ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            String pass = getIntent().getStringExtra("PASS");
            if (pass != null && !pass.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                renderer = new PdfRenderer(descriptor, new LoadParams.Builder().setPassword(pass).build());
            } else {
                renderer = new PdfRenderer(descriptor);
            }
            showPage(0);
        } catch (IOException | RuntimeException e) {
            pageView.setVisibility(View.GONE);
            pageLabel.setText(R.string.pdf_not_readable);
        }
        boolean track = !getIntent().getBooleanExtra("IS_DOWNLOADED", false);
        CourseItemNavigation.attach(this, track);
    }

    private void showPage(int index) {
        if (renderer == null || index < 0 || index >= renderer.getPageCount()) {
            return;
        }
        page = index;
        PdfRenderer.Page pdfPage = renderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, pdfPage.getWidth()), Math.max(1, pdfPage.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pdfPage.close();
        pageView.setImageBitmap(bitmap);
        pageLabel.setText(getString(R.string.pdf_page_of, index + 1, renderer.getPageCount()));
    }

    @Override
    protected void onDestroy() {
        if (renderer != null) {
            renderer.close();
        }
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
