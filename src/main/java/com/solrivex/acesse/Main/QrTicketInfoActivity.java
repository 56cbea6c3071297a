/*
 * Shows a QR code for the text in the "QRSVG" extra, alongside the "INFPABOUTCONF" info text and a
 * scrolling toolbar title. onCreate wires up the views and then starts a plain thread that runs
 * generateQrCode. That method encodes the text with ZXing, paints the matrix into a bitmap off the
 * UI thread, and posts the finished image back while hiding the progress bar.
 */
package com.solrivex.acesse.Main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrivex.acesse.R;

public class QrTicketInfoActivity extends AppCompatActivity {

    ImageView qrImage;
    TextView infoText;
    String qrContent;
    ProgressBar qrProgress;

    /**
     * Runs on the worker thread started in onCreate. Only the view updates are posted to the UI
     * thread. The bitmap size comes from the returned matrix, not from the 712 passed in. If WriterException is
     * thrown, the progress bar stays visible.
     */
    public void generateQrCode(){
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix matrix = writer.encode(qrContent, BarcodeFormat.QR_CODE, 712, 712);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Each set module becomes a black pixel and each clear one a white pixel; a
                    // 712 by 712 matrix means 506,944 setPixel calls.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // runOnUiThread only calls run on the Thread object and never starts it, so the inner
            // Runnable executes on the UI thread, where the views may be changed.
            runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    qrProgress.setVisibility(View.GONE);
                    qrImage.setImageBitmap(bitmap);
                }
            }));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_ticket_info);

        qrImage = findViewById(R.id.img_qrcode);
        infoText = findViewById(R.id.tv_info_conf);
        infoText.setText(getIntent().getStringExtra("INFPABOUTCONF"));
        qrContent = getIntent().getStringExtra("QRSVG");
        qrProgress = findViewById(R.id.progressBarQr);

        Toolbar toolbar = findViewById(R.id.toolbarQrInfo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = toolbar.findViewById(R.id.name);
        // Requires the "title" extra, since replace is called on it directly. Every occurrence of
        // the "Example Conference " prefix is removed, so "Example Conference Day 2" becomes "Day
        // 2".
        title.setText(getIntent().getStringExtra("title").replace("Example Conference ", ""));
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setSingleLine(true);
        title.setMarqueeRepeatLimit(-1);
        // The marquee scrolls only while the view is selected; a repeat limit of -1 repeats it
        // without end.
        title.setSelected(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                generateQrCode();
            }
        }).start();
    }
}
