package com.solrivex.acesse.Main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.c_2;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.a.p;
import com.solrivex.acesse.R;

public class QrTicketInfoActivity extends c_2 {

    ImageView qrImage;
    TextView infoText;
    String qrContent;
    ProgressBar qrProgress;

    /**
     * Runs on the worker thread started in onCreate. Only the view updates are posted to the UI
     * thread. The bitmap size comes from the returned matrix, not from the 712 passed in. If p is
     * thrown, the progress bar stays visible.
     */
    public void generateQrCode(){
        com.google.a.c.b_2 writer = new com.google.a.c.b_2();
        try {
            com.google.a.b.b_2 matrix = writer.a(qrContent, com.google.a.a_2.QR_CODE, 712, 712);
            int WIDTH = matrix.c();
            int HEIGHT = matrix.d();
            final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < WIDTH; x++) {
                for (int y = 0; y < HEIGHT; y++) {
                    // Drawing 712 × 712, about 507,000 setPixel calls, is why this runs off the UI
                    // thread.
                    bitmap.setPixel(x, y, matrix.a(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    qrProgress.setVisibility(View.GONE);
                    qrImage.setImageBitmap(bitmap);
                }
            }));
        } catch (p e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_ticket_info);

        qrImage = (ImageView)findViewById(R.id.img_qrcode);
        infoText = (TextView)findViewById(R.id.tv_info_conf);
        infoText.setText(getIntent().getStringExtra("INFPABOUTCONF"));
        qrContent = getIntent().getStringExtra("QRSVG");
        qrProgress = (ProgressBar)findViewById(R.id.progressBarQr);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarQrInfo);
        a(toolbar);
        g().a("");

        if (g() != null) {
            g().b(true);
            g().a(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) toolbar.findViewById(R.id.name);
        // The "title" extra must be present or replace throws. Marquee scrolling needs
        // setSelected(true), and a limit of -1 repeats forever.
        title.setText(getIntent().getStringExtra("title").replace("Example Conference ", ""));
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setSingleLine(true);
        title.setMarqueeRepeatLimit(-1);
        title.setSelected(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                generateQrCode();
            }
        }).start();
    }
}
